package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicMixedException;

/**
 * Some branches of the transaction committed and others did not.
 */
public class WmTxHeuristicMixedException extends HeuristicMixedException
{
	private static final long serialVersionUID = 1L;

	public WmTxHeuristicMixedException()
	{
		// Uses the message of status 5, Status.STATUS_UNKNOWN: the overall outcome is unknown.
		super(StatusMessage.getString(5));
	}
}
