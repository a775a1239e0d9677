/*
 * Defines the audit field "ServiceStack" as a VARCHAR of size 2000, the last field of
 * ErrorRecordType.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ServiceStackFieldType extends AuditFieldType {

	public ServiceStackFieldType () {
		// create a string field
		super( "ServiceStack"
			 , "SERVICESTACK"
			 , java.sql.Types.VARCHAR
			 , true
			 , 2000);
	}

}
