/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** Makes record and field types from their class names, and records of a record type. */
public interface IWmAuditTypeManager
{
    public IWmAuditRecordType getAuditRecordType(String className);

    public IWmAuditFieldType getAuditFieldType(String className);

    public IWmAuditRecord createAuditRecord(String recordTypeClassName);
}
