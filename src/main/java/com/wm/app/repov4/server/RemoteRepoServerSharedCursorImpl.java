/*
 * Wraps a repository shared cursor so that remote callers can drive it by passing a transaction id
 * as a plain string. Most operations build a fresh RepoRemoteTxContext from that string and
 * forward the call to the wrapped cursor. For the length of each forwarded call the wrapper
 * records the calling thread, so getActiveThread can report which thread is inside the cursor.
 * Values going in pass through RepoUtil.checkRemoteObj, and getValue results pass through
 * checkRemoteReturnObject. Cursors and data objects the wrapped cursor returns are wrapped again
 * before they go back to the caller.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoRemoteTxContext;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.app.rt.IRemoteObject;

import java.io.IOException;

public class RemoteRepoServerSharedCursorImpl 
	implements IRemoteRepoServerSharedCursor, IRepoServerObject, IRemoteObject {

	/**
	 * The cursor every delegating method forwards to; it is set once by the constructor and only
	 * cleared by finalize.
	 */
	private IRepoServerSharedCursor _cursor  = null;
	/**
	 * Holds the thread running a forwarded call, or null between calls; setActiveThread runs
	 * before each call and clearActiveThread after it, including before a RepositoryException is
	 * rethrown.
	 */
	private Thread 		            _activeThread = null;

