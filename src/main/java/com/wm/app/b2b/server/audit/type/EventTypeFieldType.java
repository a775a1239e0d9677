/*
 * Defines an audit field with source "TYPE" and column "EVENTTYPE", as a VARCHAR of size 64.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class EventTypeFieldType extends AuditFieldType {

	public EventTypeFieldType () {
		// create a string field
		super( "TYPE"
			 , "EVENTTYPE"
			 , java.sql.Types.VARCHAR
			 , true
			 , 64);
	}

}
