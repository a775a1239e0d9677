package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSStoppedException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;
import java.util.Vector;

/**
 * A Consumer is an interface that an application can use to persist messages
 * into one or more Message Stores.
 * 
 * Each Consumer may be composed of a number of Message Stores. A Message Store
 * is created and associated with a Consumer by the createMessageStore() method.
 * Messages are persisted into a Message Store using the persist() and
 * persistVolatile() methods; each message is checked against the store's
 * sequence number validation.
 * 
 * @see com.wm.app.store.IMessageStore#persist
 */
public class TSConsumer extends TSCommon implements IConsumer {

	//============================ MESSAGE ID's =============================================
	private static final String EXCP001 = "BAT.0000.0010";
	private static final String EXCP002 = "BAT.0000.0011";
	private static final String EXCP003 = "BAT.0000.0012";
	private static final String EXCP004 = "BAT.0000.0016";
	private static final String EXCP005 = "BAT.0000.0026";
	private static final String EXCP006 = "BAT.0000.0033";
	private static final String EXCP007 = "BAT.0000.0034";
	private static final String EXCP008 = "BAT.0000.0035";

	/**
	 * Consumer constructor.
	 * 
	 * @param pep
	 *            end point that contains this consumer
	 * @param c
	 *            container for this consumer
	 * @param id
	 *            id of this consumer
	 */
	public TSConsumer(TSEndPoint pep, IData c, String id) throws TSException {
		super(pep, c, id);
	}

	/**
	 * Consumer constructor with ack mode, transaction mode, ack timeout and
	 * history life settings.
	 */
	public TSConsumer(TSEndPoint pep, IData c, String id, byte ackmode,
			boolean transacted, long acktimeout, long histlife)
			throws TSException {
		super(pep, c, id, ackmode, transacted, acktimeout, histlife);
	}

	public TSConsumer(TSConsumer clone) throws TSException {
		super(clone);
	}

	@Override
	protected void init(ITransaction txn) throws TSException {
		try {
			_parent.addConsumer(this);
			loadAll(txn);
			return;
		} catch (TSException e) {
			throw e;
		} catch (Exception e) {
			throw new TSException(e);
		}
	}

	/**
	 * Produce a copy of this TSConsumer object
	 * 
	 * @return copy of this TSConsumer object
	 * @exception BasisRuntimeException
	 *                if we encounter a TSException while creating the clone
	 */
	public Object clone() throws CloneNotSupportedException {
		Object rval = null;
		try {
			rval = new TSConsumer(this);
		} catch (TSException e) {
			throw new BasisRuntimeException(e);
		}
		return rval;
	}

	/**
	 * Return the type of this object (Consumer)
	 * 
	 * @return type of this object (Consumer)
	 */
	public String getType() {
		return "Consumer";
	}

	/** Start all the related persistence service activities */
	public void startAll() throws TSException {
		// Status 2 means started; a second startAll is rejected instead of being started twice.
		if (_status == 2) {
			String[] parms = { "Consumer", this.getId() };
			throw new TSException(EXCP006, parms,
					"{2} {3} is already started.");
		}
		super.startAll();
		return;
	}

	void checkStatus() throws TSException {
		this.checkStatus(false);
	}

	void checkStatus(boolean chkcloseonly) throws TSException {
		// Status 4 is closed and status 3 is stopped; passing chkcloseonly = true lets stopped
		// consumers through.
		if (_status == 4) {
			String[] parms = { this.getId(), "Consumer" };
			throw new TSClosedException(EXCP005, parms,
					"{2} {3} has been closed");
		}
		if (!chkcloseonly && _status == 3) {
			String[] parms = { "", "Consumer" };
			throw new TSStoppedException(EXCP007, parms,
					"{2} {3} has been stopped");
		}

	}

	/** create a message store with the given ack mode */
	public IMessageStore createMessageStore(String id, byte ackmode)
			throws TSException {
		return createMessageStore(id, ackmode, false, -1L, -1L);
	}

	public IMessageStore createMessageStore(String id, byte ackmode,
			long acktimeout, long histlife) throws TSException {
		return createMessageStore(id, ackmode, false, acktimeout, histlife);
	}

	public IMessageStore createMessageStore(String id, boolean transacted)
			throws TSException {
		return createMessageStore(id,
				(byte) 0,
				transacted, -1L, -1L);
	}

	public IMessageStore createMessageStore(String id, boolean transacted,
			long acktimeout, long histlife) throws TSException {
		return createMessageStore(id,
				(byte) 0,
				transacted, acktimeout, histlife);
	}

