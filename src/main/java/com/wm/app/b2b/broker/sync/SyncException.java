package com.wm.app.b2b.broker.sync;

import com.wm.util.LocalizedException;

/**
 * Raised when document types cannot be synchronized with the broker.
 */
public class SyncException extends LocalizedException
{
    /**
     * Fixed, so serialized exceptions stay readable across builds of this class.
     */
    private static final long serialVersionUID = 1L;

    public SyncException(Throwable t)
    {
        super(t);
    }

    public SyncException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }
}
