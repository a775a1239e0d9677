package com.wm.app.b2b.server.jca.transactions.recovery;

/**
 * The recovery store could not be opened, written or read.
 */
public class XARecoveryException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XARecoveryException(String message)
	{
		super(message);
	}

	public XARecoveryException(Throwable cause)
	{
		// The message is the cause's toString, as Exception sets it.
		super(cause);
	}
}
