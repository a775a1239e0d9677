/*
 * Wraps a remote server data object so that client code gets shared cursors from it, checking the
 * session before each call. When a connection-type failure occurs, the object reconnects the
 * session and looks the data up again by the compound key saved at construction, replacing the
 * stale remote reference. Only shared cursors and the emulated plain cursor built on them are
 * offered; index, tree and hash cursors always throw.
 */
package com.wm.app.repov4.client;

import com.wm.app.repov4.RepositoryConnectionException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerData;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.DataCursorEmulator;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.io.comm.CommException;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;

public class RemoteRepoData implements IRepoData, IRepoClientObject {

	private static String EXCP1401 = "BAR.0001.1401";
	private static String EXCP1400 = "BAR.0022.1400";
	private static String EXCP1400MSG = "Data: illegal state, IData destroyed";

	protected IRemoteRepoServerData _data = null;
	protected RemoteRepoServer _server = null;
	protected RemoteRepoSession _session = null;
	/**
	 * Captured once from the first remote reference so reconnect can find the same entry again
	 * after _data has been replaced.
	 */
	protected RepoCompoundKey _dataKey = null;

	/*
	 * Creates a new instance of this class for the first time with the
	 *  Remote Repo I/S.
	 */
	public RemoteRepoData(
		IRemoteRepoServerData data, 
		RemoteRepoServer server, 
		RemoteRepoSession session) {

		_data = data;

		_dataKey = _data.getRepoKey();
		_server = server;
		_session = session;
	} // RemoteRepoData

	private void checkState () throws RepositoryException {
		checkState(true);
	} // checkState
	
	/**
	 * Fails with EXCP1400 when _data or _session is null; otherwise the session check always runs
	 * and the stream check only when asked.
	 */
	private void checkState (boolean checkStream) throws RepositoryException {
		if (_data != null && _session != null) {
			_session.getRepository().checkSession();
			if (checkStream) {
				_session.getRepository().checkStream();
			}
		} else {
			throw new RepositoryException(EXCP1400, null, EXCP1400MSG);
		}
	} // checkState

	public Object getObject() {
		return _data;
	} // getObject

	public synchronized IDataSharedCursor getSharedCursor() {
		return getSharedCursor(true);
	} // getSharedCursor

	/*
	* An overload for IDataSharedCursor getSharedCursor() that allows callers to
	* skip the session stream check.  Connection failures are retried up to
	* three times after reconnecting; null is returned on failure.
	*
	* @param checkStream - when true the session stream is checked before the call.
	*
	*/
	public IRepoDataSharedCursor getSharedCursor(boolean checkStream) {
		RemoteRepoSharedCursor c = null;
		// Counts only connection-type failures (RepositoryConnectionException, CommException,
		// RemoteObjectException). After three such failures in a row, for example three
		// CommExceptions, retryCnt reaches 3, the loop ends and null is returned.
		int retryCnt = 0;
		do {
			try {
				checkState(checkStream);
				c = new RemoteRepoSharedCursor(_data.getSharedCursor(), 
												_data, _server, _session);
				break;
			} catch (RepositoryConnectionException e) {
				reconnect();
				retryCnt++;
			} catch (Exception e) {
				if (e instanceof CommException ||
					e instanceof RemoteObjectException) {
					reconnect();
					retryCnt++;
				} else {
					break;
				}
			}
		} while ( retryCnt < 3 );
		return (IRepoDataSharedCursor) c;
	} // getSharedCursor

	private void reconnect() {
		IRemoteRepoServerData id = null;
		try {
			// Skips the stream check. Any failure in this method is swallowed, so the caller's
			// retry loop sees only its next attempt fail.
			checkState(false);
			_session.reconnect();
			IRemoteRepoServerDirectory idir = null;
			idir = _session.getSession().getRemoteRootDirectory(false);
			// Without a directory or key, _data is left unchanged.
			if ((idir == null) || (_dataKey == null)) {
				return;
			}
			id = (IRemoteRepoServerData) idir.get(_server.getId(), 
												_dataKey.getFullKey());
			_data = id;
			_session.commit();
		} catch (Exception e) {
			return;
		}
	} // reconnect

	public IDataCursor getCursor() {
		// Receives null from getSharedCursor when it fails and passes it on unchanged.
		return DataCursorEmulator.create (getSharedCursor());
	} // getCursor

	public IDataIndexCursor getIndexCursor() {
		// Unsupported cursor types throw at once, naming the type in the message arguments.
		throw new BasisRuntimeException(EXCP1401, new String[] { "IDataIndexCursor" });
	} // getIndexCursor

	public IDataTreeCursor getTreeCursor() {
		throw new BasisRuntimeException(EXCP1401, new String[] { "IDataTreeCursor" });
	} // getTreeCursor

	public IDataHashCursor getHashCursor() {
		throw new BasisRuntimeException(EXCP1401, new String[] { "IDataHashCursor" });
	} // getHashCursor
	
    protected void finalize() throws IOException {
        _data = null;
		_session = null;
    } // finalize
} // RemoteRepoData
