/*
 * Implements IRemoteRepoServer on the client side: each interface call becomes a request over a
 * Connection, and the reply is decoded into a return value. Every method builds an IData with the
 * object id under "$oid", an operation key under "$met" and any argument. It sends that with
 * sendReceive on the IRemoteRepoServer channel, throws any exception that _checkError finds in the
 * reply, and then unwraps the return value. The only state is the inherited conn and oid, and no
 * call changes either one. Failures reach callers as RepositoryException or ControlException where
 * a method declares them, and as RemoteObjectException otherwise. Finalization sends a $clear
 * request for the oid.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.app.repov4.server.IRemoteRepoServerSession;
import com.wm.app.repov4.util.RepoServerConn;
import com.wm.app.repov4.util.RepoServerConnections;
import com.wm.app.rt.RemoteObjectClient;
import com.wm.app.rt.RemoteObjectException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.util.comm.Connection;

/**
 * Declares no fields of its own; conn and oid come from RemoteObjectClient and are fixed by the
 * constructor. The methods fall into three groups by error contract. The repository methods up to
 * getClusterCache pass RepositoryException through. The parameter methods from getConnThreadMin to
 * setJDBCSweeperAge declare nothing and wrap every failure. The control methods from setPriority
 * to the end pass ControlException through.
 */
