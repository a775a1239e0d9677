package com.wm.app.b2b.server.wss.security;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.ws.security.WSSecurityException;

/**
 * A WS-Security failure whose text is a message of the server's bundles, found by bundle name and
 * key, with the values of its parameters.
 */
public class LocalizedWSSecurityException extends WSSecurityException
{
    private final String bundleName;
    private final String key;
    private final Object[] substitutions;

    /** A failure told in plain text, with no bundle. */
    public LocalizedWSSecurityException(String message)
    {
        // The plain text is kept as the key with no bundle, so getLocalizedMessage returns it as
        // it is.
        this(null, message, null, null, null);
    }

    public LocalizedWSSecurityException(String bundleName, String key, String sourceID)
    {
        this(bundleName, key, sourceID, null, null);
    }

    public LocalizedWSSecurityException(String bundleName, String key, String sourceID, Throwable cause)
    {
        this(bundleName, key, sourceID, null, cause);
    }

    public LocalizedWSSecurityException(String bundleName, String key, String sourceID, Object[] substitutions,
                                        Throwable cause)
    {
        // The superclass gets only the key. getMessage is overridden so that callers see the
        // formatted text.
        super(key, cause);
        this.bundleName = bundleName;
        this.key = key;
        this.substitutions = substitutions;
    }

    public String getKey()
    {
        return key;
    }

    public String getMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    /** The bundle's text of the key with the parameters put in; "[key]" when the bundle lacks it. */
    public String getLocalizedMessage(Locale locale)
    {
        String text;
        // With no bundle, the key is returned alone, with no substitutions and no cause text.
        if (bundleName == null)
            return key;
        try
        {
            text = ResourceBundle.getBundle(bundleName, locale).getString(key);
        }
        catch (MissingResourceException e)
        {
            text = "[" + key + "]";
        }
        catch (NullPointerException e)
        {
            text = "[" + key + "]";
        }
        // The fallback "[key]" is formatted too, and MessageFormat treats single quotes specially.
        // Example: "{0} failed" with {"sign"} and a cause whose message is "bad" gives "sign
        // failed: bad".
        if (substitutions != null && substitutions.length > 0)
            text = MessageFormat.format(text, substitutions);
        if (getCause() != null && getCause().getMessage() != null)
            text = text + ": " + getCause().getMessage();
        return text;
    }
}
