package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.StringTokenizer;

/**
 * Reads values out of a pipeline by path: "a/b/c" is the value c of the record b of the record a.
 * A step "name[i]" takes element i of an array.
 */
public class IDataWmPathProcessor
{
    /** The value at the path, or null when a step is missing or is not a record. */
    public static Object getNode(IData data, String path)
    {
        if (data == null || path == null)
            return null;
        Object cur = data;
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens())
        {
            // Every step but the last has to land on a record. Otherwise the result is null.
            if (!(cur instanceof IData))
                return null;
            String step = st.nextToken();
            int index = -1;
            int b = step.indexOf('[');
            // Only "name[i]" with text before the bracket has an index. "[0]" on its own is looked
            // up as a plain key.
            if (b > 0 && step.endsWith("]"))
            {
                try
                {
                    index = Integer.parseInt(step.substring(b + 1, step.length() - 1).trim());
                }
                catch (NumberFormatException e)
                {
                    // An index that is not a number, as in "a[x]", gives null instead of an
                    // exception.
                    return null;
                }
                step = step.substring(0, b);
            }
            IDataCursor c = ((IData) cur).getCursor();
            // A missing key gives null, which ends the walk at the next step or becomes the
            // result.
            cur = c.first(step) ? c.getValue() : null;
            c.destroy();
            if (index >= 0)
            {
                // An index past the end, or an index on a value that is not an array, gives null.
                if (!(cur instanceof Object[]) || index >= ((Object[]) cur).length)
                    return null;
                cur = ((Object[]) cur)[index];
            }
        }
        return cur;
    }
}
