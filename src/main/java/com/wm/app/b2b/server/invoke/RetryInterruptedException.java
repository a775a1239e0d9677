package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ISRuntimeException;

/**
 * The wait before retrying a service was interrupted: the service is not run again.
 */
public class RetryInterruptedException extends ISRuntimeException
{
    private static final long serialVersionUID = 1L;

    public RetryInterruptedException(Throwable cause)
    {
        super();
        // The cause is carried as the wrapped exception; the no-argument super call sets no
        // message.
        setWrappedException(cause);
    }
}
