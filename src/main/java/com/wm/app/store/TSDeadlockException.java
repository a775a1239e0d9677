package com.wm.app.store;

/**
 * Thrown when a transaction was chosen as the victim of a deadlock; the work may be retried.
 */
public class TSDeadlockException extends TSException
{
    private static final long serialVersionUID = 1L;

    /**
     * t is the cause; catching this type lets the work be retried.
     */
    public TSDeadlockException(Throwable t)
    {
        super(t);
    }

    public TSDeadlockException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}
