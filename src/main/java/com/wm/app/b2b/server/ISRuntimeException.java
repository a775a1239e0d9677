package com.wm.app.b2b.server;

import com.wm.util.LocalizedExceptionInfo;

import java.util.Locale;

/**
 * A transient failure while running a service (a resource, connection or thread that could not
 * be had): the caller may try again. Its text comes from a bundle, and it may wrap the exception
 * that caused it.
 */
public class ISRuntimeException extends RuntimeException
{
    /**
     * getMessage and getLocalizedMessage take the bundle text whenever info is set; info is null
     * only after the no-argument constructor.
     */
    private static final long serialVersionUID = 1L;

    private LocalizedExceptionInfo info;
    private Throwable wrapped;
    private String errorCode;
    private int facility;

    public ISRuntimeException()
    {
        super();
    }

    /** The text under key in the bundle of that name. */
    public ISRuntimeException(String bundleKey, String bundleName)
    {
        this(null, bundleName, 0, bundleKey, null);
    }

    public ISRuntimeException(String errorCode, String bundleName, int facility, String bundleKey, Object[] subs)
    {
        super(bundleKey);
        this.errorCode = errorCode;
        this.facility = facility;
        info = new LocalizedExceptionInfo(bundleName, bundleKey, "", subs);
    }

    /** A numbered message: its key in the bundle is the error code itself. */
    public ISRuntimeException(String errorCode, String bundleName, int facility, int code, Object[] subs)
    {
        // The error code is also the key looked up in the bundle.
        this(errorCode, bundleName, facility, errorCode, subs);
    }

    public void setWrappedException(Throwable t)
    {
        wrapped = t;
    }

    public Throwable getWrappedException()
    {
        return wrapped;
    }

    public Throwable getCause()
    {
        // The cause chain follows setWrappedException, so a cause set through initCause is not
        // reported here.
        return wrapped;
    }

    public String getErrorCode()
    {
        return errorCode;
    }

    public int getFacility()
    {
        return facility;
    }

    public String getMessage()
    {
        if (info != null)
            return info.format(Locale.US);
        // With no bundle text, the wrapped exception's text is used, then the plain message.
        return wrapped != null ? wrapped.toString() : super.getMessage();
    }

    public String getLocalizedMessage()
    {
        if (info != null)
            return info.format();
        return wrapped != null ? wrapped.getLocalizedMessage() : super.getMessage();
    }
}