	/** create a MessageStore for this consumer. */
	private synchronized IMessageStore createMessageStore(String id,
			byte ackmode, boolean transacted, long acktimeout, long histlife)
			throws TSException {

		TSMessageStore ms = null;
		IDataSharedCursor cursor = null;
		ITransaction txn = null;

		checkStatus();

		try {
			// clone the cursor. used for transactions
			cursor = _cursor.getCursorClone();
			txn = _startTXN(cursor);
			if (_messageStoreExists(id, txn)) {
				String[] parms = { id, _parent.getId() };
				throw new TSException(
						EXCP001,
						parms,
						"duplicate message store id {2} for producer {3}");
			}

			ms = new TSMessageStore(this, _container, id, ackmode, transacted,
					acktimeout, histlife, txn);
			// The cursor is destroyed before the transaction ends, on success and in both failure
			// paths.
			cursor.destroy();
			txn = _endTXN(txn);
			return ms;
		} catch (TSException e) {
			// cleanup and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (txn != null)
				try {
					txn = _abortTXN(txn);
				} catch (Exception ee) {
				}

			throw e;
		} catch (Throwable e) {
			// clean up and wrap it and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ee) {
				}
			}
			throw new TSException(e);
		}
	}

	/**
	 * Get a message store by its ID.
	 * <P>
	 * 
	 * @param id
	 *            message store id
	 * @return message store object
	 * @exception <b>TSException</b>
	 *                if message store does not exist for this consumer.
	 */
	public IMessageStore getMessageStore(String id) throws TSException {

		IMessageStore p = null;
		ITransaction txn = null;
		IDataSharedCursor cursor = null;

		checkStatus();

		try {
			// clone the cursor
			cursor = _cursor.getCursorClone();
			txn = cursor.startTXN();
			// Stores already loaded are returned as they are; otherwise the store is built from
			// persisted data inside this transaction.
			p = findMsgStore(id);
			if (p == null) {
				if (_messageStoreExists(id, txn) == false) {
					String[] parms = { _parent.getId(), id };
					throw new TSException(EXCP002, parms,
							"consumer {2} message store id {3} not found.");
				}
				p = new TSMessageStore(this, _container, id, txn);
			}

			txn.commitTXN();
			txn = null;
			cursor.destroy();
			return p;
		} catch (TSException e) {
			// cleanup and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (txn != null)
				try {
					txn.abortTXN();
				} catch (Exception ee) {
				}

			throw e;
		} catch (Throwable e) {
			// clean up and wrap it and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception ee) {
				}
			}
			throw new TSException(e);
		}
	}

	/**
	 * get all message stores for this consumer.
	 * <P>
	 * 
	 * @return array of message stores for this consumer <b>TSException</b> if
	 *         this consumer has been closed.
	 */
	public IMessageStore[] getMessageStores() throws TSException {
		checkStatus();
		IMessageStore[] ms = new IMessageStore[_msgStores.size()];
		_msgStores.copyInto(ms);
		return ms;
	}

	/**
	 * delete a message store by name. the store must be empty.
	 * <P>
	 * 
	 * @param id
	 *            unique message store ID <b>TSException</b> if the message
	 *            store does not exist, or the message store is not empty.
	 */
	public void deleteMessageStore(String id) throws TSException {
		ITransaction txn = null;
		IDataSharedCursor cursor = null;
		TSMessageStore ms = null;

		try {
			cursor = _cursor.getCursorClone();
			txn = _startTXN(cursor);

			// check that this msg store exists.
			ms = findMsgStore(id);
			// A store that exists only in persistent data is loaded first so its emptiness can be
			// checked.
			if (ms == null && _messageStoreExists(id, txn)) {
				ms = new TSMessageStore(this, _container, id, txn);
			}

			if (ms == null) {
				String[] parms = { _parent.getId(), id };
				throw new TSException(EXCP002, parms,
						"consumer {2} message store id {3} not found.");
			}

			// make sure this msg store is empty
			if (ms._isEmpty(txn) == false) {
				String[] parms = { _parent.getId(), id };
				throw new TSException(
						EXCP003,
						parms,
						"consumer {2} message store {3} can not deleted, it has active or pending messages.");
			}

			// remove the data structs
			if (cursor.first(id)) {
				ms.close();
				cursor.delete();
			}

			cursor.destroy();
			txn = _endTXN(txn);
			return;
		} catch (TSException e) {
			// cleanup and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (txn != null)
				try {
					txn = _abortTXN(txn);
				} catch (Exception ee) {
				}

			throw e;
		} catch (Throwable e) {
			// clean up and wrap it and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (txn != null) {
				try {
					txn = _abortTXN(txn);
				} catch (Exception ee) {
				}
			}
			throw new TSException(e);
		}
	}

	/** load all message stores for this Consumer. (startup) */
	private void loadAll(ITransaction txn) throws TSException {

		String ids[];
		IDataSharedCursor cursor = null;

		try {
			cursor = _cursor.getCursorClone();
			txn.joinTXN(cursor);
			ids = _getMessageStoreList(txn);
			for (int i = 0; i < ids.length; i++) {
				// Constructor called only for its side effects; the TSMessageStore presumably
				// registers itself with this consumer.
				new TSMessageStore(this, _container, ids[i], txn);
			}
			cursor.destroy();
			return;
		} catch (TSException e) {
			if (cursor != null)
				cursor.destroy();
			throw e;
		} catch (Exception e) {
			// cleanup and raise it as a failure
			if (cursor != null)
				cursor.destroy();
			throw new TSException(e);
		}
	}

	/** return the default consumer listener for this consumer. */
	public IMessageListener getDefaultListener() {
		// Falls back to the end point's default consumer listener when no listener has been set on
		// this consumer.
		if (_msgListener == null) {
			return _parent.getDefaultConsumerListener();
		} else {
			return _msgListener;
		}
	}

	/** persist non-volatile type messages */

	public void persist(String msgid, long seqno, Object livemsg,
			IMessageStore msgstore) throws TSException {

		// Only a closed consumer is refused; a stopped consumer still accepts persists
		// (chkcloseonly = true).
		checkStatus(true);
		// The sequence number is validated against the target store's own check setting before
		// anything is written.
		validateSeqNumber(seqno, (((TSMessageStore) msgstore).getMsgSeqCheck()));
		msgstore.persist(msgid, seqno, livemsg);
	}

	/** persist volatile type messages */

	public void persistVolatile(String msgid, long seqno, Object livemsg,
			IMessageStore msgstore) throws TSException {
		checkStatus(true);
		validateSeqNumber(seqno, (((TSMessageStore) msgstore).getMsgSeqCheck()));
		msgstore.persistVolatile(msgid, seqno, livemsg);
	}

	/** persist type messages into multiple message stores */

	public void persist(String msgid, long seqno, Object data,
			IMessageStore[] storelist) throws TSException {
		_persist(msgid, seqno, data, storelist, true);
	}

	public void persistVolatile(String msgid, long seqno, Object data,
			IMessageStore[] storelist) throws TSException {
		_persist(msgid, seqno, data, storelist, false);
	}

	private synchronized void _persist(String msgid, long seqno, Object data,
			IMessageStore[] storelist, boolean persist) throws TSException {

		Object d = null;
		IDataSharedCursor cursor = null;

		checkStatus(true);

		try {
			int retry = 0;
			// Retries the whole batch on deadlock: the transaction is aborted and nulled, so the
			// next pass opens a fresh one and writes every store again from index 0.
			MSGLOOP: while (true) {

				try {
					// _txn is a field, so a transaction left open by an earlier call is reused;
					// every exit path below resets it to null.
					if (_txn == null) {
						// openup a new transaction
						try {
							cursor = this._cursor.getCursorClone();
							_txn = cursor.startTXN();
							cursor.destroy();
							cursor = null;
						} catch (TransactionException e) {
							_txn = null;
							throw new TSException(e);
						}

					}

					for (int i = 0; i < storelist.length; i++) {
						if (storelist[i] == null) {
							String[] parms = { Integer.toString(i) };
							throw new TSException(EXCP008, parms,
									"Invalid reference: MessageStore[{2}] is null.");
						}
						// Each store's sequence check runs inside the transaction, so a rejection
						// partway through the list aborts the writes already made to earlier
						// stores.
						validateSeqNumber(seqno, ((TSMessageStore) storelist[i]).getMsgSeqCheck());
						if (i == 0) {
							// The first store receives the live object and returns the shared
							// reference d; every later store is persisted with that same reference
							// instead of the original data.
							d = ((TSMessageStore) storelist[i])._persistRef(
									msgid, seqno, data, _txn, persist);
						} else {
							((TSMessageStore) storelist[i])._persist(msgid,
									seqno, d, _txn, persist);
						}
					}

				} catch (TSDeadlockException e) {
					try {
						this._txn.abortTXN();
					} catch (Exception ex) {
					}

					this._txn = null;

					// retry after a short pause, give up after 3 deadlocks
					if (++retry > 3) {
						throw e;
					}
					// wait() needs this object's monitor; the 100 ms pause also gives the
					// competing transaction a chance to finish.
					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex) {
							throw new TSInterruptedException(ex);
						}
						continue MSGLOOP;
					}
				}
				break;
			}

			// Listeners are notified only after the commit, so a handler never sees messages that
			// may still be rolled back.
			this._txn.commitTXN();
			this._txn = null;

			for (int i = 0; i < storelist.length; i++) {
				((TSMessageStore) storelist[i])._notifyMsgHandler();
			}

		} catch (TSException e) {
			// cleanup and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (_txn != null) {
				try {
					this._txn.abortTXN();
				} catch (Exception ee) {
				}

				_txn = null;
			}
			throw e;
		} catch (Throwable e) {
			// clean up and wrap it and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (_txn != null) {
				try {
					this._txn.abortTXN();
				} catch (Exception ee) {
				}
				_txn = null;
			}
			throw new TSException(e);
		}
	}

	/** Persist a group of message live references */
	public void persist(String[] msgid, long seqno[], Object liveObj[],
			IMessageStore msgstore) throws TSException {

		checkStatus(true);

		msgstore.persist(msgid, seqno, liveObj);
		return;
	}

	/**
	 * Persists the group of messages into a single message store, with a
	 * per-message type flag.
	 *
	 * @param msgid[]
	 *            Array of user specified message id values
	 * @param seqno[]
	 *            Array of consumer sequence values
	 * @param liveObj[]
	 *            Array of live message Object values
	 * @param msgstore
	 *            Target message store.
	 * @param volatileflag[]
	 *            Array of message type flags
	 * @exception TSException
	 *                if there is a problem persisting this group of message.
	 */

	public void persist(String[] msgid, long seqno[], Object liveObj[],
			IMessageStore msgstore, boolean[] volatileflag)
			throws TSException {
		checkStatus(true);
		msgstore.persist(msgid, seqno, liveObj, volatileflag);
		return;
	}

	/** Persist a group of message live references */
	public void persistVolatile(String[] msgid, long seqno[], Object liveObj[],
			IMessageStore msgstore) throws TSException {

		checkStatus(true);

		msgstore.persistVolatile(msgid, seqno, liveObj);
		return;
	}

	/** persist type messages into multiple message stores */

	public void persist(String msgid[], long seqno[], Object data[],
			IMessageStore[] storelist) throws TSException {
		_persist(msgid, seqno, data, storelist, true);
	}

	public void persistVolatile(String msgid[], long seqno[], Object data[],
			IMessageStore[] storelist) throws TSException {
		_persist(msgid, seqno, data, storelist, false);
	}

	/**
	 * persist a group of message live objects into multiple message stores
	 */
	private synchronized void _persist(String msgid[], long seqno[], Object data[],
			IMessageStore[] storelist, boolean persist) throws TSException {

		IDataSharedCursor cursor = null;
		checkStatus(true);

		try {
			int retry = 0;
			// Same retry rule as the single-message version: the whole batch of every message into
			// every store is redone, at most three retries.
			MSGLOOP: while (true) {
				try {
					if (_txn == null) {
						// openup a new transaction
						try {

							cursor = this._cursor.getCursorClone();
							_txn = cursor.startTXN();
							cursor.destroy();
							// The message-state index cursor joins the same transaction, so state
							// index updates commit or roll back along with the message writes.
							cursor = this._msgStore._msgStateIndexCursor
									.getCursorClone();
							_txn.joinTXN(cursor);
							cursor.destroy();
						} catch (TransactionException e) {

							throw new TSException(e);
						}
					}
					Object d = null;

					// Messages form the outer loop and stores the inner one, so d is rebuilt for
					// each message by store 0 and then reused by the other stores; the msgid,
					// seqno and data arrays are indexed together.
					for (int i = 0; i < msgid.length; i++) {
						for (int j = 0; j < storelist.length; j++) {
							if (storelist[j] == null) {
								String[] parms = { Integer.toString(j) };
								throw new TSException(EXCP008, parms,
								"Invalid reference: MessageStore[{2}] is null.");
							}
							validateSeqNumber(seqno[i], ((TSMessageStore) storelist[j]).getMsgSeqCheck());
							if (j == 0) {
								d = ((TSMessageStore) storelist[j])._persistRef(
										msgid[i], seqno[i], data[i], _txn,
										persist);
							} else {
								((TSMessageStore) storelist[j])._persist(
										msgid[i], seqno[i], d, _txn, persist);
							}
						}
					}
				} catch (TSDeadlockException e) {
					try {
						this._txn.abortTXN();
					} catch (Exception ee) {
					}
					this._txn = null;
					// retry after a short pause, give up after 3 deadlocks
					if (++retry > 3) {
						throw e;
					}
					synchronized (this) {
						try {
							wait(100);
						} catch (InterruptedException ex) {
							throw new TSInterruptedException(ex);
						}

						continue MSGLOOP;
					}
				}

				break;
			}

			this._txn.commitTXN();
			// Unlike the single-message path, _txn is cleared only after notifying, so an
			// exception thrown by a handler here reaches the catch block while _txn still points
			// at the committed transaction.
			for (int i = 0; i < storelist.length; i++) {
				((TSMessageStore) storelist[i])._notifyMsgHandler();
			}

			this._txn = null;
		} catch (TSException e) {
			// cleanup and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (this._txn != null) {
				try {
					this._txn.abortTXN();
				} catch (Exception ee) {
				}

				this._txn = null;
			}
			throw e;
		} catch (Throwable e) {
			// clean up and wrap it and throw it back to caller
			if (cursor != null)
				cursor.destroy();
			if (this._txn != null) {
				try {
					this._txn.abortTXN();
				} catch (Exception ee) {
				}
				this._txn = null;
			}
			throw new TSException(e);
		}

	}

	/** return true if this message store exists. */
	public boolean messageStoreExists(String id) throws TSException {

		boolean rc = false;
		ITransaction txn = null;
		IDataSharedCursor c = null;

		try {
			c = _cursor.getCursorClone();
			txn = c.startTXN();

			rc = _messageStoreExists(id, txn);
			c.destroy();
			txn.commitTXN();
			txn = null;
			return rc;
		} catch (TSException e) {
			// clean up and throw it back to caller
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception ee) {
				}
			}
			throw e;
		} catch (Throwable e) {
			// clean up and throw it back to caller
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception ee) {
				}
			}
			throw new TSException(e);
		}
	}

	/** return true if this message store exists. */
	boolean _messageStoreExists(String id, ITransaction txn) throws TSException {

		boolean rc = false;

		checkStatus();
		// The in-memory store list is checked first; the persisted key list is scanned only on a
		// miss.
		if (findMsgStore(id) == null) {
			String[] k = _getMessageStoreList(txn);
			for (int i = 0; i < k.length; i++) {
				if (k[i].equals(id)) {
					rc = true;
					break;
				}
			}
		} else {
			rc = true;
		}

		return rc;
	}

	/** return a list of all message stores for this consumer. */
	public String[] getMessageStoreList() throws TSException {
		String mslist[] = null;
		IDataSharedCursor c = null;
		ITransaction txn = null;

		try {
			c = _cursor.getCursorClone();
			txn = c.startTXN();
			mslist = _getMessageStoreList(txn);
			txn.commitTXN();
			txn = null;
			c.destroy();

			return mslist;
		} catch (TSException e) {
			// cleanup and throw it back to caller
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception ee) {
				}
			}
			throw e;
		} catch (Throwable e) {
			// clean up and throw it back to caller
			if (c != null)
				c.destroy();
			if (txn != null) {
				try {
					txn.abortTXN();
				} catch (Exception ee) {
				}
			}
			throw new TSException(e);
		}
	}

	String[] _getMessageStoreList(ITransaction txn) throws TSException {
		Vector epids = new Vector();
		String[] ids = null;
		IDataSharedCursor c = null;

		checkStatus();
		// get a list of all persistence store Message store for this consumer
		try {
			c = _cursor.getCursorClone();
			txn.joinTXN(c);
			while (c.next()) {
				String key = c.getKey();
				Object value = c.getValue();
				// Only IData values count as stores, and the reserved "DefaultMsgStore" key is
				// always left out of the list.
				if (value instanceof IData) {
					if (!key.equals("DefaultMsgStore"))
						epids.addElement(key);
				}
			}
			c.destroy();
			ids = new String[epids.size()];
			epids.copyInto(ids);
			epids.removeAllElements();
			return ids;

		} catch (Exception e) {
			if (c != null)
				c.destroy();
			throw new TSException(e);
		}
	}

	/** close this consumer. */
	public void close() throws TSException {
		// A second close throws a plain TSException rather than TSClosedException.
		if (_status == 4) {
			String[] parms = { this.getId(), "Consumer" };
			throw new TSException(EXCP005, parms, "{2} {3} has been closed");
		}

		_parent.removeConsumer(this);
		super.close();
	}

	protected void finalize() throws IOException {
		// Closes a consumer that was never closed; any error is swallowed because nothing can
		// report it during finalization.
		try {
			if (_status != 4)
				close();
		} catch (Exception e) {
		}
	}
}
