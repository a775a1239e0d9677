/*
 * An exception whose text is formatted from a LocalizedExceptionInfo (bundle, key, source id,
 * substitutions) when one is set. Otherwise the text is the plain message, or the wrapped
 * throwable's message. The bundle constructors pass the source id to the superclass, so it is the
 * plain message. wrapped is what getCause and getWrappedException report. getMessage formats for
 * Locale.US, and getLocalizedMessage() formats for the default locale.
 */
package com.wm.util;

import java.util.Locale;

/**
 * Base of the exceptions whose text comes from a resource bundle: the bundle, a key into it, the id
 * of the source that raised it, and the substitutions for the text's placeholders. It may wrap
 * another exception. getMessage() formats for Locale.US, getLocalizedMessage() for the default or a
 * given locale.
 */
public class LocalizedException extends Exception implements SpecifiedLocale
{
    private static final long serialVersionUID = 1L;

    protected LocalizedExceptionInfo info;
    protected Throwable wrapped;

    public LocalizedException()
    {
        super();
    }

    public LocalizedException(String message)
    {
        super(message);
    }

    public LocalizedException(Throwable t)
    {
        // The plain message becomes t.toString(), so it is non-null whenever t is given, and
        // getLocalizedMessage returns it as it is.
        super(t == null ? null : t.toString());
        wrapped = t;
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceID)
    {
        this(bundleClass, bundleKey, sourceID, (Throwable) null, (Object[]) null);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        // A single substitution is put in a one-element array, so "x" fills placeholder {0}.
        this(bundleClass, bundleKey, sourceID, (Throwable) null, new Object[] { substitution });
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        this(bundleClass, bundleKey, sourceID, (Throwable) null, substitutions);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        // The source id is the superclass message, but getLocalizedMessage formats from info
        // instead, because info is set here.
        super(sourceID);
        info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitutions);
        wrapped = t;
    }

    public LocalizedException(String bundleName, String bundleKey, String sourceID)
    {
        this(bundleName, bundleKey, sourceID, (Throwable) null, (Object[]) null);
    }

    public LocalizedException(String bundleName, String bundleKey, String sourceID, Object[] substitutions)
    {
        this(bundleName, bundleKey, sourceID, (Throwable) null, substitutions);
    }

    public LocalizedException(String bundleName, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(sourceID);
        info = new LocalizedExceptionInfo(bundleName, bundleKey, sourceID, substitutions);
        wrapped = t;
    }

    /** A message of the named bundle with its cause; the source id may be null. */
    public LocalizedException(String bundleName, String bundleKey, Throwable t, Object[] substitutions, String sourceID)
    {
        // A null source id becomes "" before the call. Note the argument order: the cause comes
        // before the substitutions and the source id is last, unlike the other five-argument
        // constructor.
        this(bundleName, bundleKey, sourceID == null ? "" : sourceID, t, substitutions);
    }

    /**
     * Replacing info changes the text every message getter returns, while the wrapped cause stays
     * as it is.
     */
    public void setLocalizedExceptionInfo(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        info = new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID, substitutions);
    }

    public LocalizedExceptionInfo getInfo()
    {
        return info;
    }

    public Throwable getWrappedException()
    {
        return wrapped;
    }

    public Throwable getCause()
    {
        // The cause is always wrapped, so a cause set through initCause is not what callers see.
        return wrapped;
    }

    public String getMessage()
    {
        return getLocalizedMessage(Locale.US);
    }

    public String getLocalizedMessage()
    {
        return getLocalizedMessage(Locale.getDefault());
    }

    public String getLocalizedMessage(Locale locale)
    {
        // When info is set it decides the text for the locale, whatever message the superclass
        // holds.
        if (info != null)
            return info.format(locale);
        String msg = super.getMessage();
        // The wrapped message is used only when the own message is null, for example for a
        // throwable constructed with a null message while wrapped is set.
        if (msg == null && wrapped != null)
            msg = wrapped.getMessage();
        return msg;
    }
}
