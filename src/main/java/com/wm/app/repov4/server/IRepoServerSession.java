/*
 * Declares a client's session on the server: fetching the root directory, committing, rolling back
 * and logging off.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;

/**
 * A session of a client with a repository server.
 */
public interface IRepoServerSession
{
    public boolean isLoggedOn();

    public IRepoServerDirectory getRootDirectory(boolean logon) throws RepositoryException;

    public void commit() throws RepositoryException;

    public void rollback() throws RepositoryException;

    /**
     * rollback(boolean) has no counterpart on IRemoteRepoServerSession, and isLoggedOn here
     * declares no exception.
     */
    public void rollback(boolean bOnFailure) throws RepositoryException;

    public void logoff() throws RepositoryException;
}
