/*
 * Defines the BLOB audit field "Pipeline" with size 0; file readers leave BLOB fields out of their
 * entries.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class PipelineFieldType extends AuditFieldType {

	public PipelineFieldType () {
		// create a binary field
		super( "Pipeline"
			 , "PIPELINE"
			 , java.sql.Types.BLOB
			 , true
			 , 0);
	}

}
