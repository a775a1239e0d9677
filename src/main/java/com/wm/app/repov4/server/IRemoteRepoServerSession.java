package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;

/**
 * A repository session as it is called over a connection.
 */
public interface IRemoteRepoServerSession
{
    /**
     * The root directory comes back as a remote interface. logon is a flag sent with the request.
     */
    public IRemoteRepoServerDirectory getRemoteRootDirectory(boolean logon) throws RepositoryException;

    public void commit() throws RepositoryException;

    public void rollback() throws RepositoryException;

    public void logoff() throws RepositoryException;

    public boolean isLoggedOn() throws RepositoryException;
}
