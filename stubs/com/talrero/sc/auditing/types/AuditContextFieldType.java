/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.types;

import com.talrero.sc.auditing.api.WmAuditFieldType;

import java.sql.Types;

/** The internal column holding a context id (a UUID). */
public class AuditContextFieldType extends WmAuditFieldType
{
    public AuditContextFieldType()
    {
        super(null, Types.CHAR, false, 36);
    }
}
