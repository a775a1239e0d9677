/*
 * Wraps one IData so it can travel as portable data, stored under the single key REPO_WRAPPER
 * inside a RepoBasicData.
 */
package com.wm.app.repov4.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;

public class RepoBlobWrapper implements IDataPortable {
  
  IData   _data = null;
  
  public static final String REPO_WRAPPER = "$$$REPO_IDATAWRAPPER";
  
  public RepoBlobWrapper() { }
  
  public RepoBlobWrapper(IData data) {
    _data = data;
  }
  
  public void setFromData(IData data) {
    IDataCursor cursor = data.getCursor();
    // If the key is absent the wrapped value is left unchanged.
    if (cursor.first(REPO_WRAPPER)) {
      _data = (IData) cursor.getValue();
    }  
  }

  public IData getAsData() {
    IData data = RepoBasicData.create();
    IDataCursor cursor = data.getCursor();
    cursor.insertAfter(REPO_WRAPPER, _data);
    cursor.destroy();
    return data;
  }
  
  public IData getObject() {
    return _data;
  }      
}
