/*
 * Holds protocol properties in a Values map so that a resubmitted invocation can report them;
 * setting always succeeds and replaces any earlier value under the same name, and no response
 * properties are returned.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.util.Values;

public class ResubmitProtocolInfoImpl implements ProtocolInfoIf
{
	Values	gProp			= null;

	public ResubmitProtocolInfoImpl()
	{
		super();	
		gProp = new Values();

	}

	public Object getProtocolProperty(String p)
	{
		return gProp.get(p);
	}

	public boolean setProtocolProperty(String p, String v)
	{
		return setProtocolProperty(p, (Object)v);
	}

	public boolean setProtocolProperty(String p, Object v)
	{
		gProp.put(p, v);
		return true;
	}

	public String[] getProtocolPropertyList() 
	{
		return gProp.getValueKeys();
	}

	public IData getResponseProtocolProperties()
	{
		return null;
	}
	
}
