package com.wm.app.repov4.client;

import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRepoServerSharedCursor;
import com.wm.app.repov4.util.RepoLocalTxContext;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

/**
 * A shared cursor implementation that directly uses the server tier classes
 */
public class LocalRepoSharedCursor implements IRepoDataSharedCursor, IRepoClientObject {

	private static String EXCP1200 = "BAR.0020.1200";
	private static String EXCP1200MSG = "SharedCursor: illegal state, cursor destroyed";
	private static String WRAPID = "BAR.0002.0000";
	private static String BUNDLE = "com.wm.app.repov4.resources.RepoExcpMsgs";
	private static String EXCP1103 = "BAR.0019.1103";
	private static String EXCP1103MSG = "Illegal transaction state, IDataSharedCuror Transactions not supported";

	// The server link
	protected IRepoServerSharedCursor _cursor = null;
	private IRepoSession _session = null;

	//
	// Check if a cursor is in a state for executing operations
	//
	private void checkState () throws DataException {
		checkState(true);
	} // checkState

	//
	// Check if a cursor is in a state for executing operations
	//
	private void checkState (boolean checkStream) throws DataException {
		// Both the cursor and the session must be set; either being null means the cursor was
		// never bound, and every operation fails with the destroyed-cursor error. destroy() does
		// not clear either field, so a destroyed cursor still passes this test.
		if (_cursor != null && _session != null) {
			try {
				// The session check runs before the stream check, so a session failure is reported
				// first and the stream is never consulted for a bad session.
				_session.getRepository().checkSession();
			} catch (RepositoryException e) {
				// Repository failures are rewrapped as DataException so callers see only the IData
				// exception family.
				throw new DataException(WRAPID, BUNDLE, e);
			}
			// Callers that pass false skip only the stream check; the session check above always
			// runs.
			if (checkStream) {		// NOTE: Stream requested in this call
				try {
					_session.getRepository().checkStream();
				} catch (RepositoryException ex) {
					throw new DataException(WRAPID, BUNDLE, ex);
				}
			} // checkStream
		} else {
			throw new DataException(EXCP1200, BUNDLE, EXCP1200MSG);
		}
	} // checkState

	/**
	 *	Creates a new instance of a local repository shared cursor.
	 *
	 *  This constructor is used internally by the Repository I/S.
	 */
	public LocalRepoSharedCursor(
		IRepoServerSharedCursor cursor,
		IRepoSession session) {

		_cursor = cursor;
		_session = session;

	} // LocalRepoSharedCursor

	/**
	 *  Gets the object associated with the cursor
	 *
	 *  This method is used internally by the Repository I/S.
	 */
	public synchronized Object getObject () {
		return _cursor;
	} // getObject

