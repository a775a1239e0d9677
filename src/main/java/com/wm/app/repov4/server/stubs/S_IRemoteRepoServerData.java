package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServerData;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServerData: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServerData extends RemoteObjectServer
{
    public static void registerServer()
    {
        _register(IRemoteRepoServerData.class, S_IRemoteRepoServerData.class);
    }

    public S_IRemoteRepoServerData(Connection conn)
    {
        // The name passed up must equal the fully qualified name of IRemoteRepoServerData. Each
        // method name carries its position in this list as a numeric suffix.
        super("com.wm.app.repov4.server.IRemoteRepoServerData", conn);
        addMethod("getSharedCursor0", new M_getSharedCursor0());
        addMethod("getRepoKey1", new M_getRepoKey1());
    }

    final class M_getSharedCursor0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // S_IRemoteRepoServerData.this is spelled out because plain this here is the
            // RemoteMethod. The request is never read because getSharedCursor takes no arguments.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerData.this, conn, ((IRemoteRepoServerData) target).getSharedCursor()));
        }
    }

    final class M_getRepoKey1 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerData.this, conn, ((IRemoteRepoServerData) target).getRepoKey()));
        }
    }
}
