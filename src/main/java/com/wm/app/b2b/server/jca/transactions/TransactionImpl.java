package com.wm.app.b2b.server.jca.transactions;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * A Transaction facade over a Tran. Once done is set, most operations throw IllegalStateException
 * carrying the message for finalStatus, and getStatus returns finalStatus.
 */
public class TransactionImpl implements Transaction {

	private Tran tran = null;
	/**
	 * Starts at 5 and is never changed in this class.
	 */
	private int finalStatus = 5;
	/**
	 * The hash is taken when the facade is built, so it stays stable even though equals changes
	 * once the transaction is done.
	 */
	private int hash;
	private boolean done = false;

	TransactionImpl(Tran tran) {
		this.tran = tran;
		hash = tran.hashCode();
	}

	/**
	* @see javax.transaction.Transaction#commit()
	*/
	public void commit()
			throws RollbackException, HeuristicMixedException, HeuristicRollbackException, 
			SecurityException, SystemException, IllegalStateException {
		try {
			if (done() == true) {
				throw new IllegalStateException(StatusMessage.getString(finalStatus));
			}
			// The finally block runs even when commit throws, so endTran is called whenever the
			// transaction has left STATUS_ACTIVE; endTran currently does nothing.
			tran.commit();
		}
		finally {
			if (tran.getStatus() != Status.STATUS_ACTIVE) {
				endTran();
			}
		}
	}

	/**
	* @see Tran#getEnlistedResources()
	*/
	public XAResource[] getEnlistedResources() {
		return tran.getEnlistedResources();
	}

	/**
	* @see javax.transaction.Transaction#delistResource(XAResource, int)
	*/
	public boolean delistResource(XAResource resource, int reason)
			throws IllegalStateException, SystemException {
		if (done() == true) {
			throw new IllegalStateException(StatusMessage.getString(finalStatus));
		}
		return tran.delistResource(resource, reason);
	}

	/**
	* @see javax.transaction.Transaction#rollback()
	*/
	public void rollback()
			throws IllegalStateException, SystemException {
		if (done() == true) {
			throw new IllegalStateException(StatusMessage.getString(finalStatus));
		}
		try {
			tran.rollback();
		}
		finally {
			if (tran.getStatus() != Status.STATUS_ACTIVE) {
				endTran();
			}
		}
	}

	/**
	* @see javax.transaction.Transaction#enlistResource(XAResource)
	*/
	public boolean enlistResource(XAResource resource)
			throws RollbackException, IllegalStateException, SystemException {
		if (done() == true) {
			throw new IllegalStateException(StatusMessage.getString(finalStatus));
		}
		return tran.enlistResource(resource);
	}

	/**
	* @see javax.transaction.Transaction#getStatus()
	*/
	public int getStatus()
			throws SystemException {
		if (done() == true) {
			return getFinalStatus();
		}
		return tran.getStatus();
	}

	/**
	* @see javax.transaction.Transaction#registerSynchronization(Synchronization)
	*/
	public void registerSynchronization(Synchronization sync)
			throws RollbackException, IllegalStateException, SystemException {
		// Unlike the other mutators, this call does not check done and always delegates.
		tran.registerSynchronization(sync);
	}

	/**
	* @see javax.transaction.Transaction#setRollbackOnly()
	*/
	public void setRollbackOnly()
			throws SystemException, IllegalStateException {
		if (done() == true) {
			throw new IllegalStateException(StatusMessage.getString(finalStatus));
		}
		tran.setRollbackOnly();
	}

	/**
	* @see java.lang.Object#hashCode()
	*/
	public int hashCode() {
		return hash;
	}

	/**
	* @see java.lang.Object#equals(Object)
	*/
	public boolean equals(Object obj) {
		// A finished transaction equals nothing, not even itself, and toString returns null.
		if (done() == false) {
			if (obj instanceof TransactionImpl) {
				return tran.equals(((TransactionImpl)obj).getTran());
			}
			return tran.equals(obj);
		}
		return false;
	}

	/**
	* @see java.lang.Object#toString()
	*/
	public String toString() {
		if (done() == false) {
			return tran.toString();
		}
		return null;
	}

	/**
	 * Get the final Status value for this transaction.
	 * @return	Final Status value of transaction
	 */
	public synchronized int getFinalStatus() {
		return finalStatus;
	}

	/**
	 * Return the tran object for this transaction.
	 * @return	tran object
	 */
	public synchronized Tran getTran() {
		return tran;
	}

	private synchronized boolean done() {
		return done;
	}

	private synchronized void endTran() {
	}

	/**
	 * Were there any errors associated with this resource.
	 * @param resource	Resource to check.
	 * @return	true if any errors are found and false if no errors are found
	 */
	public boolean error(XAResource resource) {
		return tran.getLastError(resource) != null;
	}

	/**
	 * Get the last error thrown against a resource.
	 * @param resource	Resource to fetch errors from.
	 * @return	Last error thrown for the resource. Null returned if no error thrown.
	 */
	public Throwable getLastError(XAResource resource) {
		return tran.getLastError(resource);
	}
	
	public int enlistedResources(){
		return tran.enlistedResources();
	}
	
	public void disableXALogging(){
		tran.disableXALogging();
	}
}
