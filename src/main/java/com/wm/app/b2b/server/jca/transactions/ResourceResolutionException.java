package com.wm.app.b2b.server.jca.transactions;

/**
 * A resource id of the recovery log could not be turned into a resource.
 */
public class ResourceResolutionException extends Exception
{
	private static final long serialVersionUID = 1L;

	public ResourceResolutionException(String message)
	{
		super(message);
	}

	/**
	 * Wraps a resolver's failure; the message becomes the cause's toString.
	 */
	public ResourceResolutionException(Throwable cause)
	{
		super(cause);
	}
}
