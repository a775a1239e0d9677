/*
 * Drives one transaction through enlist, delist, commit, rollback and timeout. Its state is the
 * status and branch holders kept in TranBase, guarded by lock and unlock, plus a separate
 * synchronization list with its own monitor. Commit runs the synchronizations' beforeCompletion,
 * ends and prepares the branches, and may write a recovery record before committing. It then marks
 * the record completed. Rollback and both commit outcomes finish in afterCompletion after the lock
 * is released. A registered Timeout can move an active transaction to marked-rollback from the
 * timeout manager's thread.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.log.JournalLogProducer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;

/**
 * One transaction: its branches (each enlisted resource gets a branch of the transaction's Xid),
 * its synchronizations and its timeout. Commit ends the branches, prepares them all and, when
 * every one voted yes, logs the transaction with its resources in the recovery store before the
 * first commit; a "no" vote or a failed prepare rolls every branch back.
 */
public class Tran extends TranBase
{
	/**
	 * Guarded by its own monitor rather than the transaction lock, and copied before any callback
	 * runs.
	 */
	private final List syncs = new ArrayList();
	private final WmTransactionManager tm;
	/**
	 * Null when no timeout was asked for or after cancelTimeout has removed it.
	 */
	private Timeout timeout = null;

	Tran(JournalLogProducer logger, WmTransactionManager tm, int timeoutSeconds)
	{
		super(logger);
		this.tm = tm;
		status = Status.STATUS_ACTIVE;
		// Zero or a negative value means no timeout. With 30 seconds, expires is now plus 30000
		// ms, and the 1000L makes the product long so it cannot overflow an int.
		if (timeoutSeconds > 0)
		{
			final long expires = System.currentTimeMillis() + timeoutSeconds * 1000L;
			timeout = new Timeout()
			{
				public boolean isExpired()
				{
					return System.currentTimeMillis() >= expires;
				}

				public void timeout()
				{
					expire();
				}
			};
			// The manager polls isExpired and calls timeout, which reaches expire().
			TimeoutManager.getInstance(TimeoutManager.DEFAULT_POLL_INTERVAL).add(timeout);
		}
		logger.logEntry(logbundle, PROD_ID, 121, 1, 8, "", new Object[] { xid.getGlobalTransactionIdAsString() });
	}

	public synchronized int getStatus()
	{
		return status;
	}

	public WmXid getXid()
	{
		return xid;
	}

	/**
	 * Matches by identity, not equals, so two resources that are equal still get separate
	 * branches.
	 */
	private ResourceHolder find(XAResource xar)
	{
		for (Iterator i = resources.iterator(); i.hasNext(); )
		{
			ResourceHolder h = (ResourceHolder)i.next();
			if (h.resource == xar)
				return h;
		}
		return null;
	}

