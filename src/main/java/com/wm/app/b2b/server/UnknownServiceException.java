/*
 * As a ServiceException subclass it can be caught on its own or together with other service
 * failures. Its constructors only forward to ServiceException, covering no-argument, message and
 * cause forms and localized bundle-key forms with a source ID and one or several substitutions.
 */
package com.wm.app.b2b.server;

/**
 * The namespace holds no service of the name asked for.
 */
public class UnknownServiceException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    public UnknownServiceException()
    {
        super();
    }

    public UnknownServiceException(String message)
    {
        super(message);
    }

    public UnknownServiceException(Throwable t)
    {
        super(t);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        // Argument order matches ServiceException: the cause, then the substitutions.
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }
}
