/*
 * Holds an audit IData together with its AuditTimestamp string so records can be ordered;
 * compareTo orders them by plain String comparison of those timestamps, and getLogRecord returns
 * the wrapped record.
 */
package com.wm.app.b2b.server.audit.reader;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

public class ComparableAuditLogRecord implements Comparable {
    IData logRecord;
    String timestamp;
    
    public ComparableAuditLogRecord(IData logRecord) {
        this.logRecord = logRecord;
        this.timestamp = ValuesEmulator.getNonEmptyString(logRecord, "AuditTimestamp");
    }
    
    IData getLogRecord() { return logRecord; }
    String getTimestamp() { return timestamp; }
    
    public int compareTo(Object o) {
        ComparableAuditLogRecord that = (ComparableAuditLogRecord) o;
        return this.timestamp.compareTo(that.timestamp);
    }
}
