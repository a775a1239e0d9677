package com.wm.io.queue;

/**
 * A first-in first-out queue. A wait below 0 does not block, 0 waits until an item comes, and a
 * positive wait is a limit in milliseconds.
 */
public interface IQueue
{
    public void enqueue(Object obj) throws QueueException;

    /**
     * The item leaves the queue only on its commit; abort offers it again.
     */
    public IQueueObject dequeue(long wait) throws QueueException;

    /**
     * Takes the next item and commits its removal at once.
     */
    public Object dequeueCommit(long wait) throws QueueException;

    public void close();
}
