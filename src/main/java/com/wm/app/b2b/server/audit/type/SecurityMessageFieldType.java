/*
 * Defines an audit field whose source and column are both "MESSAGE", a VARCHAR of size 1024.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class SecurityMessageFieldType extends AuditFieldType {

	public SecurityMessageFieldType () {
		// create a string field
		super( "MESSAGE"
			 , "MESSAGE"
			 , java.sql.Types.VARCHAR
			 , true
			 , 1024);
	}

}
