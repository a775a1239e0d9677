package com.wm.app.store;

/**
 * Thrown when the store, endpoint or queue has been closed.
 */
public class TSClosedException extends TSException
{
    private static final long serialVersionUID = 1L;

    public TSClosedException(Throwable t)
    {
        super(t);
    }

    /**
     * parms fill {2} onward of defaultMsg, as TSException describes.
     */
    public TSClosedException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}
