/*
 * Exposes an IRemoteRepoServerSharedCursor object to remote callers by registering twenty-three
 * named handlers on one Connection. Each handler that takes arguments opens a cursor on the
 * request and reads the entries named in X_IRemoteRepoServerSharedCursor. It destroys that cursor,
 * then calls the matching method on the target. Results leave the handler in one of two ways:
 * boolean answers are boxed straight into the reply, while object answers such as values, keys and
 * cursor clones first pass through StubSupport.ref with this skeleton and its connection. The void
 * operations write nothing to the reply.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServerSharedCursor;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServerSharedCursor: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServerSharedCursor extends RemoteObjectServer
{
    public static void registerServer()
    {
        // Pairs the IRemoteRepoServerSharedCursor interface class with this skeleton class through
        // the inherited _register.
        _register(IRemoteRepoServerSharedCursor.class, S_IRemoteRepoServerSharedCursor.class);
    }

    public S_IRemoteRepoServerSharedCursor(Connection conn)
    {
        // The name passed up must be the interface's fully qualified name; conn, used by the
        // handlers, is inherited from RemoteObjectServer.
        super("com.wm.app.repov4.server.IRemoteRepoServerSharedCursor", conn);
        // Each suffix, 0 to 22, follows registration order and is part of the remote method name,
        // so adding or reordering an entry changes the names remote callers must use.
        addMethod("getValue0", new M_getValue0());
        // next1 is the one-string form taking keys and next2 the two-string form taking startKey
        // and endKey; previous5 and previous6 split the same way.
        addMethod("next1", new M_next1());
        addMethod("next2", new M_next2());
        addMethod("destroy3", new M_destroy3());
        addMethod("getKey4", new M_getKey4());
        addMethod("previous5", new M_previous5());
        addMethod("previous6", new M_previous6());
        addMethod("delete7", new M_delete7());
        addMethod("setValue8", new M_setValue8());
        addMethod("insertAfter9", new M_insertAfter9());
        // first10 is the keys form and first11 the startKey and endKey form.
        addMethod("first10", new M_first10());
        addMethod("first11", new M_first11());
        addMethod("getCursorClone12", new M_getCursorClone12());
        addMethod("getValueReference13", new M_getValueReference13());
        addMethod("hasMoreData14", new M_hasMoreData14());
        addMethod("home15", new M_home15());
        addMethod("insertBefore16", new M_insertBefore16());
        addMethod("insertDataAfter17", new M_insertDataAfter17());
        addMethod("insertDataBefore18", new M_insertDataBefore18());
        // The order is reversed here: last19 is the startKey and endKey form and last20 the
        // one-string keys form.
        addMethod("last19", new M_last19());
        addMethod("last20", new M_last20());
        addMethod("setKey21", new M_setKey21());
        addMethod("getRepoKey22", new M_getRepoKey22());
    }

    final class M_getValue0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // Most handlers read a keys string from position 0 of their argument array and pass it
            // as the first parameter of the target call.
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.getValue0_args[0]);
            dc.destroy();
            // The value may be any object, so it goes through StubSupport.ref with this skeleton
            // and its connection before putReturn stores it.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).getValue(keys)));
        }
    }

    final class M_next1 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.next1_args[0]);
            dc.destroy();
            // The boolean answer is boxed as Boolean.TRUE or Boolean.FALSE and stored without
            // StubSupport.ref, as in every other boolean handler here.
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).next(keys) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_next2 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // Position 0 of next2_args holds the start key and position 1 the end key, matching
            // the order of the two parameters of next.
            String startKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.next2_args[0]);
            String endKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.next2_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).next(startKey, endKey) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_destroy3 implements RemoteMethod
    {
        /**
         * destroy takes no arguments, so no request cursor is opened and the reply stays empty.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServerSharedCursor) target).destroy();
        }
    }

    final class M_getKey4 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.getKey4_args[0]);
            dc.destroy();
            // The key returned is wrapped through StubSupport.ref like the results of getValue.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).getKey(keys)));
        }
    }

    final class M_previous5 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.previous5_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).previous(keys) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_previous6 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String startKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.previous6_args[0]);
            String endKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.previous6_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).previous(startKey, endKey) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_delete7 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.delete7_args[0]);
            dc.destroy();
            // delete reports its outcome as a boxed boolean in the reply.
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).delete(keys) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_setValue8 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.setValue8_args[0]);
            // The value entry is read as a plain Object with no cast and handed to setValue
            // unchanged; nothing is returned.
            Object value = _getObject(dc, X_IRemoteRepoServerSharedCursor.setValue8_args[1]);
            dc.destroy();
            ((IRemoteRepoServerSharedCursor) target).setValue(keys, value);
        }
    }

    final class M_insertAfter9 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertAfter9_args[0]);
            String key = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertAfter9_args[1]);
            // insertAfter reads three entries in order: keys, the new key and its value, then
            // returns nothing.
            Object value = _getObject(dc, X_IRemoteRepoServerSharedCursor.insertAfter9_args[2]);
            dc.destroy();
            ((IRemoteRepoServerSharedCursor) target).insertAfter(keys, key, value);
        }
    }

    final class M_first10 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.first10_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).first(keys) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_first11 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String startKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.first11_args[0]);
            String endKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.first11_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).first(startKey, endKey) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_getCursorClone12 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getCursorClone needs no arguments; the clone it returns is passed through
            // StubSupport.ref before being stored in the reply.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).getCursorClone()));
        }
    }

    final class M_getValueReference13 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.getValueReference13_args[0]);
            dc.destroy();
            // The reference from getValueReference takes the same ref-then-putReturn path as the
            // other object results.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).getValueReference(keys)));
        }
    }

    final class M_hasMoreData14 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.hasMoreData14_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).hasMoreData(keys) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_home15 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.home15_args[0]);
            // home returns nothing, so the reply is left untouched after the call.
            dc.destroy();
            ((IRemoteRepoServerSharedCursor) target).home(keys);
        }
    }

    final class M_insertBefore16 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertBefore16_args[0]);
            String key = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertBefore16_args[1]);
            Object value = _getObject(dc, X_IRemoteRepoServerSharedCursor.insertBefore16_args[2]);
            // insertBefore reads the same three entries as insertAfter, keys, key and value, and
            // is also void.
            dc.destroy();
            ((IRemoteRepoServerSharedCursor) target).insertBefore(keys, key, value);
        }
    }

    final class M_insertDataAfter17 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertDataAfter17_args[0]);
            String key = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertDataAfter17_args[1]);
            dc.destroy();
            // Unlike insertAfter, insertDataAfter takes no value and returns an object, which goes
            // through StubSupport.ref into the reply.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).insertDataAfter(keys, key)));
        }
    }

    final class M_insertDataBefore18 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertDataBefore18_args[0]);
            String key = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.insertDataBefore18_args[1]);
            dc.destroy();
            // insertDataBefore mirrors insertDataAfter: two strings in, one object result wrapped
            // through StubSupport.ref.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).insertDataBefore(keys, key)));
        }
    }

    final class M_last19 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String startKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.last19_args[0]);
            String endKey = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.last19_args[1]);
            dc.destroy();
            // Start and end keys are read from positions 0 and 1 of last19_args, the reverse of
            // the first10 and first11 layout in suffix terms.
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).last(startKey, endKey) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_last20 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.last20_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, (((IRemoteRepoServerSharedCursor) target).last(keys) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_setKey21 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String keys = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.setKey21_args[0]);
            String key = (String) _getObject(dc, X_IRemoteRepoServerSharedCursor.setKey21_args[1]);
            // setKey reads the keys string and the new key, then returns nothing.
            dc.destroy();
            ((IRemoteRepoServerSharedCursor) target).setKey(keys, key);
        }
    }

    final class M_getRepoKey22 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getRepoKey needs no arguments, and its result takes the same ref-then-putReturn path
            // as the other object results.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerSharedCursor.this, conn, ((IRemoteRepoServerSharedCursor) target).getRepoKey()));
        }
    }
}
