package com.wm.util;

import java.util.LinkedList;

/**
 * A first-in first-out queue; not synchronized.
 */
public class FIFO
{
    private final LinkedList<Object> items = new LinkedList<Object>();

    public FIFO()
    {
    }

    public void push(Object o)
    {
        items.addLast(o);
    }

    /** The oldest item, taken off; null when empty. */
    public Object pop()
    {
        // A pushed null also pops as null, so use empty() to tell an empty queue.
        return items.isEmpty() ? null : items.removeFirst();
    }

    /** The oldest item, left in place; null when empty. */
    public Object peek()
    {
        return items.isEmpty() ? null : items.getFirst();
    }

    public boolean empty()
    {
        return items.isEmpty();
    }

    public int size()
    {
        return items.size();
    }
}
