package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.RepositoryException;

/**
 * A client's session with a repository server: the changes made through it are committed or
 * rolled back together.
 */
public interface IRepoSession
{
    public IRepoDirectory getRootDirectory() throws RepositoryException;

    /**
     * The root directory; with logon the session logs on first.
     */
    public IRepoDirectory getRootDirectory(boolean logon) throws RepositoryException;

    public void commit() throws RepositoryException;

    public void rollback() throws RepositoryException;

    public void logoff() throws RepositoryException;

    /**
     * Must be set before use: client directories reach checkSession and the stream flag through
     * getRepository.
     */
    public void setRepository(Repository repo);

    public Repository getRepository();
}
