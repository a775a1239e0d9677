/*
 * Defines the audit field "Duration", column "DURATION", as a DECIMAL value of size 20.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class DurationFieldType extends AuditFieldType {

	public DurationFieldType () {
		// create a number field
		super( "Duration"
			 , "DURATION"
			 , java.sql.Types.DECIMAL
			 , true
			 , 20);
	}

}
