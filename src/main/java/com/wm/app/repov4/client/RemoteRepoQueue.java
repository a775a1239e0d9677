package com.wm.app.repov4.client;

import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryConnectionException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerQueue;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.app.rt.RemoteObjectException;
import com.wm.io.comm.CommException;

import java.io.IOException;

public class RemoteRepoQueue extends RepoQueue 
	implements IRepoClientObject {

	private static String EXCP001 = "BAR.0021.1300";
	private static String EXCP002 = "BAR.0021.1301";

	protected IRemoteRepoServerQueue _queue = null;
	protected RepoCompoundKey _repoKey = null;
	protected RemoteRepoServer _server = null;
	protected RemoteRepoSession _session = null;

    public RemoteRepoQueue(
		IRemoteRepoServerQueue queue,
		RemoteRepoServer server, 
		RemoteRepoSession session)
		throws RepositoryException {

        super();
        _queue = queue;
		_repoKey = _queue.getRepoKey();
		_server = server;
		_session = session;
    } // RemoteRepoQueue

	/**
	*  Performs some cleanup work on instance destruction.
	*/
	protected void finalize() throws IOException {
		_queue = null;
		_repoKey = null;
		_server = null;
		_session = null;
	} // finalize

	/**
	*  Performs validations on this instance and its usage by
	*  the thread.
	*/
	void checkQueueState () throws RepositoryException {
		checkQueueState(true);
	} // checkQueueState

	/**
	*  Performs validations on this instance and its usage by
	*  the thread with the option to check for stream usage
	*/
	void checkQueueState (boolean checkStream) throws RepositoryException {
		// All four fields must be set; destroy() nulls them all, so any use after destroy fails
		// here.
		if (_queue != null && _server != null && _repoKey != null && _session != null) {
			_session.getRepository().checkSession();
			if (checkStream) {
				_session.getRepository().checkStream();
			}
		} else {
			throw new RepositoryException(EXCP002, null, "Queue: illegal state, queue destroyed");
		}
	} // checkQueueState

	/**
	*  Returns a reference to the underlying queue object.
	*/
	public synchronized Object getObject() {
		return _queue;
	} // getObject

	/** 
	*  Inserts an object into this queue instance
	*/
	public synchronized void enqueue (Object o) throws RepositoryException {
		// The state check sits outside the try, so a state failure propagates unchanged and never
		// triggers a reconnect.
		checkQueueState();
		try {
			String id = _server.getId();
			o = RepoUtil.validateObject(o);
			_queue.enqueue(id, o);
		} catch (RepositoryConnectionException e) {
			// Connection failures trigger one reconnect, but the operation is not retried; the
			// caller gets a connection-failed exception and must repeat the call.
			reconnect();
			throw new RepositoryConnFailedException(e);
		} catch (RepositoryException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof CommException ||
				e instanceof RemoteObjectException) {
				reconnect();
				throw new RepositoryConnFailedException(e);
			} else {
				throw new RepositoryException(e);
			}
		}
	} // enqueue

	/** 
	*  Inserts an object into this queue instance and assigns it the specified message key
	*/
	public synchronized void enqueue (String key, Object o) throws RepositoryException {
		checkQueueState();
		try {
			String id = _server.getId();
			o = RepoUtil.validateObject(o);
			_queue.enqueue(id, key, o);
		} catch (RepositoryConnectionException e) {
			reconnect();
			throw new RepositoryConnFailedException(e);
		} catch (RepositoryException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof CommException ||
				e instanceof RemoteObjectException) {
				reconnect();
				throw new RepositoryConnFailedException(e);
			} else {
				throw new RepositoryException(e);
			}
		}
	} // enqueue


	/** 
	*  Retrieves the next object from this queue instance
	*/
	public synchronized Object dequeue (long wait) throws RepositoryException {
		Object obj = null;
		checkQueueState();
		try {
			String id = _server.getId();
			obj = _queue.dequeue(id, wait);
			// The dequeued object is passed through checkReturnObject with this server and session
			// before it is returned.
			obj = RepoUtil.checkReturnObject(obj, _server, _session);
		} catch (RepositoryConnectionException e) {
			reconnect();
			throw new RepositoryConnFailedException(e);
		} catch (RepositoryException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof CommException ||
				e instanceof RemoteObjectException) {
				reconnect();
				throw new RepositoryConnFailedException(e);
			} else {
				throw new RepositoryException(e);
			}
		}
		return obj;
	} // dequeue

	/** 
	*  Retrieves the next object from this queue instance for the
	*  specified key.
	*/
	public synchronized Object dequeue (String key, long wait) throws RepositoryException {
		Object obj = null;
		checkQueueState();
		try {
			String id = _server.getId();
			obj = _queue.dequeue(id, key, wait);
			obj = RepoUtil.checkReturnObject(obj, _server, _session);
		} catch (RepositoryConnectionException e) {
			reconnect();
			throw new RepositoryConnFailedException(e);
		} catch (RepositoryException e) {
			throw e;
		} catch (Exception e) {
			if (e instanceof CommException ||
				e instanceof RemoteObjectException) {
				reconnect();
				throw new RepositoryConnFailedException(e);
			} else {
				throw new RepositoryException(e);
			}
		}
		return obj;
	} // dequeue

	/** 
	*  Destroys this queue instance.
	*  <p>
	*  This method must be called to release the resources associated
	*  with this queue instance.
	*/
	public synchronized void destroy () throws RepositoryException {
		// The local references are cleared even when the queue was already null, so a second
		// destroy is harmless.
		if (_queue != null)
			_queue.destroy();
		_queue = null;
		_repoKey = null;
		_server = null;
		_session = null;
	} // destroy

	/** 
	*  Called to re-establish the connection to the server and to
	*  look up the reference to the queue on the server again.
	*/
	private void reconnect() throws RepositoryException {

		IRemoteRepoServerDirectory idir = null;
		// The stream is not checked, so a reconnect can proceed while a stream is active.
		checkQueueState(false);
		try {
			_session.reconnect();

			idir = _session.getSession().getRemoteRootDirectory(false);
	
			if (idir == null) {
				throw new RepositoryConnFailedException(EXCP001, null, "Queue: reconnect attempt failed");
			}

			// A null key makes relookup impossible, so the queue is dropped; every later call then
			// fails checkQueueState until the queue is rebuilt.
			if (_repoKey == null) {
				_queue = null;
				throw new RepositoryConnFailedException(EXCP001, null, "Queue: reconnect attempt failed");
			}
			_queue = idir.getQueue(_server.getId(), _repoKey.getFullKey());

			// The lookup is committed only after it succeeds.
			_session.commit();
		} catch (RepositoryException e) {
			// Any failure leaves _queue null, so the next operation fails the state check instead
			// of using a stale reference.
			_queue = null;
			throw e;
		} catch (Exception e) {
			_queue = null;
			throw new RepositoryException(e);
		}
	} // reconnect
} // RemoteRepoQueue
