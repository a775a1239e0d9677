/*
 * Gives old-style keyed reads and writes on any IData document by opening a cursor, doing one
 * IDataUtil or cursor call, and destroying the cursor before returning. Each call is
 * self-contained, so no cursor or position is shared between calls. Typed getters fall back to
 * null, 0 or false when the key is missing. The key and value listings walk the whole document in
 * cursor order.
 */
package com.wm.data;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The keyed calls of the old Values class, made on any IData through a cursor.
 */
public class ValuesEmulator
{
    public static Object get(IData data, String key)
    {
        // A null document reads as a missing key; the other methods here have no such check.
        if (data == null)
            return null;
        // The cursor is destroyed only after the value is taken from it.
        IDataCursor c = data.getCursor();
        Object o = IDataUtil.get(c, key);
        c.destroy();
        return o;
    }

    public static String getString(IData data, String key)
    {
        Object o = get(data, key);
        // A non-String value is turned into text with toString, so an Integer 5 comes back as "5".
        return o == null ? null : o instanceof String ? (String) o : o.toString();
    }

    public static String getNonEmptyString(IData data, String key)
    {
        String s = getString(data, key);
        // An empty string counts as missing, so both "" and an absent key give null.
        return s == null || s.length() == 0 ? null : s;
    }

    public static int getInt(IData data, String key)
    {
        IDataCursor c = data.getCursor();
        // A missing key, or one whose value gives no int, yields the default 0 passed here.
        int i = IDataUtil.getInt(c, key, 0);
        c.destroy();
        return i;
    }

    public static boolean getBoolean(IData data, String key)
    {
        IDataCursor c = data.getCursor();
        // Falls back to false when no boolean can be had for the key.
        boolean b = IDataUtil.getBoolean(c, key, false);
        c.destroy();
        return b;
    }

    /**
     * Sets the value of the first element with the key, or adds it at the end; returns the data.
     */
    public static IData put(IData data, String key, Object value)
    {
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, key, value);
        c.destroy();
        return data;
    }

    /**
     * Removes the first element with the key and returns its value.
     */
    public static Object remove(IData data, String key)
    {
        IDataCursor c = data.getCursor();
        Object o = null;
        // first(key) places the cursor on the first element with that key; later duplicates stay
        // in place. A missing key leaves nothing deleted and returns null.
        if (c.first(key))
        {
            o = c.getValue();
            c.delete();
        }
        c.destroy();
        return o;
    }

    public static int size(IData data)
    {
        IDataCursor c = data.getCursor();
        int n = IDataUtil.size(c);
        c.destroy();
        return n;
    }

    public static String[] getKeys(IData data)
    {
        Vector v = new Vector();
        IDataCursor c = data.getCursor();
        // next() on a fresh cursor steps onto the first element, so every key is collected in
        // document order, duplicates included.
        while (c.next())
            v.addElement(c.getKey());
        c.destroy();
        String[] keys = new String[v.size()];
        v.copyInto(keys);
        return keys;
    }

    public static Enumeration keys(IData data)
    {
        // Takes a snapshot of the keys, so later changes to the document do not show in the
        // enumeration.
        return new Vector(java.util.Arrays.asList(getKeys(data))).elements();
    }

    public static Enumeration elements(IData data)
    {
        // The values are gathered in cursor order before the cursor is destroyed, so the
        // enumeration reads from a copy.
        Vector v = new Vector();
        IDataCursor c = data.getCursor();
        while (c.next())
            v.addElement(c.getValue());
        c.destroy();
        return v.elements();
    }
}
