package com.wm.data;


/**
 * Raised when an operation would wait on a lock held by a transaction that waits on it.
 */
public class DataDeadlockException extends DataException
{
    private static final long serialVersionUID = 1L;

    /**
     * A DataException, so handlers for DataException also catch it; catch this type first to treat
     * a deadlock on its own.
     */
    public DataDeadlockException()
    {
        super();
    }

    public DataDeadlockException(Throwable t)
    {
        super(t);
    }

    public DataDeadlockException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public DataDeadlockException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    public DataDeadlockException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }

    public DataDeadlockException(String msgId, String bundle, String[] parms, Throwable t)
    {
        super(msgId, bundle, parms, t);
    }
}
