package com.wm.util;

import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogHandler;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.log.impl.sc.SCLogConsumer;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The server log, by facility and message code. A message is named by its minor code and its
 * facility (major code); its text is the bundle entry "major.minor" of the facility's bundle
 * (see FacilityInfo), filled with the parameters given. Levels: 0 critical, 1 error, 2 warning,
 * 3 info, 4 debug and above for more detail (logDebugPlus(n, ...) logs at 4 + n). Until init
 * hands it a producer, messages at or below the configured level go to the standard output.
 */
public class JournalLogger
{
    public static final int CRITICAL = 0;
    public static final int ERROR    = 1;
    public static final int WARNING  = 2;
    public static final int INFO     = 3;
    public static final int DEBUG    = 4;
    /** The most detailed level the server offers. */
    public static final int MAX_LEVEL = 10;

    public static final String LEVEL_PROP = "watt.debug.level";
    public static final String DATE_FORMAT_PROP = "watt.server.dateStampFmt";

    private static JournalLogProducer gProducer;
    private static JournalLogHandler gHandler;
    private static SCLogConsumer gSCConsumer;
    private static File gConfDir;
    /**
     * MIN_VALUE marks the level as not read yet; getLevel reads watt.debug.level on first need.
     */
    private static int gLevel = Integer.MIN_VALUE;

    private static String gDateFormatPattern;
    private static DateFormat gDateFormat;

    private JournalLogger()
    {
    }

    /**
     * Starts logging through the producer (whose manager hands entries to the handler's consumer);
     * the handler holds the level filter.
     */
    public static synchronized void init(JournalLogProducer producer, JournalLogHandler handler, File confDir)
    {
        // Once a producer is set, messages go only to it and the standard output fallback stops.
        gProducer = producer;
        gHandler = handler;
        gConfDir = confDir;
    }

    public static File getConfDir()
    {
        return gConfDir;
    }

    /** The consumer of the log4j-based server log, which then holds the level filter. */
    public static synchronized void setSCLogConsumer(SCLogConsumer consumer)
    {
        gSCConsumer = consumer;
    }

    /**
     * A level setting as a number: a number as it is, or one of the names Off, Fatal (or
     * Critical), Error, Warn (or Warning), Info, Debug, Trace; anything else is Info.
     */
    public static int parseLevel(String level)
    {
        // No setting means info.
        if (level == null) {
            return INFO;
        }
        level = level.trim();
        try {
            // Numbers pass with no range check: "7" gives 7, "-3" gives -3.
            return Integer.parseInt(level);
        } catch (NumberFormatException e) {
        }
        // -1 lies below critical, so no message of a named level passes.
        if (level.equalsIgnoreCase("Off"))      return -1;
        if (level.equalsIgnoreCase("Fatal") || level.equalsIgnoreCase("Critical")) return CRITICAL;
        if (level.equalsIgnoreCase("Error"))    return ERROR;
        if (level.equalsIgnoreCase("Warn") || level.equalsIgnoreCase("Warning")) return WARNING;
        if (level.equalsIgnoreCase("Debug"))    return DEBUG;
        // Trace is MAX_LEVEL 10, which takes in logDebugPlus up to plus 6.
        if (level.equalsIgnoreCase("Trace"))    return MAX_LEVEL;
        return INFO;
    }

    /** The level the server log writes up to. */
    public static int getLevel()
    {
        // The handler's filter wins, then the SC consumer's; the stored level counts only when
        // neither is set.
        JournalLogHandler handler = gHandler;
        if (handler != null) {
            return handler.getFilterLevel();
        }
        SCLogConsumer consumer = gSCConsumer;
        if (consumer != null) {
            return consumer.getFilterLevel();
        }
        if (gLevel == Integer.MIN_VALUE) {
            gLevel = parseLevel(Config.getProperty(LEVEL_PROP));
        }
        return gLevel;
    }

    /** Sets the level the server log writes up to, and the watt.debug.level setting. */
    public static void setLevel(int level)
    {
        // Only one filter is set, the handler's when there is one, else the SC consumer's; the
        // setting is saved either way.
        gLevel = level;
        JournalLogHandler handler = gHandler;
        if (handler != null) {
            handler.setFilterLevel(level);
        } else if (gSCConsumer != null) {
            gSCConsumer.setFilterLevel(level);
        }
        Config.setProperty(LEVEL_PROP, String.valueOf(level));
    }

