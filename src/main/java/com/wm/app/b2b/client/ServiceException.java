package com.wm.app.b2b.client;

/**
 * A failure of the client side of the server's protocols: a remote call or the guaranteed
 * delivery engine of the client.
 */
public class ServiceException extends Exception
{
    private static final long serialVersionUID = 1L;

    public ServiceException(String message)
    {
        super(message);
    }

    public ServiceException(Throwable cause)
    {
        // The cause's text becomes the message; a null cause gives a null message.
        super(cause == null ? null : cause.toString(), cause);
    }
}
