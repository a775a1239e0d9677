package com.wm.app.store;

/**
 * Thrown when a thread was interrupted while it waited.
 */
public class TSInterruptedException extends TSException
{
    private static final long serialVersionUID = 1L;

    /**
     * t is kept as the cause of the broken wait.
     */
    public TSInterruptedException(Throwable t)
    {
        super(t);
    }

    public TSInterruptedException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}
