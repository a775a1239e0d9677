package com.wm.app.b2b.server.audit.config;

import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;

/**
 * Which destinations each logger may write to, and the default destination and queue names and
 * URIs the server's audit configuration uses for it. Database destinations are JDBC data source
 * names of the ISCoreAudit functional alias; the file system destination is the logs directory.
 */
public class AuditConfigRule implements com.wm.app.audit.config.AuditConfigConstants {

    static final String FS_DEST_NAME = "AuditFSDest";
    static final String FS_DEST_URI = "dir:./logs";
    static final String DB_PREFIX = "jdbc:";

    /** Loggers that write to the database only. */
    static final String[] DB_ONLY = {SERVICECUSTFLD_LOGGER, DOCUMENT_LOGGER};

    /** Loggers with a level (how much of a service is logged). */
    static final String[] WITH_LEVEL = {SERVICE_LOGGER, SERVICEASSOC_LOGGER, SERVICECUSTFLD_LOGGER};

    /**
     * Exact, case-sensitive match; null is never found.
     */
    private static boolean in(String name, String[] names) {
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Only these nine names count. Any other name, or null, can have no destination and gets null
     * defaults.
     */
    static boolean isKnown(String loggerName) {
        return SERVICE_LOGGER.equals(loggerName) || SERVICEASSOC_LOGGER.equals(loggerName)
            || SERVICECUSTFLD_LOGGER.equals(loggerName) || SESSION_LOGGER.equals(loggerName)
            || ERROR_LOGGER.equals(loggerName) || DOCUMENT_LOGGER.equals(loggerName)
            || SECURITY_LOGGER.equals(loggerName) || TXIN_LOGGER.equals(loggerName)
            || TXOUT_LOGGER.equals(loggerName);
    }

    public static boolean canHaveDBAsDestination(String loggerName) {
        return isKnown(loggerName);
    }

    public static boolean canHaveFSAsDestination(String loggerName) {
        return isKnown(loggerName) && !in(loggerName, DB_ONLY);
    }

    public static boolean hasLevel(String loggerName) {
        return in(loggerName, WITH_LEVEL);
    }

    public static String getDefaultDatabaseName(String loggerName) {
        if (!canHaveDBAsDestination(loggerName)) {
            return null;
        }
        // The three service loggers share ServiceDBDest, session and error loggers have their own,
        // and the rest share CoreAuditDBDest.
        if (SERVICE_LOGGER.equals(loggerName) || SERVICEASSOC_LOGGER.equals(loggerName)
            || SERVICECUSTFLD_LOGGER.equals(loggerName)) {
            return "ServiceDBDest";
        } else if (SESSION_LOGGER.equals(loggerName)) {
            return "SessionDBDest";
        } else if (ERROR_LOGGER.equals(loggerName)) {
            return "ErrorDBDest";
        }
        return "CoreAuditDBDest";
    }

    public static String getDefaultDatabaseUri(String loggerName) {
        // Every known logger has the ISCoreAudit data source as its database URI.
        return canHaveDBAsDestination(loggerName) ? AuditConfigurator.ISCOREAUDIT_DSNAME : null;
    }

    public static String getDefaultFSName(String loggerName) {
        return canHaveFSAsDestination(loggerName) ? FS_DEST_NAME : null;
    }

    public static String getDefaultFSUri(String loggerName) {
        return canHaveFSAsDestination(loggerName) ? FS_DEST_URI : null;
    }

    /**
     * The queue of a logger is named after it, e.g. "Session Logger" has "SessionQueue".
     */
    public static String getDefaultQueueName(String loggerName) {
        // Without the " Logger" suffix, only spaces are dropped: "Txin Audit" gives
        // "TxinAuditQueue". A null name throws NullPointerException.
        String name = loggerName.endsWith(" Logger")
            ? loggerName.substring(0, loggerName.length() - " Logger".length()) : loggerName;
        return name.replace(" ", "") + "Queue";
    }

    /**
     * A data source name or a JDBC URL is a database; file:, dir: and other URIs are not.
     */
    public static boolean isDestinationUriDatabase(String uri) {
        // Decided by prefix alone, so case matters ("JDBC:" is not a database), and null is not
        // one.
        return uri != null
            && (uri.startsWith(JDBCConnectionManager.JDBC_JNDI_CONTEXT) || uri.startsWith(DB_PREFIX));
    }

    /**
     * Whether the named destination of the logger is its database destination: one of the
     * default database destination names, or, for a logger that can only write to the database,
     * any.
     */
    public static boolean isDestinationDatabase(String loggerName, String destName) {
        if (destName == null) {
            return false;
        }
        // A logger that cannot write to the file system has only its database destination, so any
        // name counts. An unknown logger gets false.
        if (!canHaveFSAsDestination(loggerName)) {
            return canHaveDBAsDestination(loggerName);
        }
        // Any of the four default database names counts, not only this logger's own default.
        return destName.equals(getDefaultDatabaseName(loggerName))
            || destName.equals("CoreAuditDBDest") || destName.equals("ServiceDBDest")
            || destName.equals("SessionDBDest") || destName.equals("ErrorDBDest");
    }

    /**
     * A database destination can be used when its data source gives a connection.
     */
    public static boolean isDatabaseAvailable(String uri) {
        if (!isDestinationUriDatabase(uri)) {
            return false;
        }
        // The URI's functional alias is asked for one connection, which is handed back at once.
        String alias = JDBCConnectionManager.getFunctionalAliasName(uri);
        try {
            Connection conn = JDBCConnectionManager.getConnection(alias);
            if (conn == null) {
                return false;
            }
            JDBCConnectionManager.releaseConnection(alias, conn);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