/*******************************************************************************************************
/ ************************************* PUBLIC METHODS ***********************************************
/*******************************************************************************************************/

    public RemoteRepoServerSharedCursorImpl(IRepoServerSharedCursor cursor) {
    	super();
		_cursor = cursor;
    }

	private void setActiveThread() {
		_activeThread = Thread.currentThread();
	}

	private void clearActiveThread() {
		_activeThread = null;
	}
	
	/**
	 * Returns whichever thread is inside a forwarded call at the moment of asking, or null if none
	 * is in progress.
	 */
	public Thread getActiveThread() {
		return(_activeThread);
	}


	/**
	 * Only drops the reference when the wrapper is collected; the wrapped cursor is not destroyed
	 * here, which happens only through destroy.
	 */
	protected void finalize() throws IOException {
		_cursor = null;
	}

    /**
     * Unlike the other reads this takes no transaction id and forwards directly, still marking the
     * calling thread as active around the call.
     */
    public RepoCompoundKey getRepoKey()
    {
        RepoCompoundKey key = null;
        
        this.setActiveThread();
        key = _cursor.getRepoKey();
        this.clearActiveThread();   

        return(key);             
    }

	/**
	 * Every method from here on that takes tc follows this pattern: it wraps tc in a new
	 * RepoRemoteTxContext per call and returns the cursor's result unchanged; if a
	 * RepositoryException occurs it clears the active thread first, so the wrapper is not left
	 * reporting a thread after a failed call.
	 */
	public boolean delete(String tc) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.delete(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public void destroy() {
		this.setActiveThread();
		_cursor.destroy();
		this.clearActiveThread();
	}

	public boolean first(String tc, String key) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.first(new RepoRemoteTxContext(tc), key);
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public boolean first(String tc) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.first(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

    /**
     * The clone gets its own wrapper, so its active-thread tracking is separate from this
     * wrapper's.
     */
    public IRemoteRepoServerSharedCursor getCursorClone() throws RepositoryException {
        RemoteRepoServerSharedCursorImpl cursor = null;

        this.setActiveThread();
        try {
            cursor = new RemoteRepoServerSharedCursorImpl(_cursor.getCursorClone());
        } catch(RepositoryException e) {
            this.clearActiveThread();
            throw(e);
        }
        this.clearActiveThread();

        return(cursor);
    }

	public String getKey(String tc) throws RepositoryException {
		String key = null;

		this.setActiveThread();
		try {
			key = _cursor.getKey(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(key);
	}

	/**
	 * The cursor's value is filtered through RepoUtil.checkRemoteReturnObject before it is
	 * returned, unlike getValueReference below, which returns the cursor's result as it is.
	 */
	public Object getValue(String tc) throws RepositoryException {
		Object obj = null;

		this.setActiveThread();
		try {
			obj = RepoUtil.checkRemoteReturnObject(_cursor.getValue(new RepoRemoteTxContext(tc)));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(obj);
	}

    public Object getValueReference(String tc) throws RepositoryException {
        Object obj = null;

        this.setActiveThread();
        try {
            obj = _cursor.getValueReference(new RepoRemoteTxContext(tc));
        } catch(RepositoryException e) {
            this.clearActiveThread();
            throw(e);
        }
        this.clearActiveThread();

        return(obj);
    }

	public boolean hasMoreData(String tc) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.hasMoreData(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public void home(String tc) throws RepositoryException {
		this.setActiveThread();
		try {
			_cursor.home(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();
	}

	/**
	 * The value passes through RepoUtil.checkRemoteObj before insertion; insertBefore and setValue
	 * treat incoming values the same way.
	 */
	public void insertAfter(String tc, String key, Object value) throws RepositoryException {
		this.setActiveThread();
		try {
			_cursor.insertAfter(new RepoRemoteTxContext(tc), key, 
									RepoUtil.checkRemoteObj(value));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();
	}

	public void insertBefore(String tc, String key, Object value) throws RepositoryException {
		this.setActiveThread();
		try {
			_cursor.insertBefore(new RepoRemoteTxContext(tc), key, 
		                                RepoUtil.checkRemoteObj(value));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();
	}

	/**
	 * The new data object from the cursor is wrapped in RemoteRepoServerDataImpl, so remote
	 * callers receive the remote form rather than the server object itself.
	 */
	public IRemoteRepoServerData insertDataAfter(String tc, String newkey) throws RepositoryException {
		RemoteRepoServerDataImpl data = null;

		this.setActiveThread();
		try {
			data = new RemoteRepoServerDataImpl(
							_cursor.insertDataAfter(new RepoRemoteTxContext(tc), newkey));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(data);
	}

	public IRemoteRepoServerData insertDataBefore(String tc, String newkey) throws RepositoryException {
		RemoteRepoServerDataImpl data = null;

		this.setActiveThread();
		try {
			data = new RemoteRepoServerDataImpl(
							_cursor.insertDataBefore(new RepoRemoteTxContext(tc), newkey));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(data);
	}

	public boolean last(String tc, String key) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.last(new RepoRemoteTxContext(tc), key);
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public boolean last(String tc) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.last(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public boolean next(String tc, String key) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.next(new RepoRemoteTxContext(tc), key);
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public boolean next(String tc) throws RepositoryException
	{
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.next(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public boolean previous(String tc, String key) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.previous(new RepoRemoteTxContext(tc), key);
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public boolean previous(String tc) throws RepositoryException {
		boolean rc = false;

		this.setActiveThread();
		try {
			rc = _cursor.previous(new RepoRemoteTxContext(tc));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();

		return(rc);
	}

	public void setKey(String tc, String key) throws RepositoryException {
		this.setActiveThread();
		try {
			_cursor.setKey(new RepoRemoteTxContext(tc), key);
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();
	}

	public void setValue(String tc, Object value) throws RepositoryException {
		this.setActiveThread();
		try {
			_cursor.setValue(new RepoRemoteTxContext(tc), RepoUtil.checkRemoteObj(value));
		} catch(RepositoryException e) {
			this.clearActiveThread();
			throw(e);
		}
		this.clearActiveThread();
	}

	/**
	 * Returns the wrapped cursor itself, so calls made on it directly bypass the active-thread
	 * tracking.
	 */
	public Object getObject() {
		return(_cursor);
	}

	/**
	 * The id comes from the wrapped cursor, so two wrappers around the same cursor report the same
	 * id.
	 */
	public String getObjectId() {
		return(_cursor.getObjectId());
	}

}
