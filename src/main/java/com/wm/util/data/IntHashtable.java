/*
 * Stores objects under int keys by boxing each key into an Integer inside a Hashtable. Every
 * method is synchronized on this object, on top of the Hashtable's own locking.
 */
package com.wm.util.data;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A hashtable keyed by int.
 */
public class IntHashtable
{
    private Hashtable table = new Hashtable();

    public synchronized Object get(int key)
    {
        return table.get(new Integer(key));
    }

    public synchronized Object put(int key, Object value)
    {
        return table.put(new Integer(key), value);
    }

    public synchronized Object remove(int key)
    {
        return table.remove(new Integer(key));
    }

    public synchronized boolean containsKey(int key)
    {
        return table.containsKey(new Integer(key));
    }

    public synchronized int size()
    {
        return table.size();
    }

    public synchronized void clear()
    {
        table.clear();
    }

    /**
     * keys and elements enumerate in the Hashtable's order, which need not follow insertion or key
     * order.
     */
    public synchronized Enumeration elements()
    {
        return table.elements();
    }

    public synchronized Enumeration keys()
    {
        return table.keys();
    }
}
