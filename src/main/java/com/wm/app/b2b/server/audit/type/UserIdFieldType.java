/*
 * Defines the audit field "UserID", column "USERID", as a VARCHAR value of size 128.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class UserIdFieldType extends AuditFieldType {

	public UserIdFieldType () {
		// create a string field
		super( "UserID"
			 , "USERID"
			 , java.sql.Types.VARCHAR
			 , true
			 , 128);
	}

}
