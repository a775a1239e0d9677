package com.wm.util;

import java.nio.ByteBuffer;

/**
 * Short unique ids: the 16 bytes of a random UUID in Base64 (so they may hold '/', '+' and '=').
 */
public class UUID
{
    private UUID()
    {
    }

    public static String generate()
    {
        java.util.UUID u = java.util.UUID.randomUUID();
        // Most significant half first, making 16 bytes. These encode to 24 Base64 characters
        // ending in "==".
        ByteBuffer bb = ByteBuffer.allocate(16);
        bb.putLong(u.getMostSignificantBits());
        bb.putLong(u.getLeastSignificantBits());
        return java.util.Base64.getEncoder().encodeToString(bb.array());
    }
}
