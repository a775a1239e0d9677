package com.wm.app.b2b.server.jca.transactions;

import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A resource with only a local transaction, shown to the transaction manager as an XAResource:
 * start begins the local transaction, prepare votes yes without doing anything, and commit or
 * rollback ends it. It cannot really be prepared, so at most one may take part in a transaction
 * and it is committed before the others (last resource commit).
 */
public class WmLocalXAResource implements XAResource
{
	private final LocalTransaction _lt;
	private int _timeout = 0;

	public WmLocalXAResource(LocalTransaction lt)
	{
		_lt = lt;
	}

	public LocalTransaction getLocalTransaction()
	{
		return _lt;
	}

	public void start(Xid xid, int flags) throws XAException
	{
		// Joining or resuming continues the local transaction begun by the first start, so only a
		// fresh start begins one.
		if (flags == TMJOIN || flags == TMRESUME)
			return;
		try
		{
			_lt.begin();
		}
		catch (ResourceException e)
		{
			throw xaError(e);
		}
	}

	public void end(Xid xid, int flags) throws XAException
	{
	}

	/**
	 * Votes yes with nothing to prepare; the work becomes durable only at commit, which is why
	 * this resource is committed before the others.
	 */
	public int prepare(Xid xid) throws XAException
	{
		return XA_OK;
	}

	public void commit(Xid xid, boolean onePhase) throws XAException
	{
		try
		{
			_lt.commit();
		}
		catch (ResourceException e)
		{
			throw xaError(e);
		}
	}

	public void rollback(Xid xid) throws XAException
	{
		try
		{
			_lt.rollback();
		}
		catch (ResourceException e)
		{
			throw xaError(e);
		}
	}

	public void forget(Xid xid) throws XAException
	{
	}

	public Xid[] recover(int flag) throws XAException
	{
		// Never reports a branch to recover, since nothing of this resource is ever prepared.
		return new Xid[0];
	}

	public boolean isSameRM(XAResource xares) throws XAException
	{
		// Only the same object counts as the same resource manager, so each instance is its own
		// branch.
		return xares == this;
	}

	public int getTransactionTimeout() throws XAException
	{
		return _timeout;
	}

	public boolean setTransactionTimeout(int seconds) throws XAException
	{
		_timeout = seconds;
		return true;
	}

	/**
	 * Every ResourceException becomes XAER_RMERR, keeping the original as the cause.
	 */
	private static XAException xaError(ResourceException e)
	{
		XAException xe = new XAException(XAException.XAER_RMERR);
		xe.initCause(e);
		return xe;
	}
}
