package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * A failure of the monitoring API; its text comes from the monitoring resource bundle by key.
 */
public class ISMException extends Exception
{
    static final long serialVersionUID = 1L;

    String gKey;
    Object[] gParams;

    /**
     * The message is formatted from the bundle now; key and params are kept alongside it.
     */
    public ISMException(String key, Object[] params)
    {
        super(Util.formatStringFromBundle(key, params));
        gKey = key;
        gParams = params;
    }

    /**
     * A literal message; key and params stay null.
     */
    public ISMException(String message)
    {
        super(message);
    }

    public ISMException(Throwable t)
    {
        // The cause's toString becomes the one argument of the bundle text; t must not be null.
        this(ISMExceptionBundle.JAVA_EXCEPTION, new Object[] { t.toString() });
        initCause(t);
    }
}
