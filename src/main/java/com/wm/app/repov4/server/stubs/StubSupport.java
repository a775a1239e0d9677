package com.wm.app.repov4.server.stubs;

import com.wm.app.rt.RemoteObjectRef;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * What the server skeletons share: the reply's return value, in which the remote objects go as
 * references.
 */
final class StubSupport
{
    private StubSupport()
    {
    }

    static void putReturn(IData out, Object value)
    {
        IDataCursor c = out.getCursor();
        // "$ret" is the one key under which every skeleton puts its result.
        c.insertAfter("$ret", value);
        c.destroy();
    }

    /**
     * The value as it goes back: a remote object (or an array of them) becomes a reference, an
     * array typed by its interface a reference array (null when empty).
     */
    static Object ref(RemoteObjectServer server, Connection conn, Object value) throws Exception
    {
        // String arrays skip the element walk and go to checkRemoteRef whole.
        if (value instanceof Object[] && !(value instanceof String[]))
        {
            Object[] a = (Object[]) value;
            Class comp = a.getClass().getComponentType();
            // Only arrays typed by an IRemote interface of this package become RemoteObjectRef[].
            // For example, an empty IRemoteRepoServerDirectory[] returns null, but an empty
            // Object[] returns an empty Object[].
            if (comp.isInterface() && comp.getName().startsWith("com.wm.app.repov4.server.IRemote"))
            {
                if (a.length == 0)
                    return null;
                RemoteObjectRef[] r = new RemoteObjectRef[a.length];
                for (int i = 0; i < a.length; i++)
                    r[i] = (RemoteObjectRef) server.checkRemoteRef(conn, a[i]);
                return r;
            }
            // Other arrays keep their length and order, and each element is checked on its own.
            Object[] r = new Object[a.length];
            for (int i = 0; i < a.length; i++)
                r[i] = server.checkRemoteRef(conn, a[i]);
            return r;
        }
        return server.checkRemoteRef(conn, value);
    }
}
