package com.wm.util;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Copies between Values and maps.
 */
public class ValuesUtil
{
    /**
     * Keys are cast to String below, so a Values holding a key of another type fails with
     * ClassCastException.
     */
    private ValuesUtil()
    {
    }

    /** The Values' pairs in a new HashMap; an empty map for null. */
    public static HashMap getHashMap(Values v)
    {
        return valuesToMap(v, new HashMap());
    }

    /** Puts the Values' pairs into the map (null values are left out) and returns the map. */
    public static <M extends Map> M valuesToMap(Values v, M map)
    {
        if (v == null) {
            return map;
        }
        for (Enumeration e = v.keys(); e.hasMoreElements(); ) {
            String key = (String) e.nextElement();
            Object val = v.get(key);
            // A key whose value is null gets no entry, so the map's containsKey is false for it.
            if (val != null) {
                map.put(key, val);
            }
        }
        return map;
    }

    /** The map's pairs, keys as strings, in a new Values; null for a null map. */
    public static Values getValues(Map map)
    {
        if (map == null) {
            return null;
        }
        Values v = new Values();
        for (Iterator it = map.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry e = (Map.Entry) it.next();
            // String.valueOf turns a null key into the text "null" and any other key into its
            // toString.
            v.put(String.valueOf(e.getKey()), e.getValue());
        }
        return v;
    }
}
