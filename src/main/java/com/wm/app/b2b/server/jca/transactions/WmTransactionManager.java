package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.InvalidTransactionException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The server's transaction manager. Each thread has a stack of transactions; the top one is the
 * thread's current transaction. A finished transaction stays on the stack until cleanup (or
 * cleanTopTransaction) takes it off, which rolls back one that is still open. Resources enlisted
 * from a thread are logged under the resource id set last by setXRID on that thread.
 */
public class WmTransactionManager implements TransactionManager
{
	static
	{
		FacilityInfo.register(new FacilityInfo(121, TranBase.PROD_ID, TranBase.LOGBUNDLE));
	}

	private static WmTransactionManager gInstance = null;

	/**
	 * Per-thread stacks keyed by Thread. Other threads call registerThread and dissociateThread,
	 * so every access holds this map's lock. An entry stays until cleanup, cleanTopTransaction or
	 * dissociateThread removes it.
	 */
	private final Map threadTrans = new HashMap();
	/**
	 * Thread-local, so one thread's resource id or timeout never reaches another thread's
	 * transactions.
	 */
	private final ThreadLocal xrid = new ThreadLocal();
	private final ThreadLocal timeoutSeconds = new ThreadLocal();
	private final JournalLogProducer logger = new ServerLogProducer();

	public static synchronized WmTransactionManager getInstance()
	{
		if (gInstance == null)
			gInstance = new WmTransactionManager();
		return gInstance;
	}

	WmTransactionManager()
	{
	}

	/**
	 * The resource id under which the calling thread's next enlisted resources are logged.
	 */
	public void setXRID(String id)
	{
		xrid.set(id);
	}

	public String getXRID()
	{
		return (String)xrid.get();
	}

	/**
	 * Returns null when the thread has none and create is false. Callers that already hold the
	 * lock simply reenter it.
	 */
	private LinkedList stack(Thread t, boolean create)
	{
		synchronized (threadTrans)
		{
			LinkedList l = (LinkedList)threadTrans.get(t);
			if (l == null && create)
			{
				l = new LinkedList();
				threadTrans.put(t, l);
			}
			return l;
		}
	}

	private TransactionImpl top()
	{
		synchronized (threadTrans)
		{
			LinkedList l = stack(Thread.currentThread(), false);
			// The last element is the top, because begin, resume and registerThread all add at the
			// end.
			return (l == null || l.isEmpty()) ? null : (TransactionImpl)l.getLast();
		}
	}

	private TransactionImpl current() throws IllegalStateException
	{
		TransactionImpl t = top();
		if (t == null)
			throw new IllegalStateException(StatusMessage.getString(Status.STATUS_NO_TRANSACTION));
		return t;
	}

	/**
	 * Starts a transaction for the thread; transactions do not nest.
	 */
	public void begin() throws NotSupportedException, SystemException
	{
		TransactionImpl t = top();
		// A finished transaction left on top does not block a new one; only an active or
		// rollback-marked one does.
		if (t != null && (t.getStatus() == Status.STATUS_ACTIVE || t.getStatus() == Status.STATUS_MARKED_ROLLBACK))
			throw new NotSupportedException(StatusMessage.getString(Status.STATUS_ACTIVE));
		Integer secs = (Integer)timeoutSeconds.get();
		// If the thread never set a timeout, 0 is used, meaning no timeout.
		Tran tran = new Tran(logger, this, secs == null ? 0 : secs.intValue());
		synchronized (threadTrans)
		{
			// Pushed above any finished transactions still on the stack; those stay until cleanup.
			stack(Thread.currentThread(), true).add(new TransactionImpl(tran));
		}
	}

	public Transaction getTransaction() throws SystemException
	{
		return top();
	}

	public int getStatus() throws SystemException
	{
		TransactionImpl t = top();
		return t == null ? Status.STATUS_NO_TRANSACTION : t.getStatus();
	}

