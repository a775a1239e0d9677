/*
 * Defines the audit field "SystemDataFlag" as a DECIMAL of size 1, a one-digit numeric column.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class SystemDataFlagFieldType extends AuditFieldType {

	public SystemDataFlagFieldType () {
		// create a number field
		super( "SystemDataFlag"
			 , "SYSTEMDATAFLAG"
			 , java.sql.Types.DECIMAL
			 , true
			 , 1);
	}

}
