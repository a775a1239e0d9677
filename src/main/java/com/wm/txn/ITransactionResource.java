package com.wm.txn;

/**
 * A resource that takes part in a transaction: it is told when it joins one and how that one ends.
 */
public interface ITransactionResource
{
    public ITransaction startTXN() throws TransactionException;

    /**
     * Told that it has joined txn.
     */
    public void txnJoin(ITransaction txn) throws TransactionException;

    /**
     * Told that the transaction it joined was committed.
     */
    public void txnCommitted() throws TransactionException;

    public void txnAborted() throws TransactionException;
}
