package com.wm.app.b2b.server;

import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.sc.LevelTranslator;
import com.wm.app.log.impl.sc.SCLogManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Sets up the server log: one log manager, and a ServerLogHandler writing its entries to the file
 * named by watt.debug.logfile (logs/server.log under the server directory), or by the "-log"
 * command line option; "-log none" writes them to the console instead.
 */
public class JournalLog
{
    static final String LOGFILE_PROP = "watt.debug.logfile";
    static final String DEFAULT_LOGFILE = "logs/server.log";
    static final String NO_FILE = "none";

    private static JournalLogManager gManager;
    private static ServerLogHandler gHandler;
    private static String gLogOption;

    private JournalLog()
    {
    }

    /**
     * Starts the server log from the command line options and settings; a log file that cannot
     * be opened leaves the log on the console.
     */
    public static synchronized void init(String[] args)
    {
        // Only the first successful init sets up the log. Later calls keep its handler and option.
        if (gHandler != null) {
            return;
        }
        gLogOption = null;
        if (args != null) {
            // i + 1 < args.length ignores a "-log" with no value after it. When "-log" is given
            // twice, the last one wins.
            for (int i = 0; i + 1 < args.length; i++) {
                if ("-log".equalsIgnoreCase(args[i])) {
                    gLogOption = args[i + 1];
                }
            }
        }
        String file;
        // An empty "-log" value counts as not given.
        if (gLogOption != null && gLogOption.length() > 0) {
            // "none" in any case gives a null file, which means the console.
            file = NO_FILE.equalsIgnoreCase(gLogOption) ? null : gLogOption;
        } else {
            file = Config.getProperty(DEFAULT_LOGFILE, LOGFILE_PROP);
        }
        // Queued writing is on unless watt.server.log.queued turns it off.
        boolean queued = Config.getBooleanProperty(true, "watt.server.log.queued");

        gManager = new SCLogManager();
        try {
            gHandler = new ServerLogHandler(gManager, file, true, queued);
        } catch (IOException e) {
            System.err.println("Cannot open the server log " + file + ": " + e);
            try {
                // The fallback is the console, unqueued. If even that fails, there is no handler:
                // no level is set and refreshRootLogLevel does nothing.
                gHandler = new ServerLogHandler(gManager, null, true, false);
            } catch (IOException e2) {
                gHandler = null;
            }
        }
        if (gHandler != null) {
            gHandler.setFilterLevel(JournalLogger.parseLevel(Config.getProperty(JournalLogger.LEVEL_PROP)));
        }
    }

    public static JournalLogProducer newProducer()
    {
        return gManager == null ? null : gManager.createProducer();
    }

    public static JournalLogHandler getHandler()
    {
        return gHandler;
    }

    public static JournalLogManager getManager()
    {
        return gManager;
    }

    /** The "-log" command line option, or null when none was given. */
    public static String getLogOption()
    {
        return gLogOption;
    }

    /**
     * Sets the root and server loggers back to the server log's level, once startup is done and
     * the libraries started on the way may have changed them.
     */
    public static void refreshRootLogLevel()
    {
        if (gHandler == null) {
            return;
        }
        Level level = LevelTranslator.findLog4jLevel(gHandler.getFilterLevel());
        Logger.getRootLogger().setLevel(level);
        Logger.getLogger("IS").setLevel(level);
    }

    /** Stops the server log: queued entries are written and the file is closed. */
    public static synchronized void unInit()
    {
        // JournalLogger is detached from the manager before the handler is destroyed.
        JournalLogger.init(null, null, JournalLogger.getConfDir());
        JournalLogger.setSCLogConsumer(null);
        if (gHandler != null) {
            gHandler.destroy();
        }
        // Clearing both lets init run again.
        gHandler = null;
        gManager = null;
    }
}
