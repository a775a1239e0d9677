package com.wm.util.xform;

import com.wm.util.EncUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * String transformations for HTML and URLs.
 */
public class StringDT
{
    private StringDT()
    {
    }

    /** The text safe inside HTML (see EncUtil.filterHTML). */
    public static String HTMLEncode(String s)
    {
        return EncUtil.filterHTML(s);
    }

    /** The text encoded for a URL, in the net encoding. */
    public static String URLEncode(String s)
    {
        // Null stays null, since URLEncoder.encode does not accept it.
        if (s == null) {
            return null;
        }
        try {
            return URLEncoder.encode(s, EncUtil.getNetEncoding());
        } catch (UnsupportedEncodingException e) {
            // If the net encoding is unknown to the runtime, the text is encoded as UTF-8 instead.
            // If that also fails, the text is returned as it was.
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e2) {
                return s;
            }
        }
    }
}
