package com.wm.io.queue;

/**
 * An element taken from a queue: its data, and the end of its dequeue, which commit makes final
 * and abort undoes.
 */
public interface IQueueObject
{
    public Object getData();

    public void commit() throws QueueException;

    public void abort() throws QueueException;
}
