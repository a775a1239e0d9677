/* Stand-in for the maker's light-weight queue library: a working in-memory queue store with the members the transient store calls. */
package com.talrero.lwq;

import java.util.ArrayList;
import java.util.List;

/**
 * A handle on a queue whose removed messages stay pending until acknowledge() drops them or
 * recover() puts them back at the head of the queue, in their order. The messages in the queue
 * plus those pending may not pass the maximum size.
 */
public class ExplicitAckQueue
{
    private final QueueStore.QueueData q;
    private final List<Message> pending = new ArrayList<Message>();
    private boolean closed;

    ExplicitAckQueue(QueueStore.QueueData q)
    {
        this.q = q;
    }

    public String getQueueId()
    {
        return q.name;
    }

    public void setMaximumSize(long size)
    {
        synchronized (q)
        {
            q.maximumSize = size;
        }
    }

    public Message createMessage()
    {
        return new Message();
    }

    public long getNumberOfMessages() throws LwqException
    {
        synchronized (q)
        {
            check();
            return q.messages.size();
        }
    }

    public void insert(Message msg) throws LwqException
    {
        insert(new Message[] { msg });
    }

    /** Inserts all of the messages or, when they do not fit, none. */
    public void insert(Message[] msgs) throws LwqException
    {
        synchronized (q)
        {
            check();
            if (q.messages.size() + pending.size() + msgs.length > q.maximumSize)
                throw new LwqException("Queue " + q.name + " is full");
            for (int i = 0; i < msgs.length; i++)
                q.messages.add(msgs[i]);
            q.notifyAll();
        }
    }

    /** Removes the next message, waiting up to millis for one (0: no wait); null when there is none. */
    public Message remove(int millis) throws LwqException, InterruptedException
    {
        Message[] m = remove(1, millis);
        return m.length == 0 ? null : m[0];
    }

    /** Removes up to count messages, waiting up to millis (0: no wait) for the first; an empty array when none came. */
    public Message[] remove(int count, int millis) throws LwqException, InterruptedException
    {
        synchronized (q)
        {
            check();
            long end = System.currentTimeMillis() + millis;
            while (q.messages.isEmpty() && millis > 0)
            {
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    break;
                q.wait(left);
                check();
            }
            if (q.messages.isEmpty())
                return new Message[0];
            List<Message> out = new ArrayList<Message>();
            while (out.size() < count && !q.messages.isEmpty())
            {
                int i = q.behavior.next(q.messages);
                Message m = q.messages.remove(i);
                out.add(m);
                pending.add(m);
            }
            return out.toArray(new Message[out.size()]);
        }
    }

    /** Drops the messages removed since the last acknowledge or recover. */
    public void acknowledge() throws LwqException
    {
        synchronized (q)
        {
            check();
            pending.clear();
        }
    }

    /** Puts the messages removed since the last acknowledge or recover back at the head of the queue. */
    public void recover() throws LwqException
    {
        synchronized (q)
        {
            check();
            q.messages.addAll(0, pending);
            pending.clear();
            q.notifyAll();
        }
    }

    /** Closes this handle; what it removed and did not acknowledge goes back to the queue. */
    public void close()
    {
        synchronized (q)
        {
            if (closed)
                return;
            if (!q.destroyed)
                q.messages.addAll(0, pending);
            pending.clear();
            closed = true;
            q.notifyAll();
        }
    }

    private void check() throws LwqException
    {
        if (closed)
            throw new LwqException("Queue " + q.name + " is closed");
        if (q.destroyed)
            throw new LwqException("Queue " + q.name + " has been destroyed");
    }
}
