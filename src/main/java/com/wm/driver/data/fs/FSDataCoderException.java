package com.wm.driver.data.fs;

import com.wm.util.BasisException;

/**
 * Raised when a value cannot be turned into the bytes FSData keeps, or back.
 */
public class FSDataCoderException extends BasisException
{
    private static final long serialVersionUID = 1L;

    /**
     * The cause is kept; the message id is looked up in FSData's bundle.
     */
    public FSDataCoderException(Throwable t)
    {
        super("BAF.0006.0000", FSException.BUNDLE, t);
    }
}