    /** Lets every facility of the server log's products through its filter. */
    public static void enableAllFacilities()
    {
        JournalLogHandler handler = gHandler;
        // With no handler or no product filter there is nothing to widen.
        if (handler == null) {
            return;
        }
        Hashtable ids = handler.getFilterProductIds();
        if (ids == null) {
            return;
        }
        Object[] prodIds = ids.keySet().toArray();
        for (int i = 0; i < prodIds.length; i++) {
            handler.addFilterProductId((String) prodIds[i]);
        }
    }

    public static String getComponentId(int major)
    {
        return FacilityInfo.lookup(major).getComponentId();
    }

    /** Whether a message of the facility at the level would be written to the server log. */
    public static boolean isLogEnabled(int major, int level)
    {
        // The level is checked first, so no product filter lets in a message above it.
        if (level > getLevel()) {
            return false;
        }
        JournalLogHandler handler = gHandler;
        Hashtable ids = handler == null ? null : handler.getFilterProductIds();
        // No product filter at all lets every facility through.
        if (ids == null || ids.isEmpty()) {
            return true;
        }
        // The filter maps a component id to its facility codes let through: no entry shuts the
        // component out, an empty array lets all its facilities in.
        int[] majors = (int[]) ids.get(getComponentId(major));
        if (majors == null) {
            return false;
        }
        if (majors.length == 0) {
            return true;
        }
        for (int i = 0; i < majors.length; i++) {
            if (majors[i] == major) return true;
        }
        return false;
    }

    public static boolean isLogEnabledDebugPlus(int plus, int minor, int major)
    {
        // minor takes no part; the facility and DEBUG + plus decide, e.g. plus 2 checks level 6.
        return isLogEnabled(major, DEBUG + plus);
    }

    /** The format of the server log's time stamps (watt.server.dateStampFmt). */
    public static synchronized DateFormat getDateFormat()
    {
        // Read on every call so a changed setting takes effect; a bad pattern falls back to the
        // default format but is remembered, so it is not parsed again each call.
        String pattern = Config.getProperty(Trace.DEFAULT_DATE_FORMAT, DATE_FORMAT_PROP);
        if (gDateFormat == null || !pattern.equals(gDateFormatPattern)) {
            try {
                gDateFormat = new SimpleDateFormat(pattern);
            } catch (IllegalArgumentException e) {
                gDateFormat = new SimpleDateFormat(Trace.DEFAULT_DATE_FORMAT);
            }
            gDateFormatPattern = pattern;
        }
        return gDateFormat;
    }

    /** The text of "major.minor" in the bundle, filled with the arguments. */
    public static String getString(ResourceBundle rb, int major, int minor, Object[] args)
    {
        // e.g. major 5, minor 3 gives key "5.3".
        return getString(rb, major + "." + minor, args);
    }

