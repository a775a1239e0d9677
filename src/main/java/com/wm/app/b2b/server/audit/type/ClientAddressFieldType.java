/*
 * Defines an audit field with source "ClientID" and column "CLIENTADDRESS", as a VARCHAR of size
 * 64.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class ClientAddressFieldType extends AuditFieldType {

	public ClientAddressFieldType () {
		// create a string field
		super( "ClientID"
			 , "CLIENTADDRESS"
			 , java.sql.Types.VARCHAR
			 , true
			 , 64);
	}

}
