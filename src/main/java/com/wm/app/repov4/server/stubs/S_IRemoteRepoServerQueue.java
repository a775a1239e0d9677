/*
 * Exposes an IRemoteRepoServerQueue object to remote callers through six named handlers on one
 * Connection. Each handler reads its arguments from the request IData by the names in
 * X_IRemoteRepoServerQueue, then calls the target. Only the dequeue and getRepoKey handlers write
 * a result into the reply.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServerQueue;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServerQueue: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServerQueue extends RemoteObjectServer
{
    /**
     * Pairs the IRemoteRepoServerQueue interface class with this skeleton class through the
     * inherited _register.
     */
    public static void registerServer()
    {
        _register(IRemoteRepoServerQueue.class, S_IRemoteRepoServerQueue.class);
    }

    public S_IRemoteRepoServerQueue(Connection conn)
    {
        // The name passed up must be the interface's fully qualified name; the handlers later
        // reach the inherited conn field through the outer instance.
        super("com.wm.app.repov4.server.IRemoteRepoServerQueue", conn);
        // Overloaded interface methods get distinct suffixes: enqueue0 is the three-argument form
        // and enqueue1 the two-argument one, and likewise dequeue3 and dequeue4.
        addMethod("enqueue0", new M_enqueue0());
        addMethod("enqueue1", new M_enqueue1());
        addMethod("destroy2", new M_destroy2());
        addMethod("dequeue3", new M_dequeue3());
        addMethod("dequeue4", new M_dequeue4());
        addMethod("getRepoKey5", new M_getRepoKey5());
    }

    final class M_enqueue0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // Positions 0, 1 and 2 of enqueue0_args name the request entries read as type, objName
            // and object.
            String type = (String) _getObject(dc, X_IRemoteRepoServerQueue.enqueue0_args[0]);
            String objName = (String) _getObject(dc, X_IRemoteRepoServerQueue.enqueue0_args[1]);
            Object object = _getObject(dc, X_IRemoteRepoServerQueue.enqueue0_args[2]);
            // The request cursor is released once every argument is read, before the target is
            // called.
            dc.destroy();
            ((IRemoteRepoServerQueue) target).enqueue(type, objName, object);
        }
    }

    final class M_enqueue1 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String type = (String) _getObject(dc, X_IRemoteRepoServerQueue.enqueue1_args[0]);
            Object object = _getObject(dc, X_IRemoteRepoServerQueue.enqueue1_args[1]);
            dc.destroy();
            ((IRemoteRepoServerQueue) target).enqueue(type, object);
        }
    }

    final class M_destroy2 implements RemoteMethod
    {
        /**
         * destroy takes no arguments, so no request cursor is opened and nothing goes into out.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServerQueue) target).destroy();
        }
    }

    final class M_dequeue3 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String type = (String) _getObject(dc, X_IRemoteRepoServerQueue.dequeue3_args[0]);
            String objName = (String) _getObject(dc, X_IRemoteRepoServerQueue.dequeue3_args[1]);
            // The timeout is accepted as any Number and widened with longValue, so an Integer 500
            // arrives as 500L.
            long timeout = ((Number) _getObject(dc, X_IRemoteRepoServerQueue.dequeue3_args[2])).longValue();
            dc.destroy();
            // The dequeued value is passed through StubSupport.ref with this skeleton and its
            // connection before putReturn stores it in the reply.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerQueue.this, conn, ((IRemoteRepoServerQueue) target).dequeue(type, objName, timeout)));
        }
    }

    final class M_dequeue4 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String type = (String) _getObject(dc, X_IRemoteRepoServerQueue.dequeue4_args[0]);
            long timeout = ((Number) _getObject(dc, X_IRemoteRepoServerQueue.dequeue4_args[1])).longValue();
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerQueue.this, conn, ((IRemoteRepoServerQueue) target).dequeue(type, timeout)));
        }
    }

    final class M_getRepoKey5 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getRepoKey needs no arguments; its result takes the same ref-then-putReturn path as
            // dequeue.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerQueue.this, conn, ((IRemoteRepoServerQueue) target).getRepoKey()));
        }
    }
}
