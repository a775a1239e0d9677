package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;

/**
 * A reference to a value kept in the repository, called over a connection.
 */
public interface IRemoteRepoServerValueReference
{
    /**
     * The value comes back as Object, and fetching it may throw RepositoryException.
     */
    public Object getObject() throws RepositoryException;
}
