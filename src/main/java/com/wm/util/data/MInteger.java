/*
 * A mutable, serializable holder for an int. equals and hashCode follow the current value, so
 * changing a holder already used as a hash key leaves it filed under its old hash.
 */
package com.wm.util.data;

import java.io.Serializable;

/**
 * An int that can be changed in place.
 */
public class MInteger implements Serializable
{
    private static final long serialVersionUID = 1L;

    private int value;

    public MInteger(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue(int value)
    {
        this.value = value;
    }

    public int intValue()
    {
        return value;
    }

    public boolean equals(Object o)
    {
        return o instanceof MInteger && ((MInteger) o).value == value;
    }

    public int hashCode()
    {
        return value;
    }

    public String toString()
    {
        return Integer.toString(value);
    }
}
