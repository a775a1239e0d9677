package com.wm.util.data;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.lang.reflect.Array;

/**
 * Comparison of the values kept in IData: by content for IData and arrays, by equals otherwise.
 */
public final class Objects
{
    private Objects()
    {
    }

    /**
     * True when both are null, or both hold the same content.
     */
    public static boolean compare(Object o1, Object o2)
    {
        // Also true when both are null.
        if (o1 == o2)
            return true;
        if (o1 == null || o2 == null)
            return false;
        // An IData against a value that is not one falls through to equals.
        if (o1 instanceof IData && o2 instanceof IData)
            return dataCompare((IData) o1, (IData) o2);
        // Elements are boxed by Array.get, so int[]{1} and Integer[]{1} compare equal.
        if (o1.getClass().isArray() && o2.getClass().isArray())
        {
            int n = Array.getLength(o1);
            if (n != Array.getLength(o2))
                return false;
            for (int i = 0; i < n; i++)
                if (!compare(Array.get(o1, i), Array.get(o2, i)))
                    return false;
            return true;
        }
        return o1.equals(o2);
    }

    /**
     * True when both IData hold the same keys with the same values, in the same order.
     */
    public static boolean dataCompare(IData d1, IData d2)
    {
        if (d1 == d2)
            return true;
        if (d1 == null || d2 == null)
            return false;
        IDataCursor c1 = d1.getCursor();
        IDataCursor c2 = d2.getCursor();
        try
        {
            while (true)
            {
                // Both are advanced each round; different lengths differ as soon as one runs out.
                boolean n1 = c1.next();
                boolean n2 = c2.next();
                if (n1 != n2)
                    return false;
                if (!n1)
                    return true;
                // Order counts: {a=1, b=2} and {b=2, a=1} differ.
                if (!compare(c1.getKey(), c2.getKey()))
                    return false;
                if (!compare(c1.getValue(), c2.getValue()))
                    return false;
            }
        }
        finally
        {
            // Both cursors are destroyed on every return path.
            c1.destroy();
            c2.destroy();
        }
    }
}
