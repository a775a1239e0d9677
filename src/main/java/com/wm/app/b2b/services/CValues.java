/*
 * Stores key/value pairs in an IData made by IDataFactory, forwarding every cursor and lookup call
 * to it, and keeps beside them six flags (vectors, complex, hasBody, hasChld, hasNil, arrayMaybe)
 * that are only stored and returned. Keys keep insertion order: put replaces the first entry with
 * a matching key or adds one at the end, while append always adds, so a key can appear twice and
 * get then sees only the first.
 */
package com.wm.app.b2b.services;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;

public class CValues implements IData
{
	boolean vectors;
	boolean complex;
	boolean hasBody;
	boolean hasChld;
	boolean hasNil;
	int arrayMaybe;
	IData data;

	public CValues()
	{
		// hasNil and arrayMaybe are not set here, so they start at false and 0.
		setVectors(false);
		setComplex(false);
		setHasBody(false);
		setHasChld(false);
		setData(IDataFactory.create());
	}

	public static IData create()
	{
		return new CValues();
	}

	public int size()
	{
		// Each entry counts, including duplicate keys added through append.
		IDataIndexCursor cursor = getData().getIndexCursor();
		int ret = cursor.count();
		cursor.destroy();
		return ret;
	}

	public IDataCursor getCursor()
	{
		return getData().getCursor();
	}

	public IDataIndexCursor getIndexCursor()
	{
		return getData().getIndexCursor();
	}

	public IDataTreeCursor getTreeCursor()
	{
		return getData().getTreeCursor();
	}

	public IDataHashCursor getHashCursor()
	{
		return getData().getHashCursor();
	}

	public IDataSharedCursor getSharedCursor()
	{
		return getData().getSharedCursor();
	}

	/**
	 * Returns null both when the key is absent and when its first entry holds null, so callers
	 * cannot tell these cases apart.
	 */
	public Object get(String key)
	{
		IDataCursor item = getData().getCursor();
		Object val = null;
		if (item.first(key))
		{
			val = item.getValue();
		}
		item.destroy();
		return val;
	}

	/**
	 * A non-String value such as the Integer 5 comes back as "5" through toString.
	 */
	public String getString(String key)
	{
		Object o = get(key);
		if (o instanceof String)
		{
			return (String) o;
		}
		if (o == null)
		{
			return null;
		}
		return o.toString();
	}

	/**
	 * On a miss the cursor moves to the last entry so the new pair lands at the end; on a hit only
	 * the first matching entry changes and its old value is returned.
	 */
	public Object put(String key, Object value)
	{
		IDataCursor item = getData().getCursor();
		if (!item.first(key))
		{
			item.last();
			item.insertAfter(key, value);
			item.destroy();
			return null;
		}
		Object res = item.getValue();
		item.setValue(value);
		item.destroy();
		return res;
	}

	public void append(String key, Object value)
	{
		IDataCursor item = getData().getCursor();
		item.last();
		item.insertAfter(key, value);
		item.destroy();
	}

	/**
	 * hasNil and arrayMaybe are left out of the printed flags.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer(getData().toString());
		sb.append("vectors=");
		sb.append(isVectors());
		sb.append(" complex=");
		sb.append(isComplex());
		sb.append(" hasBody=");
		sb.append(hasBody());
		sb.append(" hasChld=");
		sb.append(hasChld());
		return sb.toString();
	}

	public void setComplex(boolean complex)
	{
		this.complex = complex;
	}

	public boolean isComplex()
	{
		return complex;
	}

	public void setHasBody(boolean hasBody)
	{
		this.hasBody = hasBody;
	}

	public boolean hasBody()
	{
		return hasBody;
	}

	public void setHasChld(boolean hasChld)
	{
		this.hasChld = hasChld;
	}

	public boolean hasChld()
	{
		return hasChld;
	}

	public void setHasNil(boolean hasNil)
	{
		this.hasNil = hasNil;
	}

	public boolean hasNil()
	{
		return hasNil;
	}

	public void setArrayMaybe(int arrayMaybe)
	{
		this.arrayMaybe = arrayMaybe;
	}

	public int getArrayMaybe()
	{
		return arrayMaybe;
	}

	public void setData(IData data)
	{
		this.data = data;
	}

	public IData getData()
	{
		return data;
	}

	public void setVectors(boolean vectors)
	{
		this.vectors = vectors;
	}

	public boolean isVectors()
	{
		return vectors;
	}

}
