/*
 * Defines the FullMessage audit field type, stored in the FULLMESSAGE column as VARCHAR with size
 * 1024.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class FullMessageFieldType extends AuditFieldType {

	public FullMessageFieldType () {
		// create a string field
		super( "FullMessage"
			 , "FULLMESSAGE"
			 , java.sql.Types.VARCHAR
			 , true
			 , 1024);
	}

}
