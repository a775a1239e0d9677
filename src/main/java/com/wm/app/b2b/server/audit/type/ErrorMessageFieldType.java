/*
 * Defines the audit field "ErrorMessage", column "ERRORMSG", a VARCHAR of size 1024, used by the
 * error and transaction record types.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ErrorMessageFieldType extends AuditFieldType {

	public ErrorMessageFieldType () {
		// create a string field
		super( "ErrorMessage"
			 , "ERRORMSG"
			 , java.sql.Types.VARCHAR
			 , true
			 , 1024);
	}

}
