/*
 * The exception for encoding and decoding failures. Every constructor passes its arguments
 * unchanged to the BasisException constructor with the same parameters, so any message lookup by
 * id and bundle happens there.
 */
package com.wm.io.codec;

import com.wm.util.BasisException;

/**
 * Raised when an object cannot be encoded to, or decoded from, a stream.
 */
public class CodecException extends BasisException
{
    private static final long serialVersionUID = 1L;

    public CodecException()
    {
        super();
    }

    public CodecException(Throwable t)
    {
        super(t);
    }

    public CodecException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public CodecException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    /**
     * Unlike the other forms, this one also takes defaultMsg, which goes up with the rest.
     */
    public CodecException(String msgId, String bundle, String[] parms, String defaultMsg)
    {
        super(msgId, bundle, parms, defaultMsg);
    }

    public CodecException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }
}
