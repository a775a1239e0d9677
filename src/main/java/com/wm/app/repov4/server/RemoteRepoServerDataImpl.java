/*
 * Wraps a server data container for remote callers under an object id generated when the wrapper
 * is built, and forwards key lookups and shared-cursor requests to the wrapped IRepoServerData.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.rt.IRemoteObject;
import com.wm.util.text.UUID;

public class RemoteRepoServerDataImpl
    implements IRemoteRepoServerData, IRemoteObject
{
    private IRepoServerData _data = null;
    private String _uuid = null;

    public RemoteRepoServerDataImpl (IRepoServerData data)
    {
        _data = data;
        _uuid = UUID.generate();
    }

    public String getObjectId ()
    {
        return (_uuid);
    }

    protected void finalize()
        throws java.io.IOException
    {
        _data = null;   
    }

    public IRemoteRepoServerSharedCursor getSharedCursor()
        throws RepositoryException
    {
        // Returns a new RemoteRepoServerSharedCursorImpl around the data's shared cursor, so the
        // caller gets a remote wrapper rather than the server cursor itself.
        return new RemoteRepoServerSharedCursorImpl(_data.getSharedCursor());
    }

    public Object getObject()
    {
        return _data;
    }

    public RepoCompoundKey getRepoKey()
    {
        return _data.getRepoKey();
    }
}
