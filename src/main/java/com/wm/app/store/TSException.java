package com.wm.app.store;

import com.wm.util.BasisException;

/**
 * The transient store's exception. Its messages number the caller's parameters from {2}, as every
 * BasisException does ({0} is the message id).
 */
public class TSException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public TSException(String msg)
    {
        // With no message id and no parameters, msg is the text as it stands.
        super(null, null, (String[]) null, msg);
    }

    public TSException(Throwable t)
    {
        super(t);
    }

    public TSException(String msgId, String[] parms, String defaultMsg)
    {
        // No bundle is given, only the id, the parameters and the default text.
        super(msgId, null, parms, defaultMsg);
    }
}
