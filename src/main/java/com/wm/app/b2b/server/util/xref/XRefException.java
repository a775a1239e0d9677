/*
 * Signals a cross-reference read, write or removal that failed. Every constructor passes its
 * arguments straight to ServerException: a plain message, a cause, or a resource bundle class, key
 * and source id with optional substitutions.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.util.ServerException;

/**
 * A cross-reference could not be read, written or removed.
 */
public class XRefException extends ServerException
{
    private static final long serialVersionUID = 1L;

    public XRefException(String message)
    {
        super(message);
    }

    public XRefException(Throwable t)
    {
        super(t);
    }

    public XRefException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public XRefException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public XRefException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }
}
