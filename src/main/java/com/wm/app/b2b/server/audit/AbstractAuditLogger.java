package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.audit.reader.AuditLogReader;
import com.wm.data.IData;

/**
 * A logger of the server's audit configuration: it writes records when the configuration enables
 * it, and reads them back from the logger's destination.
 */
public abstract class AbstractAuditLogger {

    protected final String loggerName;

    /** Reads the entries of this logger from its destination. */
    protected AuditLogReader auditReader;

    /**
     * The logger must be in the audit configuration: its reader looks its destination up now.
     */
    protected AbstractAuditLogger(String loggerName) throws AuditException {
        this.loggerName = loggerName;
        // Any failure to create the reader throws here, so a logger never exists without one.
        auditReader = AuditLogReader.create(loggerName);
    }

    public String getLoggerName() {
        return loggerName;
    }

    /** Whether the server's logger defaults enable this logger. */
    public boolean isLoggerEnabled() {
        // Asked on each call, so a change to the configuration shows without a new logger.
        return AuditConfigurator.instance().loggerEnabled(loggerName);
    }

    /**
     * Up to numLines entries between the two dates (yyyy-MM-dd HH:mm:ss; no start date means
     * today), newest first when reverse is set.
     */
    public IData[] getLogEntries(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException {
        return auditReader.readAuditEntries(numLines, reverse, startDate, endDate);
    }
}
