package com.wm.util.tx;

import com.wm.util.UUID;

/**
 * Identifiers of jobs: each one new and unique.
 */
public class TXJobId
{
    public static String get()
    {
        return UUID.generate();
    }
}
