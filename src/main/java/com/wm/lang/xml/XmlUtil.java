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
        // Reads until 64 bytes are held or the stream ends; one read may return fewer bytes than
        // asked for.
        while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) {
            n += r;
        }
        if (n > 0) {
            // Pushed back before anything else, so the caller reads from the start; the stream's
            // pushback buffer must hold 64 bytes or unread throws.
            in.unread(buf, 0, n);
        }
        // ISO-8859-1 maps each byte to one char, so ASCII markup reads correctly whatever the real
        // encoding.
        String head = new String(buf, 0, n, "ISO-8859-1");
        if (!head.startsWith("<?xml")) {
            return null;
        }
        int end = head.indexOf("?>");
        // With no "?>" in the bytes read, the whole head is searched.
        String declaration = (end > 0) ? head.substring(0, end) : head;
        int at = declaration.indexOf("encoding");
        if (at < 0) {
            return null;
        }
        int quote = -1;
        // Takes the first quote after "encoding"; for encoding='UTF-8' the result is UTF-8, and an
        // unclosed quote gives null.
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

    /**
     * The encoding to read a whole XML document in: the one its byte order mark or XML
     * declaration names, else UTF-8.
     */
    public static String getEncodingSpec(byte[] b)
    {
        int n = b.length;
        // A byte order mark outranks any declaration.
        if (n >= 3 && (b[0] & 0xff) == 0xEF && (b[1] & 0xff) == 0xBB && (b[2] & 0xff) == 0xBF) {
            return "UTF-8";
        }
        if (n >= 2 && (b[0] & 0xff) == 0xFE && (b[1] & 0xff) == 0xFF) {
            return "UTF-16BE";
        }
        if (n >= 2 && (b[0] & 0xff) == 0xFF && (b[1] & 0xff) == 0xFE) {
            return "UTF-16LE";
        }
        // Without a mark, "<?" in UTF-16 shows as zero bytes alternating with ASCII.
        if (n >= 4 && b[0] == 0 && b[1] == '<' && b[2] == 0 && b[3] == '?') {
            return "UTF-16BE";
        }
        if (n >= 4 && b[0] == '<' && b[1] == 0 && b[2] == '?' && b[3] == 0) {
            return "UTF-16LE";
        }
        // the declaration is ASCII in every encoding that is not UTF-16
        StringBuffer sb = new StringBuffer();
        // Only the first 512 bytes are searched for the declaration.
        for (int i = 0; i < Math.min(n, 512); i++) {
            sb.append((char) (b[i] & 0xff));
        }
        String s = sb.toString();
        if (s.startsWith("<?xml")) {
            int end = s.indexOf("?>");
            if (end > 0) {
                // The 5 skips "<?xml"; an empty encoding value falls through to UTF-8.
                String enc = Document.pseudoAttribute(s.substring(5, end), "encoding");
                if (enc != null && enc.length() > 0) {
                    return enc;
                }
            }
        }
        return "UTF-8";
    }
}
