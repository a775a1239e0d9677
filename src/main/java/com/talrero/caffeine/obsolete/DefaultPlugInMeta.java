/*
 * Wraps plug-in metadata held in an IData, passes each cursor request straight to it and adds a
 * get that looks up one key.
 */
package com.talrero.caffeine.obsolete;

import com.talrero.caffeine.api.extension.PlugInMeta;
import com.talrero.caffeine.extension.PluginMetadataKeys;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;

public class DefaultPlugInMeta implements PlugInMeta
{
	private IData _theData;

	public static PluginMetadataKeys KEYS = PlugInMeta.KEYS;

	public DefaultPlugInMeta(IData somePlugInMetaData)
	{
		_theData = somePlugInMetaData;
	}

	public IDataCursor getCursor()
	{
		return _theData.getCursor();
	}

	public IDataSharedCursor getSharedCursor()
	{
		return _theData.getSharedCursor();
	}

	public IDataIndexCursor getIndexCursor()
	{
		return _theData.getIndexCursor();
	}

	public IDataTreeCursor getTreeCursor()
	{
		return _theData.getTreeCursor();
	}

	public IDataHashCursor getHashCursor()
	{
		return _theData.getHashCursor();
	}
	
	public Object get(String aKeyConstant)
	{
		IDataCursor idc = getCursor();

		// The value is read before destroy is called on the cursor.
		if(idc.first(aKeyConstant))
		{
			Object o = idc.getValue();
			idc.destroy();
			return o;
		}
		// A missing key and a key stored with a null value both give null.
		return null;
	}
}
