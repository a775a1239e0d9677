/*
 * Declares a shared cursor on a data entry as the server keeps it: positioning with first, last,
 * next, previous and home, reading and setting the key and value at the position, inserting values
 * or new data entries beside it, and deleting, each under a RepoTxContext. Like the other server
 * objects it is an IRepoServerObject and an ITransactionResource.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.txn.ITransactionResource;

/**
 * A shared cursor on a repository data entry, on the server side.
 */
public interface IRepoServerSharedCursor extends IRepoServerObject, ITransactionResource
{
    public RepoCompoundKey getRepoKey();

    public String getKey(RepoTxContext tc) throws RepositoryException;

    public void setKey(RepoTxContext tc, String oldkey) throws RepositoryException;

    public Object getValue(RepoTxContext tc) throws RepositoryException;

    public Object getValueReference(RepoTxContext tc) throws RepositoryException;

    public void setValue(RepoTxContext tc, Object value) throws RepositoryException;

    public void insertBefore(RepoTxContext tc, String newkey, Object value) throws RepositoryException;

    /**
     * insertDataBefore and insertDataAfter return the new entry as an IRepoServerData, whose
     * getData gives its IData.
     */
    public IRepoServerData insertDataBefore(RepoTxContext tc, String newkey) throws RepositoryException;

    public void insertAfter(RepoTxContext tc, String newkey, Object value) throws RepositoryException;

    public IRepoServerData insertDataAfter(RepoTxContext tc, String newkey) throws RepositoryException;

    public boolean delete(RepoTxContext tc) throws RepositoryException;

    public boolean next(RepoTxContext tc) throws RepositoryException;

    public boolean next(RepoTxContext tc, String oldkey) throws RepositoryException;

    public boolean first(RepoTxContext tc, String oldkey) throws RepositoryException;

    public boolean first(RepoTxContext tc) throws RepositoryException;

    public boolean last(RepoTxContext tc, String oldkey) throws RepositoryException;

    public boolean last(RepoTxContext tc) throws RepositoryException;

    public boolean previous(RepoTxContext tc, String oldkey) throws RepositoryException;

    public boolean previous(RepoTxContext tc) throws RepositoryException;

    public boolean hasMoreData(RepoTxContext tc) throws RepositoryException;

    public void home(RepoTxContext tc) throws RepositoryException;

    /**
     * isTXNSupported has no counterpart on IRemoteRepoServerSharedCursor, and with getRepoKey and
     * destroy it is one of three calls here that take no context and declare no exception.
     */
    public boolean isTXNSupported();

    public IRepoServerSharedCursor getCursorClone() throws RepositoryException;

    public void destroy();
}
