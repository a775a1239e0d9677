/*
 * All keyed getters go through get, which moves the caller's cursor to the first match, so a call
 * leaves that cursor on the element, or where it was when the key is absent. The converters toStr,
 * toBoolean and toLong fall back to null or the given default for values they cannot read. append,
 * merge, copy and equals open cursors of their own and destroy them before returning.
 */
package com.wm.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Helpers on IData and its cursors. The keyed methods work on the first element with the key; a
 * value that is missing, or of another type, reads as null (or as the default given).
 */
public class IDataUtil
{
    public static Object get(IDataCursor cursor, String key)
    {
        if (cursor == null || !cursor.first(key))
            return null;
        return cursor.getValue();
    }

    /**
     * Replaces the value of the first element with the key, or adds the element at the end.
     */
    public static void put(IDataCursor cursor, String key, Object value)
    {
        // first(key) both tests for the key and positions the cursor for setValue; otherwise
        // last() moves to the final element, and on empty data the cursor can only be at home,
        // where insertAfter also appends. With keys a,b: put c gives a,b,c.
        if (cursor.first(key))
            cursor.setValue(value);
        else
        {
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    /**
     * Removes the first element with the key.
     */
    public static void remove(IDataCursor cursor, String key)
    {
        // delete then leaves the cursor on the following element, or on the one before when the
        // match was last.
        if (cursor.first(key))
            cursor.delete();
    }

    public static String getString(IDataCursor cursor)
    {
        return toStr(cursor.getValue());
    }

    public static String getString(IDataCursor cursor, String key)
    {
        return toStr(get(cursor, key));
    }

    private static String toStr(Object o)
    {
        // Arrays and IData read as null rather than as their toString; any other object, such as
        // an Integer 5, gives its toString, "5".
        if (o == null || o instanceof String)
            return (String) o;
        if (o instanceof Object[] || o instanceof IData)
            return null;
        return o.toString();
    }

    /**
     * The string value of the key, or null when it is missing or empty.
     */
    public static String getNonEmptyString(IDataCursor cursor, String key)
    {
        String s = getString(cursor, key);
        // Nothing is trimmed, so "" gives null while " " is returned as is.
        return s == null || s.length() == 0 ? null : s;
    }

    public static String[] getStringArray(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        // Checked before Object[] because a String[] is also an Object[], and it is returned as
        // kept; another Object[] is converted element by element with nulls kept, so {1, null}
        // gives {"1", null}.
        if (o instanceof String[])
            return (String[]) o;
        if (o instanceof Object[])
        {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        return o instanceof String ? new String[] { (String) o } : null;
    }

    public static Object[] getObjectArray(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        if (o instanceof Object[])
            return (Object[]) o;
        // Any non-array value is wrapped as a single element; only an absent key or a null value
        // gives null.
        return o == null ? null : new Object[] { o };
    }

    public static IData getIData(IDataCursor cursor)
    {
        Object o = cursor.getValue();
        return o instanceof IData ? (IData) o : null;
    }

    public static IData getIData(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        return o instanceof IData ? (IData) o : null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key)
    {
        Object o = get(cursor, key);
        // IData[] comes first for the same reason as in getStringArray; in a mixed Object[] each
        // non-IData element becomes null, so the length is kept.
        if (o instanceof IData[])
            return (IData[]) o;
        if (o instanceof Object[])
        {
            Object[] a = (Object[]) o;
            IData[] d = new IData[a.length];
            for (int i = 0; i < a.length; i++)
                d[i] = a[i] instanceof IData ? (IData) a[i] : null;
            return d;
        }
        return o instanceof IData ? new IData[] { (IData) o } : null;
    }

    public static boolean getBoolean(IDataCursor cursor)
    {
        return toBoolean(cursor.getValue(), false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key)
    {
        return toBoolean(get(cursor, key), false);
    }

    public static boolean getBoolean(IDataCursor cursor, String key, boolean defValue)
    {
        return toBoolean(get(cursor, key), defValue);
    }

    private static boolean toBoolean(Object o, boolean defValue)
    {
        // Only a Boolean or the words true and false count, in any case and with spaces trimmed;
        // "yes" or "1" gives the default.
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        if (o instanceof String)
        {
            String s = ((String) o).trim();
            if (s.equalsIgnoreCase("true"))
                return true;
            if (s.equalsIgnoreCase("false"))
                return false;
        }
        return defValue;
    }

    public static int getInt(IDataCursor cursor)
    {
        // The long is cast down to int, so a value past the int range wraps: 4294967297 gives 1.
        return (int) toLong(cursor.getValue(), 0);
    }

    public static int getInt(IDataCursor cursor, String key, int defValue)
    {
        return (int) toLong(get(cursor, key), defValue);
    }

    public static long getLong(IDataCursor cursor, String key, long defValue)
    {
        return toLong(get(cursor, key), defValue);
    }

    private static long toLong(Object o, long defValue)
    {
        // longValue truncates, so 3.9 gives 3; a string must parse whole as a decimal long after
        // trimming, so "12" gives 12 while "12.0" gives the default.
        if (o instanceof Number)
            return ((Number) o).longValue();
        if (o instanceof String)
        {
            try
            {
                return Long.parseLong(((String) o).trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return defValue;
    }

    /**
     * The number of elements from the cursor's data.
     */
    public static int size(IDataCursor cursor)
    {
        // Counting on a clone leaves the caller's cursor where it was.
        IDataCursor c = cursor.getCursorClone();
        int n = 0;
        for (boolean more = c.first(); more; more = c.next())
            n++;
        c.destroy();
        return n;
    }

    /**
     * Adds every element of src at the end of dst, keeping duplicate keys.
     */
    public static void append(IData src, IData dst)
    {
        if (src == null || dst == null)
            return;
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        // last() puts d on the final element, or leaves it at home when dst is empty, and each
        // insert leaves d on the new element, so the elements arrive in src's order.
        d.last();
        while (s.next())
            d.insertAfter(s.getKey(), s.getValue());
        s.destroy();
        d.destroy();
    }

    /**
     * Puts each element of src into dst: an element whose key dst has replaces its value, the others
     * are added.
     */
    public static void merge(IData src, IData dst)
    {
        if (src == null || dst == null)
            return;
        IDataCursor s = src.getCursor();
        IDataCursor d = dst.getCursor();
        // Each put searches from the first element, so repeated src keys overwrite one element:
        // a=1 then a=2 into an empty dst gives a single a=2.
        while (s.next())
            put(d, s.getKey(), s.getValue());
        s.destroy();
        d.destroy();
    }

    /**
     * Replaces the content of dst with the elements of src.
     */
    public static void copy(IData src, IData dst)
    {
        if (dst == null)
            return;
        IDataCursor d = dst.getCursor();
        // delete returns true while a following element remains and false after removing the last
        // one, so the loop empties dst; a null src then leaves it empty.
        if (d.first())
            while (d.delete())
                ;
        d.destroy();
        append(src, dst);
    }

    /**
     * A new IData with the same elements; the values themselves are shared.
     */
    public static IData clone(IData src)
    {
        if (src == null)
            return null;
        IData dst = IDataFactory.create();
        append(src, dst);
        return dst;
    }

    /**
     * A copy of the whole tree, made by serializing it; fails when a value cannot be serialized.
     */
    public static IData deepClone(IData src) throws IOException
    {
        if (src == null)
            return null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(bos);
        oos.writeObject(src);
        oos.close();
        final ClassLoader loader = src.getClass().getClassLoader();
        ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()))
        {
            // A class the default lookup cannot find is tried again through the thread's context
            // class loader, or through src's own loader when there is none.
            protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
            {
                try
                {
                    return super.resolveClass(desc);
                }
                catch (ClassNotFoundException e)
                {
                    ClassLoader cl = Thread.currentThread().getContextClassLoader();
                    if (cl == null)
                        cl = loader;
                    return Class.forName(desc.getName(), false, cl);
                }
            }
        };
        try
        {
            return (IData) ois.readObject();
        }
        catch (ClassNotFoundException e)
        {
            throw new IOException(e.toString());
        }
        finally
        {
            ois.close();
        }
    }

    /**
     * True when both hold the same keys in the same order with equal values (IData values and
     * arrays compared element by element).
     */
    public static boolean equals(IData a, IData b)
    {
        if (a == b)
            return true;
        if (a == null || b == null)
            return false;
        IDataCursor ca = a.getCursor();
        IDataCursor cb = b.getCursor();
        try
        {
            while (true)
            {
                // Both cursors step together: differing answers mean one side has more elements,
                // and both ending together means every pair matched.
                boolean na = ca.next();
                boolean nb = cb.next();
                if (na != nb)
                    return false;
                if (!na)
                    return true;
                String ka = ca.getKey();
                if (ka == null ? cb.getKey() != null : !ka.equals(cb.getKey()))
                    return false;
                if (!valueEquals(ca.getValue(), cb.getValue()))
                    return false;
            }
        }
        finally
        {
            ca.destroy();
            cb.destroy();
        }
    }

    private static boolean valueEquals(Object x, Object y)
    {
        if (x == y)
            return true;
        if (x == null || y == null)
            return false;
        if (x instanceof IData && y instanceof IData)
            return equals((IData) x, (IData) y);
        // Arrays compare element by element whatever their component type, so String[]{"a"} equals
        // Object[]{"a"}; mixed kinds fall through to x.equals(y).
        if (x instanceof Object[] && y instanceof Object[])
        {
            Object[] ax = (Object[]) x;
            Object[] ay = (Object[]) y;
            if (ax.length != ay.length)
                return false;
            for (int i = 0; i < ax.length; i++)
                if (!valueEquals(ax[i], ay[i]))
                    return false;
            return true;
        }
        return x.equals(y);
    }
}
