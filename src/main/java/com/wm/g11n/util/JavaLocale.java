package com.wm.g11n.util;

import java.util.Locale;

/**
 * Conversions between Java locales and the server's locale contexts.
 */
public class JavaLocale
{
    /**
     * Only static methods; no instances.
     */
    private JavaLocale()
    {
    }

    /** The context of the locale; the user's default for null. */
    public static iContext toIContext(Locale locale)
    {
        // Locale en_US gives the tag "en-US".
        return new iContext(locale);
    }
}
