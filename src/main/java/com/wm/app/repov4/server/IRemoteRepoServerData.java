package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;

/**
 * A repository data entry as it is called over a connection.
 */
public interface IRemoteRepoServerData
{
    /**
     * Opening a shared cursor may throw RepositoryException, while getRepoKey declares no
     * exception.
     */
    public IRemoteRepoServerSharedCursor getSharedCursor() throws RepositoryException;

    public RepoCompoundKey getRepoKey();
}
