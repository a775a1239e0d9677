package com.wm.util.tspace;

import com.wm.util.Config;

import java.io.File;

/**
 * The server's temporary storage space for large documents: the folder named by
 * watt.server.tspace.location (the system temporary folder when empty) and its size limit in
 * bytes, watt.server.tspace.max.
 */
public class ReservationAgent
{
    private static ReservationAgent gCurrent;

    private final File location;
    private final long max;

    private ReservationAgent(File location, long max)
    {
        this.location = location;
        this.max = max;
    }

    /** The agent of the current settings. */
    public static synchronized ReservationAgent current()
    {
        String loc = Config.getProperty("", "watt.server.tspace.location").trim();
        File dir = new File(loc.length() == 0 ? System.getProperty("java.io.tmpdir") : loc);
        long max = 50L * 1024 * 1024;
        try {
            max = Long.parseLong(Config.getProperty(String.valueOf(max), "watt.server.tspace.max").trim());
        } catch (NumberFormatException e) {
        }
        if (gCurrent == null || !gCurrent.location.equals(dir) || gCurrent.max != max) {
            gCurrent = new ReservationAgent(dir, max);
        }
        return gCurrent;
    }

    public long getStorageMax()
    {
        return max;
    }

    /** The bytes the files in the storage folder take. */
    public long getStorageInUse()
    {
        return size(location);
    }

    public String getStorageLocation()
    {
        return location.getAbsolutePath();
    }

    private static long size(File f)
    {
        if (f.isFile()) {
            return f.length();
        }
        long total = 0;
        File[] files = f.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            total += size(files[i]);
        }
        return total;
    }
}
