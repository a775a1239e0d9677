/*
 * Carries what is needed to rerun a service: the audit context stacks, the user, the service name,
 * the input pipeline and the system data record. It converts to and from IData under the six
 * RESUBMIT_* keys. The ValuesCodable methods go through the same two conversions, so getAsData and
 * setFromData must stay in step for stored messages to read back.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.data.IDataUtil;
import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

public class ResubmitData implements IDataPortable, ValuesCodable {
	// ----------------------------------------------------------------------------
	// Public Constants
	// ----------------------------------------------------------------------------
	public static final String RESUBMIT_USERNAME      = "userName";
	public static final String RESUBMIT_SERVICENAME   = "serviceName";
	public static final String RESUBMIT_PIPELINE      = "pipeline";
	public static final String RESUBMIT_SYSTEMDATA    = "systemData";
	public static final String RESUBMIT_AUDITCONTEXT  = "auditContext";
	/**
	 * These strings are the stored key names, so records written under old names would no longer
	 * be read back by setFromData.
	 */
	public static final String RESUBMIT_AUDITEDCONTEXT   = "auditedContext";


	// ----------------------------------------------------------------------------
	// Allocate data fields
	// ----------------------------------------------------------------------------
	String 		_auditContexts[] = null;
	/**
	 * This stays null when the object is built with the five-argument constructor.
	 */
	String		_auditedContexts[] = null;
	String      _user = null;
	String      _service_name = null;
	IData       _pipeline = null;
	IData       _system_data = null;

	public ResubmitData()
	{
	}

	public ResubmitData(String[] auditContexts, String user, String service_name, IData pipeline, IData systemData)
	{
		// No audited context stack is known here, so null is passed for it.
		this(auditContexts,null,user,service_name,pipeline,systemData);
	}
	
	// ----------------------------------------------------------------------------
	// Constructor
	// ----------------------------------------------------------------------------
	public ResubmitData(String[] auditContexts, String[] auditedContexts, String user, String service_name, IData pipeline, IData systemData) {
		_auditContexts = auditContexts;
		_auditedContexts = auditedContexts;
		_user = user;
		_service_name = service_name;
		_pipeline = pipeline;
		_system_data = systemData;
	}

	public IData getAsData() {
		// Each row is a key/value pair, and setFromData reads the same six keys.
		Object resubData[][] = {
				{ RESUBMIT_AUDITCONTEXT ,_auditContexts },
				{ RESUBMIT_AUDITEDCONTEXT, _auditedContexts},
				{ RESUBMIT_USERNAME     , _user },
				{ RESUBMIT_SERVICENAME  , _service_name },
				{ RESUBMIT_PIPELINE      , _pipeline },
				{ RESUBMIT_SYSTEMDATA           , _system_data },
			};

		return IDataFactory.create(resubData);

	}

	public void setFromData(IData data)
		{
			// The argument must not be null, since getCursor is called on it directly.
			IDataCursor cur = data.getCursor();

			// A missing key leaves the field null, while a value of another type makes the cast
			// throw ClassCastException.
			_auditContexts = (String[])IDataUtil.get(cur, RESUBMIT_AUDITCONTEXT);
			_auditedContexts = (String[])IDataUtil.get(cur, RESUBMIT_AUDITEDCONTEXT);
			_user 	   = IDataUtil.getString(cur, RESUBMIT_USERNAME);
			_service_name  = IDataUtil.getString(cur, RESUBMIT_SERVICENAME);
			_pipeline      = (IData) IDataUtil.get(cur, RESUBMIT_PIPELINE);
			_system_data    = (IData) IDataUtil.get(cur, RESUBMIT_SYSTEMDATA);

			cur.destroy();
		}

	// ----------------------------------------------------------------------------
	// ValuesCodable interface methods
	// ----------------------------------------------------------------------------

	public Values getValues() {
		// The coder receives the same IData that getAsData builds, wrapped as Values.
		return Values.use(getAsData());
	}

	public void setValues( Values vals ) {
		setFromData(vals.getIData());
	}
}
