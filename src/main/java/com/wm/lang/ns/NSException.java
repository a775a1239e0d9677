/*
 * A namespace failure whose constructors all pass their arguments straight to LocalizedException.
 * The message is either a plain text or cause, or it comes from a resource bundle class and key,
 * together with a source ID and optional substitutions.
 */
package com.wm.lang.ns;

import com.wm.util.LocalizedException;

/**
 * A failure of a namespace operation.
 */
public class NSException extends LocalizedException
{
    /**
     * A fixed serialVersionUID lets serialized instances read back as long as the serialized form
     * of the class stays the same.
     */
    private static final long serialVersionUID = 1L;

    public NSException()
    {
        super();
    }

    public NSException(String message)
    {
        super(message);
    }

    public NSException(Throwable t)
    {
        super(t);
    }

    /**
     * The bundle class and key select the message pattern, and the forms below add one
     * substitution, several substitutions, or a cause together with substitutions.
     */
    public NSException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }
}
