package com.wm.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The base of checked exceptions that carry a message id, the name of the resource bundle that holds
 * its text, its parameters, and the exception they wrap.
 * Its text is the message that the id names in the resource bundle, with the parameters put in its
 * placeholders; where the bundle or the id cannot be found, the default message, or the id with the
 * parameters and the wrapped exception.
 */
public class BasisException extends Exception implements SpecifiedLocale
{
    private static final long serialVersionUID = 1L;

    protected String msgId;
    protected String bundle;
    protected String[] parms;
    protected String defaultMsg;
    protected Throwable wrapped;

    public BasisException()
    {
        super();
    }

    public BasisException(Throwable t)
    {
        // No id or bundle, so the text is the wrapped exception's own.
        this(null, null, (String[]) null, t);
    }

    public BasisException(String msgId, String bundle)
    {
        this(msgId, bundle, (String[]) null, (String) null);
    }

    public BasisException(String msgId, String[] parms)
    {
        this(msgId, null, parms, (String) null);
    }

    public BasisException(String msgId, String bundle, String defaultMsg)
    {
        this(msgId, bundle, (String[]) null, defaultMsg);
    }

    public BasisException(String msgId, String bundle, String[] parms)
    {
        this(msgId, bundle, parms, (String) null);
    }

    public BasisException(String msgId, String bundle, Throwable t)
    {
        this(msgId, bundle, (String[]) null, t);
    }

    public BasisException(String msgId, String bundle, String[] parms, String defaultMsg)
    {
        // Throwable keeps the id as its raw message, but getMessage is overridden to format it.
        super(msgId);
        this.msgId = msgId;
        this.bundle = bundle;
        this.parms = parms;
        this.defaultMsg = defaultMsg;
    }

    public BasisException(String msgId, String bundle, String[] parms, Throwable t)
    {
        super(msgId);
        this.msgId = msgId;
        this.bundle = bundle;
        this.parms = parms;
        // The cause is held here and handed out by getCause, not given to Throwable.
        this.wrapped = t;
    }

    public String getMsgId()
    {
        return msgId;
    }

    public String getId()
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
        // Always formatted for Locale.US, so the text does not change with the default locale.
        return getLocalizedMessage(Locale.US);
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        return format(msgId, bundle, parms, defaultMsg, wrapped, locale);
    }

    /**
     * The text of a Basis exception: the bundle's message for the id, else the default message, else
     * the id and its parameters; a wrapped exception's own text follows. The parameters fill the
     * placeholders from {2} on.
     */
    static String format(String msgId, String bundle, String[] parms, String defaultMsg,
                         Throwable wrapped, Locale locale)
    {
        String text = null;
        // The lookup needs both an id and a bundle name; a missing bundle or key falls back to the
        // default message.
        if (msgId != null && bundle != null)
        {
            try
            {
                text = ResourceBundle.getBundle(bundle, locale).getString(msgId);
            }
            catch (MissingResourceException e)
            {
                text = null;
            }
        }
        if (text == null)
            text = defaultMsg;
        if (text != null)
        {
            // With no parameters the text skips MessageFormat, so braces and quotes stay as
            // written.
            if (parms != null && parms.length > 0)
            {
                // The texts number their parameters from {2}: {0} is the message id, {1} the bundle.
                Object[] args = new Object[parms.length + 2];
                args[0] = msgId;
                args[1] = bundle;
                System.arraycopy(parms, 0, args, 2, parms.length);
                // A pattern MessageFormat rejects leaves the text unformatted.
                try
                {
                    // E.g. "Bad {2}" with parms {"f"} gives "Bad f".
                    text = new MessageFormat(text, locale).format(args);
                }
                catch (IllegalArgumentException e)
                {
                }
            }
        }
        else if (msgId != null)
        {
            // With no text at all, the id and parameters: "X1" with {"a", "b"} gives "X1: a, b".
            StringBuffer sb = new StringBuffer(msgId);
            if (parms != null)
                for (int i = 0; i < parms.length; i++)
                    sb.append(i == 0 ? ": " : ", ").append(parms[i]);
            text = sb.toString();
        }
        if (wrapped != null)
        {
            // A wrapped Basis exception is formatted in the same locale; its text follows after ":
            // ".
            String inner = wrapped instanceof SpecifiedLocale
                    ? ((SpecifiedLocale) wrapped).getLocalizedMessage(locale) : wrapped.toString();
            text = text == null ? inner : text + ": " + inner;
        }
        // Null only when there is no id, no default message and nothing wrapped.
        return text;
    }
}
