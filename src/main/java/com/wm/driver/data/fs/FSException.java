/*
 * Carries a message id, optional parameters, an optional default text and an optional cause, all
 * held in BasisException fields, and turns them into text on request. getLocalizedMessage looks
 * the id up in the FSDataExcpMsgs bundle for the locale, falls back to the default text, then to
 * the bare id with its parameters, and finally appends the cause.
 */
package com.wm.driver.data.fs;

import com.wm.util.BasisException;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Raised by FSData. The parameters of its messages are numbered from {2}; {0} is the message id
 * and {1} the store's component name.
 */
public class FSException extends BasisException
{
    private static final long serialVersionUID = 1L;

    static final String BUNDLE = "com.wm.driver.data.fs.resources.FSDataExcpMsgs";

    public FSException(String msgId)
    {
        super(msgId, BUNDLE, (String[]) null, (String) null);
    }

    public FSException(String msgId, String defaultMsg)
    {
        super(msgId, BUNDLE, (String[]) null, defaultMsg);
    }

    public FSException(String msgId, String[] parms)
    {
        super(msgId, BUNDLE, parms, (String) null);
    }

    public FSException(String msgId, String[] parms, String defaultMsg)
    {
        super(msgId, BUNDLE, parms, defaultMsg);
    }

    public FSException(String msgId, Throwable t)
    {
        super(msgId, BUNDLE, (String[]) null, t);
    }

    /**
     * The superclass constructor used here takes no default text together with a cause, so
     * defaultMsg is set afterwards.
     */
    public FSException(String msgId, String defaultMsg, Throwable t)
    {
        super(msgId, BUNDLE, (String[]) null, t);
        this.defaultMsg = defaultMsg;
    }

    public FSException(Throwable t)
    {
        super("BAF.0002.0000", BUNDLE, (String[]) null, t);
    }

    public String getLocalizedMessage(Locale locale)
    {
        String text = null;
        if (msgId != null)
        {
            try
            {
                text = ResourceBundle.getBundle(BUNDLE, locale).getString(msgId);
            }
            catch (MissingResourceException e)
            {
                text = null;
            }
        }
        if (text == null)
            text = defaultMsg;
        StringBuffer sb = new StringBuffer();
        if (text != null)
        {
            // Example: parms {"10", "20"} give args {msgId, "FSData", "10", "20"}, so "{2} bytes
            // free, {3} bytes needed" reads "10 bytes free, 20 bytes needed".
            Object[] args = new Object[2 + (parms == null ? 0 : parms.length)];
            args[0] = msgId;
            args[1] = "FSData";
            for (int i = 2; i < args.length; i++)
                args[i] = parms[i - 2];
            try
            {
                // A pattern that MessageFormat rejects is shown raw by the catch below.
                sb.append(new MessageFormat(text, locale).format(args));
            }
            catch (IllegalArgumentException e)
            {
                sb.append(text);
            }
        }
        else
        {
            // With no text at all the result is the id and its parameters, e.g. "BAF.0000.0027:
            // 10, 20".
            sb.append(msgId);
            for (int i = 0; parms != null && i < parms.length; i++)
                sb.append(i == 0 ? ": " : ", ").append(parms[i]);
        }
        if (wrapped != null)
            sb.append(sb.length() > 0 ? ": " : "").append(wrapped.toString());
        return sb.toString();
    }
}
