package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.Xid;

/**
 * Makes branches of a transaction's Xid.
 */
public interface XidFactory
{
	/**
	 * Returns a branch of the same global transaction as originalXid, told apart by
	 * newBranchQualifier.
	 */
	Xid createBranch(Xid originalXid, byte[] newBranchQualifier);
}
