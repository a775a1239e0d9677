package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServerValueReference;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServerValueReference: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServerValueReference extends RemoteObjectServer
{
    public static void registerServer()
    {
        _register(IRemoteRepoServerValueReference.class, S_IRemoteRepoServerValueReference.class);
    }

    public S_IRemoteRepoServerValueReference(Connection conn)
    {
        // The interface name must match the name the client stub addresses, or getObject0 is never
        // reached.
        super("com.wm.app.repov4.server.IRemoteRepoServerValueReference", conn);
        addMethod("getObject0", new M_getObject0());
    }

    final class M_getObject0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getObject takes no argument, which is why X_IRemoteRepoServerValueReference holds no
            // key array. The result goes back through StubSupport.ref.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerValueReference.this, conn, ((IRemoteRepoServerValueReference) target).getObject()));
        }
    }
}
