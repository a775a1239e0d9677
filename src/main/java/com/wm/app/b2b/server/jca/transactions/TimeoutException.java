package com.wm.app.b2b.server.jca.transactions;

/**
 * Kept as a branch's error when its transaction ran out of time.
 */
public class TimeoutException extends Exception
{
	private static final long serialVersionUID = 1L;

	/**
	 * Tran.expire builds it with the marked-rollback status text.
	 */
	public TimeoutException(String message)
	{
		super(message);
	}
}
