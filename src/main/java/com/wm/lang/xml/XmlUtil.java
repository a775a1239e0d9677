package com.wm.lang.xml;

import java.io.IOException;
import java.io.PushbackInputStream;

/**
 * Small helpers for reading XML.
 */
public class XmlUtil
{
    /**
     * The most bytes looked at: what the callers' pushback streams can take back (64 bytes), which
     * holds an XML declaration with its encoding.
     */
    private static final int PROLOG_BYTES = 64;

    /**
     * The encoding the XML declaration at the start of the stream names, or null when it names
     * none. The bytes looked at are pushed back, so the stream still starts at the beginning.
     */
    public static String getEncodingSpec(PushbackInputStream in) throws IOException
    {
        byte[] buf = new byte[PROLOG_BYTES];
        int n = 0;
        int r;
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
        }
        if (n > 0) {
            in.unread(buf, 0, n);
        }
        String head = new String(buf, 0, n, "ISO-8859-1");
        if (!head.startsWith("<?xml")) {
            return null;
        }
        int end = head.indexOf("?>");
        String declaration = (end > 0) ? head.substring(0, end) : head;
        int at = declaration.indexOf("encoding");
        if (at < 0) {
            return null;
        }
        int quote = -1;
        for (int i = at + "encoding".length(); i < declaration.length(); i++) {
            char c = declaration.charAt(i);
            if (c == '"' || c == '\'') {
                quote = i;
                break;
            }
        }
        if (quote < 0) {
            return null;
        }
        int close = declaration.indexOf(declaration.charAt(quote), quote + 1);
        return (close < 0) ? null : declaration.substring(quote + 1, close);
    }
}
