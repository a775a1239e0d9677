/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** One audit record: its type and one field per field type of that type. */
public interface IWmAuditRecord
{
    public IWmAuditRecordType getRecordType();

    public IWmAuditField[] getAuditFields();
}
