/*
 * Defines the StringValue audit field type, stored in the STRINGVALUE column as VARCHAR with size
 * 1024.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class StringValueFieldType extends AuditFieldType {

	public StringValueFieldType () {
		// create a string field
		super( "StringValue"
			 , "STRINGVALUE"
			 , java.sql.Types.VARCHAR
			 , true
			 , 1024);
	}

}
