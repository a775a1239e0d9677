/*
 * A LocalizedExceptionInfo with exception-style accessors, so a message that is not an exception
 * can be passed around and shown like one. getMessage gives US English and the other two give the
 * default or a given locale. A failed lookup falls back to the key and substitutions, as in the
 * base class.
 */
package com.wm.util;

import java.util.Locale;

/**
 * A message kept as its bundle, key and substitutions, and formatted when it is shown.
 */
public class LocalizedMessage extends LocalizedExceptionInfo
{
    private static final long serialVersionUID = 1L;

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public LocalizedMessage(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    public String getMessage()
    {
        return format(Locale.US);
    }

    public String getLocalizedMessage()
    {
        return format();
    }

    public String getLocalizedMessage(Locale locale)
    {
        return format(locale);
    }
}