	/**
	 * Gets the key associated with the cursor's current position.
	 *
	 * @return null if the cursor is not within the contents of the
	 *         data structure
	 */
	public synchronized String getKey () throws DataException {
		try {
			checkState();
			// Each call gets a fresh local transaction context; no context is kept between cursor
			// operations.
			return _cursor.getKey(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // getKey

	/**
	 * Renames the key associated with the cursor's current position.
	 */
	public synchronized void setKey (String oldkey)
		throws DataException {
		try {
			checkState();
			// The key is validated only after the state check, so a destroyed cursor reports the
			// state error even when the key is also bad.
			RepoUtil.validateCursorKey(oldkey);
			_cursor.setKey(new RepoLocalTxContext(), oldkey);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // setKey

	/**
	*  Returns a copy of the contents at the cursor's position.
	*/
	public synchronized Object getValue () throws DataException {
		return getValue(true);
	} // getValue

	/**
	* An overload for getValue() that allows callers to skip the session
	* stream check.
	*
	* @param checkStream - when true the session stream is checked before the call.
	*
	*
	*/
	public Object getValue (boolean checkStream) throws DataException {
		try {
			checkState(checkStream);
			Object value = _cursor.getValue(new RepoLocalTxContext());
			// The raw server value is passed through checkReturnObject with no server and this
			// session before it reaches the caller.
			value = RepoUtil.checkReturnObject(value, null, _session);
			return value;
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // getValue

	/**
	*  Gets a reference to the contents within the repository.
	*/
	public synchronized Object getValueReference () throws DataException {
		try {
			checkState();
			// The reference is returned as the server gives it, without the checkReturnObject pass
			// that getValue applies.
			return _cursor.getValueReference(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // getValueReference

	/**
	*  Sets the contents of the entry at the cursor's position.
	*/
	public synchronized void setValue (Object value) throws DataException {
		setValue(value, true);
	} // setValue

	/**
	* An overload for setValue(Object value) that allows callers to skip the
	* session stream check.
	*
	* @param value - the object to put into the repository.
	* @param checkStream - when true the session stream is checked before the call.
	*
	*/
	public void setValue (Object value, boolean checkStream) throws DataException {
		try {
			checkState(checkStream);
			// The validated object replaces the argument, and that replacement is what gets
			// stored.
			value = RepoUtil.validateObject(value);
			_cursor.setValue(new RepoLocalTxContext(), value);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // setValue

	/**
	 * Adds a key and object to this cursor instance.  The key/object association
	 *  will be placed "before" the current cursor position.
	 */
	public synchronized void insertBefore (String newkey, Object value)
		throws DataException {
		try {
			checkState();
			RepoUtil.validateCursorKey(newkey);
			value = RepoUtil.validateObject(value);
			_cursor.insertBefore(new RepoLocalTxContext(), newkey, value);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // insertBefore

	/**
	 * Creates a mapping between a new key and an existing IData value.  The key will
	 * be linked to the new IData value "before" the current cursor position.
	 */
	synchronized public IData insertDataBefore (String newkey)
		throws DataException {
		try {
			checkState();
			RepoUtil.validateCursorKey(newkey);
			// The server-side IData is wrapped in a LocalRepoData bound to this same session.
			return new LocalRepoData(_cursor.insertDataBefore(new RepoLocalTxContext(), newkey), _session);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	}

	/**
	 * Adds a key and object to this cursor instance.  The key/object association
	 *  will be placed "after" the current cursor position.
	 */
	public synchronized void insertAfter (String newkey, Object value)
		throws DataException {
		insertAfter(newkey, value, true);
	} // insertAfter

	/**
	* An overload for insertAfter(String newkey, Object value) that allows callers
	* to skip the session stream check.
	*
	* @param checkStream - when true the session stream is checked before the call.
	*
	*/
	public void insertAfter (String newkey, Object value, boolean checkStream)
		throws DataException {
		try {
			checkState(checkStream);
			RepoUtil.validateCursorKey(newkey);
			value = RepoUtil.validateObject(value);
			_cursor.insertAfter(new RepoLocalTxContext(), newkey, value);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // insertAfter

	/**
	 * Creates a mapping between a new key and an existing IData value.  The key will
	 * be linked to the new IData value "after" the current cursor position.
	 */
	synchronized public IData insertDataAfter (String newkey)
		throws DataException {
		try {
			checkState();
			RepoUtil.validateCursorKey(newkey);
			return new LocalRepoData(_cursor.insertDataAfter(new RepoLocalTxContext(), newkey), _session);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // insertDataAfter

	/**
	 * Deletes the key/value mapping at the cursor's position
	 */
	public synchronized boolean delete () throws DataException {
		try {
			checkState();
			return _cursor.delete(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // delete

	/**
	 * Moves the cursor forward.
	 */
	public synchronized boolean next () throws DataException {
		try {
			checkState();
			return _cursor.next(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // next

	/**
	 * Moves the cursor to the specified key, or the
	 * first key "greater than" the specified key.
	 */
	public synchronized boolean next (String oldkey)
		throws DataException {
		try {
			checkState();
			RepoUtil.validateCursorKey(oldkey);
			return _cursor.next(new RepoLocalTxContext(), oldkey);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // next

	/**
	 * Moves the cursor to the first entry.
	 */
	public synchronized boolean first (String oldkey) throws DataException {
		return first(oldkey, true);
	} // first

	/**
	* An overload for boolean first(String oldkey) that allows callers to
	* skip the session stream check.
	*
	* @param checkStream - when true the session stream is checked before the call.
	*/
	public boolean first (String oldkey, boolean checkStream) throws DataException {
		try {
			checkState(checkStream);
			RepoUtil.validateCursorKey(oldkey);
			return _cursor.first(new RepoLocalTxContext(), oldkey);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // first

	/**
	 * Moves the cursor to the first entry.
	 */
	public synchronized boolean first () throws DataException {
		try {
			checkState();
			return _cursor.first(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // first

	/**
	 * Moves the cursor to the specified key, or the
	 * first key "less than" the specified key.
	 */
	public synchronized boolean last (String oldkey) throws DataException {
		try {
			checkState();
			RepoUtil.validateCursorKey(oldkey);
			return _cursor.last(new RepoLocalTxContext(), oldkey);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // last

	/**
	 * Moves the cursor to the last entry.
	 */
	public synchronized boolean last () throws DataException {
		return last(true);
	} // last

	/**
	* An overload for boolean last() that allows callers to
	* skip the session stream check.
	*
	* @param checkStream - when true the session stream is checked before the call.
	*/
	public boolean last (boolean checkStream) throws DataException {
		try {
			checkState(checkStream);
			return _cursor.last(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // last

	/**
	 * Moves the cursor back to the specified key, or previous
	 * key "less than" the specified key.
	 */
	public synchronized boolean previous (String oldkey) throws DataException {
		try {
			checkState();
			RepoUtil.validateCursorKey(oldkey);
			return _cursor.previous(new RepoLocalTxContext(), oldkey);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // previous

	/**
	 * Moves the cursor backwards.
	 */
	public synchronized boolean previous () throws DataException {
		try {
			checkState();
			return _cursor.previous(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // previous

	/**
	 * Returns true if there are more entries forward of
	 * the current position.
	 */
	public synchronized boolean hasMoreData () throws DataException {
		try {
			checkState();
			return _cursor.hasMoreData(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // hasMoreData

	/**
	 * Move the cursor to the first, unavailable position prior to
	 * any initialized entries.
	 */
	public synchronized void home () throws DataException {
		try {
			checkState();
			_cursor.home(new RepoLocalTxContext());
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
	} // home

	/**
	 * Return false - transactions not supported.
	 */
	public synchronized boolean isTXNSupported () {
		// Transactions are never supported here, so startTXN always throws and the join and
		// completion callbacks below do nothing.
		return (false);
	} // isTXNSupported

	/**
	 * Start a transaction - exception: unsupported.
	 */
	public synchronized ITransaction startTXN () throws TransactionException {
			throw new TransactionException(EXCP1103, BUNDLE, EXCP1103MSG);
	} // startTXN

	/*
	 * Signals joins.
	 */
	public void txnJoin(ITransaction txn) throws TransactionException {
		// nothing to do since not supported
	}

	/*
	 * Signals txn aborted.
	 */
	public void txnAborted() {
		// nothing to do since not supported
	}

	/*
	 * Signals txn committed.
	 */
	public void txnCommitted() {
		// nothing to do since not supported
	}

	/**
	 * Creates a clone copy of this cursor instance at the same position
	 * as this cursor's current position.
	 */
	public synchronized IDataSharedCursor getCursorClone () throws DataException {
		LocalRepoSharedCursor cursor = null;
		try {
			checkState();
			// The clone shares this cursor's session; only the server-side cursor is duplicated.
			cursor = new LocalRepoSharedCursor(_cursor.getCursorClone(), _session);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (RepositoryException e) {
			throw new DataException(WRAPID, BUNDLE, e);
		}
		// Reached only when the clone succeeded, since every failure path above throws.
		return (IDataSharedCursor) cursor;
	} // getCursorClone

	/**
	 * Destroys this cursor.  Call this method if on exception to free up
	 * server side resources.  Caller should stop using the cursor after calling
	 * destroy().
	 */
	public synchronized void destroy () {
		// Only the server-side cursor is released; the fields are left set, so later calls are not
		// rejected by checkState.
		if (_cursor != null) {
			_cursor.destroy();
		}
	} // destroy

	/**
	*  Indicates if the cursor belongs to the given session instance.
	*/
	public boolean sameSession(IRepoSession session) {
		// Compares by identity, not equals, so an equivalent but distinct session instance does
		// not match.
		return (session == _session) ? true : false;
	} // sameSession
} // LocalRepoSharedCursor
