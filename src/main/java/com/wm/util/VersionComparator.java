package com.wm.util;

import java.util.Comparator;

/**
 * Orders version strings such as "1.0" and "2.1.3" part by part (split at the dots): parts that
 * are numbers by value, others as text; a missing part counts as 0, so "1" equals "1.0". A null
 * version is the lowest.
 */
public class VersionComparator implements Comparator<String>
{
    public VersionComparator()
    {
    }

    public int compare(String v1, String v2)
    {
        if (v1 == null || v2 == null) {
            return v1 == null ? (v2 == null ? 0 : -1) : 1;
        }
        // split drops trailing empty parts, so "1." has one part; an empty inner part, as in
        // "1..2", is read as 0 below.
        String[] a = v1.trim().split("\\.");
        String[] b = v2.trim().split("\\.");
        int n = Math.max(a.length, b.length);
        for (int i = 0; i < n; i++) {
            // The shorter version is padded with "0" parts: "1" against "1.0.0" compares 1-1, 0-0,
            // 0-0 and is equal.
            String pa = i < a.length ? a[i].trim() : "0";
            String pb = i < b.length ? b[i].trim() : "0";
            int c;
            try {
                long la = Long.parseLong(pa.length() == 0 ? "0" : pa);
                long lb = Long.parseLong(pb.length() == 0 ? "0" : pb);
                c = la < lb ? -1 : (la > lb ? 1 : 0);
            } catch (NumberFormatException e) {
                // When either part is not a number, both are compared as text: "1.a" against
                // "1.10" compares "a" with "10" and is greater.
                c = pa.compareTo(pb);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }
}
