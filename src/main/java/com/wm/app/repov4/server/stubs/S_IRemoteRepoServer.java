/*
 * Serves IRemoteRepoServer over a Connection. The constructor registers one RemoteMethod object
 * per interface method under a numbered name, and each object, when invoked, casts the target to
 * IRemoteRepoServer, reads any argument from the request IData, calls the method and writes the
 * result to the reply IData. Arguments are read through a cursor under the name lists in
 * X_IRemoteRepoServer, and results go to StubSupport.putReturn, boxed for primitives and first
 * passed through StubSupport.ref for objects. Void methods write nothing to the reply. The method
 * objects are inner classes, so they share the skeleton instance and its connection.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.app.rt.RemoteMethod;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

/**
 * Server skeleton of IRemoteRepoServer: each remote method, named as the client stub names
 * it, reads its arguments from the request, calls the object and puts the result in the reply.
 */
public final class S_IRemoteRepoServer extends RemoteObjectServer
{
    /**
     * Static hook that pairs IRemoteRepoServer with this skeleton class through the inherited
     * _register; it creates no instance.
     */
    public static void registerServer()
    {
        _register(IRemoteRepoServer.class, S_IRemoteRepoServer.class);
    }

    /**
     * Builds the skeleton for one connection: the interface name and the connection go to the
     * RemoteObjectServer constructor, then each remote name is mapped to a fresh method object.
     */
    public S_IRemoteRepoServer(Connection conn)
    {
        // The interface is named here by a literal string, unlike the class literal in
        // registerServer, so the compiler does not check this string if IRemoteRepoServer is
        // renamed or moved.
        super("com.wm.app.repov4.server.IRemoteRepoServer", conn);
        // Each name is the method name plus its position in IRemoteRepoServer's declaration order
        // counting from 0, isAlive0 first and getIdentity78 last; the number is what keeps
        // overloaded methods apart.
        addMethod("isAlive0", new M_isAlive0());
        addMethod("isPrimaryServer1", new M_isPrimaryServer1());
        addMethod("getServerState2", new M_getServerState2());
        addMethod("getServerConnInfo3", new M_getServerConnInfo3());
        addMethod("shutdownRepositoryServer4", new M_shutdownRepositoryServer4());
        addMethod("getRemoteServerVersion5", new M_getRemoteServerVersion5());
        addMethod("getPrimaryConnInfo6", new M_getPrimaryConnInfo6());
        addMethod("getSession7", new M_getSession7());
        addMethod("renegotiatePrimary8", new M_renegotiatePrimary8());
        addMethod("notifyRefreshCache9", new M_notifyRefreshCache9());
        addMethod("getClusterCache10", new M_getClusterCache10());
        addMethod("getConnThreadMin11", new M_getConnThreadMin11());
        addMethod("getConnThreadMax12", new M_getConnThreadMax12());
        addMethod("getConnRetryCount13", new M_getConnRetryCount13());
        addMethod("getConnRetryDelay14", new M_getConnRetryDelay14());
        addMethod("shutdown15", new M_shutdown15());
        addMethod("getStoreTypeParm16", new M_getStoreTypeParm16());
        addMethod("getMaxDataExtentsParm17", new M_getMaxDataExtentsParm17());
        addMethod("getMaxIndexExtentsParm18", new M_getMaxIndexExtentsParm18());
        addMethod("getDataThresholdParm19", new M_getDataThresholdParm19());
        addMethod("getIndexThresholdParm20", new M_getIndexThresholdParm20());
        addMethod("getDBNameParm21", new M_getDBNameParm21());
        addMethod("getDBGroupParm22", new M_getDBGroupParm22());
        addMethod("getLogGroupParm23", new M_getLogGroupParm23());
        addMethod("getLogSizeParm24", new M_getLogSizeParm24());
        addMethod("getDBSizeParm25", new M_getDBSizeParm25());
        addMethod("getAvgBlkSizeParm26", new M_getAvgBlkSizeParm26());
        addMethod("getEstNumEntriesParm27", new M_getEstNumEntriesParm27());
        addMethod("getJDBCDriverParm28", new M_getJDBCDriverParm28());
        addMethod("getJDBCUrlParm29", new M_getJDBCUrlParm29());
        addMethod("getJDBCUserParm30", new M_getJDBCUserParm30());
        addMethod("getJDBCSweeperIntervalParm31", new M_getJDBCSweeperIntervalParm31());
        addMethod("getJDBCSweeperAgeParm32", new M_getJDBCSweeperAgeParm32());
        addMethod("getJDBCSegmentSizeParm33", new M_getJDBCSegmentSizeParm33());
        addMethod("getJDBCMaxCacheParm34", new M_getJDBCMaxCacheParm34());
        addMethod("getJDBCErrorLogParm35", new M_getJDBCErrorLogParm35());
        addMethod("getJDBCMaxConnRetryParm36", new M_getJDBCMaxConnRetryParm36());
        addMethod("getJDBCConnRetryIntervalParm37", new M_getJDBCConnRetryIntervalParm37());
        addMethod("getJDBCVendorPropsParm38", new M_getJDBCVendorPropsParm38());
        addMethod("getConsistencyCheckParmParm39", new M_getConsistencyCheckParmParm39());
        addMethod("getAttemptRepairParmParm40", new M_getAttemptRepairParmParm40());
        addMethod("getAvailIndexCnt41", new M_getAvailIndexCnt41());
        addMethod("getAvailDataSpace42", new M_getAvailDataSpace42());
        addMethod("getCurrentDataExtents43", new M_getCurrentDataExtents43());
        addMethod("getCurrentIndexExtents44", new M_getCurrentIndexExtents44());
        addMethod("getSessionTimeoutParm45", new M_getSessionTimeoutParm45());
        addMethod("getRepoLogFileParm46", new M_getRepoLogFileParm46());
        addMethod("getPersistStoreParm47", new M_getPersistStoreParm47());
        addMethod("getModeParm48", new M_getModeParm48());
        addMethod("setRepoLogFile49", new M_setRepoLogFile49());
        addMethod("setSessionTimeoutParm50", new M_setSessionTimeoutParm50());
        addMethod("setMaxDataExtents51", new M_setMaxDataExtents51());
        addMethod("setMaxIndexExtents52", new M_setMaxIndexExtents52());
        addMethod("setDataThreshold53", new M_setDataThreshold53());
        addMethod("setIndexThreshold54", new M_setIndexThreshold54());
        addMethod("setJDBCConnRetryCount55", new M_setJDBCConnRetryCount55());
        addMethod("setJDBCConnRetryDelay56", new M_setJDBCConnRetryDelay56());
        addMethod("setJDBCSweeperInterval57", new M_setJDBCSweeperInterval57());
        addMethod("setJDBCSweeperAge58", new M_setJDBCSweeperAge58());
        addMethod("setPriority59", new M_setPriority59());
        addMethod("getMax60", new M_getMax60());
        addMethod("getMin61", new M_getMin61());
        addMethod("getActive62", new M_getActive62());
        addMethod("getStepSize63", new M_getStepSize63());
        addMethod("isSuspended64", new M_isSuspended64());
        addMethod("isActive65", new M_isActive65());
        addMethod("setMax66", new M_setMax66());
        addMethod("setMin67", new M_setMin67());
        addMethod("setStepSize68", new M_setStepSize68());
        addMethod("stepTo69", new M_stepTo69());
        addMethod("getPriority70", new M_getPriority70());
        addMethod("resume71", new M_resume71());
        addMethod("suspend72", new M_suspend72());
        addMethod("reset73", new M_reset73());
        // stepUp() is declared before stepUp(int), giving stepUp74 and stepUp75, while
        // stepDown(int) is declared before stepDown(), giving stepDown76 for the int form and
        // stepDown77 for the no-argument one.
        addMethod("stepUp74", new M_stepUp74());
        addMethod("stepUp75", new M_stepUp75());
        addMethod("stepDown76", new M_stepDown76());
        addMethod("stepDown77", new M_stepDown77());
        addMethod("getIdentity78", new M_getIdentity78());
    }