	public void commit()
		throws RollbackException, HeuristicMixedException, HeuristicRollbackException,
		SecurityException, IllegalStateException, SystemException
	{
		current().commit();
	}

	public void rollback() throws IllegalStateException, SecurityException, SystemException
	{
		current().rollback();
	}

	public void setRollbackOnly() throws IllegalStateException, SystemException
	{
		current().setRollbackOnly();
	}

	/**
	 * The timeout of the transactions the calling thread begins from now on (0: none).
	 */
	public void setTransactionTimeout(int seconds) throws SystemException
	{
		timeoutSeconds.set(Integer.valueOf(seconds));
	}

	/**
	 * Takes the thread's current transaction off the thread.
	 */
	public Transaction suspend() throws SystemException
	{
		synchronized (threadTrans)
		{
			LinkedList l = stack(Thread.currentThread(), false);
			// Returns null when the thread has no transaction. The removed transaction is left as
			// it is, not ended.
			return (l == null || l.isEmpty()) ? null : (Transaction)l.removeLast();
		}
	}

	public void resume(Transaction tobj) throws InvalidTransactionException, IllegalStateException, SystemException
	{
		// Only transactions made by this manager can be resumed.
		if (!(tobj instanceof TransactionImpl))
			throw new InvalidTransactionException(String.valueOf(tobj));
		// The transaction need not have been suspended from this thread.
		registerThread(Thread.currentThread(), tobj);
	}

	/**
	 * Makes the transaction the thread's current one, so that the thread's work joins it.
	 */
	public void registerThread(Thread thread, Transaction tran)
	{
		synchronized (threadTrans)
		{
			stack(thread, true).add(tran);
		}
	}

	/**
	 * Takes every transaction off the thread and leaves them as they are.
	 */
	public void dissociateThread(Thread thread)
	{
		synchronized (threadTrans)
		{
			// Unlike cleanup, open transactions are not rolled back.
			threadTrans.remove(thread);
		}
	}

	/**
	 * Takes the thread's current transaction off, rolling it back if it is still open.
	 */
	public void cleanTopTransaction() throws SystemException
	{
		Transaction t = suspend();
		if (t != null)
			end(t);
		synchronized (threadTrans)
		{
			LinkedList l = stack(Thread.currentThread(), false);
			// An emptied stack is removed so the map no longer holds the thread.
			if (l != null && l.isEmpty())
				threadTrans.remove(Thread.currentThread());
		}
	}

	/**
	 * Takes all of the thread's transactions off, rolling back those still open.
	 */
	public void cleanup() throws SystemException
	{
		LinkedList l;
		synchronized (threadTrans)
		{
			// The stack is taken out under the lock and ended outside it, so rollbacks never hold
			// the lock.
			l = (LinkedList)threadTrans.remove(Thread.currentThread());
		}
		if (l == null)
			return;
		SystemException first = null;
		while (!l.isEmpty())
		{
			try
			{
				// Ends from the top down. A failing rollback does not stop the rest, and the first
				// failure is thrown after all are done.
				end((Transaction)l.removeLast());
			}
			catch (SystemException e)
			{
				if (first == null)
					first = e;
			}
		}
		if (first != null)
			throw first;
	}

	private void end(Transaction t) throws SystemException
	{
		int st = t.getStatus();
		// Committed, rolled back or otherwise finished transactions are only dropped.
		if (st == Status.STATUS_ACTIVE || st == Status.STATUS_MARKED_ROLLBACK)
			t.rollback();
	}

	/**
	 * Hands the transaction manager's messages (facility 121) to the server log.
	 */
	static class ServerLogProducer extends JournalLogProducer
	{
		ServerLogProducer()
		{
			super(new JournalLogManager());
		}

		public void logEntry(JournalLogEntry entry)
		{
			// Passes the entry's codes and parameters unchanged to the server log.
			JournalLogger.logEntry(entry.getMinor(), entry.getMajor(), entry.getLevel(), entry.getParms());
		}
	}
}
