/*
 * Client-side proxy that forwards each IRemoteRepoServerDirectory call over a Connection to a
 * remote object identified by oid. Every method follows the same path. It builds an IData request
 * with _compose from key/value rows holding "$oid", a "$met" wire name and the arguments. It sends
 * that request with conn.sendReceive under the interface's fully qualified name, and _checkError
 * turns any error carried in the reply into a thrown exception. Finally it unwraps the result with
 * _getReturn and casts it. The conn and oid fields inherited from RemoteObjectClient are shared by
 * all calls and set once by the constructor; finalize sends a one-way "$clear" for the oid.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerData;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerQueue;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.rt.RemoteObjectClient;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;
import com.wm.util.comm.Connection;

/**
 * Declared final so the stub cannot be subclassed; it adds no fields of its own, so all per-proxy
 * state lives in the superclass's conn and oid.
 */
public final class C_IRemoteRepoServerDirectory
        extends RemoteObjectClient
        implements IRemoteRepoServerDirectory {
    /**
     * Called by the garbage collector before the proxy is reclaimed; it uses conn.send with null
     * as the second argument instead of sendReceive, so unlike every other method no reply is read
     * or checked, and "$clear" carries no numeric suffix.
     */
    protected void finalize() {
        // Every Throwable is caught and dropped, so a failed release never escapes the finalizer;
        // in that case the remote side simply receives no "$clear" for this oid.
        try {
            conn.send(
                    "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                    null,
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "$clear"}
                            }));
        } catch (Throwable t) {
        }
    }


    /**
     * Static, so it can run before any proxy exists; it hands the interface and this stub class
     * together to the inherited _register and touches no instance state.
     */
    public static void registerClient() {
        _register(IRemoteRepoServerDirectory.class,
                C_IRemoteRepoServerDirectory.class);
    }


    /**
     * Stores the connection and object id in the superclass; every method below reads conn to
     * carry the request and oid as the "$oid" row, so both must be valid before the first call.
     */
    public C_IRemoteRepoServerDirectory(Connection _conn, String _oid) {
        super(_conn, _oid);
    }


    /**
     * Sends one string under the key getValue0_args[0] and returns whatever _getReturn yields,
     * uncast, so the caller receives the reply's value as a plain Object.
     */
    public Object getValue(String argk0)
            throws RepositoryException {
        try {
            // For getValue("k") the rows become ("$oid", oid), ("$met", "getValue0") and
            // (getValue0_args[0], "k"); the numeric suffix on the wire name matches the suffix of
            // the argument-key array, and every method below keeps the two in step.
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getValue0"},
                                    {X_IRemoteRepoServerDirectory.getValue0_args[0], argk0}
                            });
            // Waits for the reply; the first argument is the interface's fully qualified name, the
            // same string every method in this class sends.
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            // _checkError returns null when the reply carries no error; otherwise the returned
            // exception is thrown here so it runs through the catch below exactly like a local
            // failure.
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            // The null second argument fills the same slot that the interface-returning methods
            // fill with a class; for an Object result no narrower type is requested.
            return _getReturn(_rep, null);
        } catch (Exception e) {
            // A RepositoryException, whether carried in the reply or raised locally, reaches the
            // caller unchanged, matching the throws clause.
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            // Every other Exception, including a ClassCastException from a result cast and any
            // failure from the connection, is wrapped in RemoteObjectException; destroy and
            // getRepoKey throw it without declaring it, so it is unchecked.
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Two strings go out under get1_args[0] and get1_args[1] in that order; the value comes back
     * uncast from _getReturn with a null hint, as in getValue.
     */
    public Object get(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "get1"},
                                    {X_IRemoteRepoServerDirectory.get1_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.get1_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Returns the remote boolean by casting _getReturn's result to Boolean and unboxing it; a null
     * or non-Boolean result fails inside the try and so surfaces as RemoteObjectException rather
     * than a bare NullPointerException or ClassCastException.
     */
    public boolean next(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "next2"},
                                    {X_IRemoteRepoServerDirectory.next2_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            // The one-argument _getReturn form is used for every primitive result: here and in
            // containsKey, isLink, hasMoreData, inTransaction and the three int version getters.
            return ((Boolean) _getReturn(_rep)).booleanValue();
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Has no throws clause, so the catch has no RepositoryException branch, and even a
     * RepositoryException carried in the reply is wrapped in RemoteObjectException; unlike
     * finalize it waits for the reply and checks it.
     */
    public void destroy() {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "destroy3"}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Same two-string request shape as get, sent as "containsKey4", but the result is unboxed to
     * boolean as in next.
     */
    public boolean containsKey(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "containsKey4"},
                                    {X_IRemoteRepoServerDirectory.containsKey4_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.containsKey4_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return ((Boolean) _getReturn(_rep)).booleanValue();
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Casts the result to String; a null result passes the cast and is returned as null, while a
     * non-String result is wrapped as RemoteObjectException.
     */
    public String getKey(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getKey5"},
                                    {X_IRemoteRepoServerDirectory.getKey5_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (String) _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Void call: once _checkError finds no error, the reply is not read further, so success means
     * only that the reply carried no error.
     */
    public void delete(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "delete6"},
                                    {X_IRemoteRepoServerDirectory.delete6_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.delete6_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * The third argument is an arbitrary Object placed in the row as is under insert7_args[2]; any
     * failure while composing or sending it is caught and wrapped as RemoteObjectException.
     */
    public void insert(String argk0, String argk1, Object argk2)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "insert7"},
                                    {X_IRemoteRepoServerDirectory.insert7_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.insert7_args[1], argk1},
                                    {X_IRemoteRepoServerDirectory.insert7_args[2], argk2}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Passes IRemoteRepoServerDirectory.class to _getReturn, the form used for results typed as a
     * directory, data or queue interface, then casts to that interface; a result of another type
     * fails the cast and is wrapped.
     */
    public IRemoteRepoServerDirectory createDirectory(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "createDirectory8"},
                                    {X_IRemoteRepoServerDirectory.createDirectory8_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.createDirectory8_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerDirectory) _getReturn(_rep, IRemoteRepoServerDirectory.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * For rename("a", "b", "c") three rows follow "$oid" and "$met": (rename9_args[0], "a"),
     * (rename9_args[1], "b") and (rename9_args[2], "c"); keys are taken by position, so swapping
     * arguments at a call site swaps them on the wire.
     */
    public void rename(String argk0, String argk1, String argk2)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "rename9"},
                                    {X_IRemoteRepoServerDirectory.rename9_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.rename9_args[1], argk1},
                                    {X_IRemoteRepoServerDirectory.rename9_args[2], argk2}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Same shape as insert; on the wire the two differ only in the "$met" name and the
     * argument-key array.
     */
    public void update(String argk0, String argk1, Object argk2)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "update10"},
                                    {X_IRemoteRepoServerDirectory.update10_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.update10_args[1], argk1},
                                    {X_IRemoteRepoServerDirectory.update10_args[2], argk2}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Same request and result handling as createDirectory but sent as "createDirectories11"; the
     * directory interface class is both the hint and the cast target.
     */
    public IRemoteRepoServerDirectory createDirectories(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "createDirectories11"},
                                    {X_IRemoteRepoServerDirectory.createDirectories11_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.createDirectories11_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerDirectory) _getReturn(_rep, IRemoteRepoServerDirectory.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Returns an IRemoteRepoServerData, so the class handed to _getReturn and the cast both name
     * that interface; the two must change together if the return type changes.
     */
    public IRemoteRepoServerData createData(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "createData12"},
                                    {X_IRemoteRepoServerDirectory.createData12_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.createData12_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerData) _getReturn(_rep, IRemoteRepoServerData.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Like createData but for IRemoteRepoServerQueue, which serves as both the hint and the cast
     * target.
     */
    public IRemoteRepoServerQueue createQueue(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "createQueue13"},
                                    {X_IRemoteRepoServerDirectory.createQueue13_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.createQueue13_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerQueue) _getReturn(_rep, IRemoteRepoServerQueue.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Sends three strings under createLink14_args and reads no result; any reply error other than
     * a RepositoryException reaches the caller as RemoteObjectException.
     */
    public void createLink(String argk0, String argk1, String argk2)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "createLink14"},
                                    {X_IRemoteRepoServerDirectory.createLink14_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.createLink14_args[1], argk1},
                                    {X_IRemoteRepoServerDirectory.createLink14_args[2], argk2}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Two-string void call with the same shape as delete but sent as "deleteLink15", so on the
     * wire it is a separate operation from delete.
     */
    public void deleteLink(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "deleteLink15"},
                                    {X_IRemoteRepoServerDirectory.deleteLink15_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.deleteLink15_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Boolean query sent as "isLink16"; the result goes through the one-argument _getReturn and is
     * unboxed inside the try.
     */
    public boolean isLink(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "isLink16"},
                                    {X_IRemoteRepoServerDirectory.isLink16_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.isLink16_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return ((Boolean) _getReturn(_rep)).booleanValue();
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Same request and result handling as createDirectory under the wire name "getDirectory17".
     */
    public IRemoteRepoServerDirectory getDirectory(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getDirectory17"},
                                    {X_IRemoteRepoServerDirectory.getDirectory17_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getDirectory17_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerDirectory) _getReturn(_rep, IRemoteRepoServerDirectory.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Unlike the single-directory methods, passes null as the hint and casts the whole result to
     * IRemoteRepoServerDirectory[]; by Java array rules an array of any other component type, such
     * as a plain Object[], fails that cast and is wrapped as RemoteObjectException.
     */
    public IRemoteRepoServerDirectory[] getAllDirectories(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getAllDirectories18"},
                                    {X_IRemoteRepoServerDirectory.getAllDirectories18_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerDirectory[]) _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Casts to Object[], which accepts an array of any reference type, so checking the element
     * types is left to the caller.
     */
    public Object[] getAllContainers(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getAllContainers19"},
                                    {X_IRemoteRepoServerDirectory.getAllContainers19_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (Object[]) _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Result handled as in createQueue, with IRemoteRepoServerQueue as both hint and cast, sent as
     * "getQueue20".
     */
    public IRemoteRepoServerQueue getQueue(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getQueue20"},
                                    {X_IRemoteRepoServerDirectory.getQueue20_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getQueue20_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerQueue) _getReturn(_rep, IRemoteRepoServerQueue.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Returns the raw Object from _getReturn with a null hint, exactly as get does; the two differ
     * on the wire only by name.
     */
    public Object getValueReference(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getValueReference21"},
                                    {X_IRemoteRepoServerDirectory.getValueReference21_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getValueReference21_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Casts to String[]; a null result is returned as null, and an array whose runtime type is not
     * String[] is wrapped as RemoteObjectException.
     */
    public String[] getAllEntryKeys(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getAllEntryKeys22"},
                                    {X_IRemoteRepoServerDirectory.getAllEntryKeys22_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (String[]) _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * One-string request returning an Object[], with the same handling as getAllContainers.
     */
    public Object[] getAllEntryElements(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getAllEntryElements23"},
                                    {X_IRemoteRepoServerDirectory.getAllEntryElements23_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (Object[]) _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Boolean query with one string argument, handled as in next: cast to Boolean and unboxed
     * within the try.
     */
    public boolean hasMoreData(String argk0)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "hasMoreData24"},
                                    {X_IRemoteRepoServerDirectory.hasMoreData24_args[0], argk0}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return ((Boolean) _getReturn(_rep)).booleanValue();
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Sends no arguments beyond "$oid" and "$met"; the result is converted with the directory
     * interface class as the hint and cast to that interface.
     */
    public IRemoteRepoServerDirectory getDirectoryClone()
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getDirectoryClone25"}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (IRemoteRepoServerDirectory) _getReturn(_rep, IRemoteRepoServerDirectory.class);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Declares no exceptions, so like destroy it wraps every failure, including a
     * RepositoryException from the reply, in RemoteObjectException; the key is read with a null
     * hint and cast directly to RepoCompoundKey.
     */
    public RepoCompoundKey getRepoKey() {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getRepoKey26"}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (RepoCompoundKey) _getReturn(_rep, null);
        } catch (Exception e) {
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Sends two strings as "incrementVersion27" and returns the result as a plain Object through
     * _getReturn with a null hint, unlike the version getters, which return int.
     */
    public Object incrementVersion(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "incrementVersion27"},
                                    {X_IRemoteRepoServerDirectory.incrementVersion27_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.incrementVersion27_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Casts the result to Integer and relies on auto-unboxing for the int return; a null result
     * throws NullPointerException inside the try, so it becomes RemoteObjectException.
     */
    public int getVersion(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getVersion28"},
                                    {X_IRemoteRepoServerDirectory.getVersion28_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getVersion28_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (Integer) _getReturn(_rep);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Same handling as getVersion, sent as "getCurrentVersion29", with the same null and type
     * failure cases.
     */
    public int getCurrentVersion(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getCurrentVersion29"},
                                    {X_IRemoteRepoServerDirectory.getCurrentVersion29_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getCurrentVersion29_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (Integer) _getReturn(_rep);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * As getVersion, under "getOldestVersion30"; its Integer cast and unboxing fail in the same
     * ways.
     */
    public int getOldestVersion(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getOldestVersion30"},
                                    {X_IRemoteRepoServerDirectory.getOldestVersion30_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getOldestVersion30_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return (Integer) _getReturn(_rep);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * The int argument is boxed with new Integer so it fits the Object[][] rows that _compose
     * takes; for getAsVersion("a", "b", 3) the third row is (getAsVersion31_args[2], Integer 3).
     */
    public Object getAsVersion(String argk0, String argk1, int argk2)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getAsVersion31"},
                                    {X_IRemoteRepoServerDirectory.getAsVersion31_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getAsVersion31_args[1], argk1},
                                    {X_IRemoteRepoServerDirectory.getAsVersion31_args[2], new Integer(argk2)}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Same three-argument layout as getAsVersion, with the int boxed the same way; only the wire
     * name and the argument-key array differ.
     */
    public Object getAsRelativeVersion(String argk0, String argk1, int argk2)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "getAsRelativeVersion32"},
                                    {X_IRemoteRepoServerDirectory.getAsRelativeVersion32_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.getAsRelativeVersion32_args[1], argk1},
                                    {X_IRemoteRepoServerDirectory.getAsRelativeVersion32_args[2], new Integer(argk2)}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return _getReturn(_rep, null);
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Void two-string call; the only sign of success is a reply that carries no error.
     */
    public void deleteOldestVersion(String argk0, String argk1)
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "deleteOldestVersion33"},
                                    {X_IRemoteRepoServerDirectory.deleteOldestVersion33_args[0], argk0},
                                    {X_IRemoteRepoServerDirectory.deleteOldestVersion33_args[1], argk1}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return;
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }


    /**
     * Sends no arguments beyond "$oid" and "$met"; the boolean is read with the one-argument
     * _getReturn and unboxed, and a RepositoryException in the reply passes through as declared.
     */
    public boolean inTransaction()
            throws RepositoryException {
        try {
            IData _req =
                    _compose(new Object[][]
                            {
                                    {"$oid", oid},
                                    {"$met", "inTransaction34"}
                            });
            IData _rep =
                    conn.sendReceive(
                            "com.wm.app.repov4.server.IRemoteRepoServerDirectory",
                            _req);
            Exception _e = _checkError(_rep);
            if (_e != null) throw _e;
            return ((Boolean) _getReturn(_rep)).booleanValue();
        } catch (Exception e) {
            if (e instanceof RepositoryException)
                throw (RepositoryException) e;
            throw new RemoteObjectException(e);
        }
    }
}
