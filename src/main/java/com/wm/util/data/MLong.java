/*
 * A mutable, serializable holder for a long. equals compares the values, and hashCode folds the
 * high 32 bits into the low ones, as Long does.
 */
package com.wm.util.data;

import java.io.Serializable;

/**
 * A long that can be changed in place.
 */
public class MLong implements Serializable
{
    private static final long serialVersionUID = 1L;

    private long value;

    public MLong(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }

    public void setValue(long value)
    {
        this.value = value;
    }

    public long longValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        return o instanceof MLong && ((MLong) o).value == value;
    }

    public int hashCode()
    {
        // For example, 1L<<32 hashes to 1, the same as the value 1.
        return (int) (value ^ (value >>> 32));
    }

    public String toString()
    {
        return Long.toString(value);
    }
}
