package com.wm.app.repov4.log;

/**
 * Receives the messages a Trace lets through its filter.
 */
public interface TraceListener
{
    /**
     * The trace that let the message through is passed along with the message, which may be any
     * object.
     */
    public void trace(Trace trace, Object message);
}
