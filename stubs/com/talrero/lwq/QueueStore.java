/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A named set of queues. Each queue keeps its messages in memory in the order its behavior gives. */
public class QueueStore
{
    private final String id;
    private final Message.StorageType type;
    private final Map<String, QueueData> queues = new HashMap<String, QueueData>();
    private boolean closed;

    QueueStore(String id, Message.StorageType type)
    {
        this.id = id;
        this.type = type;
    }

    public String getId()
    {
        return id;
    }

    public Message.StorageType getStorageType()
    {
        return type;
    }

    public synchronized boolean queueExists(String name) throws LwqException
    {
        checkOpen();
        return queues.containsKey(name);
    }

    public synchronized void createQueue(String name, Class behavior) throws LwqException
    {
        checkOpen();
        if (queues.containsKey(name))
            throw new LwqException("Queue " + name + " already exists");
        QueueBehavior b;
        try
        {
            b = (QueueBehavior) behavior.newInstance();
        }
        catch (Exception e)
        {
            throw new LwqException("Cannot make queue behavior " + behavior.getName() + ": " + e);
        }
        queues.put(name, new QueueData(name, b));
    }

    public synchronized ExplicitAckQueue openExplicitAckQueue(String name) throws LwqException
    {
        checkOpen();
        QueueData q = queues.get(name);
        if (q == null)
            throw new LwqException("Queue " + name + " does not exist");
        return new ExplicitAckQueue(q);
    }

    public synchronized void destroyQueue(String name) throws LwqException
    {
        checkOpen();
        QueueData q = queues.remove(name);
        if (q == null)
            throw new LwqException("Queue " + name + " does not exist");
        q.destroy();
    }

    public synchronized void close() throws LwqException
    {
        closed = true;
        for (QueueData q : queues.values())
            q.wake();
    }

    synchronized boolean isClosed()
    {
        return closed;
    }

    private void checkOpen() throws LwqException
    {
        if (closed)
            throw new LwqException("Queue store " + id + " is closed");
    }

    /** The messages of one queue, shared by every handle opened on it. */
    static class QueueData
    {
        final String name;
        final QueueBehavior behavior;
        final List<Message> messages = new ArrayList<Message>();
        long maximumSize = Long.MAX_VALUE;
        boolean destroyed;

        QueueData(String name, QueueBehavior behavior)
        {
            this.name = name;
            this.behavior = behavior;
        }

        synchronized void destroy()
        {
            destroyed = true;
            messages.clear();
            notifyAll();
        }

        synchronized void wake()
        {
            notifyAll();
        }
    }
}
