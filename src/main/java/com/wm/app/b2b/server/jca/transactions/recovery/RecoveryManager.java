package com.wm.app.b2b.server.jca.transactions.recovery;

import com.wm.app.b2b.server.jca.transactions.ResourceResolver;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XATransactionRecord;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Finishes the transactions the recovery log still holds after a crash. For each one it asks each
 * of its resources (found through the ResourceResolver by the id in the log) for the branches the
 * resource still has prepared, and commits them when the log says the transaction had begun to
 * commit, or rolls them back otherwise; then the record is completed. A transaction whose
 * resources cannot be had is tried again every watt.server.transaction.recovery.sleepInterval
 * seconds, and given up after watt.server.transaction.recovery.abandonTimeout minutes.
 */
public class RecoveryManager implements Runnable
{
	/** The format id of the server's Xids (WmXid). */
	static final int FORMAT_ID = 45744;

	private static RecoveryManager gInstance = null;

	private XARecoveryStore _store = null;
	/**
	 * Milliseconds of each pending xid's first failed pass, used to measure the abandon timeout.
	 * The entry is removed once the record is completed.
	 */
	private final Map _firstTry = new HashMap();
	private Thread _thread = null;
	private volatile boolean _running = false;

	public static synchronized RecoveryManager getInstance()
	{
		if (gInstance == null)
			gInstance = new RecoveryManager();
		return gInstance;
	}

	/**
	 * Opens the recovery store and makes the transaction manager ready.
	 */
	public void init() throws XARecoveryException
	{
		WmTransactionManager.getInstance();
		_store = XARecoveryStore.getInstance();
	}

	/**
	 * Starts the recovery thread.
	 */
	public synchronized void start()
	{
		if (_thread != null)
			return;
		_running = true;
		_thread = new Thread(this, "XA Recovery");
		// A daemon thread, so pending recovery never keeps the JVM from exiting.
		_thread.setDaemon(true);
		_thread.start();
	}

	public synchronized void stop()
	{
		_running = false;
		if (_thread != null)
		{
			// Wakes the thread from its sleep; it then stops because _running is false.
			_thread.interrupt();
			_thread = null;
		}
	}

	public void run()
	{
		while (_running)
		{
			try
			{
				// When nothing is left pending the thread ends, and start can begin a new one.
				if (recover() == 0)
					break;
				// Sleeps 30 seconds between passes by default.
				Thread.sleep(1000L * Config.getIntProperty(30, "watt.server.transaction.recovery.sleepInterval"));
			}
			catch (InterruptedException e)
			{
				break;
			}
			catch (Throwable t)
			{
				// A failed pass is logged and tried again after the same sleep.
				JournalLogger.logError(63, 121, "", "", t.toString());
				try
				{
					Thread.sleep(1000L * Config.getIntProperty(30, "watt.server.transaction.recovery.sleepInterval"));
				}
				catch (InterruptedException e)
				{
					break;
				}
			}
		}
		synchronized (this)
		{
			// Cleared so that a later start begins a new thread.
			_thread = null;
		}
	}

	/**
	 * One pass over the pending transactions; the number still pending after it.
	 */
	public int recover() throws XARecoveryException
	{
		if (_store == null)
			init();
		XATransactionRecord[] records = _store.getPendingRecords();
		int left = 0;
		for (int i = 0; i < records.length; i++)
		{
			if (!recover(records[i]))
				left++;
		}
		return left;
	}

	private boolean recover(XATransactionRecord record) throws XARecoveryException
	{
		String xid = record.getXid();
		// Only a record that reached COMMITTED is committed. LOGGED, ROLLINGBACK and ROLLEDBACK
		// are rolled back, since no branch was known to have committed.
		boolean commit = record.getGlobalTXStatus() == ITXStatus.TX_COMMITTED;
		JournalLogger.logInfo(60, 121, xid, ITXStatus.constantToString(record.getGlobalTXStatus()));
		boolean done = true;
		Vector resources = record.getXAResourceList();
		for (int i = 0; resources != null && i < resources.size(); i++)
		{
			String xrid = (String)resources.get(i);
			XAResource xar = null;
			try
			{
				xar = ResourceResolver.resolveXAResource(xrid);
			}
			catch (Exception e)
			{
				JournalLogger.logError(62, 121, xid, xrid, e.toString());
			}
			if (xar == null)
			{
				// An unresolved resource keeps the record pending, but the other resources are
				// still recovered in this pass.
				done = false;
				continue;
			}
			try
			{
				// Does the full scan in a single call.
				Xid[] inDoubt = xar.recover(XAResource.TMSTARTRSCAN | XAResource.TMENDRSCAN);
				for (int k = 0; inDoubt != null && k < inDoubt.length; k++)
				{
					// Only branches of this transaction are touched: the server's format id with
					// the logged xid as global id. Anything else belongs to another transaction or
					// manager.
					if (inDoubt[k].getFormatId() != FORMAT_ID
						|| !xid.equals(new String(inDoubt[k].getGlobalTransactionId())))
						continue;
					if (commit)
						xar.commit(inDoubt[k], false);
					else
						xar.rollback(inDoubt[k]);
				}
			}
			catch (XAException e)
			{
				JournalLogger.logError(63, 121, xid, xrid, e.toString());
				done = false;
			}
			finally
			{
				// Released even after a failure; xar is never null at this point.
				ResourceResolver.releaseXAResource(xar);
			}
		}

		if (!done)
		{
			Long first = (Long)_firstTry.get(xid);
			if (first == null)
			{
				_firstTry.put(xid, Long.valueOf(System.currentTimeMillis()));
				// The first failure starts the abandon clock, so a record is never given up on its
				// first pass.
				return false;
			}
			// Defaults to 5 minutes: 60000 ms × 5 = 300000 ms after the first failure.
			long abandon = 60000L * Config.getIntProperty(5, "watt.server.transaction.recovery.abandonTimeout");
			if (System.currentTimeMillis() - first.longValue() < abandon)
				return false;
			// A record given up is completed like a recovered one, so it is never tried again.
			JournalLogger.logError(64, 121, xid);
		}
		_firstTry.remove(xid);
		// Completing the record deletes it from the store.
		_store.storeGlobalTXStatus(xid, ITXStatus.TX_COMPLETED, "RECOVERED");
		JournalLogger.logInfo(61, 121, xid);
		return true;
	}
}
