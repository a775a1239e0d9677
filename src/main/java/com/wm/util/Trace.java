package com.wm.util;

/**
 * Constants of the server's trace and log output.
 */
public class Trace
{
    /** The time stamp format of log lines unless watt.server.dateStampFmt names another. */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss z";

    /**
     * Holds only constants, so no instance is made.
     */
    private Trace()
    {
    }
}
