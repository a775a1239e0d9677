package com.wm.app.b2b.server.jca.transactions.recovery;

/**
 * The recovery log's files could not be made, written or read.
 */
public class XAPersistenceException extends XARecoveryException
{
	private static final long serialVersionUID = 1L;

	public XAPersistenceException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the failure as the cause; the message becomes the cause's toString.
	 */
	public XAPersistenceException(Throwable cause)
	{
		super(cause);
	}
}
