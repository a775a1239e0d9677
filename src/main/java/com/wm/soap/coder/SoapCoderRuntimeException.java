/*
 * Carries a coder failure as an unchecked exception while holding a LocalizedException, to which
 * getMessage and getLocalizedMessage delegate. Every constructor ends in the Throwable one. The
 * bundle constructors first build the LocalizedException from a bundle class, key, source id and
 * substitutions.
 */
package com.wm.soap.coder;

import com.wm.util.LocalizedException;

/** A failure of the SOAP coders; its text comes from SoapCoderRuntimeExceptionBundle or the cause. */
public class SoapCoderRuntimeException extends RuntimeException
{
    private final LocalizedException localized;

    public SoapCoderRuntimeException(String message)
    {
        this(new LocalizedException(message));
    }

    public SoapCoderRuntimeException(Throwable t)
    {
        super(t == null ? null : t.getLocalizedMessage(), t);
        // A cause that is already a LocalizedException is kept as it is, so its own bundle and key
        // decide the text; any other cause is wrapped in a new one.
        localized = t instanceof LocalizedException ? (LocalizedException) t : new LocalizedException(t);
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String substitution)
    {
        this(new LocalizedException(bundleClass, key, "", substitution));
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String sourceID, String substitution)
    {
        // A null source id is passed on as an empty string.
        this(new LocalizedException(bundleClass, key, sourceID == null ? "" : sourceID, substitution));
    }

    public SoapCoderRuntimeException(Class bundleClass, String key, String sourceID, Object[] substitutions)
    {
        this(new LocalizedException(bundleClass, key, sourceID == null ? "" : sourceID, substitutions));
    }

    public String getMessage()
    {
        // The text comes from the held LocalizedException, not from the message given to the
        // superclass.
        return localized.getMessage();
    }

    public String getLocalizedMessage()
    {
        return localized.getLocalizedMessage();
    }
}
