package com.wm.app.repov4;

import com.wm.app.repov4.server.IRepoServerAdmin;

/**
 * A client's handle on a repository: it logs on to the server a URL names and works in a session
 * whose changes are committed or rolled back together.
 */
public interface IRepository
{
    /**
     * Logs on and returns the root directory. The URL is "local" for a server in this process,
     * empty for the default server of the client's settings, or "host:port".
     */
    public IRepoDirectory logon(String url, ISecurityCredentials credentials) throws RepositoryException;

    public void logoff() throws RepositoryException;

    public IRepoDirectory getRootDirectory() throws RepositoryException;

    /**
     * Commits all of the session's changes together; rollback discards them together.
     */
    public void commit() throws RepositoryException;

    public void rollback() throws RepositoryException;

    /**
     * Throws when the session cannot be used; client directories call it before every operation.
     */
    public void checkSession() throws RepositoryException;

    public void registerEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException;

    public void unregisterEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException;

    public IRepoServerAdmin getRepoServerAdmin() throws RepositoryException;
}
