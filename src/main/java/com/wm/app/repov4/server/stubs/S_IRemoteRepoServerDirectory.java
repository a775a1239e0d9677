/*
 * Serves calls on one IRemoteRepoServerDirectory object that arrive over a Connection by
 * registering one handler per interface method with the inherited RemoteObjectServer machinery.
 * The constructor registers thirty-five handlers, each under the interface method name plus a
 * numeric suffix that follows registration order. A handler that takes arguments opens a cursor on
 * the request IData and pulls each argument with _getObject, using an entry of the matching args
 * array in X_IRemoteRepoServerDirectory. It then releases the cursor and only after that calls the
 * target. Object results go back through StubSupport.ref together with this skeleton and its
 * connection, boolean and int results are boxed and stored directly with StubSupport.putReturn,
 * and void methods leave the reply untouched.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServerDirectory: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServerDirectory extends RemoteObjectServer
{
    /**
     * Static hook that pairs the IRemoteRepoServerDirectory interface class with this skeleton
     * class through the inherited _register; it creates no instance, since instances are made per
     * connection by the constructor.
     */
    public static void registerServer()
    {
        _register(IRemoteRepoServerDirectory.class, S_IRemoteRepoServerDirectory.class);
    }

    /**
     * One skeleton is built per connection; conn goes to the superclass and is the same conn the
     * handlers later hand to StubSupport.ref when they wrap object results.
     */
    public S_IRemoteRepoServerDirectory(Connection conn)
    {
        // The string spells the interface's fully qualified name as a literal rather than deriving
        // it from IRemoteRepoServerDirectory.class, so it will not follow a rename or move of the
        // interface on its own.
        super("com.wm.app.repov4.server.IRemoteRepoServerDirectory", conn);
        // Each key is the interface method name followed by its position in this list, 0 through
        // 34, and the same key prefixes the args array the handler reads, for example getValue0
        // reads getValue0_args; a key changed here must change on the calling side as well.
        addMethod("getValue0", new M_getValue0());
        addMethod("get1", new M_get1());
        addMethod("next2", new M_next2());
        addMethod("destroy3", new M_destroy3());
        addMethod("containsKey4", new M_containsKey4());
        addMethod("getKey5", new M_getKey5());
        addMethod("delete6", new M_delete6());
        addMethod("insert7", new M_insert7());
        addMethod("createDirectory8", new M_createDirectory8());
        addMethod("rename9", new M_rename9());
        addMethod("update10", new M_update10());
        addMethod("createDirectories11", new M_createDirectories11());
        addMethod("createData12", new M_createData12());
        addMethod("createQueue13", new M_createQueue13());
        addMethod("createLink14", new M_createLink14());
        addMethod("deleteLink15", new M_deleteLink15());
        addMethod("isLink16", new M_isLink16());
        addMethod("getDirectory17", new M_getDirectory17());
        addMethod("getAllDirectories18", new M_getAllDirectories18());
        addMethod("getAllContainers19", new M_getAllContainers19());
        addMethod("getQueue20", new M_getQueue20());
        addMethod("getValueReference21", new M_getValueReference21());
        addMethod("getAllEntryKeys22", new M_getAllEntryKeys22());
        addMethod("getAllEntryElements23", new M_getAllEntryElements23());
        addMethod("hasMoreData24", new M_hasMoreData24());
        addMethod("getDirectoryClone25", new M_getDirectoryClone25());
        addMethod("getRepoKey26", new M_getRepoKey26());
        addMethod("incrementVersion27", new M_incrementVersion27());
        addMethod("getVersion28", new M_getVersion28());
        addMethod("getCurrentVersion29", new M_getCurrentVersion29());
        addMethod("getOldestVersion30", new M_getOldestVersion30());
        addMethod("getAsVersion31", new M_getAsVersion31());
        addMethod("getAsRelativeVersion32", new M_getAsRelativeVersion32());
        addMethod("deleteOldestVersion33", new M_deleteOldestVersion33());
        addMethod("inTransaction34", new M_inTransaction34());
    }

    /**
     * Handles getValue, which takes one String and returns an object; the pattern of its steps
     * below is shared by every handler that reads arguments.
     */
    final class M_getValue0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // _getObject looks up the value for the first entry of getValue0_args; the String cast
            // lets a null value through unchanged but throws ClassCastException for any other
            // type, and that exception leaves invoke because invoke declares throws Exception.
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getValue0_args[0]);
            // The cursor is destroyed once every argument has been read and before the target
            // runs, so it is not held open across a call that may take a long time.
            dc.destroy();
            // The result is not stored as is: StubSupport.ref receives this skeleton, its
            // connection and the result, and whatever ref returns is what putReturn places in out.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getValue(argk0)));
        }
    }

    /**
     * Handles get with two String arguments; they are read from index 0 and then index 1 of
     * get1_args and passed in that same order, so swapping the indices would swap the parameters.
     */
    final class M_get1 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.get1_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.get1_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).get(argk0, argk1)));
        }
    }

    final class M_next2 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.next2_args[0]);
            dc.destroy();
            // The primitive boolean from next is turned into the shared Boolean.TRUE or
            // Boolean.FALSE instance and stored directly, skipping StubSupport.ref, unlike the
            // object-returning handlers.
            StubSupport.putReturn(out, (((IRemoteRepoServerDirectory) target).next(argk0) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    /**
     * Handles destroy, which takes no arguments and returns nothing, so no cursor is opened and
     * out is never written.
     */
    final class M_destroy3 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServerDirectory) target).destroy();
        }
    }

    final class M_containsKey4 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.containsKey4_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.containsKey4_args[1]);
            dc.destroy();
            // Same boolean boxing as next2: containsKey's answer goes straight into the reply as
            // Boolean.TRUE or Boolean.FALSE with no StubSupport.ref.
            StubSupport.putReturn(out, (((IRemoteRepoServerDirectory) target).containsKey(argk0, argk1) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    /**
     * Handles getKey with a single String argument; its object result is wrapped through
     * StubSupport.ref like getValue's.
     */
    final class M_getKey5 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getKey5_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getKey(argk0)));
        }
    }

    /**
     * Handles delete with two Strings; as a void call it writes nothing to out, so the caller
     * learns of a failure only through an exception thrown out of invoke.
     */
    final class M_delete6 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.delete6_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.delete6_args[1]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).delete(argk0, argk1);
        }
    }

    final class M_insert7 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.insert7_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.insert7_args[1]);
            // The third argument is read without any cast, so whatever object the request carries,
            // including null, reaches insert unchanged as an Object.
            Object argk2 = _getObject(dc, X_IRemoteRepoServerDirectory.insert7_args[2]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).insert(argk0, argk1, argk2);
        }
    }

    /**
     * Handles createDirectory with two String arguments; the created object is returned through
     * StubSupport.ref rather than placed in out as is.
     */
    final class M_createDirectory8 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createDirectory8_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createDirectory8_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).createDirectory(argk0, argk1)));
        }
    }

    /**
     * Handles rename with three String arguments read from indices 0, 1 and 2 of rename9_args; the
     * call returns nothing, so out stays empty.
     */
    final class M_rename9 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.rename9_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.rename9_args[1]);
            String argk2 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.rename9_args[2]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).rename(argk0, argk1, argk2);
        }
    }

    final class M_update10 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.update10_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.update10_args[1]);
            // As in insert7, the value argument is taken as a plain Object with no cast, so update
            // receives any type the request holds.
            Object argk2 = _getObject(dc, X_IRemoteRepoServerDirectory.update10_args[2]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).update(argk0, argk1, argk2);
        }
    }

    /**
     * Handles createDirectories with two String arguments; like createDirectory8 its result goes
     * through StubSupport.ref, but it calls a separate interface method under its own key.
     */
    final class M_createDirectories11 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createDirectories11_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createDirectories11_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).createDirectories(argk0, argk1)));
        }
    }

    /**
     * Handles createData with two String arguments and returns the created object through
     * StubSupport.ref.
     */
    final class M_createData12 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createData12_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createData12_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).createData(argk0, argk1)));
        }
    }

    /**
     * Handles createQueue with two String arguments and returns the created object through
     * StubSupport.ref.
     */
    final class M_createQueue13 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createQueue13_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createQueue13_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).createQueue(argk0, argk1)));
        }
    }

    /**
     * Handles createLink with three String arguments; it is void, so out is left unwritten.
     */
    final class M_createLink14 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createLink14_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createLink14_args[1]);
            String argk2 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.createLink14_args[2]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).createLink(argk0, argk1, argk2);
        }
    }

    /**
     * Handles deleteLink with two String arguments; it is void, so out is left unwritten.
     */
    final class M_deleteLink15 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.deleteLink15_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.deleteLink15_args[1]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).deleteLink(argk0, argk1);
        }
    }

    final class M_isLink16 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.isLink16_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.isLink16_args[1]);
            dc.destroy();
            // isLink's primitive result is boxed to Boolean.TRUE or Boolean.FALSE and stored
            // directly, without StubSupport.ref.
            StubSupport.putReturn(out, (((IRemoteRepoServerDirectory) target).isLink(argk0, argk1) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    /**
     * Handles getDirectory with two String arguments; the directory object found goes back through
     * StubSupport.ref.
     */
    final class M_getDirectory17 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getDirectory17_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getDirectory17_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getDirectory(argk0, argk1)));
        }
    }

    /**
     * Handles getAllDirectories with one String argument; the collection-like result is still a
     * single object and goes through StubSupport.ref.
     */
    final class M_getAllDirectories18 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAllDirectories18_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getAllDirectories(argk0)));
        }
    }

    /**
     * Handles getAllContainers with one String argument, wrapping the result through
     * StubSupport.ref in the same way as getAllDirectories18.
     */
    final class M_getAllContainers19 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAllContainers19_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getAllContainers(argk0)));
        }
    }

    /**
     * Handles getQueue with two String arguments; the queue object goes back through
     * StubSupport.ref.
     */
    final class M_getQueue20 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getQueue20_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getQueue20_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getQueue(argk0, argk1)));
        }
    }

    /**
     * Handles getValueReference with two String arguments; it calls a different interface method
     * from getValue0, which takes one argument, and both results go through StubSupport.ref.
     */
    final class M_getValueReference21 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getValueReference21_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getValueReference21_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getValueReference(argk0, argk1)));
        }
    }

    /**
     * Handles getAllEntryKeys with one String argument, wrapping the result through
     * StubSupport.ref.
     */
    final class M_getAllEntryKeys22 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAllEntryKeys22_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getAllEntryKeys(argk0)));
        }
    }

    /**
     * Handles getAllEntryElements with one String argument, wrapping the result through
     * StubSupport.ref.
     */
    final class M_getAllEntryElements23 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAllEntryElements23_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getAllEntryElements(argk0)));
        }
    }

    final class M_hasMoreData24 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.hasMoreData24_args[0]);
            dc.destroy();
            // hasMoreData's primitive boolean becomes the shared Boolean.TRUE or Boolean.FALSE and
            // is stored without StubSupport.ref.
            StubSupport.putReturn(out, (((IRemoteRepoServerDirectory) target).hasMoreData(argk0) ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    /**
     * Handles getDirectoryClone, which takes no arguments, so the request is never read and no
     * cursor is opened before the target is called.
     */
    final class M_getDirectoryClone25 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getDirectoryClone()));
        }
    }

    /**
     * Handles getRepoKey with no arguments; like getDirectoryClone25 it skips the cursor and wraps
     * the result through StubSupport.ref.
     */
    final class M_getRepoKey26 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getRepoKey()));
        }
    }

    /**
     * Handles incrementVersion with two String arguments; unlike the getVersion family below, its
     * result is an object and is wrapped through StubSupport.ref, not boxed as an int.
     */
    final class M_incrementVersion27 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.incrementVersion27_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.incrementVersion27_args[1]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).incrementVersion(argk0, argk1)));
        }
    }

    final class M_getVersion28 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getVersion28_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getVersion28_args[1]);
            dc.destroy();
            // getVersion returns a primitive int, so the result is boxed with new Integer, which
            // allocates a fresh object on each call, and is stored directly without
            // StubSupport.ref.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServerDirectory) target).getVersion(argk0, argk1)));
        }
    }

    final class M_getCurrentVersion29 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getCurrentVersion29_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getCurrentVersion29_args[1]);
            dc.destroy();
            // Same int boxing as getVersion28: the current version is wrapped in a new Integer and
            // put straight into the reply.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServerDirectory) target).getCurrentVersion(argk0, argk1)));
        }
    }

    final class M_getOldestVersion30 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getOldestVersion30_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getOldestVersion30_args[1]);
            dc.destroy();
            // Same int boxing as getVersion28: the oldest version is wrapped in a new Integer and
            // put straight into the reply.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServerDirectory) target).getOldestVersion(argk0, argk1)));
        }
    }

    final class M_getAsVersion31 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAsVersion31_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAsVersion31_args[1]);
            // The version number must arrive as an Integer, because it is cast and then unboxed
            // with intValue; a null value throws NullPointerException and any other type throws
            // ClassCastException, both before getAsVersion runs.
            int argk2 = ((Integer) _getObject(dc, X_IRemoteRepoServerDirectory.getAsVersion31_args[2])).intValue();
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getAsVersion(argk0, argk1, argk2)));
        }
    }

    /**
     * Handles getAsRelativeVersion with two Strings and an int; the int is unboxed exactly as in
     * getAsVersion31, so a null or non-Integer third value fails before the call.
     */
    final class M_getAsRelativeVersion32 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAsRelativeVersion32_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.getAsRelativeVersion32_args[1]);
            int argk2 = ((Integer) _getObject(dc, X_IRemoteRepoServerDirectory.getAsRelativeVersion32_args[2])).intValue();
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServerDirectory.this, conn, ((IRemoteRepoServerDirectory) target).getAsRelativeVersion(argk0, argk1, argk2)));
        }
    }

    /**
     * Handles deleteOldestVersion with two String arguments; it is void, so out is left unwritten
     * and only an exception signals failure.
     */
    final class M_deleteOldestVersion33 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            String argk0 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.deleteOldestVersion33_args[0]);
            String argk1 = (String) _getObject(dc, X_IRemoteRepoServerDirectory.deleteOldestVersion33_args[1]);
            dc.destroy();
            ((IRemoteRepoServerDirectory) target).deleteOldestVersion(argk0, argk1);
        }
    }

    /**
     * Handles inTransaction, which takes no arguments, so no cursor is opened.
     */
    final class M_inTransaction34 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The boolean answer is boxed to Boolean.TRUE or Boolean.FALSE and stored directly
            // with putReturn, skipping StubSupport.ref.
            StubSupport.putReturn(out, (((IRemoteRepoServerDirectory) target).inTransaction() ? Boolean.TRUE : Boolean.FALSE));
        }
    }
}
