package com.wm.app.repov4.client;

import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryConnectionException;
import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerData;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerSharedCursor;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.io.comm.CommException;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

import java.io.IOException;

/**
 * RemoteRepoSharedCursor acts as a proxy representing a
 * remote cursor object on the repository server.
 */
public class RemoteRepoSharedCursor implements IRepoDataSharedCursor, IRepoClientObject
{
	// Default message code
	private static String EXCP1200 = "BAR.0020.1200";
	private static String EXCP1201 = "BAR.0020.1201"; // reconnect, can't find data object in new server instance
	private static String EXCP1203 = "BAR.0020.1203"; // reconnect, exception from reconnect

	// Wrapper message code
	private static String WRAPID = "BAR.0002.0000";

	// Bundle info
	private static String BUNDLE = "com.wm.app.repov4.resources.RepoExcpMsgs";

	// TXN not supported for cursor
	private static String EXCP1103    = "BAR.0019.1103";
	private static String EXCP1103MSG = "Illegal transaction state, IDataSharedCuror Transactions not supported";

	/**
	 * Remote repository cursor object
	 */
	protected IRemoteRepoServerSharedCursor _cursor = null;

	/**
	 * Remote repository data object containing the cursor
	 * Needed for reconnect purpose
	 */
	protected IRemoteRepoServerData _data = null;

	/**
	 * RepoCompoundKey for the cursor
	 */
	protected RepoCompoundKey _cursorKey = null;

	/**
	 * RepoKey for the data
	 * Needed for reconnect purpose
	 */
	protected RepoCompoundKey _dataKey = null;

	/**
	 * Remote repository server instance
	 */
	protected RemoteRepoServer _server = null;

	/**
	 * Remote repository session
	 */
	protected RemoteRepoSession _session = null;


	/**
	 * Constructor
	 * @param cursor from the remote repository server
	 * @param data the remote data object carrying the cursor
	 * @param rserver the remote repository server instance
	 * @param session the remote repository session
	 */    
	public RemoteRepoSharedCursor(IRemoteRepoServerSharedCursor cursor, IRemoteRepoServerData data,
								  RemoteRepoServer rserver, RemoteRepoSession session)
	{
		// The keys are read from the remote objects once here. A null cursor or data argument
		// fails right away with a NullPointerException.
		_cursor = cursor;
		_cursorKey = _cursor.getRepoKey();
		_data = data;
		// The data key is kept so reconnect() can find the parent data again on a new server
		// instance.
		_dataKey = _data.getRepoKey();
		_server = rserver;
		_session = session;
	}

	/**
	 * Called from garbage collector, clean up our references to the remote objects
	 */
	@Override
    protected void finalize() throws IOException
	{
		// Only local references are dropped. Unlike destroy(), the remote cursor is not released
		// here.
		_cursor = null;
		_cursorKey = null;
		_data = null;
		_dataKey = null;
		_server = null;
		_session = null;
	}

	/**
	 * Check cursor state.
	 */
	private void checkCursorState() throws DataException
	{
		checkCursorState(true);
	}
	
	/**
	 * checkStream false skips only the stream check. The null-reference check and the session
	 * check always run.
	 */
	private void checkCursorState(boolean checkStream) throws DataException
	{
		// All four references are set by the constructor and cleared together by destroy() or
		// finalize(), so any null here means the cursor is no longer usable.
		if (_cursor == null || _data == null || _server == null || _session == null)
		{
			throw new DataException(EXCP1200, BUNDLE);
		}

		try
		{
			// The session check runs before any remote call, so a closed session fails locally
			// without a round trip.
			_session.getRepository().checkSession();
		}
		catch (RepositoryException e)
		{
			throw new DataException(WRAPID, BUNDLE, e);
		}
		
		if (checkStream) {
			try {
				_session.getRepository().checkStream();
			} catch (RepositoryException ex) {
				throw new DataException(WRAPID, BUNDLE, ex);
			}
		}
	}

