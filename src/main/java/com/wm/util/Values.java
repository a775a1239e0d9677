package com.wm.util;

import com.wm.data.BasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.sort.Sortable;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * The keyed form of the in-memory IData: get and put by key, as in a table. The keyed calls work on
 * the first element with the key; put replaces its value or adds the element at the end. Being an
 * IData, it also has the cursors, and keeps the order and duplicate keys they make.
 */
public class Values extends BasicData implements Cloneable, Sortable
{
    private static final long serialVersionUID = 1L;

    public Values()
    {
        super();
    }

    /**
     * The size is a hint of how many elements will be kept.
     */
    public Values(int size)
    {
        // The hint is not used, so this is the same as Values().
        super();
    }

    /**
     * One element for each {key, value} row, in order.
     */
    public Values(Object[][] pairs)
    {
        super();
        // Null and empty rows are skipped, and a one-item row gets a null value. The key must be a
        // String or null, else the cast throws. append keeps duplicate keys.
        if (pairs != null)
            for (int i = 0; i < pairs.length; i++)
                if (pairs[i] != null && pairs[i].length > 0)
                    append((String) pairs[i][0], pairs[i].length > 1 ? pairs[i][1] : null);
    }

    /**
     * One element for each entry of the table or properties.
     */
    public Values(Map map)
    {
        super();
        if (map != null)
        {
            // Keys become text through String.valueOf, in the map's key order. Two keys with the
            // same text leave one element holding the later value, because put overwrites.
            Object[] keys = map.keySet().toArray();
            for (int i = 0; i < keys.length; i++)
                put(String.valueOf(keys[i]), map.get(keys[i]));
        }
    }

    /**
     * A Values that shares the elements of a BasicData.
     */
    protected Values(BasicData shared)
    {
        super(shared);
    }

    protected IData newData()
    {
        return new Values();
    }

    /**
     * The data as a Values: itself when it is one, a Values on the same elements when it is
     * another in-memory IData, else a Values holding a copy of its elements.
     */
    public static Values use(IData data)
    {
        if (data == null)
            return null;
        if (data instanceof Values)
            return (Values) data;
        if (data instanceof BasicData)
            return new Values((BasicData) data);
        // Other kinds of IData are copied element by element, keeping order and duplicate keys.
        // Later changes to the source are not seen.
        Values v = new Values();
        IDataCursor s = data.getCursor();
        while (s.next())
            v.append(s.getKey(), s.getValue());
        s.destroy();
        return v;
    }

    public static Values use(Object data)
    {
        // Anything that is not an IData, null included, gives null.
        return data instanceof IData ? use((IData) data) : null;
    }

    public IData getIData()
    {
        return this;
    }

    //-----------------------------------------------------------------------
    // Keyed access

    public Object get(String key)
    {
        IDataCursor c = getCursor();
        // A missing key and a null value both give null.
        Object o = c.first(key) ? c.getValue() : null;
        c.destroy();
        return o;
    }

    public Object getValue(String key)
    {
        return get(key);
    }

    public Object get(int index)
    {
        IDataCursor c = getIndexCursor();
        // The index counts every element from zero, keyed or not. An index seek cannot reach gives
        // null.
        Object o = ((com.wm.data.IDataIndexCursor) c).seek(index) ? c.getValue() : null;
        c.destroy();
        return o;
    }

    /** Orders by the first value as text (a table of rows sorts on its first column). */
    public int compareTo(Sortable other)
    {
        // Compared as String.valueOf text: a missing first value sorts as "null", and numbers sort
        // as text, so "10" comes before "9".
        Object mine = get(0);
        Object theirs = other instanceof Values ? ((Values) other).get(0) : null;
        return String.valueOf(mine).compareTo(String.valueOf(theirs));
    }

    public String getKeyAt(int index)
    {
        IDataCursor c = getIndexCursor();
        String k = ((com.wm.data.IDataIndexCursor) c).seek(index) ? c.getKey() : null;
        c.destroy();
        return k;
    }

    public String getString(String key)
    {
        Object o = get(key);
        if (o == null || o instanceof String)
            return (String) o;
        return o.toString();
    }

    public String getNonEmptyString(String key)
    {
        String s = getString(key);
        // A missing key and an empty string both give null.
        return s == null || s.length() == 0 ? null : s;
    }

    public boolean getBoolean(String key)
    {
        Object o = get(key);
        if (o instanceof Boolean)
            return ((Boolean) o).booleanValue();
        // Ignores case and surrounding space: " TRUE " gives true, while "yes" or "1" give false.
        return o != null && "true".equalsIgnoreCase(o.toString().trim());
    }

