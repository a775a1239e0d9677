package com.wm.util.security;

/**
 * A secret (a password), held as characters rather than a String; toString gives the clear
 * text.
 */
public class WmSecureString
{
    private char[] value;

    public WmSecureString(String s)
    {
        value = s == null ? new char[0] : s.toCharArray();
    }

    public WmSecureString(char[] chars)
    {
        value = chars == null ? new char[0] : (char[]) chars.clone();
    }

    public String toString()
    {
        return new String(value);
    }
}
