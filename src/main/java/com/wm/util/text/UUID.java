package com.wm.util.text;

/**
 * Unique ids: generate() gives 32 hex digits, generateFormatted() the same split 8-4-4-4-12 by
 * dashes, generate2() a random (version 4) UUID in its standard form.
 */
public class UUID
{
    private UUID()
    {
    }

    public static String generate()
    {
        return generateFormatted().replace("-", "");
    }

    public static String generateFormatted()
    {
        return java.util.UUID.randomUUID().toString();
    }

    public static String generate2()
    {
        return java.util.UUID.randomUUID().toString();
    }
}