	/////////////////////////////////////////////
	///// Implementation for IDataSharedCursor
	/////////////////////////////////////////////

	public synchronized String getKey() throws DataException
	{
		String key = null;

		try
		{
			checkCursorState();
			// Every remote call passes the server id so the server can tell which client instance
			// is calling.
			key = _cursor.getKey(_server.getId());
		}
		catch (RepositoryConnectionException e)
		{
			// Reconnect happens before the rethrow, so this call still fails but the next call on
			// this object can reach the new server instance. If the reconnect itself fails, its
			// exception is thrown instead of this one.
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			// Deadlocks are kept distinct as DataDeadlockException so callers can tell a retryable
			// conflict from other failures. No reconnect is needed because the connection is
			// intact.
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			// DataException from checkCursorState or the validators is rethrown unchanged. This
			// catch must stay ahead of catch (Exception) to avoid double wrapping.
			throw e;
		}
		catch (Exception e)
		{
			// Transport-level failures are mapped to RepositoryConnFailedException so callers see
			// the same connection-failure type as a RepositoryConnectionException.
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return key;
	}

	public synchronized void setKey(String oldkey) throws DataException
	{
		try
		{
			checkCursorState();
			// The key is validated locally before the remote call, so a bad key raises a
			// DataException without contacting the server.
			RepoUtil.validateCursorKey(oldkey);
			_cursor.setKey(_server.getId(), oldkey);
			// The cached key is refreshed after every call that can move or change the cursor.
			// reconnect() relies on it being non-null.
			_cursorKey = _cursor.getRepoKey();   // key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}
	}

	public synchronized Object getValue() throws DataException
	{
		return (getValue(true));
	}
	
	/**
	 * Not synchronized itself. getValue() calls it while holding the lock, but direct callers of
	 * this overload do not get that lock.
	 */
	public Object getValue(boolean checkStream) throws DataException {
		Object value = null;

		try {
			checkCursorState(checkStream);
			value = _cursor.getValue(_server.getId());
			// The raw remote value may be a server-side reference. It is passed through
			// RepoUtil.checkReturnObject with this server and session before being returned.
			value = RepoUtil.checkReturnObject(value, _server, _session);
		} catch (RepositoryConnectionException e) {
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		} catch (RepositoryDeadlockException e) {
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		} catch (DataException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof CommException || e instanceof RemoteObjectException) {    // Communication related exception?
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			} else {	  // BAR or other normal exception
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}
		
		return (value);
	}

	public synchronized Object getValueReference() throws DataException
	{
		Object value = null;

		try
		{
			checkCursorState();
			// Unlike getValue, the result is returned as received, without checkReturnObject.
			value = _cursor.getValueReference(_server.getId());
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (value);
	}

	public synchronized void setValue(Object value) throws DataException
	{
		setValue(value, true);
	}

	/**
	 * Not synchronized. Only the setValue(Object) overload holds the lock when calling it.
	 */
	public void setValue(Object value, boolean checkStream) throws DataException
	{
		try
		{
			checkCursorState(checkStream);
			// The validated value replaces the argument, and only that result is sent to the
			// server.
			value = RepoUtil.validateObject(value);
			_cursor.setValue(_server.getId(), value);
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}
	}

	public synchronized void insertBefore(String newkey, Object value) throws DataException
	{
		try
		{
			checkCursorState();
			value = RepoUtil.validateObject(value);
			_cursor.insertBefore(_server.getId(), newkey, value);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}
	}

	public synchronized IData insertDataBefore(String newkey) throws DataException
	{
		IData data = null;

		try
		{
			checkCursorState();
			// Get an IRemoteRepoServerData reference back, then make a RemoteRepoData
			// with that reference as a non-root data
			IRemoteRepoServerData rdata = _cursor.insertDataBefore(_server.getId(), newkey);
			data = new RemoteRepoData(rdata, _server, _session);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (data);
	}

	public synchronized void insertAfter(String newkey, Object value) throws DataException
	{
		insertAfter(newkey, value, true);
	}
	
	/**
	 * Not synchronized. Only the two-argument insertAfter holds the lock when calling this
	 * overload.
	 */
	public void insertAfter(String newkey, Object value, boolean checkStream) throws DataException
	{
		try
		{
			checkCursorState(checkStream);
			value = RepoUtil.validateObject(value);
			_cursor.insertAfter(_server.getId(), newkey, value);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}
	}

	public synchronized IData insertDataAfter(String newkey) throws DataException
	{
		IData data = null;

		try
		{
			checkCursorState();
			// Get an IRemoteRepoServerData reference back, then make a RemoteRepoData
			// with that reference as a non-root data
			IRemoteRepoServerData rdata = _cursor.insertDataAfter(_server.getId(), newkey);
			data = new RemoteRepoData(rdata, _server, _session);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (data);
	}

	public synchronized boolean delete() throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			// The key is refreshed even when the delete returns false, so the cached key always
			// mirrors the server cursor after a successful call.
			rc = _cursor.delete(_server.getId());
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean next() throws DataException
	{
		boolean rc = false;
		
		try
		{
			checkCursorState();
			// The return value reports whether the cursor moved. The key refresh runs either way.
			rc = _cursor.next(_server.getId());
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean next(String oldkey) throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			RepoUtil.validateCursorKey(oldkey);
			rc = _cursor.next(_server.getId(), oldkey);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean first(String oldkey) throws DataException
	{
		return (first(oldkey, true));
	}
	
	/**
	 * Not synchronized. Only first(String) holds the lock when delegating here.
	 */
	public boolean first(String oldkey, boolean checkStream) throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState(checkStream);
			RepoUtil.validateCursorKey(oldkey);
			rc = _cursor.first(_server.getId(), oldkey);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean first() throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			rc = _cursor.first(_server.getId());
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean last(String oldkey) throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			RepoUtil.validateCursorKey(oldkey);
			rc = _cursor.last(_server.getId(), oldkey);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean last() throws DataException
	{
		return (last(true));
	}
	
	/**
	 * Not synchronized. Only last() holds the lock when delegating here.
	 */
	public boolean last(boolean checkStream) throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState(checkStream);
			rc = _cursor.last(_server.getId());
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean previous(String oldkey) throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			RepoUtil.validateCursorKey(oldkey);
			rc = _cursor.previous(_server.getId(), oldkey);
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean previous() throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			rc = _cursor.previous(_server.getId());
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized boolean hasMoreData() throws DataException
	{
		boolean rc = false;

		try
		{
			checkCursorState();
			// A read-only query that does not move the cursor, so _cursorKey is left as is.
			rc = _cursor.hasMoreData(_server.getId());
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (rc);
	}

	public synchronized void home() throws DataException
	{
		try
		{
			checkCursorState();
			_cursor.home(_server.getId());
			_cursorKey = _cursor.getRepoKey();  // Current key changed
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}
	}

	/////////////////////////////////////////////
	///// Implementation for IRepoDataSharedCursor
	/////////////////////////////////////////////

	public synchronized boolean isTXNSupported()
	{
		// Cursors never take part in transactions, so startTXN() always throws. The join, abort
		// and commit callbacks do nothing.
		return (false);
	}

	public synchronized ITransaction startTXN() throws TransactionException
	{
		// Always thrown, matching isTXNSupported() returning false.
		throw new TransactionException(EXCP1103, BUNDLE, EXCP1103MSG);
	}

	public void txnJoin(ITransaction txn) throws TransactionException
	{
		// NOP
	}

	public void txnAborted()
	{
		// NOP
	}

	public void txnCommitted()
	{
		// NOP
	}

	/////////////////////////////////////////////
	///// Implementation for IRepoClientObject
	/////////////////////////////////////////////

	/**
	 * Return the wrapped remote cursor.
	 * @return the remote repository cursor object
	 */
	public synchronized Object getObject()
	{
		// Returns null once destroy() or finalize() has run.
		return (_cursor);
	}

	/**
	 * Get an independent clone of the cursor.
	 * @return the clone
	 */
	public synchronized IDataSharedCursor getCursorClone() throws DataException
	{
		IDataSharedCursor cursor = null;

		try
		{
			checkCursorState();
			// The clone shares the same parent data, server and session references but has its own
			// remote cursor. Destroying one does not null the other's fields.
			cursor = new RemoteRepoSharedCursor(_cursor.getCursorClone(), _data, _server, _session);
		}
		catch (RepositoryConnectionException e)
		{
			reconnect();  // Ready for the next call
			throw new DataException(WRAPID, BUNDLE, e);
		}
		catch (RepositoryDeadlockException e)
		{
			throw new DataDeadlockException(WRAPID, BUNDLE, e);
		}
		catch (DataException e)
		{
			throw e;
		}
		catch (Exception e)
		{
			if (e instanceof CommException || e instanceof RemoteObjectException)	// Communication related exception?
			{
				reconnect();  // Ready for the next call
				throw new DataException(WRAPID, BUNDLE, new RepositoryConnFailedException(e));
			}
			else    	  // BAR or other normal exception
			{
				throw new DataException(WRAPID, BUNDLE, e);
			}
		}

		return (cursor);
	}

	/**
	 * Free any resources and cleanup.
	 */
	public synchronized void destroy()
	{
		// A second destroy() is harmless, because the remote cursor is only released while the
		// reference is still set.
		if (_cursor != null)
		{
			// Release the remote cursor as well
			_cursor.destroy();
		}
		// Clearing every reference makes all later calls fail in checkCursorState with the default
		// code.
		_cursor = null;
		_cursorKey = null;
		_data = null;
		_dataKey = null;
		_server = null;
		_session = null;
	}

	/**
	 * Return whether this cursor belongs to the session given.
	 * This is an internal method that needs to be public in this particular case.
	 */
	public boolean sameSession(IRepoSession session)
	{
		// Compares by identity, so an equal but distinct session object does not match.
		return (session == _session);
	}

	///////////////////////////////////////////////////////
	///// Utility
	///////////////////////////////////////////////////////
	
	/**
	 * Reconnect to the remote server.
	 */
	private void reconnect() throws DataException
	{
		// Runs before the try, so a cursor that was destroyed or finalized fails here with the
		// default code rather than being wrapped as a reconnect failure.
		checkCursorState();
		try
		{
			// The session must reconnect first, because the directory lookup and the commit below
			// both go through the session's new connection.
			_session.reconnect();

			IRemoteRepoServerDirectory idir = null;

			// Get directory reference from the remote server
			idir = _session.getSession().getRemoteRootDirectory(false);

			// Both saved keys are needed. _dataKey locates the parent data on the new server
			// instance, and a null _cursorKey is treated as if there were nothing to reconnect to.
			if (idir != null && _dataKey != null && _cursorKey != null)
			{
				// Get the data from the remote repository using the data's full key
				_data = (IRemoteRepoServerData)idir.get(_server.getId(), _dataKey.getFullKey());
				// The cursor comes fresh from the data object. _cursorKey is not used to
				// reposition it, so after a reconnect the cursor's position is whatever
				// getSharedCursor gives.
				_cursor = _data.getSharedCursor();
				_session.commit();  // Commit the transaction
			}
			else
			{
				// This exception is thrown inside the try, so the catch below rewraps it, and
				// callers see the reconnect-failure code wrapping this one.
				throw new DataException(EXCP1201, BUNDLE);
			}
		}
		catch (Exception e)
		{
			// Any reconnect failure replaces the exception that triggered the reconnect. A caller
			// then sees this code instead of the original connection error.
			throw new DataException(EXCP1203, BUNDLE, e);
		}
	}
}
