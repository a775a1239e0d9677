/*
 * Holds one real path string and converts it to and from an IData record under the key "realpath",
 * so the link can be rebuilt from data.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.util.RepoBasicData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;

/**
 * Portable symbolic link holding the real path it points to.
 */
public class RepoSymbolicLink implements IDataPortable{

    private String _realPath = null;

    public RepoSymbolicLink(){}

    public RepoSymbolicLink(String realPath){
        _realPath = realPath;
    }

    public String getRealPath(){
        return _realPath;
    }

    public void setFromData(IData data) {
        IDataCursor cursor = data.getCursor();
        // If the record has no "realpath" key, the current path is kept as it was.
        if (cursor.first("realpath")){
            _realPath=(String)cursor.getValue();
        }
        cursor.destroy();
    }

    public IData getAsData(){
        IData data = RepoBasicData.create();
        IDataCursor cursor = data.getCursor();
        // Uses the same key that setFromData reads, so a round trip restores the path.
        cursor.insertAfter("realpath", _realPath);
        cursor.destroy();
        return data;
    }
}