	public boolean enlistResource(XAResource xar)
		throws RollbackException, IllegalStateException, SystemException
	{
		lock();
		try
		{
			// A transaction marked for rollback gives RollbackException; any other status except
			// active gives IllegalStateException.
			if (status == Status.STATUS_MARKED_ROLLBACK)
				throw new RollbackException(StatusMessage.getString(status));
			if (status != Status.STATUS_ACTIVE)
				throw new IllegalStateException(StatusMessage.getString(status));

			ResourceHolder holder = find(xar);
			int flag = XAResource.TMNOFLAGS;
			if (holder != null)
			{
				// The resource is already working in this branch, so it counts as enlisted.
				if (!holder.delisted)
					return true;
				// A branch suspended at delist is resumed; one ended with any other flag is joined
				// again.
				flag = (holder.reason == XAResource.TMSUSPEND) ? XAResource.TMRESUME : XAResource.TMJOIN;
			}
			else
			{
				holder = new ResourceHolder();
				holder.resource = xar;
				holder.xid = new WmXid(xid);
				// The resource id is taken from the calling thread when the branch is first
				// created, and null without a manager.
				holder.xrid = (tm == null) ? null : tm.getXRID();
			}
			try
			{
				xar.start(holder.xid, flag);
			}
			catch (XAException xe)
			{
				// When start fails, the enlisted and delisted flags stay as they were and the
				// error is kept on the holder.
				holder.error = xe;
				if (errorlogging)
					logger.logEntry(logbundle, PROD_ID, 121, 3, 1, "", new Object[] { xe, xid.getGlobalTransactionIdAsString() });
				return false;
			}
			holder.enlisted = true;
			holder.delisted = false;
			// -1 marks a branch with no delist reason while it is enlisted.
			holder.reason = -1;
			resources.add(holder);
			if (debuglogging)
				logger.logEntry(logbundle, PROD_ID, 121, 2, 8, "", new Object[] { xid.getGlobalTransactionIdAsString(), holder.xid });
			return true;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Ends the resource's branch with the flag; TMFAIL marks the transaction for rollback.
	 */
	public boolean delistResource(XAResource xar, int flag)
		throws IllegalStateException, SystemException
	{
		lock();
		try
		{
			ResourceHolder holder = find(xar);
			// An unknown resource, one never enlisted, or one already ended returns false without
			// calling end.
			if (holder == null || !holder.enlisted || holder.delisted)
				return false;
			try
			{
				xar.end(holder.xid, flag);
			}
			catch (XAException xe)
			{
				holder.error = xe;
				// A failed end still counts as ended, and an active transaction is marked for
				// rollback, so commit will roll back.
				holder.delisted = true;
				if (status == Status.STATUS_ACTIVE)
					status = Status.STATUS_MARKED_ROLLBACK;
				if (errorlogging)
					logger.logEntry(logbundle, PROD_ID, 121, 5, 1, "", new Object[] { xe, xid.getGlobalTransactionIdAsString() });
				return false;
			}
			holder.delisted = true;
			// Kept so a later enlistResource chooses TMRESUME or TMJOIN.
			holder.reason = flag;
			if (flag == XAResource.TMFAIL && status == Status.STATUS_ACTIVE)
				status = Status.STATUS_MARKED_ROLLBACK;
			if (debuglogging)
				logger.logEntry(logbundle, PROD_ID, 121, 4, 8, "", new Object[] { xid.getGlobalTransactionIdAsString(), Integer.valueOf(flag) });
			return true;
		}
		finally
		{
			unlock();
		}
	}

	public void registerSynchronization(Synchronization sync)
		throws RollbackException, IllegalStateException, SystemException
	{
		if (status == Status.STATUS_MARKED_ROLLBACK)
			throw new RollbackException(StatusMessage.getString(status));
		if (status != Status.STATUS_ACTIVE)
			throw new IllegalStateException(StatusMessage.getString(status));
		synchronized (syncs)
		{
			syncs.add(sync);
		}
	}

	public void setRollbackOnly()
		throws IllegalStateException, SystemException
	{
		lock();
		try
		{
			// Allowed again when the transaction is already marked, so repeated calls are
			// harmless.
			if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
				throw new IllegalStateException(StatusMessage.getString(status));
			status = Status.STATUS_MARKED_ROLLBACK;
		}
		finally
		{
			unlock();
		}
	}

	/**
	 * Two-phase commit of every branch.
	 */
	public void commit()
		throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
		SecurityException, IllegalStateException, SystemException
	{
		if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException(StatusMessage.getString(status));
		// Cancelled first, so expire cannot change the status while commit runs.
		cancelTimeout();
		// A throwing synchronization marks the transaction, which the next check then rolls back.
		if (status == Status.STATUS_ACTIVE)
			beforeCompletion();

		lock();
		try
		{
			// Nothing is in the recovery log before every branch has prepared.
			isLoggingRequired = false;
			if (status == Status.STATUS_MARKED_ROLLBACK)
			{
				endResources();
				rollbackResources();
				throw rollbackException(StatusMessage.getString(Status.STATUS_MARKED_ROLLBACK));
			}
			endResources();
			// If ending the branches left the transaction anything but active, it rolls back
			// instead of preparing.
			if (status != Status.STATUS_ACTIVE)
			{
				rollbackResources();
				throw rollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
			}
			// With no branches it commits at once with no prepare and no record, and
			// afterCompletion still reports COMMITTED through the finally block.
			if (resources.isEmpty())
			{
				status = Status.STATUS_COMMITTED;
				return;
			}

			prepareResources();
			if (status != Status.STATUS_PREPARED)
			{
				rollbackResources();
				throw rollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
			}

			// A record is written only for more than one branch, with a store present and both
			// checks agreeing. Two branches give a record with two resource ids.
			isLoggingRequired = resources.size() > 1 && recoveryStore != null
				&& XARecoveryStore.writeRecoveryRecord()
				&& isXALoggingRequired();
			// When the write fails, commit goes on without a record unless the store asks for
			// rollback on write failure.
			if (isLoggingRequired && !logTransaction()
				&& XARecoveryStore.rollbackOnWriteFailure())
			{
				isLoggingRequired = false;
				rollbackResources();
				throw rollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
			}

			// When some branches commit and others fail, this throws heuristic mixed and the
			// record stays COMMITTED, so recovery commits the rest.
			commitResources();
			if (status != Status.STATUS_COMMITTED)
			{
				// Nothing committed: every branch is rolled back, and so is the record.
				rollbackResources();
				// The record is closed as completed, since nothing was left committed for recovery
				// to finish.
				storeStatusInStore(xid.getGlobalTransactionIdAsString(), ITXStatus.TX_COMPLETED);
				HeuristicRollbackException hre = new HeuristicRollbackException(StatusMessage.getString(Status.STATUS_ROLLEDBACK));
				if (getFirstError() != null)
					hre.initCause(getFirstError());
				throw hre;
			}
			storeStatusInStore(xid.getGlobalTransactionIdAsString(), ITXStatus.TX_COMPLETED);
		}
		finally
		{
			// Unlocking first lets the synchronizations run without the transaction lock, and
			// afterCompletion runs even when commit throws.
			unlock();
			afterCompletion();
		}
	}

	public void rollback()
		throws IllegalStateException, SystemException
	{
		if (status != Status.STATUS_ACTIVE && status != Status.STATUS_MARKED_ROLLBACK)
			throw new IllegalStateException(StatusMessage.getString(status));
		cancelTimeout();
		lock();
		try
		{
			endResources();
			// Cleared before rolling back, so this path never writes a recovery record.
			isLoggingRequired = false;
			rollbackResources();
		}
		finally
		{
			unlock();
			afterCompletion();
		}
	}

	/**
	 * Writes the transaction and its resources' ids to the recovery log; false when that fails.
	 */
	private boolean logTransaction()
	{
		String[] xrids = new String[resources.size()];
		int n = 0;
		for (Iterator i = resources.iterator(); i.hasNext(); )
		{
			ResourceHolder h = (ResourceHolder)i.next();
			// A branch enlisted with no resource id is written as the text "null".
			xrids[n++] = String.valueOf(h.xrid);
		}
		try
		{
			recoveryStore.storeTXRecord(xid.getGlobalTransactionIdAsString(), xrids);
			return true;
		}
		catch (Exception e)
		{
			logger.logEntry(logbundle, PROD_ID, 121, 52, 0, "", new Object[] { xid.getGlobalTransactionIdAsString(), e.toString() });
			return false;
		}
	}

	private RollbackException rollbackException(String message)
	{
		RollbackException re = new RollbackException(message);
		// The first branch error becomes the cause, so the caller sees why the branches rolled
		// back.
		if (getFirstError() != null)
			re.initCause(getFirstError());
		return re;
	}

	private void beforeCompletion()
	{
		Synchronization[] list;
		synchronized (syncs)
		{
			// Copied under the monitor so callbacks run outside it and may register further
			// synchronizations.
			list = (Synchronization[])syncs.toArray(new Synchronization[syncs.size()]);
		}
		for (int i = 0; i < list.length; i++)
		{
			try
			{
				list[i].beforeCompletion();
			}
			catch (Throwable t)
			{
				// Each failure marks rollback and is logged; the remaining synchronizations still
				// run.
				status = Status.STATUS_MARKED_ROLLBACK;
				logger.logEntry(logbundle, PROD_ID, 121, 7, 1, "", new Object[] { t, xid.getGlobalTransactionIdAsString() });
			}
		}
	}

	private void afterCompletion()
	{
		Synchronization[] list;
		synchronized (syncs)
		{
			list = (Synchronization[])syncs.toArray(new Synchronization[syncs.size()]);
		}
		// Any status but committed or rolled back, such as after a heuristic outcome, is reported
		// as STATUS_UNKNOWN.
		int st = (status == Status.STATUS_COMMITTED || status == Status.STATUS_ROLLEDBACK) ? status : Status.STATUS_UNKNOWN;
		for (int i = 0; i < list.length; i++)
		{
			try
			{
				list[i].afterCompletion(st);
			}
			catch (Throwable t)
			{
				logger.logEntry(logbundle, PROD_ID, 121, 7, 1, "", new Object[] { t, xid.getGlobalTransactionIdAsString() });
			}
		}
	}

	private void cancelTimeout()
	{
		if (timeout != null)
		{
			TimeoutManager.getInstance(TimeoutManager.DEFAULT_POLL_INTERVAL).remove(timeout);
			timeout = null;
		}
	}

	/**
	 * The timeout ran out: the transaction can only roll back, and its branches keep the reason.
	 */
	void expire()
	{
		lock();
		try
		{
			// Only an active transaction is marked; one already marked or finishing is left alone.
			if (status != Status.STATUS_ACTIVE)
				return;
			status = Status.STATUS_MARKED_ROLLBACK;
			TimeoutException te = new TimeoutException(StatusMessage.getString(Status.STATUS_MARKED_ROLLBACK));
			for (Iterator i = resources.iterator(); i.hasNext(); )
			{
				ResourceHolder h = (ResourceHolder)i.next();
				// Earlier errors are kept, so the first cause a caller sees stays the real one.
				if (h.error == null)
					h.error = te;
			}
			logger.logEntry(logbundle, PROD_ID, 121, 6, 2, "", new Object[] { xid.getGlobalTransactionIdAsString() });
		}
		finally
		{
			unlock();
		}
	}

	public XAResource[] getEnlistedResources()
	{
		List l = new ArrayList();
		for (Iterator i = resources.iterator(); i.hasNext(); )
		{
			ResourceHolder h = (ResourceHolder)i.next();
			// Holders with enlisted set are returned, and delistResource leaves that flag set.
			if (h.enlisted)
				l.add(h.resource);
		}
		return (XAResource[])l.toArray(new XAResource[l.size()]);
	}

	public int enlistedResources()
	{
		return getEnlistedResources().length;
	}

	public String toString()
	{
		return xid.toString();
	}
}
