/*
 * Each constructor hands its arguments straight to DataException, and none takes a default
 * message. Because it is a subtype, any catch of DataException also takes it, so a handler that
 * must treat it apart has to catch it first.
 */
package com.wm.data;


/**
 * Raised when a wait for data is interrupted.
 */
public class DataInterruptedException extends DataException
{
    private static final long serialVersionUID = 1L;

    public DataInterruptedException()
    {
        super();
    }

    public DataInterruptedException(Throwable t)
    {
        super(t);
    }

    public DataInterruptedException(String msgId, String bundle)
    {
        super(msgId, bundle);
    }

    public DataInterruptedException(String msgId, String bundle, String[] parms)
    {
        super(msgId, bundle, parms);
    }

    public DataInterruptedException(String msgId, String bundle, Throwable t)
    {
        super(msgId, bundle, t);
    }

    public DataInterruptedException(String msgId, String bundle, String[] parms, Throwable t)
    {
        super(msgId, bundle, parms, t);
    }
}
