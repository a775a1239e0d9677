package com.wm.app.store;

/**
 * Thrown when the store, endpoint or queue has been stopped.
 */
public class TSStoppedException extends TSException
{
    private static final long serialVersionUID = 1L;

    public TSStoppedException(Throwable t)
    {
        super(t);
    }

    /**
     * parms fill {2} onward of defaultMsg, as TSException describes.
     */
    public TSStoppedException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}
