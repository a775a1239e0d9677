/*
 * Defines the audit field "RESULT", with column of the same name, as a VARCHAR of size 16.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ResultFieldType extends AuditFieldType {

	public ResultFieldType () {
		// create a string field
		super( "RESULT"
			 , "RESULT"
			 , java.sql.Types.VARCHAR
			 , true
			 , 16);
	}

}