public final class C_IRemoteRepoServer extends RemoteObjectClient
    implements IRemoteRepoServer {
    /**
     * Runs when the garbage collector finalizes this proxy and sends a $clear request naming this
     * oid on the IRemoteRepoServer channel. It uses send with a null second argument rather than
     * sendReceive, so no reply is read or checked here.
     */
    protected void finalize() {
        // Catching Throwable keeps a closed or broken connection from raising anything out of
        // finalization. A $clear that fails is simply lost, with nothing logged or retried.
        try {
            conn.send("com.wm.app.repov4.server.IRemoteRepoServer", null,
                      _compose(new Object[][]{{"$oid", oid}, 
                                              {"$met", "$clear"}}));
        } catch (Throwable tr) {}
    }

    /**
     * Pairs the IRemoteRepoServer interface with this client class through the inherited
     * _register. It is static, so it can run before any proxy instance exists.
     */
    public static void registerClient() {
        _register(IRemoteRepoServer.class, C_IRemoteRepoServer.class);
    }

    /**
     * conn carries every request and oid names the remote object. Both go to RemoteObjectClient,
     * and each method later reads them as the send target and the $oid value.
     */
    public C_IRemoteRepoServer(Connection conn, String oid) {
        super(conn, oid);
    }

    // Implementations for method isAlive
    public boolean isAlive()
	throws RepositoryException {
	// The whole call sits in one try, so a transport failure, an error reported by the server and
	// a bad return value all reach the same catch below. Every later method repeats this shape.
	try {
	    // $oid selects the remote object and $met names the operation. The numeric suffix, 0 here,
	    // is this method's index in a series that runs to getIdentity78, and it alone keeps
	    // overloads apart, as with stepUp74 and stepUp75.
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "isAlive0" } });
	    // Returns the reply as an IData. The first argument, the interface's full name, is the
	    // same channel string for every call in this class.
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    // _checkError yields the exception carried in the reply, or null on success. Throwing it
	    // inside the try hands it to the catch below, which decides whether to pass it on or wrap
	    // it.
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    // The reply value comes back as an Object. If it is null, unboxing throws
	    // NullPointerException; if it is not a Boolean, the cast throws ClassCastException. Either
	    // one is caught and wrapped in RemoteObjectException, so callers never get a default
	    // false.
	    return ((Boolean)_getReturn(_rpcRet)).booleanValue();
	} catch (Exception _ex) {
	    // A RepositoryException, for example one the server reported and _checkError returned,
	    // passes through unchanged so callers can handle it as declared. An Error is not an
	    // Exception, so it is never caught here and propagates as is.
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    // Everything else is wrapped, including I/O failures and cast failures.
	    // RemoteObjectException is also thrown from methods with no throws clause, so it is
	    // unchecked and callers are not forced to catch it.
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    // Implementations for method isPrimaryServer
    public boolean isPrimaryServer()
	throws RepositoryException {
	try {
	    // Same request and error shape as isAlive, with operation key isPrimaryServer1 and a
	    // Boolean reply that must not be null.
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "isPrimaryServer1" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Boolean)_getReturn(_rpcRet)).booleanValue();
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    // Implementations for method getServerState
    public int getServerState()
	throws RepositoryException {
	try {
	    // Returns the int exactly as the server sends it. Nothing here checks its range or maps it
	    // to named states.
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getServerState2" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    // The reply must be an Integer. A Long holding 2, for instance, fails the cast and
	    // surfaces as RemoteObjectException, not as 2.
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    // Implementations for method getServerConnInfo
    public RepoServerConn getServerConnInfo()
	throws RepositoryException {
	try {
	    // Object-returning calls use the two-argument _getReturn. This one passes null as the type
	    // and then casts the result to RepoServerConn.
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getServerConnInfo3" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    // A null reply value passes through this cast and is returned as null, so callers must
	    // test for it. A value of another class fails the cast and is wrapped below.
	    return (com.wm.app.repov4.util.RepoServerConn)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    // Implementations for method shutdownRepositoryServer
    public void shutdownRepositoryServer()
	throws RepositoryException {
	try {
	    // A void call: the reply is examined only for a carried error, so a normal return means
	    // _checkError found none.
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "shutdownRepositoryServer4" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * Reads the remote side's version number as an int. No comparison or minimum is applied here,
     * so callers get whatever the server reports.
     */
    public int getRemoteServerVersion()
	throws RepositoryException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getRemoteServerVersion5" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * Declared as returning Object, so the value from _getReturn is returned with no cast and
     * cannot fail on type. Callers must check what they received, and null is possible.
     */
    public Object getPrimaryConnInfo()
	throws RepositoryException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getPrimaryConnInfo6" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return _getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * The only repository method that passes an interface class to _getReturn. It asks for
     * IRemoteRepoServerSession instead of passing null, then casts to that type.
     */
    public IRemoteRepoServerSession getSession()
	throws RepositoryException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getSession7" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    // If _getReturn yields an object that does not implement IRemoteRepoServerSession, the
	    // cast throws ClassCastException, which the catch turns into RemoteObjectException.
	    return (IRemoteRepoServerSession)_getReturn(_rpcRet,
	   IRemoteRepoServerSession.class);
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * A void call with no arguments. A RepositoryException from the server reaches the caller
     * unchanged, and any other failure is wrapped.
     */
    public void renegotiatePrimary()
	throws RepositoryException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "renegotiatePrimary8" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * Same shape as renegotiatePrimary, under key notifyRefreshCache9. Nothing is returned, and
     * success is known only because no exception is thrown.
     */
    public void notifyRefreshCache()
	throws RepositoryException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "notifyRefreshCache9" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * The only repository call with an argument. clusterName is stored under the key name held in
     * X_IRemoteRepoServer.getClusterCache10_args[0], so that array entry and the getClusterCache10
     * method key belong together.
     */
    public RepoServerConnections getClusterCache(String clusterName)
	throws RepositoryException {
	try {
	    // A null clusterName is put into the request as is; nothing on this side checks or trims
	    // it.
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getClusterCache10" }, { X_IRemoteRepoServer.getClusterCache10_args[0], clusterName } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    // Casts the reply to RepoServerConnections. A null value is returned as null, and a value
	    // of another type is wrapped as RemoteObjectException.
	    return (com.wm.app.repov4.util.RepoServerConnections)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    if (_ex instanceof RepositoryException) {
		throw (RepositoryException)_ex;
	    } else {
	    throw new RemoteObjectException(_ex);
	    }
	}
    }

    /**
     * From here on, methods declare no checked exceptions. Every failure, including a
     * RepositoryException sent back by the server, reaches callers only as RemoteObjectException.
     */
    public int getConnThreadMin() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getConnThreadMin11" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    // Unlike the repository methods, there is no type test: the catch wraps every Exception.
	    // Callers must unwrap RemoteObjectException to find the cause.
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Mirrors getConnThreadMin under key getConnThreadMax12. Nothing on this side checks that the
     * minimum is no greater than the maximum.
     */
    public int getConnThreadMax() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getConnThreadMax12" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The Integer reply is unboxed to int. A missing value ends in RemoteObjectException rather
     * than in a default count of zero.
     */
    public int getConnRetryCount() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getConnRetryCount13" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Returns the raw int the server sends. Its unit is not stated anywhere in this code.
     */
    public int getConnRetryDelay() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getConnRetryDelay14" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Differs from shutdownRepositoryServer in its key, shutdown15, and in its error contract: any
     * failure here, a server error included, comes back as RemoteObjectException.
     */
    public void shutdown() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "shutdown15" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * String getters pass null as the type to _getReturn and cast to String, so a null value from
     * the server is returned as null.
     */
    public String getStoreTypeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getStoreTypeParm16" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int getter under key getMaxDataExtentsParm17. setMaxDataExtents sends the matching value
     * the other way.
     */
    public int getMaxDataExtentsParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getMaxDataExtentsParm17" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The index-extent counterpart of getMaxDataExtentsParm, under key getMaxIndexExtentsParm18.
     * setMaxIndexExtents sends the matching value.
     */
    public int getMaxIndexExtentsParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getMaxIndexExtentsParm18" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The client keeps no copy of this value, so each call asks the server again. A call right
     * after setDataThreshold reads whatever the server now holds.
     */
    public int getDataThresholdParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getDataThresholdParm19" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The counterpart of getDataThresholdParm under key getIndexThresholdParm20. It follows the
     * same unboxing rule: a null reply fails.
     */
    public int getIndexThresholdParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getIndexThresholdParm20" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getDBNameParm21; a null value passes through as null.
     */
    public String getDBNameParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getDBNameParm21" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getDBGroupParm22, with the same null rule as getDBNameParm.
     */
    public String getDBGroupParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getDBGroupParm22" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getLogGroupParm23.
     */
    public String getLogGroupParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getLogGroupParm23" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getLogSizeParm24. A null or non-Integer value ends as
     * RemoteObjectException.
     */
    public int getLogSizeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getLogSizeParm24" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getDBSizeParm25, with the same unboxing rule.
     */
    public int getDBSizeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getDBSizeParm25" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getAvgBlkSizeParm26.
     */
    public int getAvgBlkSizeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getAvgBlkSizeParm26" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getEstNumEntriesParm27.
     */
    public int getEstNumEntriesParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getEstNumEntriesParm27" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getJDBCDriverParm28; null passes through.
     */
    public String getJDBCDriverParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCDriverParm28" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getJDBCUrlParm29; null passes through.
     */
    public String getJDBCUrlParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCUrlParm29" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getJDBCUserParm30; null passes through.
     */
    public String getJDBCUserParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCUserParm30" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Reads the value that setJDBCSweeperInterval sends, under key getJDBCSweeperIntervalParm31.
     */
    public int getJDBCSweeperIntervalParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCSweeperIntervalParm31" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Reads the value that setJDBCSweeperAge sends, under key getJDBCSweeperAgeParm32.
     */
    public int getJDBCSweeperAgeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCSweeperAgeParm32" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getJDBCSegmentSizeParm33.
     */
    public int getJDBCSegmentSizeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCSegmentSizeParm33" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getJDBCMaxCacheParm34.
     */
    public int getJDBCMaxCacheParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCMaxCacheParm34" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getJDBCErrorLogParm35; null passes through.
     */
    public String getJDBCErrorLogParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCErrorLogParm35" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getJDBCMaxConnRetryParm36.
     */
    public int getJDBCMaxConnRetryParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCMaxConnRetryParm36" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getJDBCConnRetryIntervalParm37.
     */
    public int getJDBCConnRetryIntervalParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCConnRetryIntervalParm37" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The only parameter getter that passes a class, IData.class, to _getReturn instead of null.
     * The result is then cast to IData.
     */
    public IData getJDBCVendorPropsParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getJDBCVendorPropsParm38" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (com.wm.data.IData)_getReturn(_rpcRet,com.wm.data.IData.class);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getConsistencyCheckParmParm39. The method name and the key share
     * the same spelling.
     */
    public String getConsistencyCheckParmParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getConsistencyCheckParmParm39" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A Boolean reply. Unlike the int getters, it unboxes through Boolean, so an Integer value
     * would fail the cast and be wrapped.
     */
    public boolean getAttemptRepairParmParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getAttemptRepairParmParm40" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Boolean)_getReturn(_rpcRet)).booleanValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getAvailIndexCnt41.
     */
    public int getAvailIndexCnt() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getAvailIndexCnt41" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The only method returning long. The reply must be a Long, so a value such as 4096 sent boxed
     * as Integer fails the cast and comes back as RemoteObjectException.
     */
    public long getAvailDataSpace() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getAvailDataSpace42" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Long)_getReturn(_rpcRet)).longValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getCurrentDataExtents43. Nothing here compares it with
     * getMaxDataExtentsParm.
     */
    public int getCurrentDataExtents() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getCurrentDataExtents43" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getCurrentIndexExtents44, with no comparison against
     * getMaxIndexExtentsParm on this side.
     */
    public int getCurrentIndexExtents() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getCurrentIndexExtents44" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Reads the value that setSessionTimeoutParm sends, under key getSessionTimeoutParm45.
     */
    public int getSessionTimeoutParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getSessionTimeoutParm45" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Reads the value that setRepoLogFile sends, under key getRepoLogFileParm46; null passes
     * through.
     */
    public String getRepoLogFileParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getRepoLogFileParm46" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getPersistStoreParm47.
     */
    public String getPersistStoreParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getPersistStoreParm47" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A String reply under key getModeParm48, the last getter before the setters.
     */
    public String getModeParm() {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getModeParm48" } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Setters send their single argument under the key name taken from X_IRemoteRepoServer's
     * matching _args array at index 0. The reply is checked only for an error, and logFile is sent
     * even if it is null.
     */
    public void setRepoLogFile(String logFile) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setRepoLogFile49" }, { X_IRemoteRepoServer.setRepoLogFile49_args[0], logFile } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The int is boxed with new Integer because the request rows are Object arrays; a timeout of
     * 30, for example, travels as Integer 30. The value is not range-checked here.
     */
    public void setSessionTimeoutParm(int newTimeout) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setSessionTimeoutParm50" }, { X_IRemoteRepoServer.setSessionTimeoutParm50_args[0], new Integer(newTimeout) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends max under the key from setMaxDataExtents51_args[0]. Zero or negative values go out
     * unchanged.
     */
    public void setMaxDataExtents(int max) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setMaxDataExtents51" }, { X_IRemoteRepoServer.setMaxDataExtents51_args[0], new Integer(max) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends max under the key from setMaxIndexExtents52_args[0], with no local check.
     */
    public void setMaxIndexExtents(int max) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setMaxIndexExtents52" }, { X_IRemoteRepoServer.setMaxIndexExtents52_args[0], new Integer(max) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends threshold under the key from setDataThreshold53_args[0]. The next getDataThresholdParm
     * call asks the server for the current value.
     */
    public void setDataThreshold(int threshold) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setDataThreshold53" }, { X_IRemoteRepoServer.setDataThreshold53_args[0], new Integer(threshold) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends threshold under the key from setIndexThreshold54_args[0].
     */
    public void setIndexThreshold(int threshold) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setIndexThreshold54" }, { X_IRemoteRepoServer.setIndexThreshold54_args[0], new Integer(threshold) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends retries under the key from setJDBCConnRetryCount55_args[0]. Zero or negative counts
     * are passed as given.
     */
    public void setJDBCConnRetryCount(int retries) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setJDBCConnRetryCount55" }, { X_IRemoteRepoServer.setJDBCConnRetryCount55_args[0], new Integer(retries) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends delay under the key from setJDBCConnRetryDelay56_args[0]. No unit is fixed by this
     * code.
     */
    public void setJDBCConnRetryDelay(int delay) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setJDBCConnRetryDelay56" }, { X_IRemoteRepoServer.setJDBCConnRetryDelay56_args[0], new Integer(delay) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends interval under the key from setJDBCSweeperInterval57_args[0].
     */
    public void setJDBCSweeperInterval(int interval) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setJDBCSweeperInterval57" }, { X_IRemoteRepoServer.setJDBCSweeperInterval57_args[0], new Integer(interval) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends age under the key from setJDBCSweeperAge58_args[0]. This is the last method that wraps
     * every failure.
     */
    public void setJDBCSweeperAge(int age) {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setJDBCSweeperAge58" }, { X_IRemoteRepoServer.setJDBCSweeperAge58_args[0], new Integer(age) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Control methods, from here to the end, pass ControlException through unchanged and wrap
     * everything else.
     */
    public void setPriority(int priority)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setPriority59" }, { X_IRemoteRepoServer.setPriority59_args[0], new Integer(priority) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    // Without this test, a ControlException reported by the server would be wrapped, and
	    // callers catching ControlException would miss it.
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getMax60; the Integer must be present and of that type.
     */
    public int getMax()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getMax60" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getMin61. There is no local check against getMax.
     */
    public int getMin()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getMin61" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getActive62; the value is read fresh from the server on each call.
     */
    public int getActive()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getActive62" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getStepSize63.
     */
    public int getStepSize()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getStepSize63" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A Boolean reply under key isSuspended64. A null value fails unboxing and is wrapped, not
     * read as false.
     */
    public boolean isSuspended()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "isSuspended64" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Boolean)_getReturn(_rpcRet)).booleanValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A Boolean reply under key isActive65, with the same null rule as isSuspended.
     */
    public boolean isActive()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "isActive65" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Boolean)_getReturn(_rpcRet)).booleanValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends max under the key from setMax66_args[0]. Nothing here checks that it stays at or above
     * the current minimum.
     */
    public void setMax(int max)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setMax66" }, { X_IRemoteRepoServer.setMax66_args[0], new Integer(max) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends min under the key from setMin67_args[0], with no comparison against max on this side.
     */
    public void setMin(int min)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setMin67" }, { X_IRemoteRepoServer.setMin67_args[0], new Integer(min) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends stepSize under the key from setStepSize68_args[0]. Zero or negative sizes are not
     * rejected here.
     */
    public void setStepSize(int stepSize)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "setStepSize68" }, { X_IRemoteRepoServer.setStepSize68_args[0], new Integer(stepSize) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends the target count under the key from stepTo69_args[0]. Any bound is left to the server.
     */
    public void stepTo(int active)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "stepTo69" }, { X_IRemoteRepoServer.stepTo69_args[0], new Integer(active) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * An int reply under key getPriority70; it reads back what setPriority sent.
     */
    public int getPriority()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getPriority70" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return ((Integer)_getReturn(_rpcRet)).intValue();
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A void call under key resume71 that carries no arguments.
     */
    public void resume()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "resume71" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A void call under key suspend72. isSuspended reads the resulting state back from the server.
     */
    public void suspend()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "suspend72" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * A void call under key reset73; nothing on this side is cleared, since the client holds no
     * state.
     */
    public void reset()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "reset73" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The no-argument overload uses key stepUp74, while stepUp(int) uses stepUp75. The suffix is
     * the only part of the request that tells them apart.
     */
    public void stepUp()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "stepUp74" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends active under the key from stepUp75_args[0]. Each stepUp overload's key must stay with
     * its own argument list.
     */
    public void stepUp(int active)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "stepUp75" }, { X_IRemoteRepoServer.stepUp75_args[0], new Integer(active) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Sends active under key stepDown76. The numbering is the reverse of the stepUp pair, where
     * the int overload has the higher number, so match keys by name and number together.
     */
    public void stepDown(int active)
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "stepDown76" }, { X_IRemoteRepoServer.stepDown76_args[0], new Integer(active) } });
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * The no-argument stepDown uses key stepDown77.
     */
    public void stepDown()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "stepDown77" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }

    /**
     * Uses the last index, getIdentity78, and returns a String that may be null.
     */
    public String getIdentity()
	throws ControlException {
	try {
	    IData _rpcArgs = _compose(
		new Object [][] {
{ "$oid", oid }, { "$met", "getIdentity78" }});
	    IData _rpcRet = conn.sendReceive(
              "com.wm.app.repov4.server.IRemoteRepoServer", _rpcArgs);
	    Exception error = _checkError(_rpcRet);
	    if (error != null)
		throw error;
	    return (String)_getReturn(_rpcRet,null);
	} catch (Exception _ex) {
	    if (_ex instanceof ControlException)
		throw (ControlException)_ex;
	    throw new RemoteObjectException(_ex);
	}
    }
}
