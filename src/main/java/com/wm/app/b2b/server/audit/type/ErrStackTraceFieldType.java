/*
 * Defines the audit field "ErrStackTrace" as a VARCHAR of size 2000, the first field of
 * ErrorRecordType.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ErrStackTraceFieldType extends AuditFieldType {

	public ErrStackTraceFieldType () {
		// create a string field
		super( "ErrStackTrace"
			 , "ERRSTACKTRACE"
			 , java.sql.Types.VARCHAR
			 , true
			 , 2000);
	}

}
