package com.wm.app.b2b.broker.conv;

import com.wm.util.LocalizedException;

/**
 * Raised when a document type cannot be turned into a broker event type or back.
 */
public class TypeCoderException extends LocalizedException
{
    /**
     * Fixed, so serialized exceptions stay readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public TypeCoderException(Throwable t)
    {
        super(t);
    }

    public TypeCoderException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }
}
