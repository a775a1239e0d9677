/*
 * Declares the cursor calls made over a connection on a data entry: moving first, last, next and
 * previous with or without a key, reading and setting the key and value at the cursor, inserting
 * values or new data entries before or after it, and deleting. Each call has a counterpart in
 * IRepoServerSharedCursor, which takes a RepoTxContext in place of the String tc.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;

/**
 * A shared cursor on a repository data entry as it is called over a connection.
 */
public interface IRemoteRepoServerSharedCursor
{
    public Object getValue(String tc) throws RepositoryException;

    /**
     * The moves and delete report their outcome as a boolean, while home returns nothing.
     */
    public boolean next(String tc) throws RepositoryException;

    public boolean next(String tc, String key) throws RepositoryException;

    public void destroy();

    public String getKey(String tc) throws RepositoryException;

    public boolean previous(String tc) throws RepositoryException;

    public boolean previous(String tc, String key) throws RepositoryException;

    public boolean delete(String tc) throws RepositoryException;

    public void setValue(String tc, Object value) throws RepositoryException;

    public void insertAfter(String tc, String key, Object value) throws RepositoryException;

    public boolean first(String tc) throws RepositoryException;

    public boolean first(String tc, String key) throws RepositoryException;

    public com.wm.app.repov4.server.IRemoteRepoServerSharedCursor getCursorClone() throws RepositoryException;

    public Object getValueReference(String tc) throws RepositoryException;

    public boolean hasMoreData(String tc) throws RepositoryException;

    public void home(String tc) throws RepositoryException;

    public void insertBefore(String tc, String key, Object value) throws RepositoryException;

    /**
     * The insertData calls return the new entry as an IRemoteRepoServerData, from which a further
     * shared cursor is reached.
     */
    public com.wm.app.repov4.server.IRemoteRepoServerData insertDataAfter(String tc, String newkey) throws RepositoryException;

    public com.wm.app.repov4.server.IRemoteRepoServerData insertDataBefore(String tc, String newkey) throws RepositoryException;

    public boolean last(String tc, String key) throws RepositoryException;

    public boolean last(String tc) throws RepositoryException;

    public void setKey(String tc, String key) throws RepositoryException;

    public com.wm.app.repov4.util.RepoCompoundKey getRepoKey();
}
