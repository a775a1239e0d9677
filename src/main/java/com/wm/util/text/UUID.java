package com.wm.util.text;

/**
 * Unique ids: 32 hexadecimal digits of a random (version 4) UUID.
 */
public class UUID
{
    public static String generate()
    {
        String s = java.util.UUID.randomUUID().toString();
        StringBuffer sb = new StringBuffer(32);
        for (int i = 0; i < s.length(); i++)
            if (s.charAt(i) != '-')
                sb.append(s.charAt(i));
        return sb.toString();
    }
}
