package com.wm.util.security;

/**
 * A secret string: its characters are kept apart from the string pool and can be cleared.
 */
public class WmSecureString
{
    private char[] chars;

    public WmSecureString(String s)
    {
        // Takes a fresh char array from the String; clear overwrites that array only, not the
        // String.
        chars = s == null ? null : s.toCharArray();
    }

    public WmSecureString(char[] c)
    {
        // Copies the array, so the caller may clear its own array afterwards.
        chars = c == null ? null : c.clone();
    }

    public char[] toCharArray()
    {
        // Returns a copy; clear does not reach it.
        return chars == null ? null : chars.clone();
    }

    public int length()
    {
        return chars == null ? 0 : chars.length;
    }

    /**
     * Overwrites the characters.
     */
    public void clear()
    {
        for (int i = 0; chars != null && i < chars.length; i++)
            chars[i] = 0;
    }

    public String toString()
    {
        // The new String is outside what clear can overwrite.
        return chars == null ? null : new String(chars);
    }
}
