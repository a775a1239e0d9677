/*
 * Declares the directory calls a client makes over a connection: entries are read, inserted,
 * updated, renamed and deleted by key, child directories, data entries, queues and links are
 * created and fetched, and entries carry versions. The same set of operations appears on the
 * server side in IRepoServerDirectory, where a RepoTxContext takes the place of the String tc and
 * the results are the server-side types.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;

/**
 * A repository directory as it is called over a connection; the first argument of most methods is
 * the id of the calling client's transaction context.
 */
public interface IRemoteRepoServerDirectory
{
    /**
     * getValue, next, getKey and hasMoreData take the context alone, with no key.
     */
    public Object getValue(String tc) throws RepositoryException;

    public Object get(String tc, String key) throws RepositoryException;

    public boolean next(String tc) throws RepositoryException;

    /**
     * destroy, getDirectoryClone, getRepoKey and inTransaction take no context id; destroy and
     * getRepoKey also declare no exception.
     */
    public void destroy();

    public boolean containsKey(String tc, String key) throws RepositoryException;

    public String getKey(String tc) throws RepositoryException;

    public void delete(String tc, String key) throws RepositoryException;

    public void insert(String tc, String key, Object value) throws RepositoryException;

    /**
     * The calls that create or fetch a directory, data entry or queue return the remote interfaces
     * rather than the server-side ones.
     */
    public IRemoteRepoServerDirectory createDirectory(String tc, String key) throws RepositoryException;

    public void rename(String tc, String key, String newKey) throws RepositoryException;

    public void update(String tc, String key, Object value) throws RepositoryException;

    public IRemoteRepoServerDirectory createDirectories(String tc, String key) throws RepositoryException;

    public IRemoteRepoServerData createData(String tc, String key) throws RepositoryException;

    public IRemoteRepoServerQueue createQueue(String tc, String key) throws RepositoryException;

    /**
     * createLink takes both symkey and realkey, while deleteLink and isLink take only symkey.
     */
    public void createLink(String tc, String symkey, String realkey) throws RepositoryException;

    public void deleteLink(String tc, String symkey) throws RepositoryException;

    public boolean isLink(String tc, String symkey) throws RepositoryException;

    public IRemoteRepoServerDirectory getDirectory(String tc, String key) throws RepositoryException;

    public IRemoteRepoServerDirectory[] getAllDirectories(String tc) throws RepositoryException;

    public Object[] getAllContainers(String tc) throws RepositoryException;

    public IRemoteRepoServerQueue getQueue(String tc, String key) throws RepositoryException;

    public Object getValueReference(String tc, String key) throws RepositoryException;

    public String[] getAllEntryKeys(String tc) throws RepositoryException;

    public Object[] getAllEntryElements(String tc) throws RepositoryException;

    public boolean hasMoreData(String tc) throws RepositoryException;

    public IRemoteRepoServerDirectory getDirectoryClone() throws RepositoryException;

    public RepoCompoundKey getRepoKey();

    /**
     * incrementVersion returns an Object while getVersion, getCurrentVersion and getOldestVersion
     * return int; getAsVersion and getAsRelativeVersion both take an int version.
     */
    public Object incrementVersion(String tc, String key) throws RepositoryException;

    public int getVersion(String tc, String key) throws RepositoryException;

    public int getCurrentVersion(String tc, String key) throws RepositoryException;

    public int getOldestVersion(String tc, String key) throws RepositoryException;

    public Object getAsVersion(String tc, String key, int version) throws RepositoryException;

    public Object getAsRelativeVersion(String tc, String key, int version) throws RepositoryException;

    public void deleteOldestVersion(String tc, String key) throws RepositoryException;

    public boolean inTransaction() throws RepositoryException;
}
