/*
 * Defines the audit field "PipelineFlag" as a DECIMAL of size 1, a one-digit numeric column.
 */
package com.wm.app.b2b.server.audit.type;

import com.wm.app.audit.impl.AuditFieldType;

public class PipelineFlagFieldType extends AuditFieldType {

	public PipelineFlagFieldType () {
		// create a number field
		super( "PipelineFlag"
			 , "PIPELINEFLAG"
			 , java.sql.Types.DECIMAL
			 , true
			 , 1);
	}

}
