/*
 * Stand-in for the maker's collection helpers: typed read access to the top-level keys of an
 * IData (a null IData reads as empty).
 */
package com.zallador.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

public class IDataMap {
	private final IData _idata;

	public IDataMap(IData idata) {
		_idata = idata;
	}

	public IData getIData() {
		return _idata;
	}

	public Object get(String key) {
		if (_idata == null) {
			return null;
		}
		IDataCursor c = _idata.getCursor();
		try {
			return IDataUtil.get(c, key);
		} finally {
			c.destroy();
		}
	}

	/** The value's text form, or null when the key is missing. */
	public String getAsString(String key) {
		Object o = get(key);
		return (o == null) ? null : o.toString();
	}

	public IData getAsIData(String key) {
		Object o = get(key);
		return (o instanceof IData) ? (IData) o : null;
	}

	/** An IData array value, a single IData as a one-element array, else null. */
	public IData[] getAsIDataArray(String key) {
		Object o = get(key);
		if (o instanceof IData[]) {
			return (IData[]) o;
		}
		if (o instanceof IData) {
			return new IData[] { (IData) o };
		}
		return null;
	}
}
