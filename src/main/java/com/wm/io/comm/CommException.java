/*
 * The exception for failures to send or receive over a link. Each constructor hands its arguments
 * unchanged to the BasisException constructor with the same shape.
 */
package com.wm.io.comm;

import com.wm.util.BasisException;

/**
 * Raised when a message cannot be sent or received over a link.
 */
public class CommException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public CommException()
    {
        super();
    }

    public CommException(Throwable t)
    {
        super(t);
    }

    public CommException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public CommException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    /**
     * Carries a cause together with a message id and a bundle name.
     */
    public CommException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }
}
