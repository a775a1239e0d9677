package com.wm.util.xform;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/** String transformations for markup and URLs. */
public class StringDT
{
    /** The text with the characters HTML gives meaning to written as entities. */
    public static String HTMLEncode(String s)
    {
        if (s == null)
            return null;
        StringBuffer b = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    /** The text encoded for a URL (UTF-8). */
    public static String URLEncode(String s)
    {
        if (s == null)
            return null;
        try
        {
            return URLEncoder.encode(s, "UTF-8");
        }
        catch (UnsupportedEncodingException e)
        {
            return s;
        }
    }
}
