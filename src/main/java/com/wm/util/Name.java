package com.wm.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * An interned name: create returns the same object for equal strings, so names may be compared
 * with ==. A null string gives the null name.
 */
public final class Name implements Serializable, Comparable
{
    private static final long serialVersionUID = 1L;

    private static final HashMap table = new HashMap();

    private final String value;

    private Name(String value)
    {
        this.value = value;
    }

    public static Name create(String s)
    {
        if (s == null) {
            return null;
        }
        synchronized (table) {
            Name n = (Name) table.get(s);
            if (n == null) {
                n = new Name(s);
                table.put(s, n);
            }
            return n;
        }
    }

    public int length()
    {
        return value.length();
    }

    public String toString()
    {
        return value;
    }

    public int hashCode()
    {
        return value.hashCode();
    }

    public boolean equals(Object o)
    {
        return o == this || (o instanceof Name && ((Name) o).value.equals(value));
    }

    public int compareTo(Object o)
    {
        return value.compareTo(o.toString());
    }

    private Object readResolve() throws ObjectStreamException
    {
        return create(value);
    }
}
