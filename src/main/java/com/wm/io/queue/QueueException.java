package com.wm.io.queue;

import com.wm.util.BasisException;

/**
 * Raised when an item cannot be put on, or taken from, a queue.
 */
public class QueueException extends BasisException
{
    /**
     * Fixed so serialized exceptions still read back.
     */
    private static final long serialVersionUID = 1L;

    public QueueException(Throwable t)
    {
        super(t);
    }

    public QueueException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public QueueException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }
}
