package com.wm.app.b2b.server.cluster;

import com.wm.util.ServerException;

/**
 * The cluster manager or its member store failed.
 */
public class CMException extends ServerException
{
    /**
     * Fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    public CMException(String message)
    {
        super(message);
    }

    public CMException(Throwable t)
    {
        super(t);
    }
}
