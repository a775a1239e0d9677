package com.wm.util.sync;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: deq waits for an element, enq waits while the queue
 * holds its maximum. Null elements are allowed.
 */
public class SimpleQueue
{
    private LinkedList items = new LinkedList();
    private int max = Integer.MAX_VALUE;

    public synchronized void setMax(int max)
    {
        this.max = max > 0 ? max : Integer.MAX_VALUE;
        notifyAll();
    }

    public synchronized void enq(Object o)
    {
        while (items.size() >= max)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                break;
            }
        }
        items.addLast(o);
        notifyAll();
    }

    public synchronized Object deq()
    {
        while (items.isEmpty())
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return null;
            }
        }
        Object o = items.removeFirst();
        notifyAll();
        return o;
    }

    public synchronized boolean isEmpty()
    {
        return items.isEmpty();
    }

    public synchronized int size()
    {
        return items.size();
    }
}
