/*
 * Defines the audit field "Resubmittable" as a CHAR of size 1, a single fixed-length character
 * column.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ResubmittableFieldType extends AuditFieldType {

	public ResubmittableFieldType () {
		// create a fixed-length string field
		super( "Resubmittable"
			 , "RESUBMITTABLE"
			 , java.sql.Types.CHAR
			 , true
			 , 1);
	}

}
