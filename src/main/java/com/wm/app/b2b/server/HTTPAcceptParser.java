/*
 * Parses an Accept header into an array of media types ranked for use, leaving the parameters out;
 * a null or blank header gives an empty array.
 */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads an HTTP Accept header: the media types it names, most wanted first (by their q value,
 * then by order); types with q=0 are left out.
 */
public class HTTPAcceptParser
{
    public String[] getAcceptableTypes(String accept)
    {
        List<Object[]> types = new ArrayList<Object[]>();
        if (accept != null)
        {
            StringTokenizer st = new StringTokenizer(accept, ",");
            int order = 0;
            while (st.hasMoreTokens())
            {
                String part = st.nextToken().trim();
                if (part.length() == 0)
                    continue;
                String[] p = part.split(";");
                float q = 1;
                for (int i = 1; i < p.length; i++)
                {
                    String param = p[i].trim();
                    if (param.startsWith("q="))
                    {
                        try
                        {
                            // A q value that is not a number counts as 0, which drops the type;
                            // when several q parameters appear, the last one wins.
                            q = Float.parseFloat(param.substring(2).trim());
                        }
                        catch (NumberFormatException e)
                        {
                            q = 0;
                        }
                    }
                }
                // Only positive q values are kept, and each kept type takes the next order number,
                // which is later used to break ties.
                if (q > 0)
                    types.add(new Object[] {p[0].trim(), new Float(q), new Integer(order++)});
            }
        }
        Collections.sort(types, new Comparator<Object[]>() {
            public int compare(Object[] a, Object[] b)
            {
                // Sorts by higher q first, then earlier position: "a;q=0.5, b, c;q=0.5" gives b,
                // a, c.
                int c = ((Float) b[1]).compareTo((Float) a[1]);
                return c != 0 ? c : ((Integer) a[2]).compareTo((Integer) b[2]);
            }
        });
        String[] r = new String[types.size()];
        for (int i = 0; i < r.length; i++)
            r[i] = (String) types.get(i)[0];
        return r;
    }
}
