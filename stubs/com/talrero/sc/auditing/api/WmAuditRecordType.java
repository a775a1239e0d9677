/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** A record type given by its name and its field types. */
public class WmAuditRecordType implements IWmAuditRecordType
{
    private String name;
    private IWmAuditFieldType[] fieldTypes;

    public WmAuditRecordType(String name, IWmAuditFieldType[] fieldTypes)
    {
        this.name = name;
        this.fieldTypes = fieldTypes;
    }

    public String getName()
    {
        return name;
    }

    public IWmAuditFieldType[] getFieldTypes()
    {
        return fieldTypes;
    }
}
