package com.wm.app.b2b.server.mon;

import java.io.Serializable;
import java.util.Locale;

/**
 * A text and the locale it is written in (none when it was not localized).
 */
public class LString implements Serializable
{
    static final long serialVersionUID = 1L;

    String gValue;
    Locale gLocale;

    public LString(String value)
    {
        this(value, null);
    }

    public LString(String value, Locale locale)
    {
        gValue = value;
        gLocale = locale;
    }

    public String getValue()
    {
        return gValue;
    }

    public Locale getLocale()
    {
        return gLocale;
    }

    /**
     * Only the text; the locale is dropped. A null locale means the text was not localized.
     */
    public String toString()
    {
        return gValue;
    }
}
