/*
 * Checked exception for transactions that hands its message id, bundle name, parameters, default
 * text or wrapped cause to BasisException, whose format builds the message text from them.
 */
package com.wm.txn;

import com.wm.util.BasisException;

/**
 * Raised when a transaction cannot be started, joined, committed or aborted.
 */
public class TransactionException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public TransactionException()
    {
        super();
    }

    public TransactionException(Throwable t)
    {
        super(t);
    }

    public TransactionException(String msgId)
    {
        // The id is also passed as the default message, so with no bundle the text is the id
        // itself; the casts pick the constructor taking a default message rather than a Throwable.
        super(msgId, (String) null, (String[]) null, msgId);
    }

    public TransactionException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public TransactionException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    public TransactionException(String msgId, String bundle, String defaultMsg)
    {
        super(msgId, bundle, defaultMsg);
    }

    public TransactionException(String msgId, String bundle, String[] parms, String defaultMsg)
    {
        super(msgId, bundle, parms, defaultMsg);
    }

    public TransactionException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }
}
