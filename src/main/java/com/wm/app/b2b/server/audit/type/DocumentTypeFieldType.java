/*
 * Defines the audit field "DocumentType" as a VARCHAR of size 256, the first field of
 * DocumentRecordType.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class DocumentTypeFieldType extends AuditFieldType {

	public DocumentTypeFieldType () {
		// create a string field
		super( "DocumentType"
			 , "DOCUMENTTYPE"
			 , java.sql.Types.VARCHAR
			 , true
			 , 256);
	}

}
