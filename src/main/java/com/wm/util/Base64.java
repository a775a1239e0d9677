package com.wm.util;

import java.io.UnsupportedEncodingException;

/**
 * Base64 (RFC 2045) encoding and decoding. Encoded output breaks its lines every 76 characters
 * unless asked not to; decoding skips line breaks and other characters outside the alphabet.
 */
public class Base64
{
    private static final String CHARSET = "UTF-8";

    private Base64()
    {
    }

    public static byte[] encode(byte[] data)
    {
        // Line breaks are on by default.
        return encode(data, true);
    }

    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        if (data == null) {
            return null;
        }
        // The MIME encoder ends each 76-character line with CRLF; the basic one writes a single
        // line.
        return lineBreaks ? java.util.Base64.getMimeEncoder().encode(data)
                          : java.util.Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data)
    {
        if (data == null) {
            return null;
        }
        // The MIME decoder skips any byte outside the alphabet, line breaks included.
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    /** The decoded bytes as UTF-8 text. */
    public static String decode(String s)
    {
        if (s == null) {
            return null;
        }
        try {
            return new String(decode(s.getBytes("US-ASCII")), CHARSET);
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime has US-ASCII and UTF-8, so this is not expected to run.
            throw new IllegalStateException(e.toString());
        }
    }
}
