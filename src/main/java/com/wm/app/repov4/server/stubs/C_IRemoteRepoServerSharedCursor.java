/*
 * Forwards each call on a shared list cursor to a server-side object over a connection, so callers
 * can use the cursor interface as if it were local. Every method builds a request map holding the
 * object id under $oid, a method tag under $met, and each argument under a name read from the
 * X_IRemoteRepoServerSharedCursor argument arrays. It sends that map with sendReceive under the
 * interface name and turns the reply into a return value or an exception. The inherited conn and
 * oid, set once by the constructor, are the only state, and every call shares them; registerClient
 * links the interface to this class, and finalize sends a one-way release for the same oid.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;

/**
 * Client stub for a shared cursor to a list.
 */
public final class C_IRemoteRepoServerSharedCursor 
    extends com.wm.app.rt.RemoteObjectClient 
    implements com.wm.app.repov4.server.IRemoteRepoServerSharedCursor {

    // Tells the server to release its object; failures are ignored.
    protected void finalize() {
        // Catching Throwable rather than Exception keeps every error, checked or unchecked, inside
        // finalize, so a failed release never leaves this method.
        try {
            // send is given null in its second slot and no reply is read or checked, unlike
            // sendReceive in every other method; the $clear tag matches none of the numbered
            // method tags.
            conn.send(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                null,
                _compose(new Object[][]{{"$oid",oid},{"$met","$clear"}})
            );
        } catch (Throwable ignored) {}
    }

    /**
     * Static, so it can run before any stub instance exists; it pairs the remote interface with
     * this stub class through the inherited _register and does nothing else.
     */
    public static void registerClient() {
        _register(
            com.wm.app.repov4.server.IRemoteRepoServerSharedCursor.class,
            com.wm.app.repov4.server.stubs.C_IRemoteRepoServerSharedCursor.class
        );
    }
    /**
     * Both values are handed to the superclass, which exposes them as conn and oid; every request
     * below sends this oid as $oid over this conn, so one stub instance always addresses one
     * server object.
     */
    public C_IRemoteRepoServerSharedCursor(com.wm.util.comm.Connection conn, String oid) {
        super(conn, oid);
    }
    /**
     * Asks the server for the value reached through the keys string; _getReturn gets null as its
     * type argument, as every plain-value getter here does, while methods returning remote
     * interfaces pass that interface's class instead.
     */
    public Object getValue(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            // Method tags end in a running index, from getValue0 up to getRepoKey22, so overloads
            // stay distinct on the wire: next(String) sends next1 while next(String, String) sends
            // next2.
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","getValue0"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.getValue0_args[0],keys},
                }
            );
            // The first argument is the full interface name, the same string used by every method
            // and by finalize; the reply comes back as an IData map.
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            // _checkError yields the exception carried in the reply, or null on success; throwing
            // it here sends it through the catch below, so a server-side RepositoryException
            // reaches the caller with its own type.
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            // Reached only when no error came back; the Object from _getReturn is returned with no
            // cast.
            return _getReturn(
                reply,
                null
            );
        } catch (Exception e) { 
            // Only RepositoryException passes through as declared; any other failure, whether from
            // composing, sending or the server, is wrapped in RemoteObjectException, which destroy
            // and getRepoKey throw without a throws clause, so it is unchecked.
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends next1 with the single keys argument and returns the server's boolean answer.
     */
    public boolean next(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","next1"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.next1_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            // The return is cast to Boolean and unboxed, so a reply with no return value unboxes
            // null, throws NullPointerException, and the catch reports that as
            // RemoteObjectException.
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * The two-key overload sends startKey under next2_args[0] and endKey under next2_args[1]; the
     * pairs follow the parameter order, and swapping them would swap the bounds the server
     * receives.
     */
    public boolean next(String startKey, String endKey) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","next2"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.next2_args[0],startKey},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.next2_args[1],endKey},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends destroy3 and reads the reply; with no throws clause and no RepositoryException branch,
     * every failure here, including a RepositoryException from the server, reaches the caller
     * wrapped in RemoteObjectException.
     */
    public void destroy() {
        try {
            IData request = _compose(
                new Object[][]{{"$oid",oid},{"$met","destroy3"}}
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return;
        } catch (Exception e) { 
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends getKey4 with keys and casts the return to String, so a non-String value in the reply
     * raises ClassCastException, which the catch wraps.
     */
    public String getKey(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","getKey4"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.getKey4_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (String)_getReturn(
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
    /**
     * Same request shape as next(String) but tagged previous5; only the tag tells the server which
     * call this is.
     */
    public boolean previous(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","previous5"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.previous5_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Tagged previous6; like next2 it sends startKey before endKey.
     */
    public boolean previous(String startKey, String endKey) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","previous6"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.previous6_args[0],startKey},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.previous6_args[1],endKey},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends delete7 with keys and returns the unboxed Boolean; the stub keeps no local copy of the
     * list, so the result is only what the server reports.
     */
    public boolean delete(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","delete7"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.delete7_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * value goes into the request as given, beside keys, under setValue8_args[1]; how it crosses
     * the connection is up to _compose and the connection.
     */
    public void setValue(String keys, Object value) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","setValue8"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.setValue8_args[0],keys},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.setValue8_args[1],value},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            // Void methods still run _checkError first, so a server-side failure surfaces as an
            // exception instead of a silent return.
            return;
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends three arguments in the order keys, key, value under insertAfter9_args[0] to [2];
     * insertBefore16 uses the same layout with its own tag.
     */
    public void insertAfter(String keys, String key, Object value) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","insertAfter9"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertAfter9_args[0],keys},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertAfter9_args[1],key},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertAfter9_args[2],value},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return;
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * first, last, next and previous each come in a one-key and a two-key form with separate tags;
     * here the one-key form sends first10.
     */
    public boolean first(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","first10"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.first10_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Range form tagged first11, with startKey in slot 0 and endKey in slot 1.
     */
    public boolean first(String startKey, String endKey) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","first11"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.first11_args[0],startKey},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.first11_args[1],endKey},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends only $oid and $met; the reply is read with the IRemoteRepoServerSharedCursor class
     * passed to _getReturn and cast to that interface, so the caller gets a cursor-typed object
     * instead of a raw value.
     */
    public com.wm.app.repov4.server.IRemoteRepoServerSharedCursor getCursorClone() throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{{"$oid",oid},{"$met","getCursorClone12"}}
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (
                (com.wm.app.repov4.server.IRemoteRepoServerSharedCursor)_getReturn(
                    reply,
                    com.wm.app.repov4.server.IRemoteRepoServerSharedCursor.class
                )
            );
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Same request as getValue except for the tag getValueReference13; both return whatever
     * _getReturn yields for a null type.
     */
    public Object getValueReference(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","getValueReference13"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.getValueReference13_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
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
    /**
     * Tagged hasMoreData14; as with the other boolean methods, a missing result cannot come back
     * as null and surfaces as RemoteObjectException instead.
     */
    public boolean hasMoreData(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","hasMoreData14"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.hasMoreData14_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Tagged home15; the method is void, so the reply is checked only for an error.
     */
    public void home(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","home15"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.home15_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return;
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Mirrors insertAfter with the tag insertBefore16 and the same keys, key, value order.
     */
    public void insertBefore(String keys, String key, Object value) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","insertBefore16"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertBefore16_args[0],keys},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertBefore16_args[1],key},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertBefore16_args[2],value},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return;
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Sends keys and key but no value, and reads the reply by passing the IRemoteRepoServerData
     * class to _getReturn before the cast; insertDataBefore18 mirrors this call.
     */
    public com.wm.app.repov4.server.IRemoteRepoServerData insertDataAfter(String keys, String key) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","insertDataAfter17"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertDataAfter17_args[0],keys},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertDataAfter17_args[1],key},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (
                (com.wm.app.repov4.server.IRemoteRepoServerData)_getReturn(
                    reply,
                    com.wm.app.repov4.server.IRemoteRepoServerData.class
                )
            );
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Same two arguments and return handling as insertDataAfter, tagged insertDataBefore18.
     */
    public com.wm.app.repov4.server.IRemoteRepoServerData insertDataBefore(String keys, String key) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","insertDataBefore18"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertDataBefore18_args[0],keys},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.insertDataBefore18_args[1],key},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (
                (com.wm.app.repov4.server.IRemoteRepoServerData)_getReturn(
                    reply,
                    com.wm.app.repov4.server.IRemoteRepoServerData.class
                )
            );
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * The two-key last is last19 and the one-key last is last20, the reverse of the order used for
     * first and next, so the tag must stay with its parameter list whenever these methods are
     * edited.
     */
    public boolean last(String startKey, String endKey) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","last19"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.last19_args[0],startKey},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.last19_args[1],endKey},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * One-key form, tagged last20, returning the unboxed Boolean.
     */
    public boolean last(String keys) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","last20"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.last20_args[0],keys},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (Boolean)_getReturn(reply);
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Tagged setKey21, with keys then key as arguments; it returns once the error check passes.
     */
    public void setKey(String keys, String key) throws com.wm.app.repov4.RepositoryException {
        try {
            IData request = _compose(
                new Object[][]{
                    {"$oid",oid},
                    {"$met","setKey21"},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.setKey21_args[0],keys},
                    {com.wm.app.repov4.server.stubs.X_IRemoteRepoServerSharedCursor.setKey21_args[1],key},
                }
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return;
        } catch (Exception e) { 
            if (e instanceof com.wm.app.repov4.RepositoryException) {
                throw (com.wm.app.repov4.RepositoryException)e;
            }
            throw new RemoteObjectException(e);
        }
    }
    /**
     * Declares no checked exception, so like destroy it wraps every failure, RepositoryException
     * included, in RemoteObjectException; the result is cast to RepoCompoundKey after _getReturn
     * with a null type.
     */
    public com.wm.app.repov4.util.RepoCompoundKey getRepoKey() {
        try {
            IData request = _compose(
                new Object[][]{{"$oid",oid},{"$met","getRepoKey22"}}
            );
            IData reply = conn.sendReceive(
                "com.wm.app.repov4.server.IRemoteRepoServerSharedCursor",
                request);
            Exception error = _checkError(reply);
            if (error != null) {
                throw error;
            }
            return (
                (com.wm.app.repov4.util.RepoCompoundKey)_getReturn(
                    reply,
                    null
                )
            );
        } catch (Exception e) { 
            throw new RemoteObjectException(e);
        }
    }
}
