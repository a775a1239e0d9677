/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** A kind of audit record: its name (also its table name) and its fields in order. */
public interface IWmAuditRecordType
{
    public String getName();

    public IWmAuditFieldType[] getFieldTypes();
}
