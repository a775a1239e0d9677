package com.wm.io.queue;

import com.wm.util.BasisException;

/**
 * A queue operation failed; it wraps the data or transaction error that caused it.
 */
public class QueueException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public QueueException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }
}
