package com.wm.util;

import java.util.HashMap;
import java.util.Map;

/**
 * A two-way table of names and int values, for settings saved by name and used by number.
 */
public class IntEnum
{
    private final Map<String, Integer> byName;
    private final Map<Integer, String> byValue;

    /** An empty table, sized for the given number of names (0 for the default size). */
    public IntEnum(int size)
    {
        // At least 8, so 0 or a negative size is accepted.
        byName = new HashMap<String, Integer>(Math.max(size, 8));
        byValue = new HashMap<Integer, String>(Math.max(size, 8));
    }

    public synchronized void addInt(String name, int value)
    {
        byName.put(name, Integer.valueOf(value));
        // A value given to two names maps back to the name added last.
        byValue.put(Integer.valueOf(value), name);
    }

    /** The value of the name; dflt for a name not in the table (or null). */
    public synchronized int getInt(String name, int dflt)
    {
        Integer v = name == null ? null : byName.get(name);
        return v == null ? dflt : v.intValue();
    }

    /** The name of the value; dflt for a value not in the table. */
    public synchronized String getString(int value, String dflt)
    {
        String name = byValue.get(Integer.valueOf(value));
        return name == null ? dflt : name;
    }
}
