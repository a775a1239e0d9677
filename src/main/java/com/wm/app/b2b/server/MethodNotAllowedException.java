package com.wm.app.b2b.server;

/**
 * The resource a request names exists but takes no request of its method (HTTP 405).
 */
public class MethodNotAllowedException extends AccessException
{
    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException()
    {
        // Takes no message; the type alone tells the case.
        super();
    }
}
