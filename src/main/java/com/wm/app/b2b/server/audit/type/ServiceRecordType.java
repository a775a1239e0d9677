package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

//
// This class describes an auditing record type, including its fields.
//
public class ServiceRecordType extends WmAuditRecordType {
	
	// these are the indices of the columnar fields (which are
	// referenced by a value from the calling API); once initialized,
	// otherwise treated as a constant
	public static int USERID_IDX       = 1;
	/**
	 * Position 0 in flds is the custom context ID field and has no constant. Every constant must
	 * match its field's position in flds, so USERID is 1 and AUDITEDPARENTID is 11.
	 */
	public static int RESUBMITTABLE_IDX = 2;
	public static int DURATION_IDX  = 3;
	public static int SERVICENAME_IDX  = 4;
	public static int STATUS_IDX       = 5;
	public static int ERRORMESSAGE_IDX = 6;
	public static int PIPELINE_IDX     = 7;
	public static int PIPELINEFLAG_IDX = 8;
	public static int SYSTEMDATA_IDX   = 9;
	public static int SYSTEMDATAFLAG_IDX   = 10;
	public static int AUDITEDPARENTID_IDX = 11;

	// get an instance of the component type manager (used to create 
	// fields which belong in the record type)
	private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
	
	// list of the fields that belong in this record
	private static IWmAuditFieldType[] flds = {
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.CustomContextIDFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.UserIdFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ResubmittableFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.DurationFieldType"),	
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ServiceNameFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.StatusFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.PipelineFlagFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SystemDataFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.SystemDataFlagFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.AuditedParentContextIDFieldType") };
	
	/**
	 * flds is built once at class load through mgr, which must stay declared first. Every instance
	 * registers the same field array under WMSERVICE.
	 */
	public ServiceRecordType() {
		// create a type with a known (but unique) name, and
		// register the fields comprising this record with it
		super("WMSERVICE", flds);
	}

}
