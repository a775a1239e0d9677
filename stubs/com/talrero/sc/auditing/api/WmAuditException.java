/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** A failure to log audit records; it tells how many records of the batch were written first. */
public class WmAuditException extends Exception
{
    private static final long serialVersionUID = 1L;

    private int numRecordsProcessed;

    public WmAuditException(String msg)
    {
        super(msg);
    }

    public WmAuditException(String msg, Throwable cause, int numRecordsProcessed)
    {
        super(msg, cause);
        this.numRecordsProcessed = numRecordsProcessed;
    }

    public int getNumRecordsProcessed()
    {
        return numRecordsProcessed;
    }
}
