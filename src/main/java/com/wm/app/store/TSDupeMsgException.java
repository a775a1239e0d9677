package com.wm.app.store;

/**
 * Thrown when a message id is already in the store.
 */
public class TSDupeMsgException extends TSException
{
    private static final long serialVersionUID = 1L;

    public TSDupeMsgException(Throwable t)
    {
        super(t);
    }

    /**
     * msgId keys the error text; it is not the duplicated message's id.
     */
    public TSDupeMsgException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}
