/*
 * An IOException that carries a LocalizedExceptionInfo, so its text is formatted from the bundle
 * in whatever locale the caller asks for through SpecifiedLocale. The plain-message constructor
 * leaves info null, and the message is then the text it was given.
 */
package com.wm.util;

import java.io.IOException;
import java.util.Locale;

/**
 * An IOException whose text comes from a resource bundle.
 */
public class LocalizedIOException extends IOException implements SpecifiedLocale
{
    private static final long serialVersionUID = 1L;

    protected LocalizedExceptionInfo info;

    public LocalizedIOException(String message)
    {
        super(message);
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceID)
    {
        this(bundleClass, bundleKey, sourceID, (Object[]) null);
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        this(bundleClass, bundleKey, sourceID, new Object[] { substitution });
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        // The Throwable's own message is set to the source id, but it is shown only while info is
        // null, and this constructor sets info right away.
        super(sourceID);
        info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitutions);
    }

    public LocalizedExceptionInfo getInfo()
    {
        return info;
    }

    public String getMessage()
    {
        // getMessage formats in US English whatever the default locale is, while
        // getLocalizedMessage uses the default.
        return getLocalizedMessage(Locale.US);
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        return info == null ? super.getMessage() : info.format(locale);
    }
}
