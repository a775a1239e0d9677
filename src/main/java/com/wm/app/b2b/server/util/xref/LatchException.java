package com.wm.app.b2b.server.util.xref;

/**
 * A latch of a cross-reference could not be read or set.
 */
public class LatchException extends XRefException
{
    private static final long serialVersionUID = 1L;

    public LatchException(String message)
    {
        super(message);
    }

    public LatchException(Throwable t)
    {
        super(t);
    }

    /**
     * The bundle's message is looked up by key, with the substitutions put in.
     */
    public LatchException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }
}
