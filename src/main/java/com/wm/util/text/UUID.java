package com.wm.util.text;

/**
 * Unique ids. (Smallest version needed by the audit runtime; the util part owns this class.)
 */
public class UUID
{
    private UUID()
    {
    }

    /**
     * A random id in the standard dashed form (8-4-4-4-12 hex digits).
     */
    public static String generate2()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
