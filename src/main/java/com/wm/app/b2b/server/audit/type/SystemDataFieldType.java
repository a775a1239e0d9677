/*
 * Defines the BLOB audit field "SystemData" with size 0; AuditLogFileReader does not read BLOB
 * fields back.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class SystemDataFieldType extends AuditFieldType {

	public SystemDataFieldType () {
		// create a binary field
		super( "SystemData"
			 , "SYSTEMDATA"
			 , java.sql.Types.BLOB
			 , true
			 , 0);
	}

}
