package com.wm.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An interned name (of an XML element, attribute, namespace, record field, ...): create gives
 * the same object for the same text, so names compare with ==.
 */
public final class Name implements Serializable, Comparable<Name>
{
    private static final long serialVersionUID = 1L;

    /**
     * Entries are never removed; every access locks this map.
     */
    private static final Map<String, Name> gNames = new HashMap<String, Name>();

    private final String text;

    private Name(String text)
    {
        this.text = text;
    }

    /** The name with this text; null for null. */
    public static Name create(String text)
    {
        if (text == null) {
            return null;
        }
        // Lookup and insert under one lock, so two threads never intern different objects for the
        // same text.
        synchronized (gNames) {
            Name n = gNames.get(text);
            if (n == null) {
                n = new Name(text);
                gNames.put(text, n);
            }
            return n;
        }
    }

    public int length()
    {
        return text.length();
    }

    public String toString()
    {
        return text;
    }

    /**
     * The other name must not be null.
     */
    public int compareTo(Name other)
    {
        return text.compareTo(other.text);
    }

    public boolean equals(Object o)
    {
        // Also compares the text, consistent with hashCode.
        return o == this || (o instanceof Name && ((Name) o).text.equals(text));
    }

    public int hashCode()
    {
        return text.hashCode();
    }

    /** A name read from a stream is the interned one. */
    private Object readResolve() throws ObjectStreamException
    {
        // Without this, each deserialized name would be a second object for its text and ==
        // comparisons would fail.
        return create(text);
    }
}