    /**
     * Holds no state of its own; as an inner class it shares the outer skeleton, as every M_ class
     * here does.
     */
    final class M_isAlive0 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The cast requires the target to implement IRemoteRepoServer, and any other object
            // gives a ClassCastException that leaves invoke, since invoke declares Exception; the
            // boolean is put as the Boolean.TRUE or Boolean.FALSE constant.
            StubSupport.putReturn(out, (((IRemoteRepoServer) target).isAlive() ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_isPrimaryServer1 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // Same pattern as isAlive0: the boolean result is mapped onto Boolean.TRUE or
            // Boolean.FALSE.
            StubSupport.putReturn(out, (((IRemoteRepoServer) target).isPrimaryServer() ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_getServerState2 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // An int result is boxed with new Integer before putReturn, as every int getter below
            // does.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getServerState()));
        }
    }

    final class M_getServerConnInfo3 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // An object result is not put as it stands but first passed to StubSupport.ref
            // together with this skeleton and the inherited conn; S_IRemoteRepoServer.this names
            // the outer instance from inside the inner class.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getServerConnInfo()));
        }
    }

    final class M_shutdownRepositoryServer4 implements RemoteMethod
    {
        /**
         * A void method writes nothing to the reply; an exception from the target is not caught
         * here and propagates out of invoke.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).shutdownRepositoryServer();
        }
    }

    final class M_getRemoteServerVersion5 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The version comes back boxed; a getRemoteServerVersion of 4, for example, is passed
            // to putReturn as Integer 4.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getRemoteServerVersion()));
        }
    }

    final class M_getPrimaryConnInfo6 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getPrimaryConnInfo is declared to return Object, so the value goes through
            // StubSupport.ref whatever its runtime type.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getPrimaryConnInfo()));
        }
    }

    final class M_getSession7 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // Like every object result, the session is given to StubSupport.ref with this skeleton
            // and conn rather than straight to putReturn.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getSession()));
        }
    }

    final class M_renegotiatePrimary8 implements RemoteMethod
    {
        /**
         * renegotiatePrimary takes no argument, so the request is not read at all.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).renegotiatePrimary();
        }
    }

    final class M_notifyRefreshCache9 implements RemoteMethod
    {
        /**
         * notifyRefreshCache is void: nothing is written to the reply, and an exception from the
         * target leaves invoke unhandled here.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).notifyRefreshCache();
        }
    }

    final class M_getClusterCache10 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // A cursor is opened on the request, the value is fetched by _getObject under the
            // first name in X_IRemoteRepoServer.getClusterCache10_args, and the cursor is
            // destroyed before the target runs, so it is not held open during the call.
            IDataCursor dc = in.getCursor();
            // The local is named clusterName, but it is passed as the interface's id parameter.
            String clusterName = (String) _getObject(dc, X_IRemoteRepoServer.getClusterCache10_args[0]);
            dc.destroy();
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getClusterCache(clusterName)));
        }
    }

    final class M_getConnThreadMin11 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // Every int result from the connection and storage getters below is boxed with new
            // Integer the same way, so the reply carries an Integer object, not a primitive.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getConnThreadMin()));
        }
    }

    final class M_getConnThreadMax12 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getConnThreadMax()));
        }
    }

    final class M_getConnRetryCount13 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getConnRetryCount()));
        }
    }

    final class M_getConnRetryDelay14 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getConnRetryDelay()));
        }
    }

    final class M_shutdown15 implements RemoteMethod
    {
        /**
         * shutdown, unlike shutdownRepositoryServer4, declares no checked exception on the
         * interface, yet invoke declares Exception for both.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).shutdown();
        }
    }

    final class M_getStoreTypeParm16 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // A String result also takes the StubSupport.ref path like the other object results;
            // only primitives are boxed and put directly.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getStoreTypeParm()));
        }
    }

    final class M_getMaxDataExtentsParm17 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getMaxDataExtentsParm()));
        }
    }

    final class M_getMaxIndexExtentsParm18 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getMaxIndexExtentsParm()));
        }
    }

    final class M_getDataThresholdParm19 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getDataThresholdParm()));
        }
    }

    final class M_getIndexThresholdParm20 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getIndexThresholdParm()));
        }
    }

    final class M_getDBNameParm21 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getDBNameParm()));
        }
    }

    final class M_getDBGroupParm22 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getDBGroupParm()));
        }
    }

    final class M_getLogGroupParm23 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getLogGroupParm()));
        }
    }

    final class M_getLogSizeParm24 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getLogSizeParm and getDBSizeParm are int settings and are boxed, while
            // getLogGroupParm just above is a String and goes through ref.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getLogSizeParm()));
        }
    }

    final class M_getDBSizeParm25 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getDBSizeParm()));
        }
    }

    final class M_getAvgBlkSizeParm26 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getAvgBlkSizeParm()));
        }
    }

    final class M_getEstNumEntriesParm27 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getEstNumEntriesParm()));
        }
    }

    final class M_getJDBCDriverParm28 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The JDBC settings alternate between String results, passed through ref, and int
            // results, boxed as Integer, following each interface return type.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getJDBCDriverParm()));
        }
    }

    final class M_getJDBCUrlParm29 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getJDBCUrlParm()));
        }
    }

    final class M_getJDBCUserParm30 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getJDBCUserParm()));
        }
    }

    final class M_getJDBCSweeperIntervalParm31 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getJDBCSweeperIntervalParm()));
        }
    }

    final class M_getJDBCSweeperAgeParm32 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getJDBCSweeperAgeParm()));
        }
    }

    final class M_getJDBCSegmentSizeParm33 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getJDBCSegmentSizeParm()));
        }
    }

    final class M_getJDBCMaxCacheParm34 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // A value of 0 is not skipped; it is passed to putReturn as Integer 0 like any other
            // int.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getJDBCMaxCacheParm()));
        }
    }

    final class M_getJDBCErrorLogParm35 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getJDBCErrorLogParm()));
        }
    }

    final class M_getJDBCMaxConnRetryParm36 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getJDBCMaxConnRetryParm()));
        }
    }

    final class M_getJDBCConnRetryIntervalParm37 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getJDBCConnRetryIntervalParm()));
        }
    }

    final class M_getJDBCVendorPropsParm38 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The IData of vendor properties goes through StubSupport.ref like the String results.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getJDBCVendorPropsParm()));
        }
    }

    final class M_getConsistencyCheckParmParm39 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getConsistencyCheckParmParm()));
        }
    }

    final class M_getAttemptRepairParmParm40 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // A boolean setting, mapped to the Boolean constants as in isAlive0.
            StubSupport.putReturn(out, (((IRemoteRepoServer) target).getAttemptRepairParmParm() ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_getAvailIndexCnt41 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getAvailIndexCnt()));
        }
    }

    final class M_getAvailDataSpace42 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The only Long in the skeleton: getAvailDataSpace returns long, so it is boxed with
            // new Long rather than new Integer.
            StubSupport.putReturn(out, new Long(((IRemoteRepoServer) target).getAvailDataSpace()));
        }
    }

    final class M_getCurrentDataExtents43 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getCurrentDataExtents()));
        }
    }

    final class M_getCurrentIndexExtents44 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The current extent counts are only read here; the skeleton registers setters for the
            // maximum extents, setMaxDataExtents51 and setMaxIndexExtents52, but none for the
            // current ones.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getCurrentIndexExtents()));
        }
    }

    final class M_getSessionTimeoutParm45 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The session timeout is read back boxed as Integer, and setSessionTimeoutParm50 below
            // takes it in the same boxed form.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getSessionTimeoutParm()));
        }
    }

    final class M_getRepoLogFileParm46 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // The log file setting is a String and goes through ref, while the matching setter
            // setRepoLogFile49 reads its String from the request by a plain cast, without ref.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getRepoLogFileParm()));
        }
    }

    final class M_getPersistStoreParm47 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getPersistStoreParm()));
        }
    }

    final class M_getModeParm48 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getModeParm48 is the last getter of the settings block; the remote names numbered 49
            // to 58 are the settings setters.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getModeParm()));
        }
    }

    final class M_setRepoLogFile49 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // Setters follow the getClusterCache10 pattern: open a cursor on the request, read the
            // single argument, destroy the cursor, then call the target, which returns nothing to
            // put in the reply.
            IDataCursor dc = in.getCursor();
            // The String argument is only cast, so if _getObject returns null the cast lets it
            // through and setRepoLogFile receives null.
            String logFile = (String) _getObject(dc, X_IRemoteRepoServer.setRepoLogFile49_args[0]);
            dc.destroy();
            ((IRemoteRepoServer) target).setRepoLogFile(logFile);
        }
    }

    final class M_setSessionTimeoutParm50 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // An int argument must arrive as an Integer: any other type fails the cast with
            // ClassCastException, and a null value throws NullPointerException at intValue, both
            // before the target is called.
            int newTimeout = ((Integer) _getObject(dc, X_IRemoteRepoServer.setSessionTimeoutParm50_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setSessionTimeoutParm(newTimeout);
        }
    }

    final class M_setMaxDataExtents51 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // Each setter reads under the first entry of its own name list, here
            // setMaxDataExtents51_args, even though every one of these setters takes a single int.
            int max = ((Integer) _getObject(dc, X_IRemoteRepoServer.setMaxDataExtents51_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setMaxDataExtents(max);
        }
    }

    final class M_setMaxIndexExtents52 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int max = ((Integer) _getObject(dc, X_IRemoteRepoServer.setMaxIndexExtents52_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setMaxIndexExtents(max);
        }
    }

    final class M_setDataThreshold53 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // The threshold is passed on as read, with no range check here, so a value such as -1
            // reaches setDataThreshold unchanged.
            int threshold = ((Integer) _getObject(dc, X_IRemoteRepoServer.setDataThreshold53_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setDataThreshold(threshold);
        }
    }

    final class M_setIndexThreshold54 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int threshold = ((Integer) _getObject(dc, X_IRemoteRepoServer.setIndexThreshold54_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setIndexThreshold(threshold);
        }
    }

    final class M_setJDBCConnRetryCount55 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int retries = ((Integer) _getObject(dc, X_IRemoteRepoServer.setJDBCConnRetryCount55_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setJDBCConnRetryCount(retries);
        }
    }

    final class M_setJDBCConnRetryDelay56 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // Same single-int pattern: the request must hold an Integer under
            // setJDBCConnRetryDelay56_args[0], or the call fails before reaching the target.
            int delay = ((Integer) _getObject(dc, X_IRemoteRepoServer.setJDBCConnRetryDelay56_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setJDBCConnRetryDelay(delay);
        }
    }

    final class M_setJDBCSweeperInterval57 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int interval = ((Integer) _getObject(dc, X_IRemoteRepoServer.setJDBCSweeperInterval57_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setJDBCSweeperInterval(interval);
        }
    }

    final class M_setJDBCSweeperAge58 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int age = ((Integer) _getObject(dc, X_IRemoteRepoServer.setJDBCSweeperAge58_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setJDBCSweeperAge(age);
        }
    }

    final class M_setPriority59 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // setPriority is the first target method that declares ControlException; from here on
            // such exceptions leave invoke the same way RepositoryException does above.
            int priority = ((Integer) _getObject(dc, X_IRemoteRepoServer.setPriority59_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setPriority(priority);
        }
    }

    final class M_getMax60 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // From getMax60 on, int results of the control calls are boxed as Integer and boolean
            // ones put as the Boolean constants, just as for the settings.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getMax()));
        }
    }

    final class M_getMin61 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getMin()));
        }
    }

    final class M_getActive62 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getActive()));
        }
    }

    final class M_getStepSize63 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getStepSize()));
        }
    }

    final class M_isSuspended64 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, (((IRemoteRepoServer) target).isSuspended() ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_isActive65 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            StubSupport.putReturn(out, (((IRemoteRepoServer) target).isActive() ? Boolean.TRUE : Boolean.FALSE));
        }
    }

    final class M_setMax66 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // Each call updates one value, and nothing here checks that min stays at or below max;
            // setMin67 with 10 after setMax66 with 5 is forwarded as is.
            int max = ((Integer) _getObject(dc, X_IRemoteRepoServer.setMax66_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setMax(max);
        }
    }

    final class M_setMin67 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int min = ((Integer) _getObject(dc, X_IRemoteRepoServer.setMin67_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setMin(min);
        }
    }

    final class M_setStepSize68 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            int stepSize = ((Integer) _getObject(dc, X_IRemoteRepoServer.setStepSize68_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).setStepSize(stepSize);
        }
    }

    final class M_stepTo69 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // The value read is passed to stepTo unchanged; an Integer 5 in the request, for
            // example, becomes stepTo(5).
            int active = ((Integer) _getObject(dc, X_IRemoteRepoServer.stepTo69_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).stepTo(active);
        }
    }

    final class M_getPriority70 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getPriority comes back boxed as Integer, the reverse of setPriority59, which unboxes
            // one.
            StubSupport.putReturn(out, new Integer(((IRemoteRepoServer) target).getPriority()));
        }
    }

    final class M_resume71 implements RemoteMethod
    {
        /**
         * resume, suspend and reset read nothing and write nothing; only an exception from the
         * target can come back.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).resume();
        }
    }

    final class M_suspend72 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).suspend();
        }
    }

    final class M_reset73 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).reset();
        }
    }

    final class M_stepUp74 implements RemoteMethod
    {
        /**
         * stepUp74 is the no-argument stepUp; it does not read the request even if it carries a
         * value.
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).stepUp();
        }
    }

    final class M_stepUp75 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // The int overload reads its argument under stepUp75_args, while the no-argument
            // stepUp74 reads nothing from the request.
            int active = ((Integer) _getObject(dc, X_IRemoteRepoServer.stepUp75_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).stepUp(active);
        }
    }

    final class M_stepDown76 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            IDataCursor dc = in.getCursor();
            // stepDown76 is the int overload, so it reads an argument; stepDown77 below is the
            // no-argument form.
            int active = ((Integer) _getObject(dc, X_IRemoteRepoServer.stepDown76_args[0])).intValue();
            dc.destroy();
            ((IRemoteRepoServer) target).stepDown(active);
        }
    }

    final class M_stepDown77 implements RemoteMethod
    {
        /**
         * The no-argument stepDown, numbered 77 because the interface declares it after
         * stepDown(int).
         */
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            ((IRemoteRepoServer) target).stepDown();
        }
    }

    final class M_getIdentity78 implements RemoteMethod
    {
        public void invoke(Object target, IData in, IData out) throws Exception
        {
            // getIdentity returns a String, which goes through StubSupport.ref like the other
            // String results.
            StubSupport.putReturn(out, StubSupport.ref(S_IRemoteRepoServer.this, conn, ((IRemoteRepoServer) target).getIdentity()));
        }
    }
}