    /** The text of the key in the bundle, filled with the arguments; the key itself if missing. */
    public static String getString(ResourceBundle rb, String key, Object[] args)
    {
        String text = null;
        if (rb != null) {
            try {
                text = rb.getString(key);
            } catch (MissingResourceException e) {
                text = null;
            }
        }
        // A missing bundle or key gives the key with the arguments, e.g. "5.3: a, b".
        if (text == null) {
            StringBuffer sb = new StringBuffer(key);
            if (args != null) {
                for (int i = 0; i < args.length; i++) {
                    sb.append(i == 0 ? ": " : ", ").append(args[i]);
                }
            }
            return sb.toString();
        }
        // With no arguments the text is returned as it is, so apostrophes and braces in it are not
        // read as MessageFormat syntax.
        if (args == null || args.length == 0) {
            return text;
        }
        try {
            return MessageFormat.format(text, args);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    // ------------------------------------------------------------------ writing

    /** Hands one message to the log. */
    public static void logEntry(int minor, int major, int level, Object[] args)
    {
        // The facility picks bundle and component; an unknown major is registered here as a server
        // facility.
        FacilityInfo fi = FacilityInfo.lookup(major);
        JournalLogEntry entry = new JournalLogEntry(fi.getBundleName(), fi.getComponentId(), major, minor,
                                                    level, null, args, false);
        JournalLogProducer producer = gProducer;
        // With a producer the level filter is left to its handler; only the standard output
        // fallback checks the level here.
        if (producer != null) {
            producer.logEntry(entry);
        } else if (level <= getLevel()) {
            System.out.println(entry.getMessage(null, getDateFormat()));
        }
    }

    /** A message with no code: the text itself, at the level. */
    static void logText(int level, String text)
    {
        // No bundle and codes 0.0: the given text is the message, always under the server
        // component.
        JournalLogEntry entry = new JournalLogEntry(null, FacilityInfo.SERVER_COMPONENT, 0, 0, level,
                                                    text, null, false);
        JournalLogProducer producer = gProducer;
        if (producer != null) {
            producer.logEntry(entry);
        } else if (level <= getLevel()) {
            System.out.println(entry.getMessage(null, getDateFormat()));
        }
    }

    private static Object[] one(Object arg)
    {
        // A null argument still makes a one-element array, so the text's {0} is filled with null.
        return new Object[] { arg };
    }

    // log: the level given, or info
    public static void log(int minor, int major)                         { logEntry(minor, major, INFO, null); }
    /**
     * An Object[] argument picks the Object[] form below, so its elements fill {0}, {1}, ...
     * rather than the array filling {0}.
     */
    public static void log(int minor, int major, Object arg)             { logEntry(minor, major, INFO, one(arg)); }
    public static void log(int minor, int major, Object[] args)          { logEntry(minor, major, INFO, args); }
    /**
     * An int third argument is the level, not a message argument: log(m, M, 5) logs at level 5
     * with no arguments; box the number to pass it as text.
     */
    public static void log(int minor, int major, int level)              { logEntry(minor, major, level, null); }
    public static void log(int minor, int major, int level, Object arg)  { logEntry(minor, major, level, one(arg)); }
    public static void log(int minor, int major, int level, Object[] args) { logEntry(minor, major, level, args); }
    public static void log(int minor, int major, int level, Object arg1, Object arg2)
    {
        logEntry(minor, major, level, new Object[] { arg1, arg2 });
    }

    public static void logCritical(int minor, int major)                 { logEntry(minor, major, CRITICAL, null); }
    public static void logCritical(int minor, int major, Object... args) { logEntry(minor, major, CRITICAL, args); }

    public static void logError(int minor, int major)                    { logEntry(minor, major, ERROR, null); }
    public static void logError(int minor, int major, Object... args)    { logEntry(minor, major, ERROR, args); }

    public static void logWarning(int minor, int major)                  { logEntry(minor, major, WARNING, null); }
    public static void logWarning(int minor, int major, Object... args)  { logEntry(minor, major, WARNING, args); }

    public static void logInfo(int minor, int major)                     { logEntry(minor, major, INFO, null); }
    public static void logInfo(int minor, int major, Object... args)     { logEntry(minor, major, INFO, args); }

    /** A message of a named control object: the name tags the caller; the text takes args. */
    public static void logInfo(int minor, int major, String name, Object[] args)
    {
        logEntry(minor, major, INFO, args);
    }

    public static void logDebug(int minor, int major)                    { logEntry(minor, major, DEBUG, null); }
    public static void logDebug(int minor, int major, Object... args)    { logEntry(minor, major, DEBUG, args); }

    // logDebugPlus: debug level plus the first argument, when there are three codes
    public static void logDebugPlus(int minor, int major)                { logEntry(minor, major, DEBUG, null); }
    /**
     * Two codes log at plain debug; an Integer argument comes here, while an int picks the
     * three-code form below.
     */
    public static void logDebugPlus(int minor, int major, Object arg)    { logEntry(minor, major, DEBUG, one(arg)); }
    public static void logDebugPlus(int minor, int major, Object[] args) { logEntry(minor, major, DEBUG, args); }
    /**
     * Three ints always pick this form: logDebugPlus(2, 10, 5) logs minor 10 of facility 5 at
     * level 6.
     */
    public static void logDebugPlus(int plus, int minor, int major)      { logEntry(minor, major, DEBUG + plus, null); }
    public static void logDebugPlus(int plus, int minor, int major, Object arg)
    {
        logEntry(minor, major, DEBUG + plus, one(arg));
    }
    public static void logDebugPlus(int plus, int minor, int major, Object[] args)
    {
        logEntry(minor, major, DEBUG + plus, args);
    }
    public static void logDebugPlus(int plus, int minor, int major, Object arg1, Object arg2)
    {
        logEntry(minor, major, DEBUG + plus, new Object[] { arg1, arg2 });
    }
}
