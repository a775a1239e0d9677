/*
 * Defines the audit field "AuditedParentContextID" as a CHAR of size 36; ServiceAssocRecordType
 * lists it among its fields.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class AuditedParentContextIDFieldType extends AuditFieldType {

	public AuditedParentContextIDFieldType () {
		// create a fixed-length string field
		super( "AuditedParentContextID"
			 , "AUDITEDPARENTCONTEXTID"
			 , java.sql.Types.CHAR
			 , true
			 , 36);
	}

}
