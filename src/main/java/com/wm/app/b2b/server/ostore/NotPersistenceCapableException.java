package com.wm.app.b2b.server.ostore;

/**
 * A value that the persistent cache cannot store.
 */
public class NotPersistenceCapableException extends OStoreException
{
    /**
     * Set explicitly so a serialized exception does not depend on a computed version id.
     */
    private static final long serialVersionUID = 1L;

    public NotPersistenceCapableException(String message)
    {
        super(message);
    }
}
