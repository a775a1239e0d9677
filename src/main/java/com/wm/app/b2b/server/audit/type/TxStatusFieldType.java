/*
 * Defines the audit field "TxStatus" as a DECIMAL of size 2, the first field of both transaction
 * record types.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class TxStatusFieldType extends AuditFieldType {

	public TxStatusFieldType () {
		// create a number field
		super( "TxStatus"
			 , "TXSTATUS"
			 , java.sql.Types.DECIMAL
			 , false
			 , 2);
	}

}
