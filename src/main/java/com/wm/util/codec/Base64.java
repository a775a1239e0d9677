package com.wm.util.codec;

/**
 * Base64 text of binary data (RFC 2045 alphabet).
 */
public final class Base64
{
    private Base64()
    {
    }

    public static byte[] encode(byte[] data)
    {
        return encode(data, false);
    }

    /**
     * With lineBreaks the text is cut in lines of 76 characters.
     */
    public static byte[] encode(byte[] data, boolean lineBreaks)
    {
        // The MIME encoder separates its 76-character lines with CRLF; the basic encoder writes a
        // single line.
        java.util.Base64.Encoder e = lineBreaks ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder();
        return e.encode(data);
    }

    /**
     * Line breaks and other characters outside the alphabet are passed over.
     */
    public static byte[] decode(byte[] data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }

    public static byte[] decode(String data)
    {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
