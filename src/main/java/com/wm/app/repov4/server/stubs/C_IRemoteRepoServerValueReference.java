/*
 * Forwards calls on a remote reference to a repository value over a connection, with the same
 * pattern as the shared cursor stub: a map with the object id under $oid and a method tag under
 * $met, sent with sendReceive under the interface name. The constructor fixes conn and oid for
 * every call, and finalize sends a one-way $clear for that oid.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;

/**
 * Client stub for a remote reference to a Java object
 * that represents a value from the repository.
 * finalize() asks the server to release the reference.
 */
public final class C_IRemoteRepoServerValueReference 
    extends com.wm.app.rt.RemoteObjectClient 
    implements com.wm.app.repov4.server.IRemoteRepoServerValueReference {

    protected void finalize() {
        try {
            conn.send(
                "com.wm.app.repov4.server.IRemoteRepoServerValueReference",
                null,
                _compose(new Object[][]{{"$oid",oid},{"$met","$clear"}})
            );
        } catch (Throwable ignored) {}
    }

    public static void registerClient() {
        _register(
            com.wm.app.repov4.server.IRemoteRepoServerValueReference.class,
            com.wm.app.repov4.server.stubs.C_IRemoteRepoServerValueReference.class
        );
    }
    public C_IRemoteRepoServerValueReference(com.wm.util.comm.Connection conn, String oid) {
        super(conn, oid);
    }
    /**
     * The only remote call, tagged getObject0 with no arguments; a RepositoryException from the
     * reply is rethrown as is, and anything else is wrapped in RemoteObjectException.
     */
    public Object getObject() throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{{"$oid",oid},{"$met","getObject0"}}
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerValueReference",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return _getReturn(
                reply,
                null
            );
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
}
