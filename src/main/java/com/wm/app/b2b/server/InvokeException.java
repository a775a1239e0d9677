/*
 * An exception a service invoke throws. Each constructor hands its arguments unchanged to the
 * ServiceException constructor of the same shape, so the message, the wrapped cause and the bundle
 * text with its substitutions are all resolved there. The class adds no state of its own.
 */
package com.wm.app.b2b.server;

/**
 * An invoke failed for a reason other than the service's own exception.
 */
public class InvokeException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    public InvokeException()
    {
        super();
    }

    public InvokeException(String message)
    {
        super(message);
    }

    public InvokeException(Throwable t)
    {
        super(t);
    }

    public InvokeException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public InvokeException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public InvokeException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    /**
     * The only form that takes both a cause and substitutions; the cause comes before the
     * substitution array.
     */
    public InvokeException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }
}
