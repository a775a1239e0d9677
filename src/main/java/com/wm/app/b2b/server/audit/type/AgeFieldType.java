/*
 * Defines the audit field "Age", column "AGE", as a DECIMAL value of size 20.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class AgeFieldType extends AuditFieldType {

	public AgeFieldType () {
		// create a number field
		super( "Age"
			 , "AGE"
			 , java.sql.Types.DECIMAL
			 , true
			 , 20);
	}

}
