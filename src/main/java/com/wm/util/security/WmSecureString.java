package com.wm.util.security;

/**
 * A secret (a password), held as characters rather than a String; toString gives the clear
 * text (null for a null secret).
 */
public class WmSecureString
{
    private char[] value;

    public WmSecureString(String s)
    {
        value = s == null ? null : s.toCharArray();
    }

    public WmSecureString(char[] chars)
    {
        value = chars == null ? null : (char[]) chars.clone();
    }

    public String toString()
    {
        return value == null ? null : new String(value);
    }
}
