package com.wm.lang.flow;

import com.wm.lang.ns.WmPathItem;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A pipeline path as a map step keeps it: "/a;2;0/b;1;0", one step a field, each with its name,
 * field type and dimensions, and for a document reference, ";" and the document type's name.
 */
public class MapWmPathInfo
{
    private final String path;
    private final WmPathItem[] items;

    public MapWmPathInfo(String path)
    {
        this.path = path;
        Vector<WmPathItem> v = new Vector<WmPathItem>();
        // A null path gives no items, while getPath still returns null.
        if (path != null)
        {
            StringTokenizer st = new StringTokenizer(path, "/");
            while (st.hasMoreTokens())
            {
                // Limit -1 keeps trailing empty parts, so "a;1;0;" has four parts, and the empty
                // fourth part means no reference.
                String[] p = st.nextToken().split(";", -1);
                // Missing parts default to type 1 and dimensions 0, so "a" alone reads like
                // "a;1;0".
                v.addElement(new WmPathItem(p[0], p.length > 1 ? toInt(p[1]) : 1, p.length > 2 ? toInt(p[2]) : 0,
                                            p.length > 3 && p[3].length() > 0 ? p[3] : null));
            }
        }
        items = new WmPathItem[v.size()];
        v.copyInto(items);
    }

    private static int toInt(String s)
    {
        try
        {
            return Integer.parseInt(s.trim());
        }
        catch (NumberFormatException e)
        {
            // A malformed number reads as 0 and does not fail the parse.
            return 0;
        }
    }

    /** Builds the path of the steps; the reference names may be null, or null for a step. */
    public static String createPath(String[] names, int[] types, int[] dims, String[] refs)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < names.length; i++)
            sb.append(new WmPathItem(names[i], types[i], dims[i], refs == null ? null : refs[i]).toString());
        return sb.toString();
    }

    public WmPathItem[] getPathItems()
    {
        return items;
    }

    public String getPath()
    {
        return path;
    }

    public String toString()
    {
        return path;
    }
}
