/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/** The internal column holding the id of the server that wrote the record. */
public class AuditServerFieldType extends WmAuditFieldType
{
    public AuditServerFieldType()
    {
        super(null, Types.VARCHAR, false, 128);
    }
}