    public int getInt(String key)
    {
        return getInt(key, 0);
    }

    public int getInt(String key, int defValue)
    {
        Object o = get(key);
        // intValue truncates and wraps, so 3.9 gives 3. Text that does not parse, such as "3.9",
        // gives the default.
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o != null)
        {
            try
            {
                return Integer.parseInt(o.toString().trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return defValue;
    }

    public long getLong(String key)
    {
        // Like getInt, but the default is always 0.
        Object o = get(key);
        if (o instanceof Number)
            return ((Number) o).longValue();
        if (o != null)
        {
            try
            {
                return Long.parseLong(o.toString().trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return 0;
    }

    public Values getValues(String key)
    {
        Object o = get(key);
        // A value that is not an IData gives null rather than throwing.
        return o instanceof IData ? use((IData) o) : null;
    }

    public IData getIData(String key)
    {
        Object o = get(key);
        return o instanceof IData ? (IData) o : null;
    }

    public Values[] getValuesArray(String key)
    {
        Object o = get(key);
        // The stored array itself is returned, so changing it changes the stored value.
        if (o instanceof Values[])
            return (Values[]) o;
        // Any other array, IData[] included, is converted element by element. Elements that are
        // not IData become null.
        if (o instanceof Object[])
        {
            Object[] a = (Object[]) o;
            Values[] v = new Values[a.length];
            for (int i = 0; i < a.length; i++)
                v[i] = a[i] instanceof IData ? use((IData) a[i]) : null;
            return v;
        }
        return null;
    }

    public IData[] getIDataArray(String key)
    {
        Object o = get(key);
        if (o instanceof IData[])
            return (IData[]) o;
        // Any other array gets a new IData[], with null for each element that is not an IData.
        if (o instanceof Object[])
        {
            Object[] a = (Object[]) o;
            IData[] v = new IData[a.length];
            for (int i = 0; i < a.length; i++)
                v[i] = a[i] instanceof IData ? (IData) a[i] : null;
            return v;
        }
        return null;
    }

    public String[] getStringArray(String key)
    {
        Object o = get(key);
        if (o instanceof String[])
            return (String[]) o;
        // Other arrays are turned into text element by element. A single String that is not in an
        // array gives null.
        if (o instanceof Object[])
        {
            Object[] a = (Object[]) o;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++)
                s[i] = a[i] == null ? null : a[i].toString();
            return s;
        }
        return null;
    }

    public String[][] getStringTable(String key)
    {
        Object o = get(key);
        // Only a real String[][] is returned. No conversion is tried.
        return o instanceof String[][] ? (String[][]) o : null;
    }

    /**
     * Sets the value of the first element with the key, or adds the element at the end; returns
     * the value it replaced.
     */
    public Object put(String key, Object value)
    {
        IDataCursor c = getCursor();
        Object old = null;
        // Only the first element with the key changes. Later duplicates keep their values.
        if (c.first(key))
        {
            old = c.getValue();
            c.setValue(value);
        }
        else
        {
            // A new key goes at the end, so keys keep the order in which they were first put.
            c.last();
            c.insertAfter(key, value);
        }
        c.destroy();
        // Null when the key was new or its old value was null.
        return old;
    }

    public Object setValue(String key, Object value)
    {
        return put(key, value);
    }

    /** Values kept beside the elements: not seen by cursors, so not written by the coders. */
    private transient Hashtable privateValues;

    public synchronized void setPrivate(String key, Object value)
    {
        // privateValues is transient, so it is null again after deserialization and is made here
        // when needed.
        if (privateValues == null)
            privateValues = new Hashtable();
        // A null value removes the key, since Hashtable takes no null values.
        if (value == null)
            privateValues.remove(key);
        else
            privateValues.put(key, value);
    }

    public synchronized Object getPrivate(String key)
    {
        return privateValues == null ? null : privateValues.get(key);
    }

    /**
     * Adds an element without a key at the end; it is read back by its index. Returns null, as
     * no value is replaced.
     */
    public Object put(Object value)
    {
        // The key is null, so the element is read back through get(int).
        append(null, value);
        return null;
    }

    /**
     * Adds an element at the end, even when the key is there already.
     */
    public void append(String key, Object value)
    {
        IDataCursor c = getCursor();
        c.last();
        c.insertAfter(key, value);
        c.destroy();
    }

    /**
     * Removes the first element with the key and returns its value.
     */
    public Object remove(String key)
    {
        IDataCursor c = getCursor();
        Object old = null;
        if (c.first(key))
        {
            old = c.getValue();
            // Only the first match goes. Duplicates of the key remain.
            c.delete();
        }
        c.destroy();
        return old;
    }

    public boolean containsKey(String key)
    {
        IDataCursor c = getCursor();
        boolean b = c.first(key);
        c.destroy();
        return b;
    }

    public boolean containsValue(Object value)
    {
        IDataCursor c = getCursor();
        try
        {
            while (c.next())
            {
                Object o = c.getValue();
                // Compared with equals, with null matching only null.
                if (o == null ? value == null : o.equals(value))
                    return true;
            }
            return false;
        }
        finally
        {
            // Destroys the cursor on the early return too.
            c.destroy();
        }
    }

    public boolean isEmpty()
    {
        return size() == 0;
    }

    public void clear()
    {
        IDataCursor c = getCursor();
        // Deletes from the first element on until delete returns false.
        if (c.first())
            while (c.delete())
                ;
        c.destroy();
    }

    public Enumeration keys()
    {
        // Keys in element order, duplicates and null keys included. This is a snapshot, so later
        // puts are not seen.
        return new Vector(java.util.Arrays.asList(getKeys())).elements();
    }

    public String[] getKeys()
    {
        Vector v = new Vector();
        IDataCursor c = getCursor();
        while (c.next())
            v.addElement(c.getKey());
        c.destroy();
        String[] k = new String[v.size()];
        v.copyInto(k);
        return k;
    }

    public String[] getValueKeys()
    {
        return getKeys();
    }

    /**
     * The keys in their sort order, each once.
     */
    public Enumeration sortedKeys()
    {
        java.util.TreeSet t = new java.util.TreeSet();
        String[] k = getKeys();
        // Null keys are left out, because a TreeSet cannot order null. Duplicates collapse into
        // one.
        for (int i = 0; i < k.length; i++)
            if (k[i] != null)
                t.add(k[i]);
        return new Vector(t).elements();
    }

    /**
     * Gives the first element with the old key the new key, in its place.
     */
    public void renameKey(String oldKey, String newKey)
    {
        IDataCursor c = getCursor();
        // Only the first element with the old key is renamed, and nothing happens when it is
        // missing. The new key may duplicate one already there.
        if (c.first(oldKey))
            c.setKey(newKey);
        c.destroy();
    }

    public Enumeration elements()
    {
        return new Vector(java.util.Arrays.asList(getValues())).elements();
    }

    public Object[] getValues()
    {
        Vector v = new Vector();
        IDataCursor c = getCursor();
        while (c.next())
            v.addElement(c.getValue());
        c.destroy();
        return v.toArray();
    }

    /**
     * Puts every element of the other data into this one (see put).
     */
    public Values copyFrom(IData data)
    {
        if (data != null)
        {
            IDataCursor c = data.getCursor();
            // Goes through put, so existing keys are overwritten, and a key repeated in the source
            // keeps only its last value.
            while (c.next())
                put(c.getKey(), c.getValue());
            c.destroy();
        }
        return this;
    }

    /**
     * Puts every entry of the table into this one (see put).
     */
    public Values copyFrom(Hashtable table)
    {
        if (table != null)
        {
            Object[] keys = table.keySet().toArray();
            // Keys become text through String.valueOf. Keys with the same text keep the last one
            // put.
            for (int i = 0; i < keys.length; i++)
                put(String.valueOf(keys[i]), table.get(keys[i]));
        }
        return this;
    }

    public Hashtable toHashtable()
    {
        Hashtable h = new Hashtable();
        IDataCursor c = getCursor();
        // Elements with a null key or value are left out, as Hashtable takes neither. For a
        // repeated key the first value wins, as with get.
        while (c.next())
            if (c.getKey() != null && c.getValue() != null && !h.containsKey(c.getKey()))
                h.put(c.getKey(), c.getValue());
        c.destroy();
        return h;
    }

    public Properties toProperties()
    {
        Properties p = new Properties();
        IDataCursor c = getCursor();
        // Values are stored as their toString text. For a repeated key the first value wins.
        while (c.next())
            if (c.getKey() != null && c.getValue() != null && !p.containsKey(c.getKey()))
                p.put(c.getKey(), c.getValue().toString());
        c.destroy();
        return p;
    }

    /**
     * A new Values with the same elements; the values are shared.
     */
    public Object clone()
    {
        // A shallow copy: order and duplicate keys are kept, and nested data is shared, so
        // changing a nested Values shows in both. The private values are not copied.
        Values v = new Values();
        IDataCursor c = getCursor();
        while (c.next())
            v.append(c.getKey(), c.getValue());
        c.destroy();
        return v;
    }

    public Values copy()
    {
        return (Values) clone();
    }
}
