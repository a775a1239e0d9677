/*
 * Defines the audit field "ServiceName" as a VARCHAR of size 256, shared by document, error and
 * service-association records.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ServiceNameFieldType extends AuditFieldType {

	public ServiceNameFieldType () {
		// create a string field
		super( "ServiceName"
			 , "SERVICENAME"
			 , java.sql.Types.VARCHAR
			 , true
			 , 256);
	}

}
