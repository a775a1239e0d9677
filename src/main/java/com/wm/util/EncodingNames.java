package com.wm.util;

import java.nio.charset.Charset;

/**
 * Java character encoding names and their IANA (MIME) names.
 */
public class EncodingNames
{
    private EncodingNames()
    {
    }

    /** The IANA name of the encoding (e.g. "UTF8" gives "UTF-8"); an unknown name as it is. */
    public static String getIANAName(String javaName)
    {
        if (javaName == null) {
            return null;
        }
        try {
            // Unsupported and illegal names both throw an IllegalArgumentException subclass, so
            // one catch covers both.
            return Charset.forName(javaName).name();
        } catch (IllegalArgumentException e) {
            return javaName;
        }
    }

    /** The Java name of the encoding (e.g. "utf-8" gives "UTF-8"); null for an unknown name or null. */
    public static String getJavaName(String name)
    {
        if (name == null) {
            return null;
        }
        try {
            // Same lookup as getIANAName; only an unknown name differs, giving null here.
            return Charset.forName(name).name();
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
