package com.wm.app.b2b.server;

/**
 * The resource a request names does not exist (HTTP 404).
 */
public class NotFoundException extends AccessException
{
    private static final long serialVersionUID = 1L;

    public NotFoundException()
    {
        // Takes no message; the type alone tells the case.
        super();
    }
}
