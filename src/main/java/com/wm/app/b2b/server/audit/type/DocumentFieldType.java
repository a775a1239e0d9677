/*
 * Defines the BLOB audit field "Document" with size 0; AuditLogFileReader skips BLOB fields when
 * building its entries.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class DocumentFieldType extends AuditFieldType {

	public DocumentFieldType () {
		// create a binary field
		super( "Document"
			 , "DOCUMENT"
			 , java.sql.Types.BLOB
			 , true
			 , 0);
	}

}
