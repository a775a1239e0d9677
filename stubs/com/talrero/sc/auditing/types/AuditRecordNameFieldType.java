/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/** The internal column holding the record type name. */
public class AuditRecordNameFieldType extends WmAuditFieldType
{
    public AuditRecordNameFieldType()
    {
        super(null, Types.VARCHAR, false, 64);
    }
}
