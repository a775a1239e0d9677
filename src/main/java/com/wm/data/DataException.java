/*
 * Every constructor passes its arguments unchanged to BasisException: a cause, or a message id and
 * bundle with optional parameters, a default message or a cause. All shared-cursor operations
 * declare this checked type, and the deadlock, interrupted and no-active-transaction exceptions
 * extend it, so one catch of it handles them all.
 */
package com.wm.data;

import com.wm.util.BasisException;

/**
 * Raised when data kept behind a shared cursor cannot be read or changed.
 */
public class DataException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public DataException()
    {
        super();
    }

    public DataException(Throwable t)
    {
        super(t);
    }

    public DataException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public DataException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    public DataException(String msgId, String bundle, String defaultMsg)
    {
        super(msgId, bundle, defaultMsg);
    }

    public DataException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }

    public DataException(String msgId, String bundle, String[] parms, Throwable t)
    {
        super(msgId, bundle, parms, t);
    }
}
