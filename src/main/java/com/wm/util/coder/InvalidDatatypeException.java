package com.wm.util.coder;

import java.io.IOException;

/**
 * Raised when a coder meets a value of a type it cannot write or read.
 */
public class InvalidDatatypeException extends IOException
{
    private static final long serialVersionUID = 1L;

    public InvalidDatatypeException()
    {
        super();
    }

    public InvalidDatatypeException(String msg)
    {
        super(msg);
    }
}
