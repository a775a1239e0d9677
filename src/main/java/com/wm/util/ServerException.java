/*
 * A LocalizedException for errors raised while handling a request, with an added integer severity.
 * Each constructor only hands its arguments to the matching LocalizedException constructor. The
 * message comes either from a bundle key with substitutions or from the text given, optionally
 * with a cause.
 */
package com.wm.util;

/**
 * An exception raised by the server while it serves a request; its text comes from a resource
 * bundle or is given as is.
 */
public class ServerException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    /**
     * Severity starts at 0 in every constructor and changes only through setSeverity.
     */
    private int severity;

    public ServerException()
    {
        super();
    }

    public ServerException(String message)
    {
        super(message);
    }

    public ServerException(Throwable t)
    {
        super(t);
    }

    public ServerException(Class bundleClass, String bundleKey, Object[] substitutions)
    {
        // This form takes no source id, so an empty string is passed in its place.
        super(bundleClass, bundleKey, "", substitutions);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    public ServerException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }

    public int getSeverity()
    {
        return severity;
    }

    public void setSeverity(int severity)
    {
        this.severity = severity;
    }
}
