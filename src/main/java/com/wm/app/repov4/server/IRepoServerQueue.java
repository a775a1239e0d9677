/*
 * Declares a repository queue as the server keeps it: enqueue and dequeue with or without a key,
 * each under a RepoTxContext, with a long wait on every dequeue. Like the directory it is an
 * IRepoServerObject and an ITransactionResource.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.txn.ITransactionResource;

/**
 * A repository queue on the server side.
 */
public interface IRepoServerQueue extends IRepoServerObject, ITransactionResource
{
    public void enqueue(RepoTxContext tc, Object o) throws RepositoryException;

    public void enqueue(RepoTxContext tc, String key, Object o) throws RepositoryException;

    public Object dequeue(RepoTxContext tc, long wait) throws RepositoryException;

    public Object dequeue(RepoTxContext tc, String key, long wait) throws RepositoryException;

    public void destroy();

    public RepoCompoundKey getRepoKey();
}
