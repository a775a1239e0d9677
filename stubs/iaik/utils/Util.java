/*
 * Stand-in for the outside SSL toolkit's utilities, which cannot be had. Written for this project:
 * the character encoding the toolkit uses when it turns bytes into text, handed on to the JDK's
 * charsets.
 */
package iaik.utils;

import java.nio.charset.Charset;

public class Util
{
    private static String gEncoding = "ISO8859_1";

    /** Sets the encoding; one this JDK does not know is refused and the old one stays. */
    public static synchronized void setEncoding(String encoding)
    {
        if (encoding != null && Charset.isSupported(encoding)) {
            gEncoding = encoding;
        }
    }

    public static synchronized String getEncoding()
    {
        return gEncoding;
    }

    public static String toString(byte[] b)
    {
        return new String(b, Charset.forName(getEncoding()));
    }
}
