package com.wm.util;

import java.io.File;
import java.io.IOException;

/**
 * The older debug log interface, kept for its callers: its messages go to the server log
 * (JournalLogger), coded ones by their facility and message code, plain ones with their level.
 */
public class Debug2
{
    private Debug2()
    {
    }

    public static void log(int minor, int major)
    {
        JournalLogger.log(minor, major);
    }

    public static void log(int minor, int major, String arg)
    {
        JournalLogger.log(minor, major, arg);
    }

    /** A plain text message at the level. */
    public static void log(int level, String message)
    {
        JournalLogger.logText(level, message);
    }

    /**
     * Log rotation by renaming: the server log rolls to a dated file at midnight by itself, so
     * there is nothing left to rename here.
     */
    public static void rotate(String rotationId)
    {
    }

    /**
     * Log rotation by moving: the server log's rolled (dated) files are moved into the archive
     * folder.
     */
    public static void rotate(File archiveDir)
    {
        // A null folder means nothing is archived.
        if (archiveDir == null) {
            return;
        }
        File log = new File(Config.getProperty("logs/server.log", "watt.debug.logfile")).getAbsoluteFile();
        File dir = log.getParentFile();
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) {
            return;
        }
        if (!archiveDir.exists()) {
            archiveDir.mkdirs();
        }
        // Only files named after the log plus a dot are moved; the live log lacks the dot and
        // stays.
        String prefix = log.getName() + ".";
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile() && files[i].getName().startsWith(prefix)) {
                File dest = new File(archiveDir, files[i].getName());
                // A rename can fail, for one across file systems, so copy then delete; a failed
                // copy is only logged and the other files still go.
                if (!files[i].renameTo(dest)) {
                    try {
                        Files.copy(files[i], dest);
                        files[i].delete();
                    } catch (IOException e) {
                        JournalLogger.logText(JournalLogger.ERROR, "Cannot archive " + files[i] + ": " + e);
                    }
                }
            }
        }
    }
}
