/*
 * Captures parts of an invocation's state into an IData record, and later loads such a record into
 * another invocation's state. createSystemData reads the incoming envelope and the protocol
 * properties from the InvokeState passed to the constructor. updateSystemData reads the same keys
 * back, but only when the stored version string matches. It then installs the envelope and a new
 * ResubmitProtocolInfoImpl filled from the saved properties. Both directions depend on the shared
 * key names "system_data_version", "envelope_data", "protocol_id" and "protocol_data".
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class AuditSystemData
{
	protected InvokeState _invoke_state;

	public static final String _SYSTEM_DATA_VERSION_60 = "1.0";

	public AuditSystemData(InvokeState state) 
	{
		_invoke_state = state;
	}

	public IData createSystemData()
	{
		IData system_data = IDataFactory.create();
		IDataCursor system_data_cur = system_data.getCursor();

		system_data_cur.insertAfter("system_data_version", _SYSTEM_DATA_VERSION_60);

		String business_context = null; 

		IData env_data = _invoke_state.getIncomingMsgEnvelope();
		if (env_data != null)
		{
			system_data_cur.insertAfter( "envelope_data" , env_data );
		}

		ProtocolInfoIf protocol_info = _invoke_state.getProtocolInfoIf();
		if (protocol_info != null)
		{
			String[] protocol_prop = protocol_info.getProtocolPropertyList();

			if (protocol_prop != null)
			{

				IData protocol_data = IDataFactory.create();
				IDataCursor protocol_data_cursor = protocol_data.getCursor();
	
				int protocol_id = _invoke_state.getProtocolID();
				// The protocol id is stored as a decimal string, and only when a property list
				// exists; with no protocol info the record has no "protocol_id" or "protocol_data"
				// key.
				system_data_cur.insertAfter("protocol_id", new Integer(protocol_id).toString());

				for(int index=0;index<protocol_prop.length;index++)
				{
					Object value = protocol_info.getProtocolProperty( protocol_prop[index]);
					protocol_data_cursor.insertAfter(protocol_prop[index], value);
				}
				system_data_cur.insertAfter("protocol_data", protocol_data);
			}
		}

		system_data_cur.destroy();	

		return system_data;
	}

	public void updateSystemData(IData system_data)
	{
		if (system_data == null)
			return;

		IDataCursor system_data_cursor = system_data.getCursor();

		String version = IDataUtil.getString(system_data_cursor, "system_data_version");

		// A record with no version, or with any other version, is ignored entirely and the state
		// is left unchanged.
		if (version != null && version.equals(_SYSTEM_DATA_VERSION_60))
		{
			IData envelope_data = IDataUtil.getIData(system_data_cursor, "envelope_data");
			if (envelope_data != null)
			{
				_invoke_state.setIncomingMsgEnvelope(envelope_data);
			}

			int protocol_id = 0;
			String protocol_id_string = IDataUtil.getString(system_data_cursor, "protocol_id");
			if (protocol_id_string!=null)
			{
				// A stored value that is not a decimal integer makes Integer.valueOf throw
				// NumberFormatException, and the envelope may already have been set when that
				// happens.
				protocol_id = Integer.valueOf(protocol_id_string).intValue();
			}
			IData protocol_data = IDataUtil.getIData(system_data_cursor, "protocol_data");
			// A missing "protocol_data" still leads to an empty protocol info object that replaces
			// the current one.
			updateProtocolData(protocol_id, protocol_data);
		}
	}

	public void updateProtocolData(int protocol_id, IData protocol_data)
	{
		ResubmitProtocolInfoImpl resubmit_prtcl_impl = new ResubmitProtocolInfoImpl();

		// set protocol properties in resubmit_prtcl_impl
		setProtocolProperties(resubmit_prtcl_impl, protocol_data);

		_invoke_state.setProtocolInfoIf(resubmit_prtcl_impl);
	}

	public void setProtocolProperties(ResubmitProtocolInfoImpl protocol_obj, IData protocol_data)
	{
		if (protocol_obj == null || protocol_data == null)
			return ;

		IDataCursor data_cursor = protocol_data.getCursor();
		 
		// The cursor starts before the first entry, and each next() moves to the following
		// key/value pair, which is copied as it stands.
		while(data_cursor.next())
		{
			protocol_obj.setProtocolProperty(data_cursor.getKey(), data_cursor.getValue());
		}
	}

}
