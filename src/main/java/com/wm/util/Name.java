package com.wm.util;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A name kept once: create returns the same instance for equal strings, so names can be
 * compared with ==.
 */
public class Name implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    private static final Hashtable<String, Name> names = new Hashtable<String, Name>();

    private final String value;

    protected Name(String value)
    {
        this.value = value;
    }

    public static Name create(String s)
    {
        if (s == null)
            return null;
        synchronized (names)
        {
            Name n = names.get(s);
            if (n == null)
            {
                n = new Name(s);
                names.put(s, n);
            }
            return n;
        }
    }

    public String toString()
    {
        return value;
    }

    public int length()
    {
        return value.length();
    }

    public boolean equals(Object o)
    {
        if (o == this)
            return true;
        return (o instanceof Name) && ((Name) o).value.equals(value);
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    public int compareTo(Object o)
    {
        return value.compareTo(String.valueOf(o));
    }

    /** A name read back from a stream is the shared instance again. */
    protected Object readResolve()
    {
        return create(value);
    }
}
