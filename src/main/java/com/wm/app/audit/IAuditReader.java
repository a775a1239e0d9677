package com.wm.app.audit;

import com.wm.data.IData;

/**
 * Reads back the records an audit logger wrote, newest first when reverse is set.
 */
public interface IAuditReader
{
    public IData[] readAuditEntries(int numEntries, boolean reverse) throws AuditException;

    /**
     * The second form also takes a start date and an end date, as strings.
     */
    public IData[] readAuditEntries(int numEntries, boolean reverse, String startDate, String endDate)
        throws AuditException;
}
