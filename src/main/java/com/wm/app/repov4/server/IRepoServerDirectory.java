/*
 * Declares a repository directory as the server keeps it, with every keyed read and change running
 * under a RepoTxContext. It is also an IRepoServerObject, giving an id and a wrapped object, and
 * an ITransactionResource. It carries each operation of IRemoteRepoServerDirectory with the
 * context object in place of the String id and server-side return types, plus getRepoServer, which
 * has no remote counterpart.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.txn.ITransactionResource;

/**
 * A repository directory on the server side; each call names the transaction context it runs in.
 */
public interface IRepoServerDirectory extends IRepoServerObject, ITransactionResource
{
    /**
     * Key parameters are named loosely: createData and getQueue take a dirkey, get and containsKey
     * an oldkey, and the version calls a newkey, so the method and not the name sets each key's
     * role.
     */
    public RepoCompoundKey getRepoKey();

    public void insert(RepoTxContext tc, String inskey, Object value) throws RepositoryException;

    public void update(RepoTxContext tc, String updkey, Object value) throws RepositoryException;

    public void rename(RepoTxContext tc, String oldkey, String newkey) throws RepositoryException;

    public void delete(RepoTxContext tc, String delkey) throws RepositoryException;

    /**
     * createDirectories and createDirectory share one signature and return type; only the name
     * tells them apart.
     */
    public IRepoServerDirectory createDirectories(RepoTxContext tc, String dirkey) throws RepositoryException;

    public IRepoServerDirectory createDirectory(RepoTxContext tc, String dirkey) throws RepositoryException;

    public IRepoServerData createData(RepoTxContext tc, String dirkey) throws RepositoryException;

    public IRepoServerQueue createQueue(RepoTxContext tc, String quekey) throws RepositoryException;

    public void createLink(RepoTxContext tc, String symkey, String realkey) throws RepositoryException;

    public void deleteLink(RepoTxContext tc, String symkey) throws RepositoryException;

    public boolean isLink(RepoTxContext tc, String symkey) throws RepositoryException;

    public IRepoServerDirectory getDirectory(RepoTxContext tc, String dirkey) throws RepositoryException;

    public IRepoServerQueue getQueue(RepoTxContext tc, String dirkey) throws RepositoryException;

    public Object get(RepoTxContext tc, String oldkey) throws RepositoryException;

    public String[] getAllEntryKeys(RepoTxContext tc) throws RepositoryException;

    public IRepoServerDirectory[] getAllDirectories(RepoTxContext tc) throws RepositoryException;

    public Object[] getAllContainers(RepoTxContext tc) throws RepositoryException;

    /**
     * The getAll calls take only the context and return arrays: keys as String[], directories as
     * IRepoServerDirectory[], and containers and elements as Object[].
     */
    public Object[] getAllEntryElements(RepoTxContext tc) throws RepositoryException;

    public Object getValueReference(RepoTxContext tc, String oldkey) throws RepositoryException;

    public boolean containsKey(RepoTxContext tc, String oldkey) throws RepositoryException;

    /**
     * destroy, getRepoKey and getRepoServer take no context and declare no exception;
     * getDirectoryClone and inTransaction take no context but do throw RepositoryException.
     */
    public void destroy();

    public boolean hasMoreData(RepoTxContext tc) throws RepositoryException;

    public String getKey(RepoTxContext tc) throws RepositoryException;

    public Object getValue(RepoTxContext tc) throws RepositoryException;

    public boolean next(RepoTxContext tc) throws RepositoryException;

    /**
     * Versions are read per key; incrementVersion returns an Object while the other version
     * readers return int.
     */
    public Object incrementVersion(RepoTxContext tc, String newkey) throws RepositoryException;

    public int getVersion(RepoTxContext tc, String newkey) throws RepositoryException;

    public int getCurrentVersion(RepoTxContext tc, String newkey) throws RepositoryException;

    public int getOldestVersion(RepoTxContext tc, String newkey) throws RepositoryException;

    public Object getAsVersion(RepoTxContext tc, String newkey, int version) throws RepositoryException;

    public Object getAsRelativeVersion(RepoTxContext tc, String newkey, int version) throws RepositoryException;

    public void deleteOldestVersion(RepoTxContext tc, String newkey) throws RepositoryException;

    public IRepoServerDirectory getDirectoryClone() throws RepositoryException;

    public boolean inTransaction() throws RepositoryException;

    /**
     * The server the directory belongs to.
     */
    public RepoServer getRepoServer();
}
