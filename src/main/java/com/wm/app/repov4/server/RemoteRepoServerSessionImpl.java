/*
 * Server session that remote callers reach through a generated object id. getRemoteRootDirectory
 * obtains the root directory from the inherited getRootDirectory and returns it inside a new
 * RemoteRepoServerDirectoryImpl.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.rt.IRemoteObject;
import com.wm.util.text.UUID;

public class RemoteRepoServerSessionImpl
    extends RepoServerSession
    implements IRemoteRepoServerSession, IRemoteObject
{
    private String _uuid = null;
    
    public RemoteRepoServerSessionImpl (RepoServer server)
        throws RepositoryException
    {
        super(server);

        // A UUID is generated once per session and returned unchanged by getObjectId.
        _uuid = UUID.generate();
    }

    public IRemoteRepoServerDirectory getRemoteRootDirectory (boolean logon)
        throws RepositoryException
    {
        IRemoteRepoServerDirectory v = null;
        
        v = new RemoteRepoServerDirectoryImpl(getRootDirectory(logon));

        return (v);
    }

    public String getObjectId ()
    {
        return (_uuid);
    }
}
