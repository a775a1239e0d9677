/*
 * Each constructor passes straight to ServerException: a bare form, a message form, a form
 * wrapping another throwable, and bundle-key forms that localize the message by class, key and
 * source ID with one or many substitutions and an optional cause.
 */
package com.wm.app.b2b.server;

/**
 * A service failed: it could not be found, run or finished as asked, or it threw.
 */
public class ServiceException extends com.wm.util.ServerException
{
    private static final long serialVersionUID = 1L;

    public ServiceException()
    {
        super();
    }

    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable t)
    {
        super(t);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    /**
     * The cause comes before the substitutions in this form.
     */
    public ServiceException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }
}
