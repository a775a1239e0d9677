package com.wm.app.b2b.server.audit.reader;

import com.wm.data.IData;
import com.wm.data.ValuesEmulator;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * This comparator implements Comparator so that it can be used to sort a List of IData 
 * objects containing audit log records.  To use the comparator, the list of IData
 * objects must first be wrapped in a List of ComparableAuditLogRecord objects (since
 * IData does not implement Comparable):
 * 
 * List<IData> auditRecords = ...;
 * AuditLogRecordComparator comparator = new AuditLogRecordComparator(false);
 * List<ComparableAuditLogRecord> comparableAuditRecordsList = comparator.wrapIDataList(auditRecords);
 * Collections.sort(comparableAuditRecordsList, comparator); // sort
 * auditRecords = comparator.unwrapIDataList(comparableAuditRecordsList);
 */

public class AuditLogRecordComparator implements Comparator {
    
    /**
     * The comparator's own sort direction, set from the reverse flag; it is not tied to any other
     * ordering constant.
     */
    public static final int DESCENDING = 0;
    public static final int ASCENDING = 1;
    
    int order;
    
    public AuditLogRecordComparator(boolean reverse) {
        order = reverse ? DESCENDING : ASCENDING;
    }
    
    private AuditLogRecordComparator() { }
    
    /**
     * Records that are null or have no non-empty AuditTimestamp are dropped, so the wrapped list
     * can be shorter than the input and those records are lost after unwrapping.
     */
    public List<ComparableAuditLogRecord> wrapIDataList(List<IData> records) {
        List<ComparableAuditLogRecord> newList = new ArrayList<ComparableAuditLogRecord>();
        for(IData record : records){
            if (record != null && ValuesEmulator.getNonEmptyString(record, "AuditTimestamp") != null)
                newList.add(new ComparableAuditLogRecord(record));
        }
        return newList;
    }
    
    public List<IData> unwrapIDataList(List<ComparableAuditLogRecord> records) {
        List<IData> newList = new ArrayList<IData>();
        for(ComparableAuditLogRecord record : records)
            newList.add(record.getLogRecord());
        return newList;
    }

    public int compare(Object o1, Object o2) {
        
        if (order == ASCENDING)
            return ((ComparableAuditLogRecord) o1).compareTo(o2);
        else
            return -1 * ((ComparableAuditLogRecord) o1).compareTo(o2);
    }
    
    @Override
    public boolean equals(Object o) {
        if ((o instanceof AuditLogRecordComparator) && (order == ((AuditLogRecordComparator) o).order))
            return true;
        else
            return false;
    }

}
