package com.wm.util;

import java.util.Locale;

/**
 * An IOException with a message id, bundle name, parameters and wrapped exception.
 * Its text is the message that the id names in the resource bundle, with the parameters put in its
 * placeholders; where the bundle or the id cannot be found, the default message, or the id with the
 * parameters and the wrapped exception.
 */
public class BasisIOException extends java.io.IOException implements SpecifiedLocale
{
    private static final long serialVersionUID = 1L;

    protected String msgId;
    protected String bundle;
    protected String[] parms;
    protected String defaultMsg;
    protected Throwable wrapped;

    public BasisIOException()
    {
        super();
    }

    public BasisIOException(Throwable t)
    {
        // With no id, the text is the wrapped exception's alone.
        this(null, null, (String[]) null, t);
    }

    public BasisIOException(String msgId, String bundle)
    {
        this(msgId, bundle, (String[]) null, (String) null);
    }

    public BasisIOException(String msgId, String[] parms)
    {
        this(msgId, null, parms, (String) null);
    }

    public BasisIOException(String msgId, String bundle, String defaultMsg)
    {
        this(msgId, bundle, (String[]) null, defaultMsg);
    }

    public BasisIOException(String msgId, String bundle, String[] parms)
    {
        this(msgId, bundle, parms, (String) null);
    }

    public BasisIOException(String msgId, String bundle, Throwable t)
    {
        this(msgId, bundle, (String[]) null, t);
    }

    public BasisIOException(String msgId, String bundle, String[] parms, String defaultMsg)
    {
        // IOException keeps the id as its raw message; getMessage below formats it instead.
        super(msgId);
        this.msgId = msgId;
        this.bundle = bundle;
        this.parms = parms;
        this.defaultMsg = defaultMsg;
    }

    public BasisIOException(String msgId, String bundle, String[] parms, Throwable t)
    {
        super(msgId);
        this.msgId = msgId;
        this.bundle = bundle;
        this.parms = parms;
        // The cause is handed out by getCause, not given to IOException.
        this.wrapped = t;
    }

    public String getMsgId()
    {
        return msgId;
    }

    public String getBundle()
    {
        return bundle;
    }

    public String[] getParms()
    {
        return parms;
    }

    public Throwable getWrappedException()
    {
        return wrapped;
    }

    public Throwable getCause()
    {
        return wrapped;
    }

    public String getMessage()
    {
        // Formatted with Locale.US whatever the default locale.
        return getLocalizedMessage(Locale.US);
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        // Shares BasisException's formatting, so the text reads the same for the same id, bundle
        // and parameters.
        return BasisException.format(msgId, bundle, parms, defaultMsg, wrapped, locale);
    }
}
