package com.wm.io.queue;

/**
 * An item taken from a queue: it leaves the queue for good on commit, and is offered again on
 * abort.
 */
public interface IQueueObject
{
    public Object getData();

    public void commit() throws QueueException;

    public void abort() throws QueueException;
}
