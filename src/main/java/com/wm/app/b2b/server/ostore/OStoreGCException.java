package com.wm.app.b2b.server.ostore;

/**
 * Garbage collecting the persistent cache store failed.
 */
public class OStoreGCException extends OStoreException
{
    /**
     * Set explicitly so the serialized form does not rest on a computed version id.
     */
    private static final long serialVersionUID = 1L;

    public OStoreGCException(String message)
    {
        super(message);
    }
}
