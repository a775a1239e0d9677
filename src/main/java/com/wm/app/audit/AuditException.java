package com.wm.app.audit;

import com.wm.util.BasisException;

/**
 * Thrown by the audit runtime and its configuration; its text comes from the audit exception bundle
 * by message id, or from the default message given.
 */
public class AuditException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public static final String BUNDLE = "com.wm.app.audit.resources.AuditExcpMsgs";

    public AuditException(String msg)
    {
        // No message id or bundle: the text is msg as given.
        super(null, null, (String[]) null, msg);
    }

    public AuditException(Throwable t)
    {
        super(t);
    }

    public AuditException(String msgId, String defaultMsg)
    {
        super(msgId, BUNDLE, (String[]) null, defaultMsg);
    }

    public AuditException(String msgId, String parm, String defaultMsg)
    {
        // A single parameter is wrapped in a one-element array.
        super(msgId, BUNDLE, new String[] { parm }, defaultMsg);
    }

    public AuditException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, BUNDLE, parms, defaultMsg);
    }

    public void setWrappedException(Throwable t)
    {
        wrapped = t;
    }
}
