/*
 * Defines the audit field "SessionState" as a DECIMAL of size 2, passing false like SessionID and
 * TxStatus.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class SessionStateFieldType extends AuditFieldType {

	public SessionStateFieldType () {
		// create a number field
		super( "SessionState"
			 , "SESSIONSTATE"
			 , java.sql.Types.DECIMAL
			 , false
			 , 2);
	}

}
