/*
 * Defines the audit field "SessionName", column "SESSIONNAME", as a VARCHAR value of size 128.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class SessionNameFieldType extends AuditFieldType {

	public SessionNameFieldType () {
		// create a string field
		super( "SessionName"
			 , "SESSIONNAME"
			 , java.sql.Types.VARCHAR
			 , true
			 , 128);
	}

}
