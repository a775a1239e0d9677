/*
 * Defines the audit field "CustomContextID" as a VARCHAR of size 128; ServiceAssocRecordType uses
 * it first.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class CustomContextIDFieldType extends AuditFieldType {

	public CustomContextIDFieldType () {
		// create a string field
		super( "CustomContextID"
			 , "CUSTOMCONTEXTID"
			 , java.sql.Types.VARCHAR
			 , true
			 , 128);
	}

}
