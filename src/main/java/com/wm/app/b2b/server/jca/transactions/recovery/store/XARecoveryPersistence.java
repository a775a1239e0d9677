package com.wm.app.b2b.server.jca.transactions.recovery.store;

import com.wm.app.b2b.server.jca.transactions.recovery.XAPersistenceException;

/**
 * Where the recovery log keeps its records: a transaction's line with its resources, its later
 * states, and the records of transactions not yet completed.
 */
public interface XARecoveryPersistence
{
	/**
	 * Starts a transaction's record with its id, every resource id, and its first state.
	 */
	void insertRecords(String id, String[] resources, int state) throws XAPersistenceException;

	void updateRecord(String id, int state) throws XAPersistenceException;

	/**
	 * Ends the record, so it no longer counts as pending.
	 */
	void deleteRecords(String id) throws XAPersistenceException;

	XATransactionRecord[] readAllRecords() throws XAPersistenceException;

	XATransactionRecord readRecord(String xid) throws XAPersistenceException;

	String[] readXids() throws XAPersistenceException;

	void destroy() throws XAPersistenceException;
}
