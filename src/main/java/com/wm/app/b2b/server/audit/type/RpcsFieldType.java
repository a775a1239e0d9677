/*
 * Defines the audit field "Rpcs", column "RPCS", as a DECIMAL value of size 10.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class RpcsFieldType extends AuditFieldType {

	public RpcsFieldType () {
		// create a number field
		super( "Rpcs"
			 , "RPCS"
			 , java.sql.Types.DECIMAL
			 , true
			 , 10);
	}

}
