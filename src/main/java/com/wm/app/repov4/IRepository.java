package com.wm.app.repov4;

/**
 * A logon to the repository: its root directory, and the end of the unit of work done through it.
 * (Smallest version needed by the JDBC pool administration; the repository part owns this type.)
 */
public interface IRepository
{
    public IRepoDirectory getRootDirectory() throws RepositoryException;

    public void commit() throws RepositoryException;

    public void rollback() throws RepositoryException;
}
