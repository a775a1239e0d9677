package com.wm.data;

import com.wm.util.Values;

/**
 * Makes the in-memory IData.
 */
public class IDataFactory
{
    public static IData create()
    {
        return new Values();
    }

    /**
     * The size is a hint of how many elements will be kept.
     */
    public static IData create(int size)
    {
        // The hint is not used; every call makes an empty Values.
        return new Values();
    }

    /**
     * An IData with one element for each {key, value} row, in order.
     */
    public static IData create(Object[][] pairs)
    {
        Values v = new Values();
        if (pairs != null)
        {
            IDataCursor c = v.getCursor();
            // Rows that are null or empty are skipped, and a row with only a key gets a null
            // value.
            for (int i = 0; i < pairs.length; i++)
                if (pairs[i] != null && pairs[i].length > 0)
                    c.insertAfter((String) pairs[i][0], pairs[i].length > 1 ? pairs[i][1] : null);
            c.destroy();
        }
        return v;
    }
}
