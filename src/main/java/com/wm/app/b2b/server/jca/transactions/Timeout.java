package com.wm.app.b2b.server.jca.transactions;

/**
 * Something the TimeoutManager watches: once expired, it is told so and dropped.
 */
public interface Timeout
{
	/**
	 * Tran's version compares the clock with a deadline fixed at construction.
	 */
	boolean isExpired();

	void timeout();
}
