/*
 * Defines the audit field "SessionID" as a VARCHAR of size 64, passing false where most field
 * types here pass true.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class SessionIdFieldType extends AuditFieldType {

	public SessionIdFieldType () {
		// create a string field
		super( "SessionID"
			 , "SESSIONID"
			 , java.sql.Types.VARCHAR
			 , false
			 , 64);
	}

}
