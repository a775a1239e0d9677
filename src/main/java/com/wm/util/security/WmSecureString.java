package com.wm.util.security;

/**
 * A secret string: its characters are kept apart from the string pool and can be cleared.
 */
public class WmSecureString
{
    private char[] chars;

    public WmSecureString(String s)
    {
        chars = s == null ? new char[0] : s.toCharArray();
    }

    public WmSecureString(char[] c)
    {
        chars = c == null ? new char[0] : (char[]) c.clone();
    }

    public char[] toCharArray()
    {
        return (char[]) chars.clone();
    }

    public int length()
    {
        return chars.length;
    }

    /**
     * Overwrites the characters.
     */
    public void clear()
    {
        for (int i = 0; i < chars.length; i++)
            chars[i] = 0;
    }

    public String toString()
    {
        return new String(chars);
    }
}
