package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.xa.Xid;

/**
 * The DefaultXidFactory is responsible for creating collaborating branches
 * of a WmXid in a transaction.
 */
public class DefaultXidFactory implements XidFactory
{

	/**
	 * Default constructor
	 */
	public DefaultXidFactory() 
	{
	}

	/**
	 * Create a branch of an existing WmXid that shares its global transaction
	 * identifier.  Any other Xid, including null, is not supported.
	 *
	 * @param originalXid The original Xid; must be a WmXid.
	 * @param newBranchQualifier The qualifier for the new xid
	 * @return A collaborating xid that was not the same as the specified xid
	 * @throws UnsupportedOperationException if the specified xid is not a WmXid
	 */
	public Xid createBranch(Xid originalXid, byte[] newBranchQualifier)
	{
		// instanceof is false for null, so a null xid also ends in UnsupportedOperationException.
		// The new xid keeps the original's global id and takes the given qualifier.
		if (originalXid instanceof WmXid)
			return new WmXid((WmXid)originalXid,newBranchQualifier);
		throw new UnsupportedOperationException();
	}

}
