package com.wm.app.repov4.client;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRepoServerData;
import com.wm.data.DataCursorEmulator;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.util.BasisRuntimeException;

import java.io.IOException;

public class LocalRepoData implements IRepoData, IRepoClientObject {

	IRepoServerData _data = null;

    private static String EXCP1400 = "BAR.0022.1400";
    private static String EXCP1400MSG = "Data: illegal state, IData destroyed";

    private static String EXCP1401 = "BAR.0001.1401";

    private IRepoSession _session = null;

	/**
	 * check the session and stream validity if data is not destroyed.
	 *
	 **/
	private void checkState() throws RepositoryException{
		checkState (true);
	}

	/**
	 * check the session and, optionally, stream validity if data is not destroyed.
	 *
	 **/
	private void checkState(boolean checkStream) throws RepositoryException{
		// _data is cleared in finalize, so this guard also catches use after that point.
		if (_data == null || _session == null) 
			throw new RepositoryException (EXCP1400, null, EXCP1400MSG);

		_session.getRepository().checkSession();
		// The stream check can be skipped for callers that only need a live session.
		if (checkStream) _session.getRepository().checkStream();
	}

	/**
	 * Constructor
	 * @param data_ data object
	 * @param session_ owning session
	 *
	 **/

	public LocalRepoData(IRepoServerData data_, IRepoSession session_) {
		_data = data_;
		_session = session_;
	}

	/**
	 * returns the underlying server data object.
	 *
	 **/
	public Object getObject()
	{
		return _data;		
	}
	public synchronized IDataSharedCursor getSharedCursor()
	{
		// Checks the stream as well; returns null instead of throwing when the state is invalid.
		return getSharedCursor(true);
	}

	// returns null if the data, session or stream is no longer valid
	public IRepoDataSharedCursor getSharedCursor(boolean checkStream)
	{
		LocalRepoSharedCursor cursor = null;
		try {
			checkState(checkStream);
			cursor = new LocalRepoSharedCursor(_data.getSharedCursor(), _session);
		} catch (RepositoryException e) {}
		return cursor;
	}

	/**
	 * get data cursor 
	 *
	 **/
	public IDataCursor getCursor()
	{
		// May receive a null shared cursor when the state check fails.
		return DataCursorEmulator.create(getSharedCursor());
	}

	/**
	 * Only shared and plain cursors are supported; the other cursor kinds always throw.
	 */
	public IDataIndexCursor getIndexCursor()
	{
		throw new BasisRuntimeException (EXCP1401 , new String[] { "IDataIndexCursor" });
	}

	public IDataTreeCursor getTreeCursor()
	{
		throw new BasisRuntimeException (EXCP1401 , new String[] { "IDataTreeCursor" });
	}

	public IDataHashCursor getHashCursor()
	{
		throw new BasisRuntimeException (EXCP1401 , new String[] { "IDataHashCursor" });
	}

	@Override
	protected void finalize() throws IOException
	{
		_data = null;
	}
}
