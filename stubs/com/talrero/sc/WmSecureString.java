// Stand-in for the maker's shared-components library (secure string): a secret string whose
// characters can be cleared.
package com.talrero.sc;

public class WmSecureString
{
    private char[] chars;

    public WmSecureString(String s)
    {
        chars = s == null ? new char[0] : s.toCharArray();
    }

    public char[] toCharArray()
    {
        return chars.clone();
    }

    public void clear()
    {
        java.util.Arrays.fill(chars, '\0');
    }

    public String toString()
    {
        return new String(chars);
    }
}
