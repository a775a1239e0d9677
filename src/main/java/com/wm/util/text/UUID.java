package com.wm.util.text;

/**
 * Unique ids: 32 hexadecimal digits of a random (version 4) UUID, or its dashed form.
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

    /**
     * A random id in the standard dashed form (8-4-4-4-12 hex digits).
     */
    public static String generate2()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
