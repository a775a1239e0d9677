package com.wm.util.tx;

import com.wm.util.LocalizedException;

/**
 * A guaranteed-delivery job could not be created, stored, found or run.
 */
public class TXJobException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public TXJobException(String message)
    {
        super(message);
    }

    public TXJobException(Throwable t)
    {
        super(t);
    }

    public TXJobException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    /** The message of the key, filled with the substitution. */
    public TXJobException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    /** The message of the key, caused by t. */
    public TXJobException(Class bundleClass, String bundleKey, String sourceID, Throwable t)
    {
        super(bundleClass, bundleKey, sourceID, t, null);
    }
}
