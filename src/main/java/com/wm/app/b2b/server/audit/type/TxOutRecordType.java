package com.wm.app.b2b.server.audit.type;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;

//
// This class describes an auditing record type, including its fields.
//
public class TxOutRecordType extends WmAuditRecordType {

	// these are the indices of the columnar fields (which are
	// referenced by a value from the calling API); once initialized,
	// otherwise treated as a constant
	public static int TXSTATUS_IDX     = 0;
	/**
	 * Each index is the field's position in flds (TXSTATUS_IDX 0). Reordering flds without
	 * changing these puts values in the wrong field.
	 */
	public static int FULLMESSAGE_IDX  = 1;
	public static int ERRORMESSAGE_IDX = 2;

	// get an instance of the component type manager (used to create 
	// fields which belong in the record type)
	private static IWmAuditTypeManager mgr = WmAuditingComponent.getTypeManager();
	
	// list of the fields that belong in this record
	private static IWmAuditFieldType[] flds = {
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.TxStatusFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.FullMessageFieldType"),
		mgr.getAuditFieldType("com.wm.app.b2b.server.audit.type.ErrorMessageFieldType") };

	/**
	 * mgr must stay declared above flds. WMTXIN uses the same fields; only the name WMTXOUT tells
	 * the records apart.
	 */
	public TxOutRecordType() {
		// create a type with a known (but unique) name, and
		// register the fields comprising this record with it
		super("WMTXOUT", flds);
	}

}
