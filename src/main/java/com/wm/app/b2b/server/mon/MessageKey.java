package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

import java.util.Locale;

/**
 * A text of the monitoring API: a default value, and, when it comes from the monitoring resource
 * bundle, the key (and arguments) it is read under, in the locale of the caller. A value set later
 * (saved by an administrator) takes the place of both.
 */
public class MessageKey
{
    static final String BUNDLE = ISMExceptionBundle.class.getName();

    String gDefaultValue;
    Locale gDefaultLocale;
    String gKey;
    Object[] gParams;
    LString gValue;

    /**
     * All fields stay null, so getValue and getDefaultValue return null.
     */
    public MessageKey()
    {
    }

    public MessageKey(String defaultValue)
    {
        this(defaultValue, null, null, null);
    }

    public MessageKey(String defaultValue, String key)
    {
        this(defaultValue, null, key, null);
    }

    public MessageKey(String defaultValue, Locale defaultLocale, String key, Object[] params)
    {
        gDefaultValue = defaultValue;
        gDefaultLocale = defaultLocale;
        gKey = key;
        gParams = params;
    }

    public String getDefaultValue()
    {
        return gDefaultValue;
    }

    public Locale getDefaultLocale()
    {
        return gDefaultLocale;
    }

    /**
     * The value set last; else the text of the key in the caller's locale; else the default.
     */
    public String getValue()
    {
        if (gValue != null) {
            return gValue.getValue();
        }
        if (gKey != null) {
            String text = Util.formatStringFromBundle(BUNDLE, gKey, Util.getLocale(), gParams);
            // A result equal to the key is taken as no text for it, and the default is used
            // instead.
            if (!gKey.equals(text)) {
                return text;
            }
        }
        return gDefaultValue;
    }

    public LString getLString()
    {
        if (gValue != null) {
            return gValue;
        }
        // A key's text is tagged with the caller's locale, even when the lookup fell back to the
        // default; a plain default keeps the default locale.
        return new LString(getValue(), gKey != null ? Util.getLocale() : gDefaultLocale);
    }

    /**
     * A value set here wins over key and default in both getValue and getLString; null brings them
     * back.
     */
    public void setLString(LString value)
    {
        gValue = value;
    }

    public String toString()
    {
        return getValue();
    }
}
