package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Opens the server's plain log files (HTTP log, statistics log) and rotates them each day: in
 * place, each log moved to "name.yyyyMMdd" beside it, or into an archive folder,
 * logs/archive/yyyyMMdd.
 */
public class LogManager
{
    /**
     * Each writer opened is kept here for rotation; this class never removes one.
     */
    private static final List<LogWriter> gLogs = new ArrayList<LogWriter>();

    /** Opens the log for appending, making its directory; null when it cannot be opened. */
    public static LogWriter openLogWriter(String fileName)
    {
        try {
            // The absolute path gives even a bare file name a parent directory.
            File dir = new File(fileName).getAbsoluteFile().getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            LogWriter w = new LogWriter(fileName);
            synchronized (gLogs) {
                gLogs.add(w);
            }
            return w;
        } catch (IOException e) {
            JournalLogger.logError(8, 14);
            return null;
        }
    }

    /** The id of today's rotation: the date, yyyyMMdd. */
    static String rotationId()
    {
        // A new SimpleDateFormat on each call, since instances are not safe to share between
        // threads.
        return new SimpleDateFormat("yyyyMMdd").format(new Date());
    }

    /** Rotates each open log in place, to "name.id"; returns the id. */
    public static String rotateDaily(boolean rename)
    {
        String id = rotationId();
        for (LogWriter w : logs()) {
            // "logs/http.log" becomes "logs/http.log.<id>" beside it. Two rotations on one day
            // share the id and so the same target.
            rotate(w, new File(w.getFileName() + "." + id));
        }
        return id;
    }

    /** Moves each open log into today's archive folder; returns the folder. */
    public static File rotateDaily()
    {
        // All rotations of one day go into the same folder.
        File dir = new File(Server.getLogDir(), "archive" + File.separator + rotationId());
        dir.mkdirs();
        for (LogWriter w : logs()) {
            rotate(w, new File(dir, new File(w.getFileName()).getName()));
        }
        return dir;
    }

    private static List<LogWriter> logs()
    {
        synchronized (gLogs) {
            // A copy taken under the lock, so rotation runs without holding it and openLogWriter
            // is not blocked meanwhile.
            return new ArrayList<LogWriter>(gLogs);
        }
    }

    private static void rotate(LogWriter w, File target)
    {
        try {
            w.rotate(target);
        } catch (IOException e) {
            JournalLogger.logError(8, 14);
        }
    }
}
