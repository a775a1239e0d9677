/*
 * Defines the audit field "Status", column "STATUS", as a DECIMAL value of size 10.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class StatusFieldType extends AuditFieldType {

	public StatusFieldType () {
		// create a number field
		super( "Status"
			 , "STATUS"
			 , java.sql.Types.DECIMAL
			 , true
			 , 10);
	}

}
