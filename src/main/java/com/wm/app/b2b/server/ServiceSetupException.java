/*
 * A ServiceException subclass, so any handler for service failures also catches it; each
 * constructor forwards unchanged to the matching ServiceException constructor, from the empty,
 * message and cause forms to bundle-key forms with a source ID, substitutions and an optional
 * cause.
 */
package com.wm.app.b2b.server;

/**
 * A service or other node could not be set up in the namespace.
 */
public class ServiceSetupException extends ServiceException
{
    private static final long serialVersionUID = 1L;

    public ServiceSetupException()
    {
        super();
    }

    public ServiceSetupException(String message)
    {
        super(message);
    }

    public ServiceSetupException(Throwable t)
    {
        super(t);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    /**
     * Cause before substitutions, as in ServiceException.
     */
    public ServiceSetupException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }
}
