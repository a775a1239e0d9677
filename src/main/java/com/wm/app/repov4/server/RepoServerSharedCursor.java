/*
 * Adapts a shared data cursor over a repository IData into a repository cursor. The cursor is
 * locked per transaction context, kept in step with a compound key, skips internal marker entries
 * and is enrolled in session transactions. Every public data or navigation method starts with
 * checkCursorState, which takes the mutex for the caller's RepoTxContext, checks session and
 * cursor state and registers the cursor as a transaction resource; each exit path must then
 * release that mutex. Deadlock or missing-transaction errors from the data layer roll the whole
 * session back and surface as RepositoryDeadlockException, while other failures are wrapped in
 * RepositoryException. The transaction callbacks snapshot and restore the tracked key, and destroy
 * marks the cursor unusable and unregisters it from its session.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoJNDINameParser;
import com.wm.app.repov4.util.RepoMutex;
import com.wm.app.repov4.util.RepoNameParser;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.DataNoActiveTxnException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;

import java.io.IOException;

import javax.naming.NameParser;

public class RepoServerSharedCursor extends RepoServerCommon implements IRepoServerSharedCursor 
{
	/**
	 * Message keys looked up in BUNDLE: 1200 for use after destroy, 1204 and 1205 when getKey or
	 * getValue find an internal entry, 1104 for transaction calls on a non-active cursor, and 1100
	 * for joining while already in a transaction.
	 */
	private static String EXCP1200 = "BAR.0020.1200";
	private static String EXCP1204 = "BAR.0020.1204";
	private static String EXCP1205 = "BAR.0020.1205";
	private static String EXCP1100 = "BAR.0019.1100";
	private static String EXCP1104 = "BAR.0019.1104";
	private static String BUNDLE   = "com.wm.app.repov4.resources.RepoExcpMsgs";


	/**
	 * Underlying data-layer cursor; every position change and edit goes through it, and it is null
	 * after destroy.
	 */
	protected IDataSharedCursor _cursor;
	protected IRepoServerData _data;
	protected RepoServer _repoServer;
	/**
	 * Mirror of the cursor's current entry; each successful move or insert rewrites its key and
	 * calls resetFullKey, so the full raw key and context used for change events stay current.
	 */
	protected RepoCompoundKey _repoKey;
	/**
	 * Snapshot of _repoKey taken in txnJoin, put back by txnAborted and dropped by txnCommitted.
	 */
	protected RepoCompoundKey _saveRepoKey;
	/**
	 * ACTIVE until destroy sets DESTROYED; checkCursorState, startTXN and txnJoin reject any other
	 * value.
	 */
	private int _state;
	
	protected RepoNameParser _parser;
	private NameParser _jndiParser;
	
	private static final int DESTROYED = 2;
	private static final int ACTIVE    = 3;
	
	/**
	 * Per-cursor lock taken in checkCursorState with the caller's RepoTxContext and released by
	 * each method before it returns or throws.
	 */
	private RepoMutex _mutex;
	/**
	 * Statistics sink from the server; it is null-checked before each increment.
	 */
	private RepoServerStats _stats;
	
	/**
	 * Opens a shared cursor on the IData behind data, which must be a RepoServerData, and
	 * registers with the session. If the session has a transaction, it enrolls as that
	 * transaction's resource and joins the underlying cursor to it.
	 */
	public RepoServerSharedCursor(IRepoServerData data, RepoCompoundKey key, RepoServerSession session, RepoServer repository)
	{
		super();
		_cursor = null;
		_data = null;
		_repoServer = null;
		_repoKey = null;
		_state = ACTIVE;
		_mutex = new RepoMutex();
		_parser = new RepoNameParser();
		_jndiParser = new RepoJNDINameParser();
		_stats = null;
		

		// The resets above are overwritten from here on; only _state, _mutex and the two parsers
		// keep those initial values.
		_data = data;
		_cursor = ((RepoServerData)_data).getData().getSharedCursor();
		_repoServer = repository;
		_repoKey = key;
		_session = session;
		// Registering lets the session track this cursor; destroy removes it again through
		// removeCursor.
		_session.addCursor(this);
		
		_stats = _repoServer.getStatsEngine();
		// _session and _transaction are inherited fields; the transaction comes from the session,
		// not from this cursor.
		_transaction = _session.getTransaction();
		if (_transaction != null)
		{
			((RepoServerTransaction)_transaction).addTxnResource(this);
			// A failure to join the data-layer transaction is swallowed, so the cursor stays
			// listed as a resource of the session transaction either way.
			try {
				((RepoServerTransaction)_transaction).getTXN().joinTXN(_cursor);
			} catch (Exception e) {}
		}

		
		// Listener level 9 traces cursor creation and destruction; per-call tracing below uses
		// level 10.
		if (RepoServer.hasListener(9))
		{
			String o[] = {"RepoServerSharedCursor.constructor()", 
						"creating new cursor", 
						"key=" + _repoKey.toString() + 
						  ", object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										9, 
										"00009", 
										o));
		}
		
	}
	

	/**
	 * Copy used by getCursorClone. It clones the underlying cursor at its current position and
	 * clones the compound key, so the copy moves independently, while it shares data, server,
	 * session and transaction with the original.
	 */
	private RepoServerSharedCursor(RepoServerSharedCursor cursor)
	{
		super();
		_cursor = null;
		_data = null;
		_repoServer = null;
		_repoKey = null;
		_state = ACTIVE;
		_mutex = new RepoMutex();
		_parser = new RepoNameParser();
		_jndiParser = new RepoJNDINameParser();
		_stats = null;
	
		_data = cursor.getData();
		try {
			_cursor = cursor.getCursor().getCursorClone();
		} catch (DataException e) {}
		_repoServer = cursor.getRepoServer();
		// Cloned so that moves on the copy do not change the original's tracked key, which is
		// mutated in place.
		_repoKey = (RepoCompoundKey)cursor.getRepoKey().clone();
		
		if (RepoServer.hasListener(9))
		{
			String o[] = {	"RepoServerSharedCursor.constructor(cursor)", 
					  		"creating cursor clone", 
					  		"key=" + _repoKey.toString() + 
					  		 ", orig object id=" + Integer.toHexString(_cursor.hashCode()) + 
					  		 ", new object id=" + Integer.toHexString(this.hashCode())
					  	};
			RepoServer.log(new MessageObject(1, 
											9, 
											"00009", 
											o));
		}

		
		_stats = _repoServer.getStatsEngine();
		_session = cursor.getSession();
		_session.addCursor(this);
		// Enrolled as a resource of the original's transaction; the cloned data cursor is not
		// passed to joinTXN here.
		_transaction = cursor.getTransaction();
		if (_transaction != null)
		{
			((RepoServerTransaction)_transaction).addTxnResource(this);
		}
	}
	
	
	/**
	 * Exposes the raw data cursor rather than this wrapper.
	 */
	public Object getObject()
	{
		return _cursor;
	}
	
	
	IDataSharedCursor getCursor()
	{
		return _cursor;
	}
	
	
	public RepoCompoundKey getRepoKey()
	{
		return _repoKey;
	}
	
	
	IRepoServerData getData()
	{
		return _data;
	}
	
	
	RepoServer getRepoServer()
	{
		return _repoServer;
	}
	
	
	/**
	 * Overwrites key and key position of the tracked key in place from key, then rebuilds its full
	 * form; it neither takes the mutex nor moves the data cursor.
	 */
	public void resetRepoEntryKey(RepoCompoundKey key) throws RepositoryException
	{	
		_repoKey.setKey(key.getKey());
		_repoKey.setKeyPos(key.getKeyPos());
		_repoKey.resetFullKey();
	}
	
	
	/**
	 * Returns the key at the cursor's position, read from the data cursor rather than from
	 * _repoKey, and refuses internal entries with EXCP1204.
	 */
	public String getKey(RepoTxContext tc) throws RepositoryException
	{
		String key = null;
		
		try
		{
			// Takes the mutex; from here on each path out of the method releases it.
			checkCursorState(tc);

			key = _cursor.getKey();
			
			if (isRepoEntry(key))
				throw new RepositoryException(new DataException(EXCP1204, BUNDLE));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			// The mutex is released before the rollback; the whole session transaction is undone
			// because the data layer reported a deadlock or a lost transaction.
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			// Any other failure, including the internal-entry RepositoryException thrown above, is
			// rewrapped without a rollback.
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {	"RepoServerSharedCursor.getKey()", 
							"get key", 
							"key=" + key + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())
							};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		// Counted only on success, in the same slot as getValue and getValueReference, before the
		// final unlock.
		if (_stats != null)
			_stats.increment(3);
		
		_mutex.unlock(tc);
			
		return key;
	}
	

	/**
	 * Renames the current entry to oldkey in both the data cursor and the tracked key, then fires
	 * change events for its context and full key. When the tracked key is an internal entry
	 * nothing changes, yet the call still succeeds and is counted.
	 */
	public void setKey(RepoTxContext tc, String oldkey) throws RepositoryException
	{
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.setKey()", 
						"set key", 
						"oldkey=" + oldkey + 
						", cursor object id=" + 
						Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
											10, 
											"00009", 
											o));
		}	
		
		try
		{
			checkCursorState(tc);

			if (!isRepoEntry(_repoKey.getKey()))
			{
				_cursor.setKey(oldkey);
				_repoKey.setKey(oldkey);
				// Both events carry oldkey, which is the entry's name after the change.
				_session.fireEvent(createChangeEvent(_repoKey.getFullRawCtx(), 4, oldkey, "setKey"));
				_session.fireEvent(createChangeEvent(_repoKey.getFullRawKey(), 4, oldkey, "setKey"));
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(2);
		
		_mutex.unlock(tc);
	}
	
	
	/**
	 * Reads the value at the cursor in two guarded phases: first the key check on the live cursor
	 * key, then the read, with the result passed through checkRemoteReturn.
	 */
	public Object getValue(RepoTxContext tc) throws RepositoryException
	{
		Object value = null;
		String key = null;
		
		try
		{
			checkCursorState(tc);
			
			key = _cursor.getKey();
			
			// This check uses the live cursor key; the trace message below prints _repoKey
			// instead.
			if (isRepoEntry(key))
				throw new RepositoryException(new DataException(EXCP1205, BUNDLE));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
		
		// Runs only after the key check passed; its catch blocks mirror the first phase.
		try
		{
			if (RepoServer.hasListener(10))
			{
				String o[] = {"RepoServerSharedCursor.getValue()", 
								"", 
								"key=" + _repoKey.getKey() + 
								", cursor object id=" + Integer.toHexString(_cursor.hashCode())
								};
				RepoServer.log(new MessageObject(1, 
											10, 
											"00009", 
											o));
			}	
		
			value = _cursor.getValue();
			
			// The caller receives whatever checkRemoteReturn hands back for this value, tracked
			// key and server, not necessarily the raw stored object.
			value = checkRemoteReturn(value, _repoKey, _repoServer);
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(3);
		
		_mutex.unlock(tc);
		
		return value;
	}
	
	
	/**
	 * Like getValue but returns the data cursor's value reference and skips checkRemoteReturn.
	 * When the tracked key names an internal entry no read happens, and null is returned without
	 * an error.
	 */
	public Object getValueReference(RepoTxContext tc) throws RepositoryException
	{
		Object value = null;
		
		try
		{
			checkCursorState(tc);
			
			if (RepoServer.hasListener(10))
			{
				String o[] = {"RepoServerSharedCursor.getValueReference()", 
								"", 
								"key=" + _repoKey.getKey() + 
								", cursor object id=" + Integer.toHexString(_cursor.hashCode())
								};
				RepoServer.log(new MessageObject(1, 
											10, 
											"00009", 
											o));
			}	
			
			if (!isRepoEntry(_repoKey.getKey()))
				value = _cursor.getValueReference();
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
		
		if (_stats != null)
			_stats.increment(3);
		
		_mutex.unlock(tc);
	
		return value;
	}
	
	
	/**
	 * Stores value at the current entry after checkRemoteRef converts it, then fires change events
	 * for the context and for the full key, both naming the entry's raw key.
	 */
	public void setValue(RepoTxContext tc, Object value) throws RepositoryException
	{
		Object obj = value;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {
						"RepoServerSharedCursor.setValue()", 
						"", 
						"key=" + _repoKey.getKey() + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
											10, 
											"00009", 
											o));
		}	
		
		try
		{
			checkCursorState(tc);
			
			obj = checkRemoteRef(obj);
			
			_cursor.setValue(obj);
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawCtx(), 4, _repoKey.getRawKey(), "setValue"));
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawKey(), 4, _repoKey.getRawKey(), "setValue"));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(2);
		
		_mutex.unlock(tc);
	}
	
	
	/**
	 * Inserts value under newkey before the current entry, points the tracked key at newkey and
	 * fires one event on the context and one on the new entry's full key; the latter uses code 1
	 * where updates use 4.
	 */
	public void insertBefore(RepoTxContext tc, String newkey, Object value) throws RepositoryException
	{
		Object obj = value;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {
						"RepoServerSharedCursor.insertBefore()", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", key=" + newkey + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
			
			obj = checkRemoteRef(obj);
			
			_cursor.insertBefore(newkey, obj);
			// resetFullKey must follow setKey so that the event paths below name the new entry
			// rather than the previous one.
			_repoKey.setKey(newkey);
			_repoKey.resetFullKey();
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawCtx(), 4, newkey, "insertBefore"));
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawKey(), 1, newkey, "insertBefore"));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(0);
		
		_mutex.unlock(tc);
	}
		
	
	/**
	 * Inserts a fresh child IData under newkey before the current entry. It returns the child
	 * wrapped as a RepoServerData that carries a clone of the updated tracked key.
	 */
	public IRepoServerData insertDataBefore(RepoTxContext tc, String newkey) throws RepositoryException
	{
		IData data = null;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {
						"RepoServerSharedCursor.insertDataBefore()", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", key=" + newkey + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}
		
		try
		{
			checkCursorState(tc);
			
			data = _cursor.insertDataBefore(newkey);
			// A temporary shared cursor on the child is handed to addToTransaction before it
			// writes the attributes entry; home and destroy release it before the method
			// continues.
			IDataSharedCursor c = data.getSharedCursor();
			addToTransaction(c);
			c.insertAfter("$$$REPO_IData_Attributes", RepoBasicData.create());	// mark this as a data element
			c.home();
			c.destroy();
			
			_repoKey.setKey(newkey);
			_repoKey.resetFullKey();
			
			
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawCtx(), 4, newkey, "insertDataBefore"));
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawKey(), 1, newkey, "insertDataBefore"));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
		
		if (_stats != null)
			_stats.increment(0);
		
		_mutex.unlock(tc);
		
		// The key is cloned so later moves of this cursor do not alter the returned wrapper's key;
		// the wrapper is built after the mutex is released.
		return new RepoServerData(data, (RepoCompoundKey)_repoKey.clone(), _session, _repoServer);
	}

	
	/**
	 * Same flow as insertBefore, with the new entry placed after the current one.
	 */
	public void insertAfter(RepoTxContext tc, String newkey, Object value) throws RepositoryException
	{
		Object obj = value;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.insertAfter()", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", key=" + newkey + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}
		
		try
		{
			checkCursorState(tc);
			
			obj = checkRemoteRef(obj);
			
			_cursor.insertAfter(newkey, obj);
			_repoKey.setKey(newkey);
			_repoKey.resetFullKey();
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawCtx(), 4, newkey, "insertAfter"));
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawKey(), 1, newkey, "insertAfter"));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(0);
		
		_mutex.unlock(tc);
	}
	
	
	/**
	 * Same as insertDataBefore, but the child IData is placed after the current entry.
	 */
	public IRepoServerData insertDataAfter(RepoTxContext tc, String newkey) throws RepositoryException
	{
		IData data = null;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.insertDataAfter()", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", key=" + newkey + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}
		
		try
		{
			checkCursorState(tc);
			
			data = _cursor.insertDataAfter(newkey);
			IDataSharedCursor c = data.getSharedCursor();
			addToTransaction(c);
			c.insertAfter("$$$REPO_IData_Attributes", RepoBasicData.create());	// mark this as a data element
			c.home();
			c.destroy();
			
			_repoKey.setKey(newkey);
			_repoKey.resetFullKey();
			
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawCtx(), 4, newkey, "insertDataAfter"));
			_session.fireEvent(createChangeEvent(_repoKey.getFullRawKey(), 1, newkey, "insertDataAfter"));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
		
		if (_stats != null)
			_stats.increment(0);
		
		_mutex.unlock(tc);
		
		return new RepoServerData(data, (RepoCompoundKey)_repoKey.clone(), _session, _repoServer);
	}
	
	
	/**
	 * Removes the current entry and returns whether the cursor then rests on an ordinary entry;
	 * false means it landed on nothing or on an internal entry.
	 */
	public boolean delete(RepoTxContext tc) throws RepositoryException
	{
		boolean rc = true;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = { "RepoServerSharedCursor.delete()", 
							"", 
							"key=" + _repoKey.getKey() + 
							", cursor object id=" + Integer.toHexString(_cursor.hashCode())
							};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}
		
		try
		{
			checkCursorState(tc);
			
			// An internal entry is never deleted: the cursor first steps past it, and if there is
			// no next entry the call returns false with nothing removed and no statistics counted.
			if (isRepoEntry(_repoKey.getKey()))
			{
				if (!_cursor.next())
				{
					_mutex.unlock(tc);
					return false;
				}
				_repoKey.setKey(_cursor.getKey());
				_repoKey.resetFullKey();
			}
			
			// Captured before delete because _repoKey is rewritten below to the cursor's new
			// position, while the events must name the removed entry.
			String eventCtx = _repoKey.getFullRawCtx();
			String eventKey = _repoKey.getFullRawKey();
			String deleteKey = _repoKey.getRawKey();
			_cursor.delete();
			
			// update our key 
			String k = null;
			// The key at the position after deletion is read; a DataException leaves k null, which
			// makes the result false and sets the tracked key to null.
			try {
				k = _cursor.getKey();
			} catch (DataException e) { }
			if (k != null)
			{
				if (isRepoEntry(k))
					rc = false;
			}
			else
			{
				rc = false;
			}
			
			_repoKey.setKey(k);
			_repoKey.resetFullKey();

			// The context event uses code 4 and the removed entry's event uses code 2; both name
			// the deleted raw key.
			_session.fireEvent(createChangeEvent(eventCtx, 4, deleteKey, "delete"));
			_session.fireEvent(createChangeEvent(eventKey, 2, deleteKey, "delete"));
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (DataException e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(1);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Moves to the next ordinary entry, stepping over an internal one, and keeps a clone of the
	 * start so the cursor can be put back. Example: entries a and M, with M internal and the
	 * cursor on a. next lands on M, the second next fails and previous returns to a, so the
	 * tracked key is a and the result is false.
	 */
	public boolean next(RepoTxContext tc) throws RepositoryException
	{
		boolean rc = false;
		String key = null;
		IDataSharedCursor saveCursor = null;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = { "RepoServerSharedCursor.next()", 
							"", 
							"current key=" + _repoKey.getKey() + 
							", cursor object id=" + Integer.toHexString(_cursor.hashCode())
							};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
			
			// Taken before moving; every path below either destroys this clone or installs it back
			// as _cursor.
			saveCursor = _cursor.getCursorClone();
			
			rc = _cursor.next();
			if (rc)
			{
				try {
					key = _cursor.getKey();
				} catch (DataException e) { }
			
				// skip the internal attributes entry
				if (isRepoEntry(key))
				{
					// On an internal entry the cursor steps once more forward; if that fails it
					// steps back to the entry before and reports false, since no further ordinary
					// entry exists.
					rc = _cursor.next();
					if (!rc)
					{
						rc = _cursor.previous();
						// Neither direction works, so the moved cursor is discarded and the saved
						// clone becomes the cursor again; the tracked key and statistics are left
						// as they were.
						if (!rc)
						{
							_cursor.destroy();
							_cursor = saveCursor;
							saveCursor = null;
							_mutex.unlock(tc);
							return false;
						}
						try {
							key = _cursor.getKey();
							rc = false;
						} catch (DataException ee) 
						{
							// If the key cannot be read, the call returns false with the cursor
							// left where it moved and the tracked key unchanged.
							saveCursor.destroy();
							_mutex.unlock(tc);
							return false;
						}
					}
					else
					{
						try {
							key = _cursor.getKey();
						} catch (DataException ee) 
						{
							saveCursor.destroy();
							_mutex.unlock(tc);
							return false;
						}
					}
				}
				
				// Reached with key holding the entry the cursor now rests on: either the plain
				// next entry or the one found around an internal entry.
				_repoKey.setKey(key);
				_repoKey.resetFullKey();
			}
			
			// On the normal path the saved position is no longer needed.
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Delegates to the data cursor's keyed next and, on success, sets the tracked key to oldkey;
	 * unlike next(tc) it neither clones the cursor nor checks for internal entries.
	 */
	public boolean next(RepoTxContext tc, String oldkey) throws RepositoryException
	{
		boolean rc = false;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.next(key)", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", next key=" + oldkey + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
		
			rc = _cursor.next(oldkey);
			if (rc)
			{
				_repoKey.setKey(oldkey);
				_repoKey.resetFullKey();
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Keyed counterpart of first; on success the tracked key becomes oldkey, with no clone and no
	 * internal-entry check.
	 */
	public boolean first(RepoTxContext tc, String oldkey) throws RepositoryException
	{
		boolean rc = false;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.first(key)", 
					"", 
					"current key=" + _repoKey.getKey() + 
					", next key=" + oldkey + 
					", cursor object id=" + Integer.toHexString(_cursor.hashCode())
					};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
			rc = _cursor.first(oldkey);
			if (rc)
			{
				_repoKey.setKey(oldkey);
				_repoKey.resetFullKey();
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}	

	
	/**
	 * Moves to the first ordinary entry; if the first entry is internal, a single forward step is
	 * tried. If that step fails, the saved clone is restored and false is returned, so an IData
	 * holding only the internal entry reports no entry.
	 */
	public boolean first(RepoTxContext tc) throws RepositoryException
	{
		boolean rc = false;
		String key = null;
		IDataSharedCursor saveCursor = null;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.first()", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
											10, 
											"00009", 
											o));
		}	
		
		try
		{
			checkCursorState(tc);
			
			saveCursor = _cursor.getCursorClone();
			
			rc = _cursor.first();
			if (rc)
			{
				try {
					key = _cursor.getKey();
				} catch (DataException e) { }
			
				// Only one forward step is tried here; the key found after it is taken as the
				// first ordinary entry.
				if (isRepoEntry(key))
				{
					rc = _cursor.next();
					if (!rc)
					{
						_cursor.destroy();
						_cursor = saveCursor;
						saveCursor = null;
						_mutex.unlock(tc);
						return false;
					}
					try {
						key = _cursor.getKey();
					} catch (DataException ee) 
					{
						saveCursor.destroy();
						_mutex.unlock(tc);
						return false;
					}
				}
			
				_repoKey.setKey(key);
				_repoKey.resetFullKey();
			}
			
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			throw new RepositoryException(e);
		}
	
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Keyed counterpart of last; on success the tracked key becomes oldkey, with no clone and no
	 * internal-entry check.
	 */
	public boolean last(RepoTxContext tc, String oldkey) throws RepositoryException
	{
		boolean rc = false;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.last(key)", 
							"", 
							"current key=" + _repoKey.getKey() + 
							", next key=" + oldkey + 
							", cursor object id=" + Integer.toHexString(_cursor.hashCode())
							};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
		
			rc = _cursor.last(oldkey);
			if (rc)
			{
				_repoKey.setKey(oldkey);
				_repoKey.resetFullKey();
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Moves to the last ordinary entry, stepping back once if the last entry is internal. If
	 * nothing precedes it, the saved position is restored and false is returned.
	 */
	public boolean last(RepoTxContext tc) throws RepositoryException
	{
		boolean rc = false;
		String key = null;
		IDataSharedCursor saveCursor = null;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.last()", 
							"", 
							"current key=" + _repoKey.getKey() + 
							", cursor object id=" + Integer.toHexString(_cursor.hashCode())
							};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
			
			saveCursor = _cursor.getCursorClone();
			
			rc = _cursor.last();
			if (rc)
			{
				
				try {
					key = _cursor.getKey();
				} catch (DataException e) { }
				
				if (isRepoEntry(key))
				{
					rc = _cursor.previous();
					if (!rc)
					{
						_cursor.destroy();
						_cursor = saveCursor;
						saveCursor = null;
						_mutex.unlock(tc);
						return false;
					}
					try {
						key = _cursor.getKey();
					} catch (DataException ee) 
					{
						saveCursor.destroy();
						_mutex.unlock(tc);
						return false;
					}
				}
				
				_repoKey.setKey(key);
				_repoKey.resetFullKey();
			}
			
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			throw new RepositoryException(e);
		}
		
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Keyed counterpart of previous; on success the tracked key becomes oldkey, with no clone and
	 * no internal-entry check.
	 */
	public boolean previous(RepoTxContext tc, String oldkey) throws RepositoryException
	{
		boolean rc = false;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.previous(key)", 
							"", 
							"current key=" + _repoKey.getKey() + 
							", next key=" + oldkey + 
							", cursor object id=" + Integer.toHexString(_cursor.hashCode())
							};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
			rc = _cursor.previous(oldkey);
			if (rc)
			{
				_repoKey.setKey(oldkey);
				_repoKey.resetFullKey();
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}

	
	/**
	 * Mirror of next(tc): an internal entry is stepped over backward. Example: entries M and a,
	 * with M internal and the cursor on a. previous lands on M, the second previous fails and next
	 * returns to a, so the result is false and the tracked key is a. When neither move works, the
	 * saved clone is restored.
	 */
	public boolean previous(RepoTxContext tc) throws RepositoryException
	{
		boolean rc = false;
		String key = null;
		IDataSharedCursor saveCursor = null;
		
		if (RepoServer.hasListener(10))
		{
			String o[] = {"RepoServerSharedCursor.previous()", 
						"", 
						"current key=" + _repoKey.getKey() + 
						", cursor object id=" + Integer.toHexString(_cursor.hashCode())
						};
			RepoServer.log(new MessageObject(1, 
										10, 
										"00009", 
										o));
		}	
		
		try
		{
			checkCursorState(tc);
			
			saveCursor = _cursor.getCursorClone();
			
			rc = _cursor.previous();
			if (rc)
			{
				try {
					key = _cursor.getKey();
				} catch (DataException e) { }
			
				if (isRepoEntry(key))
				{
					rc = _cursor.previous();
					if (!rc)
					{
						rc = _cursor.next();
						if (!rc)
						{
							_cursor.destroy();
							_cursor = saveCursor;
							saveCursor = null;
							_mutex.unlock(tc);
							return false;
						}
						try {
							key = _cursor.getKey();
							rc = false;
						} catch (DataException ee) 
						{
							saveCursor.destroy();
							_mutex.unlock(tc);
							return false;
						}
					}
					else
					{
						try {
							key = _cursor.getKey();
						} catch (DataException e) 
						{
							saveCursor.destroy();
							_mutex.unlock(tc);
							return false;
						}
					}
				}
				
				_repoKey.setKey(key);
				_repoKey.resetFullKey();
			}
			
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (Exception e) 
		{
			_mutex.unlock(tc);
			if (saveCursor != null)
			{
				saveCursor.destroy();
				saveCursor = null;
			}
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}
	
	
	/**
	 * Passes through the data cursor's answer and counts it in the navigation slot; the tracked
	 * key is not touched.
	 */
	public boolean hasMoreData(RepoTxContext tc) throws RepositoryException
	{
		boolean rc = false;
		
		try
		{
			checkCursorState(tc);
			rc = _cursor.hasMoreData();
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (DataException e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	
		return rc;
	}

	
	/**
	 * Moves the data cursor to its home position; _repoKey is not updated here, so the tracked key
	 * keeps its previous value.
	 */
	public void home(RepoTxContext tc) throws RepositoryException
	{
		try
		{
			checkCursorState(tc);
			_cursor.home();
		}
		catch (DataNoActiveTxnException dnate) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dnate);
		}
		catch (DataDeadlockException dde) 
		{
			_mutex.unlock(tc);
			_session.rollback(true);
			throw new RepositoryDeadlockException(dde);
		}
		catch (DataException e) 
		{
			_mutex.unlock(tc);
			throw new RepositoryException(e);
		}
			
		if (_stats != null)
			_stats.increment(8);
		
		_mutex.unlock(tc);
	}
	
	
	public boolean isTXNSupported()
	{
		return true;
	}
	
	
	/**
	 * Begins a data-layer transaction on the underlying cursor, wraps it with this cursor as owner
	 * and keeps it as the current transaction; after destroy it throws EXCP1104.
	 */
	public RepoServerTransaction startTXN() throws TransactionException
	{
		if (_state != ACTIVE)
			throw new TransactionException(EXCP1104, BUNDLE);
		
		_transaction = new RepoServerTransaction(_cursor.startTXN(), this);
		return (RepoServerTransaction)_transaction;
	}
	
	
	/**
	 * Accepts txn, which must be a RepoServerTransaction, as the current transaction after
	 * snapshotting the tracked key for a possible abort. A second join while already in a
	 * transaction fails with EXCP1100.
	 */
	public void txnJoin(ITransaction txn) throws TransactionException
	{
		if (_state != ACTIVE)
			throw new TransactionException(EXCP1104, BUNDLE);
		
		if (inTransaction())
			throw new TransactionException(EXCP1100, BUNDLE);
		
		// The snapshot must be a clone, since moves and inserts mutate _repoKey in place.
		_saveRepoKey = (RepoCompoundKey)_repoKey.clone();
		_transaction = (RepoServerTransaction)txn;
	}
	
	
	/**
	 * On commit the snapshot is no longer needed, and the key reached during the transaction
	 * stands.
	 */
	public void txnCommitted() throws TransactionException
	{
		_transaction = null;
		_saveRepoKey = null;
	}
	
	
	/**
	 * On abort the tracked key object is swapped back to the snapshot from txnJoin; this method
	 * does not reposition the data cursor. A destroyed cursor only drops the transaction.
	 */
	public void txnAborted() throws TransactionException
	{
		_transaction = null;
		
		if (_state == DESTROYED)
			return;
		
		if (_saveRepoKey != null)
		{
			_repoKey = _saveRepoKey;
			_saveRepoKey = null;
		}
	}
	
	
	public ITransactionResource getResource()
	{
		return this;
	}


	/**
	 * Each call yields an independent wrapper that is registered with the same session until its
	 * own destroy is called.
	 */
	public IRepoServerSharedCursor getCursorClone()
	{
		return new RepoServerSharedCursor(this);
	}
	
	
	/**
	 * Releases the data cursor, clears references and sets DESTROYED so that later data calls fail
	 * in checkCursorState, then unregisters from the session. The null checks mean a second call
	 * does not destroy the data cursor again.
	 */
	public void destroy()
	{
		if (RepoServer.hasListener(9))
		{
			String k = null;
			String oid = null;
			
			if (_repoKey != null)
				k = _repoKey.toString();
			if (_cursor != null)
				oid = Integer.toHexString(_cursor.hashCode());
			String o[] = {"RepoServerSharedCursor.destroy()", 
						"destroying cursor", 
						"key=" + k + ", object id=" + oid
						};
			RepoServer.log(new MessageObject(1, 
										9, 
										"00009", 
										o ));
		}
		
		if (_cursor != null)
			_cursor.destroy();
		
		_data = null;
		_cursor = null;
		_repoServer = null;
		_repoKey = null;
		_saveRepoKey = null;
		_state = DESTROYED;
		_parser = null;
		_jndiParser = null;
		if (_session != null)
			_session.removeCursor(getObjectId());
		_transaction = null;
	}
	
	
	/**
	 * Entry guard for every data and navigation call. It locks the mutex first, so callers must
	 * unlock even when a later check throws. It then checks the session, rejects a destroyed
	 * cursor with EXCP1200 and, when no transaction is active, adds this cursor as a session
	 * transaction resource.
	 */
	private void checkCursorState(RepoTxContext tc) throws RepositoryException
	{
		_mutex.lock(tc);
		
		if (_session != null)
			_session.checkSessionState();
		
		if (_state != ACTIVE)
			throw new RepositoryException(EXCP1200, "SharedCursor: illegal state, cursor destroyed");
		
		if (!inTransaction())
			_session.addTransResource(this);
	}

	
	/**
	 * Fallback for a cursor that was never destroyed. It homes the data cursor, ignoring errors,
	 * then clears _cursor before calling destroy, so destroy logs and unregisters but does not
	 * call destroy on the data cursor.
	 */
	protected void finalize() throws IOException 
	{
		if (_state == ACTIVE)
		{
			if (RepoServer.hasListener(9))
			{
				String k = null;
				if (_repoKey != null)
					k = _repoKey.toString();
				String o[] = { "RepoServerDirectory.finalize()",
								"without call to destroy()", 
								"directory key=" + k + ", object id=" + Integer.toHexString(_cursor.hashCode())
								};
				RepoServer.log(new MessageObject(1, 
												9, 
												"00009", 
												o));
			}
			
			try {
				if (_cursor != null)
					_cursor.home();
			} catch (DataException e) {}
		
			_cursor = null;
			destroy();
		}
	}

}
