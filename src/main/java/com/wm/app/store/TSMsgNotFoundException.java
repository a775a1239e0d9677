package com.wm.app.store;

/**
 * Thrown when a message id is not in the store.
 */
public class TSMsgNotFoundException extends TSException
{
    private static final long serialVersionUID = 1L;

    public TSMsgNotFoundException(Throwable t)
    {
        super(t);
    }

    /**
     * msgId keys the error text, not the message that was missing.
     */
    public TSMsgNotFoundException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, parms, defaultMsg);
    }
}
