package com.wm.util.coder;

/**
 * Raised when a coder meets a value of a type it cannot write or read.
 * Unchecked and no IOException: callers catch it apart from their I/O failures.
 */
public class InvalidDatatypeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    /**
     * No message: getMessage gives null, so only the stack trace tells where it arose.
     */
    public InvalidDatatypeException()
    {
        super();
    }

    public InvalidDatatypeException(String msg)
    {
        super(msg);
    }
}
