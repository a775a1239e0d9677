package com.wm.util.security;

/**
 * A secret string kept as characters. (Smallest version needed by the JDBC pool configuration; the
 * util part owns this class.)
 */
public class WmSecureString {

    private char[] value;

    public WmSecureString(String s) {
        value = s == null ? null : s.toCharArray();
    }

    public String toString() {
        return value == null ? null : new String(value);
    }
}
