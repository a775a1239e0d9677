package com.wm.app.store;

/**
 * Gets messages from a simple queue; get does not wait, getWait waits up to the time given (in
 * milliseconds). What was got is settled by ack, or put back by nack.
 */
public interface ISimpleQueueConsumer
{
    public Object get() throws TSException;

    public Object[] get(int count) throws TSException;

    /**
     * time is in milliseconds; as an int it can be at most about 24.8 days.
     */
    public Object getWait(int time) throws TSException;

    public Object[] getWait(int count, int time) throws TSException;

    public void ack() throws TSException;

    public void nack() throws TSException;
}
