package com.wm.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.Normalizer;

/**
 * The server's two character encodings and text helpers around them. The file encoding
 * (watt.server.fileEncoding, else the JVM's) is used for files, the net encoding
 * (watt.server.netEncoding, else UTF-8) for what goes over the network.
 */
public class EncUtil
{
    public static final String FILE_ENCODING_PROP = "watt.server.fileEncoding";
    public static final String NET_ENCODING_PROP = "watt.server.netEncoding";

    private EncUtil()
    {
    }

    /**
     * The watt.server.fileEncoding setting, else the JVM's file.encoding, else UTF-8.
     */
    public static String getFileEncoding()
    {
        return Config.getProperty(System.getProperty("file.encoding", "UTF-8"), FILE_ENCODING_PROP);
    }

    public static String getNetEncoding()
    {
        return Config.getProperty("UTF-8", NET_ENCODING_PROP);
    }

    /** The text in the net encoding. */
    public static byte[] getNetBytes(String s)
    {
        try {
            // An encoding name the JVM does not support falls back to the platform default charset
            // instead of failing.
            return s.getBytes(getNetEncoding());
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** The bytes read in the file encoding. */
    public static String getFileString(byte[] b)
    {
        try {
            return new String(b, getFileEncoding());
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /**
     * True for null and empty text; false at the first char above 127.
     */
    public static boolean isAscii(String s)
    {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 127) {
                return false;
            }
        }
        return true;
    }

    /** The text in Unicode normal form C; null stays null. */
    public static String normalize(String s)
    {
        return s == null ? null : Normalizer.normalize(s, Normalizer.Form.NFC);
    }

    /**
     * The character set of a text file from its byte order mark (UTF-8, UTF-16BE, UTF-16LE);
     * the file encoding when it has none.
     */
    public static String detectEncoding(File file) throws IOException
    {
        byte[] bom = new byte[3];
        int n = 0;
        FileInputStream in = new FileInputStream(file);
        try {
            // One read may return fewer bytes than asked, so keep reading until three bytes or the
            // end of the file.
            while (n < 3) {
                int r = in.read(bom, n, 3 - n);
                if (r < 0) break;
                n += r;
            }
        } finally {
            in.close();
        }
        // Each mark is checked only when enough bytes were read, so an empty or one-byte file gets
        // the file encoding.
        if (n >= 3 && (bom[0] & 0xff) == 0xef && (bom[1] & 0xff) == 0xbb && (bom[2] & 0xff) == 0xbf) {
            return "UTF-8";
        }
        // FE FF marks big-endian, FF FE little-endian UTF-16.
        if (n >= 2 && (bom[0] & 0xff) == 0xfe && (bom[1] & 0xff) == 0xff) {
            return "UTF-16BE";
        }
        if (n >= 2 && (bom[0] & 0xff) == 0xff && (bom[1] & 0xff) == 0xfe) {
            return "UTF-16LE";
        }
        return getFileEncoding();
    }

    /** The text safe inside HTML: &amp;, &lt;, &gt; and &quot; escaped. */
    public static String filterHTML(String s)
    {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            // Ampersands are escaped too, so already escaped text is escaped again: "&lt;" becomes
            // "&amp;lt;".
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            default:  sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The text with the characters that could open markup or a script in a page (&lt;, &gt;,
     * quotes) escaped; an ampersand is kept as it is.
     */
    public static String filterXSSHTML(String s)
    {
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            // An ampersand passes through, so entities already in the text stay as they are:
            // "&lt;" stays "&lt;".
            case '<':  sb.append("&lt;"); break;
            case '>':  sb.append("&gt;"); break;
            case '"':  sb.append("&quot;"); break;
            // Unlike filterHTML, single quotes are escaped as well, for attributes quoted with
            // them.
            case '\'': sb.append("&#39;"); break;
            default:   sb.append(c);
            }
        }
        return sb.toString();
    }
}
