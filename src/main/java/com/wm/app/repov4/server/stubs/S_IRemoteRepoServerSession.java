/*
 * Serves an IRemoteRepoServerSession object to remote callers: registerServer pairs the interface
 * with this skeleton, and each instance bound to a Connection registers five named handlers. Only
 * getRemoteRootDirectory reads an argument from the request. getRemoteRootDirectory and isLoggedOn
 * write a result to the reply, while commit, rollback and logoff only call the target.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServerSession;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServerSession: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServerSession extends RemoteObjectServer
{
    public static void registerServer()
    {
        _register(IRemoteRepoServerSession.class, S_IRemoteRepoServerSession.class);
    }

    public S_IRemoteRepoServerSession(Connection conn)
    {
        super("com.wm.app.repov4.server.IRemoteRepoServerSession", conn);
        // Suffixes run 0 to 4 in registration order and are part of each remote method name.
        addMethod("getRemoteRootDirectory0", new M_getRemoteRootDirectory0());
        addMethod("commit1", new M_commit1());
        addMethod("rollback2", new M_rollback2());
        addMethod("logoff3", new M_logoff3());
        addMethod("isLoggedOn4", new M_isLoggedOn4());
    }

    final class M_getRemoteRootDirectory0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // If the flag entry comes back null, unboxing throws NullPointerException rather than
            // defaulting to false.
            boolean fRegChange = ((Boolean) _getObject(dc, X_IRemoteRepoServerSession.getRemoteRootDirectory0_args[0])).booleanValue();
            dc.destroy();
            // The directory returned is passed through StubSupport.ref with this skeleton and its
            // connection before it goes into the reply.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSession.this, conn, ((IRemoteRepoServerSession) target).getRemoteRootDirectory(fRegChange)));
        }
    }

    final class M_commit1 implements RemoteMethod
    {
        /**
         * commit, rollback and logoff take no arguments and return nothing, so none opens a cursor
         * or writes to out.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServerSession) target).commit();
        }
    }

    final class M_rollback2 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServerSession) target).rollback();
        }
    }

    final class M_logoff3 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServerSession) target).logoff();
        }
    }

    final class M_isLoggedOn4 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // A boolean result is boxed as Boolean.TRUE or Boolean.FALSE and put in the reply
            // directly, without going through StubSupport.ref.
            StubSupport.putReturn(out, (((IRemoteRepoServerSession) target).isLoggedOn() ? Boolean.TRUE : Boolean.FALSE));
        }
    }
}
