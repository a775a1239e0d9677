package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers of the server.
 */
public class Strings
{
    private Strings()
    {
    }

    /** The strings joined, a null one as "null". */
    public static String cat(String... parts)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            sb.append(parts[i]);
        }
        return sb.toString();
    }

    /** Null or of length zero. */
    public static boolean isEmpty(String s)
    {
        return s == null || s.length() == 0;
    }

    /**
     * The items of a comma separated list, trimmed, empty ones left out; null for a null list.
     */
    public static String[] getCSL(String list)
    {
        if (list == null) {
            return null;
        }
        ArrayList<String> items = new ArrayList<String>();
        // StringTokenizer merges adjacent commas, and blank items vanish after trimming, so " a ,
        // ,b" gives a and b.
        StringTokenizer st = new StringTokenizer(list, ",");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            if (item.length() > 0) {
                items.add(item);
            }
        }
        return items.toArray(new String[items.size()]);
    }

    /**
     * The text of an error: its class and message, and its stack trace (with its causes') when
     * asked for.
     */
    public static String getErrorText(Throwable t, boolean withStackTrace)
    {
        if (t == null) {
            // A null error gives the empty string, not null.
            return "";
        }
        if (withStackTrace) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            // Flushes so the whole trace is in the StringWriter before it is read.
            pw.flush();
            return sw.toString();
        }
        String msg = t.getLocalizedMessage();
        // Without a message only the class name is given, e.g. java.lang.NullPointerException.
        return msg == null ? t.getClass().getName() : t.getClass().getName() + ": " + msg;
    }
}
