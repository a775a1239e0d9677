package com.wm.net;

import com.wm.util.Config;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Encodes text for a URL or a form, and decodes it: letters, digits and "-_.*" stay, a space is
 * "+", every other byte of the text's UTF-8 (or given) encoding is "%" and two hex digits, in
 * upper case unless watt.net.encodeToUpperCase is false.
 */
public class EncodeURL {

    public static String encode(String s) {
        return encode(s, "UTF-8");
    }

    public static String encode(String s, String enc) {
        if (s == null) {
            return null;
        }
        // Read on each call, so a change to the property applies to the next encode.
        boolean upper = Config.getBooleanProperty(true, "watt.net.encodeToUpperCase");
        byte[] bytes;
        try {
            // A null encoding means UTF-8; an unknown one falls back to the platform's default
            // charset.
            bytes = s.getBytes(enc == null ? "UTF-8" : enc);
        } catch (UnsupportedEncodingException e) {
            bytes = s.getBytes();
        }
        StringBuilder b = new StringBuilder(bytes.length + 8);
        for (int i = 0; i < bytes.length; i++) {
            // Bytes are signed; the mask gives 0 to 255, so "é" in UTF-8, bytes -61 and -87,
            // becomes "%C3%A9".
            int c = bytes[i] & 0xff;
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.' || c == '*') {
                b.append((char) c);
            } else if (c == ' ') {
                b.append('+');
            } else {
                // Setting bit 8 forces three hex digits, and substring(1) keeps the last two with
                // their leading zero: 10 gives "10a", then "0a".
                String hex = Integer.toHexString(0x100 | c).substring(1);
                b.append('%').append(upper ? hex.toUpperCase() : hex);
            }
        }
        return b.toString();
    }

    /**
     * Decodes "+" to a space and "%xx" to its byte, reading the bytes in the given encoding; a "%"
     * not followed by two hex digits stays as it is.
     */
    public static String decode(String s, String enc) {
        if (s == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else if (c < 0x80) {
                out.write(c);
            } else {
                byte[] b;
                try {
                    b = String.valueOf(c).getBytes(enc == null ? "UTF-8" : enc);
                } catch (UnsupportedEncodingException e) {
                    b = String.valueOf(c).getBytes();
                }
                out.write(b, 0, b.length);
            }
        }
        try {
            return out.toString(enc == null ? "UTF-8" : enc);
        } catch (UnsupportedEncodingException e) {
            return out.toString();
        }
    }

    private static int hex(char c) {
        return Character.digit(c, 16);
    }
}
