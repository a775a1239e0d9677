package com.wm.io.queue;

/**
 * A queue whose items carry keys: an item can be taken by its key, and a queue may keep its items
 * ordered by their keys.
 */
public interface IKeyedQueue extends IQueue
{
    public void enqueue(String key, Object obj) throws QueueException;

    /**
     * The wait is read as in IQueue.
     */
    public IQueueObject dequeue(String key, long wait) throws QueueException;

    /**
     * Removal is committed at once, as in IQueue.dequeueCommit.
     */
    public Object dequeueCommit(String key, long wait) throws QueueException;

    /**
     * Whether an item with key k2 is to be taken for a dequeue asking for k1.
     */
    public boolean dequeueKeyMatch(String k1, String k2);

    /**
     * Whether the queue keeps its items ordered by key (see insertBefore).
     */
    public boolean orderedInserts();

    /**
     * For an ordered queue: whether an item with newKey goes before one with key.
     */
    public boolean insertBefore(String newKey, String key);
}
