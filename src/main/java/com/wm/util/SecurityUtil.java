package com.wm.util;

/**
 * Security settings helpers.
 */
public class SecurityUtil
{
    private SecurityUtil()
    {
    }

    /** The name of the security provider used in FIPS mode (watt.security.fips.provider). */
    public static String getFipsProvider()
    {
        // Read through Config on every call; nothing is cached here.
        return Config.getProperty("Entrust", "watt.security.fips.provider");
    }
}
