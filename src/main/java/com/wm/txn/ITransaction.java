package com.wm.txn;

/**
 * A unit of work over one or more transactional resources: the resources join it, and it ends by
 * a commit or an abort that each joined resource is told of.
 */
public interface ITransaction
{
    /**
     * Adds a resource that is to be told how this transaction ends.
     */
    public void joinTXN(ITransactionResource res) throws TransactionException;

    /**
     * Returns false when the commit could not be completed and the work is to be repeated.
     */
    public boolean commitTXN() throws TransactionException;

    /**
     * Ends the work undone; every joined resource is told.
     */
    public void abortTXN() throws TransactionException;
}
