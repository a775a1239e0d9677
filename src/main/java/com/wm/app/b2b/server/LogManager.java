package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;

/**
 * Opens the server's plain log files (HTTP log, statistics log).
 */
public class LogManager
{
    /** Opens the log for appending, making its directory; null when it cannot be opened. */
    public static LogWriter openLogWriter(String fileName)
    {
        try {
            File dir = new File(fileName).getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            return new LogWriter(fileName);
        } catch (IOException e) {
            JournalLogger.logError(8, 14);
            return null;
        }
    }
}
