package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;

/**
 * The recovery log of two-phase transactions, kept in the linear files of XARecoveryLinearFile:
 * a transaction whose branches all prepared is logged with its resources before the first
 * commit, its later states are added, and it is completed when nothing is left to do. What is
 * not completed when the server stops is read back by the RecoveryManager at the next start.
 */
public class XARecoveryStore
{
	private static XARecoveryStore gInstance = null;

	private final XARecoveryPersistence _persistence;

	private XARecoveryStore(XARecoveryPersistence persistence)
	{
		_persistence = persistence;
	}

	/**
	 * Opens the store; one already open stays as it is.
	 */
	public static synchronized void init() throws XARecoveryException
	{
		if (gInstance == null)
		{
			// Opening reads the files. If it fails, gInstance stays null and the next call tries
			// again.
			gInstance = new XARecoveryStore(XARecoveryLinearFile.init());
		}
	}

	public static synchronized XARecoveryStore getInstance() throws XARecoveryException
	{
		// Opens the store on first use, so callers need not call init first.
		init();
		return gInstance;
	}

	/**
	 * Closes the files; those with transactions still pending stay for the next start.
	 */
	public static synchronized void shutdown() throws XARecoveryException
	{
		if (gInstance != null)
		{
			XARecoveryStore store = gInstance;
			// Cleared before destroy, so even a failing destroy leaves the store closed and the
			// next getInstance reopens it.
			gInstance = null;
			store._persistence.destroy();
		}
	}

	public static boolean rollbackOnWriteFailure()
	{
		return Configurator.rollbackOnWriteFailure();
	}

	public static boolean writeRecoveryRecord()
	{
		return Configurator.writeRecoveryRecord();
	}

	/**
	 * Logs a transaction whose branches have all prepared, with the ids of its resources.
	 */
	public void storeTXRecord(String xid, String[] xrids) throws XARecoveryException
	{
		// Must be written before the first commit. It is the only write of the resource ids, and
		// recovery needs them to find the branches.
		_persistence.insertRecords(xid, xrids, ITXStatus.TX_LOGGED);
	}

	/**
	 * Adds the transaction's new state (an ITXStatus); COMPLETED ends its record. The state
	 * label is the caller's view of the record and is not written.
	 */
	public void storeGlobalTXStatus(String xid, int status, String state) throws XARecoveryException
	{
		if (status == ITXStatus.TX_COMPLETED)
		{
			// COMPLETED deletes the record instead of adding a state, so a completed transaction
			// never returns as pending.
			_persistence.deleteRecords(xid);
		}
		else
		{
			_persistence.updateRecord(xid, status);
		}
	}

	/**
	 * The transactions not yet completed (none: an empty array).
	 */
	public XATransactionRecord[] getPendingRecords() throws XARecoveryException
	{
		XATransactionRecord[] records = _persistence.readAllRecords();
		// A null from the files becomes an empty array, so callers can loop without a check.
		return records == null ? new XATransactionRecord[0] : records;
	}

	public XATransactionRecord getRecord(String xid) throws XARecoveryException
	{
		return _persistence.readRecord(xid);
	}
}
