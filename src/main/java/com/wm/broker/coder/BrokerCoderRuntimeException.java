package com.wm.broker.coder;

/**
 * A document could not be coded as a broker event of its type.
 */
public class BrokerCoderRuntimeException extends RuntimeException
{
    private static final long serialVersionUID = 1L;

    public BrokerCoderRuntimeException(String msg)
    {
        super(msg);
    }

    /**
     * Keeps the cause, so the failure from the broker library stays reachable.
     */
    public BrokerCoderRuntimeException(String msg, Throwable cause)
    {
        super(msg, cause);
    }
}
