package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/**
 * A session's connection to a remote server alias, kept in the session under "$rcSession" by
 * alias. Its state (alias and the remote session) travels as IData when the session is stored in
 * the cluster's session cache.
 */
public class RemoteConnection implements IDataCodable {

    private String alias;
    private String remoteSessionId;

    public RemoteConnection() {
    }

    public RemoteConnection(String alias, String remoteSessionId) {
        this.alias = alias;
        this.remoteSessionId = remoteSessionId;
    }

    public String getAlias() {
        return alias;
    }

    public String getRemoteSessionId() {
        return remoteSessionId;
    }

    /**
     * The keys written here must match the ones setIData reads, or the state is lost when the
     * session is restored.
     */
    public IData getIData() {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        IDataUtil.put(c, "alias", alias);
        IDataUtil.put(c, "remoteSessionId", remoteSessionId);
        c.destroy();
        return data;
    }

    public void setIData(IData data) {
        // A null IData leaves the alias and remote session as they were.
        if (data == null) return;
        IDataCursor c = data.getCursor();
        alias = IDataUtil.getString(c, "alias");
        remoteSessionId = IDataUtil.getString(c, "remoteSessionId");
        c.destroy();
    }
}
