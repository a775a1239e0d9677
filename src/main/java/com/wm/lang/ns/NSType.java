/*
 * Interns node types by name: create returns one shared instance for each string, so instances
 * obtained from create can be compared by reference.
 */
package com.wm.lang.ns;

import java.util.Hashtable;

/**
 * The type of a namespace node, named by a string ("interface", "service", "record", ...). create
 * keeps one instance for each name.
 */
public class NSType
{
    private static final Hashtable<String, NSType> types = new Hashtable<String, NSType>();

    private final String value;

    protected NSType(String value)
    {
        this.value = value;
    }

    public static NSType create(String value)
    {
        if (value == null)
            return null;
        // The lookup and the insert run under the table's lock, so two threads creating the same
        // new name cannot end up with two instances.
        synchronized (types)
        {
            NSType t = types.get(value);
            if (t == null)
            {
                t = new NSType(value);
                types.put(value, t);
            }
            return t;
        }
    }

    public String getValue()
    {
        return value;
    }

    public String getType()
    {
        return value;
    }

    public String toString()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        return (o instanceof NSType) && ((NSType) o).value.equals(value);
    }

    public int hashCode()
    {
        return value.hashCode();
    }
}
