/*
 * Defines the ProcessStepContext audit field type, stored in the PROCESSSTEPCONTEXT column as JDBC
 * CHAR with size 36.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ProcessStepContextFieldType extends AuditFieldType {

	public ProcessStepContextFieldType () {
		// create a string field
		super( "ProcessStepContext"
			 , "PROCESSSTEPCONTEXT"
			 , java.sql.Types.CHAR
			 , true
			 , 36);
	}

}
