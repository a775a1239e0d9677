package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmLocalXAResource;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Iterator;

import javax.jms.JMSException;
import javax.jms.Session;
import javax.jms.XASession;
import javax.resource.ResourceException;
import javax.resource.spi.LocalTransaction;
import javax.transaction.Status;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;

/**
 * Wraps a session together with the XA resources to enlist in a transaction. A session holds at
 * most one live transaction at a time.
 */
public class TransactedSession extends SessionDecorator {
	Transaction _transaction;
	// resources enlisted in the transaction
	ArrayList<XAResource> _xarAry;

	public static final String _bundleBaseName = "com.wm.app.b2b.server.jms.resources.JMSBundle";

	TransactedSession(Session session) {
		super(session);
		// A plain session has no XA resource, so its commit and rollback are adapted through a
		// local transaction wrapper.
		XAResource xar = new WmLocalXAResource(
				new LocalTransactionImpl(this));
		// if session is local, create a list and add the resource;
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(XASession session) {
		super(session);
		XAResource xar = session.getXAResource();
		// create a list and add the session's XA resource
		_xarAry = new ArrayList<XAResource>();
		_xarAry.add(xar);
	}

	TransactedSession(XASession session, ArrayList<XAResource> xarAry) {
		super(session);
		// The caller's list is kept as given and is not copied.
		_xarAry = xarAry;
	}

	public void onComplete() throws JMSException {
		close();
	}

	public void enlist(Transaction transaction) throws Exception {
		if (_transaction == null) {
			_transaction = transaction;
			enlistResource();
		} else if (_transaction.hashCode() != transaction.hashCode()) {
			// A finished transaction may be replaced; enlisting into a second live one is refused.
			if (_transaction.getStatus() == Status.STATUS_COMMITTED
					|| _transaction.getStatus() == Status.STATUS_ROLLEDBACK) {
				_transaction = transaction;
				enlistResource();
			} else {
				throw new JMSSubsystemException(
						JMSBundle.SESSION_ALREADY_ENLISTED);
			}
		}
	}

	/**
	 * Enlist an array of resources. If we have issues enlisting all resources
	 * we will just make sure the enlist resource succeeded for at least one of
	 * the resources to be declared successful.
	 * 
	 * @throws Exception
	 */
	void enlistResource() throws Exception {
		boolean enlisted = false;

		Iterator<XAResource> it = _xarAry.iterator();
		while (it.hasNext()) {
			XAResource xar = it.next();
			// Null entries are logged and skipped; they count neither as success nor as failure.
			if (xar == null) {
				// we won't be able to enlist resource
				JournalLogger
						.logCritical(
								999,
								134,
								"XA resource array has null element. Cannot enlist resource");
				continue;
			}
			// One successful enlist is enough; failures of the other resources are ignored.
			if (_transaction.enlistResource(xar)) {
				// we enlisted atleast one resources successfully. No further
				// exception will be processed .
				enlisted = true;
			}
		}

		if (!enlisted) {
			// we have an error situation where we are unable to enlist any
			// resources - we cannot process any further.
			ISRuntimeException iex = new ISRuntimeException(
					JMSBundle.UNABLE_TO_ENLIST_RESOURCE, _bundleBaseName);

			// The transaction is rolled back only when it holds no resources at all, so a
			// transaction that other resources already joined is left to its owner.
			if (((TransactionImpl) _transaction).enlistedResources() == 0) {
				// if no resources were enlisted then roll the transaction back
				_transaction.rollback();
			}

			throw iex;
		}
	}

	public void delist(boolean success) throws ISRuntimeException {
		try {
			if (_xarAry != null && _xarAry.size() > 0) {
				// Transactions that are already committed or rolled back are not touched.
				if (_transaction != null
						&& (_transaction.getStatus() != Status.STATUS_COMMITTED && _transaction
								.getStatus() != Status.STATUS_ROLLEDBACK)) {
					if (!success) {
						_transaction.setRollbackOnly();
					}
					Iterator<XAResource> it = _xarAry.iterator();
					while (it.hasNext()) {
						_transaction.delistResource(
								it.next(),
								XAResource.TMSUCCESS);
					}
				}
			}
		} catch (ISRuntimeException rte) {
			JournalLogger
					.logError(21,
							134, rte.toString());
			// Retryable errors propagate to the caller; every other exception is only logged.
			throw rte;
		} catch (Exception ex) {
			JournalLogger
					.logError(21,
							134, ex.toString());
		} finally {
			// Always cleared so the next enlist starts fresh, whatever happened above.
			_transaction = null;
		}
	}

	/**
	 * Decorates the local session so we can commit or rollback local
	 * transactions.
	 */
	private class LocalTransactionImpl implements LocalTransaction {

		private Session _localSession;

		LocalTransactionImpl(Session localSession) {
			_localSession = localSession;
		}

		/**
		 * A JMS session's transaction begins implicitly, so there is nothing to do here.
		 */
		public void begin() throws ResourceException {
			// no op
		}

		public void commit() throws ResourceException {
			try {
				_localSession.commit();
			} catch (JMSException jex) {
				throw new ResourceException(jex.getLocalizedMessage());
			}
		}

		public void rollback() throws ResourceException {
			try {
				_localSession.rollback();
			} catch (JMSException jex) {
				throw new ResourceException(jex.getLocalizedMessage());
			}
		}
	}
}
