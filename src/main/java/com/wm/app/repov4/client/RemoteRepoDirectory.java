/*
 * Each public method except getObject and destroy first checks the wrapper, session and
 * open-stream state, validates keys, values and versions through RepoUtil, and forwards to the
 * remote directory with the server's id. Server objects that come back pass through ret before the
 * caller gets them. Every error goes through failed, which for a dropped link has reconnect fetch
 * a fresh root and walk back to this directory by its saved key. All methods are synchronized on
 * the wrapper, so _directory is swapped only between calls. testAndSet and the three stream
 * openers refuse to run inside an active transaction and end the session's work with their own
 * commit or rollback.
 */
package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.IRepoQueue;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryConnectionException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;
import com.wm.io.comm.CommException;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Client-side wrapper around a directory of a repository server reached over the network. Every
 * call names the client's transaction context. When the link fails, the session reconnects and
 * the directory is looked up again by its key; the call itself is not repeated, and the caller
 * gets a RepositoryConnFailedException to do it again.
 */
public class RemoteRepoDirectory extends RepoDirectory implements IRepoClientObject
{
    /**
     * Message ids and fallback texts; the first parameter fills {2} and the second fills {3}, so
     * EXCP031 with "testAndSet" reads "testAndSet not allowed in active transaction".
     */
    private static String EXCP001 = "BAR.0010.0040";
    private static String EXCP016 = "BAR.0010.0016";
    private static String EXCP016MSG = "Directory: illegal state, directory may have been destroyed";
    private static String EXCP031 = "BAR.0010.0031";
    private static String EXCP031MSG = "Directory: illegal transaction state, {2} not allowed in active transaction";
    private static String EXCP032 = "BAR.0010.0032";
    private static String EXCP032MSG = "Directory: testAndSet failed for entry {2}";
    private static String EXCP033 = "BAR.0010.0033";
    private static String EXCP033MSG = "Directory: testAndSet failed for entry {2} - Invalid Entry Type {3}";
    private static String EXCP034 = "BAR.0010.0034";
    private static String EXCP034MSG = "Directory: key \"{2}\" is not a repository stream";

    /**
     * Null after destroy or a failed reconnect; from then on checkState rejects every call.
     */
    private IRemoteRepoServerDirectory _directory = null;
    /**
     * Read once in the constructor, so that reconnect can find this directory again from the root
     * even when the remote handle is dead.
     */
    private RepoCompoundKey _repoKey = null;
    private RemoteRepoServer _server = null;
    private RemoteRepoSession _session = null;

    public RemoteRepoDirectory(IRemoteRepoServerDirectory directory, RemoteRepoServer server,
            RemoteRepoSession session) throws RepositoryException
    {
        _directory = directory;
        _server = server;
        _session = session;
        try
        {
            // Reading the key is itself a remote call; a failure here becomes a retryable
            // exception without a reconnect, because the wrapper does not exist yet.
            _repoKey = _directory.getRepoKey();
        }
        catch (RemoteObjectException e)
        {
            throw new RepositoryConnFailedException(e);
        }
    }

    /**
     * Hands out the raw remote handle, which is null after destroy or a failed reconnect.
     */
    public synchronized Object getObject()
    {
        return _directory;
    }

    private void checkState() throws RepositoryException
    {
        checkState(true);
    }

    /**
     * Only the package-private get(key, false) passes false, which skips the repository's
     * open-stream check; every other method passes true.
     */
    private void checkState(boolean streaming) throws RepositoryException
    {
        // Makes calls on a destroyed or disconnected wrapper fail with EXCP016 instead of a
        // NullPointerException.
        if (_directory == null || _session == null)
            throw new RepositoryException(EXCP016, null, EXCP016MSG);
        _session.getRepository().checkSession();
        if (streaming)
            _session.getRepository().checkStream();
    }

    /**
     * The server's id, sent as the first argument of every remote directory call.
     */
    private String id()
    {
        return _server.getId();
    }

    /**
     * The exception for a failed call; a failed link is reconnected first.
     */
    private RepositoryException failed(Exception e) throws RepositoryException
    {
        // Callers write "throw failed(e)"; if reconnect itself fails, its exception propagates in
        // place of the returned one. RepositoryConnectionException is a RepositoryException, so it
        // must be tested before the pass-through below, or a dropped link would be rethrown
        // without a reconnect.
        if (e instanceof RepositoryConnectionException)
        {
            reconnect();
            return new RepositoryConnFailedException(e);
        }
        if (e instanceof RepositoryException)
            return (RepositoryException) e;
        // Transport errors from the comm and remote-object layers also get
        // reconnect-then-retryable treatment; any other exception is wrapped as a plain
        // RepositoryException.
        if (e instanceof CommException || e instanceof RemoteObjectException)
        {
            reconnect();
            return new RepositoryConnFailedException(e);
        }
        return new RepositoryException(e);
    }

    private void reconnect() throws RepositoryException
    {
        IRemoteRepoServerDirectory root = null;
        try
        {
            _session.reconnect();
            // A null root, or a key lost to destroy, leaves nothing to walk back to, so the handle
            // is dropped.
            root = _session.getSession().getRemoteRootDirectory(false);
            if (root == null || _repoKey == null)
            {
                _directory = null;
                throw new RepositoryConnFailedException(EXCP001, null, "Directory: reconnect attempt failed");
            }
            String path = _repoKey.getFullRawKey();
            // An empty full raw key means this wrapper is the root itself; any other key is
            // resolved in one lookup from the new root.
            _directory = path.length() == 0 ? root : root.getDirectory(id(), path);
            // Commits the lookup, so the reconnect leaves no work of its own pending on the
            // session.
            _session.commit();
        }
        catch (RepositoryException e)
        {
            // Any failure while reconnecting drops the handle, so later calls fail in checkState.
            _directory = null;
            throw e;
        }
        catch (Exception e)
        {
            _directory = null;
            throw new RepositoryException(e);
        }
    }

    private Object ret(Object value) throws RepositoryException
    {
        // Callers cast the result to IRepoDirectory, IData, IRepoQueue or Object[], so each remote
        // call's result must come back as the type that call expects.
        return RepoUtil.checkReturnObject(value, _server, _session);
    }

    public synchronized void insert(String key, Object value) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        // The checked value that validateObject returns is what gets sent, not the argument as
        // given.
        value = RepoUtil.validateObject(value);
        try
        {
            _directory.insert(id(), key, value);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void put(String key, Object value) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        value = RepoUtil.validateObject(value);
        try
        {
            // Chooses between update and insert with a separate containsKey call made first, so
            // these are two or three remote calls rather than one.
            if (_directory.containsKey(id(), key))
                _directory.update(id(), key, value);
            else
                _directory.insert(id(), key, value);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void update(String key, Object value) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        value = RepoUtil.validateObject(value);
        try
        {
            _directory.update(id(), key, value);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    /**
     * Replaces the string value of the key when it equals test (or inserts it when test is null
     * and the key is absent), and commits; not allowed within a transaction.
     */
    public synchronized boolean testAndSet(String key, String test, String set) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            // Refused inside a transaction, because this method commits or rolls back the session
            // itself, which would end the caller's open work.
            if (_directory.inTransaction())
                throw new RepositoryException(EXCP031, new String[] { "testAndSet" }, EXCP031MSG);
            Object tester;
            try
            {
                tester = _directory.get(id(), key);
            }
            catch (RepositoryNoEntryException ex)
            {
                // An absent key with a null test counts as a match: the set value is inserted and
                // committed. With a non-null test, the miss is rethrown to the outer catch, which
                // rolls back and reports it unchanged.
                if (test == null)
                {
                    _directory.insert(id(), key, set);
                    _session.commit();
                    return true;
                }
                throw ex;
            }
            // Only string values can be compared; a null or non-string stored value raises EXCP033
            // naming its type, e.g. "java.lang.Integer" for an Integer entry.
            if (!(tester instanceof String))
                throw new RepositoryException(EXCP033, new String[] { key, tester == null ? "null"
                        : tester.getClass().getName() }, EXCP033MSG);
            // tester is non-null here, so the comparison is false when test is null; a mismatch
            // rolls back and returns false without touching the entry.
            if (!tester.equals(test))
            {
                _session.rollback();
                return false;
            }
            _directory.update(id(), key, set);
            _session.commit();
            return true;
        }
        catch (Exception e)
        {
            // Rolls back on every failure and ignores a rollback that itself fails, so the
            // original error is the one reported.
            try
            {
                _session.rollback();
            }
            catch (RepositoryException ee)
            {
            }
            // The EXCP031 and EXCP033 errors thrown above also arrive here and are returned
            // unchanged by failed; only exceptions of other types become the generic EXCP032
            // failure for the key.
            if (e instanceof RepositoryException || e instanceof CommException || e instanceof RemoteObjectException)
                throw failed(e);
            throw new RepositoryException(EXCP032, new String[] { key }, EXCP032MSG);
        }
    }

    public synchronized void rename(String key, String newKey) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        RepoUtil.validateRepoKey(newKey);
        try
        {
            _directory.rename(id(), key, newKey);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void delete(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            _directory.delete(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IRepoDirectory createDirectory(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return (IRepoDirectory) ret(_directory.createDirectory(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IRepoDirectory createDirectories(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return (IRepoDirectory) ret(_directory.createDirectories(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IData createData(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return (IData) ret(_directory.createData(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IRepoQueue createQueue(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return (IRepoQueue) ret(_directory.createQueue(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void createLink(String symkey, String realkey) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(symkey);
        RepoUtil.validateRepoKey(realkey);
        try
        {
            _directory.createLink(id(), symkey, realkey);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void deleteLink(String symkey) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(symkey);
        try
        {
            _directory.deleteLink(id(), symkey);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized boolean isLink(String symkey) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(symkey);
        try
        {
            return _directory.isLink(id(), symkey);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IRepoDirectory getDirectory(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return (IRepoDirectory) ret(_directory.getDirectory(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IRepoDirectory[] getAllDirectories() throws RepositoryException
    {
        checkState();
        try
        {
            // Wraps each server directory directly instead of through ret; each new wrapper's
            // constructor makes one remote call to read its key. A null array gives an empty
            // result.
            IRemoteRepoServerDirectory[] dirs = _directory.getAllDirectories(id());
            IRepoDirectory[] r = new IRepoDirectory[dirs == null ? 0 : dirs.length];
            for (int i = 0; i < r.length; i++)
                r[i] = new RemoteRepoDirectory(dirs[i], _server, _session);
            return r;
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Object[] getAllContainers() throws RepositoryException
    {
        checkState();
        try
        {
            Object[] objs = _directory.getAllContainers(id());
            // A null array from the server gives an empty result; each container passes through
            // ret on its own.
            Object[] r = new Object[objs == null ? 0 : objs.length];
            for (int i = 0; i < r.length; i++)
                r[i] = ret(objs[i]);
            return r;
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized IRepoQueue getQueue(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return (IRepoQueue) ret(_directory.getQueue(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Object get(String key) throws RepositoryException
    {
        return get(key, true);
    }

    synchronized Object get(String key, boolean checkStream) throws RepositoryException
    {
        // checkStream false is the only way to reach an entry while a repository stream is open on
        // it.
        checkState(checkStream);
        RepoUtil.validateRepoKey(key);
        try
        {
            return ret(_directory.get(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Object getValueReference(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            // Returned as the server gives it, without passing through ret, unlike get.
            return _directory.getValueReference(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    /**
     * The stream kept under the key, opened for reading; not allowed within a transaction.
     */
    public synchronized InputStream getRepoInputStream(String key) throws RepositoryException
    {
        return (InputStream) openStream(key, "getRepoInputStream", 0);
    }

    /**
     * The stream kept under the key, opened for writing at its end; not allowed within a
     * transaction.
     */
    public synchronized OutputStream getRepoOutputStream(String key) throws RepositoryException
    {
        return (OutputStream) openStream(key, "getRepoOutputStream", 1);
    }

    /**
     * A new stream under the key, opened for writing; not allowed within a transaction.
     */
    public synchronized OutputStream createRepoOutputStream(String key) throws RepositoryException
    {
        return (OutputStream) openStream(key, "createRepoOutputStream", 2);
    }

    /**
     * kind 0 opens an existing entry for reading, kind 1 opens it for writing at its end, and kind
     * 2 creates the entry and opens it for writing.
     */
    private Object openStream(String key, String op, int kind) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            if (_directory.inTransaction())
                throw new RepositoryException(EXCP031, new String[] { op }, EXCP031MSG);
            // For both kinds that open an existing entry, the value must come back as a
            // RemoteRepoData; any other type means the key holds no stream.
            Object value = kind == 2 ? ret(_directory.createData(id(), key)) : ret(_directory.get(id(), key));
            if (!(value instanceof RemoteRepoData))
            {
                // Rolls back so that an entry kind 2 just created is undone when it is not stream
                // data.
                _session.rollback();
                throw new RepositoryException(EXCP034, new String[] { key }, EXCP034MSG);
            }
            IRepoData data = (RemoteRepoData) value;
            Object stream;
            if (kind == 0)
                stream = new RepoInputStream(key, data, this, _session);
            else
                stream = new RepoOutputStream(key, data, this, _session, kind == 1, 0);
            // Marks the repository as having an open stream, then commits the lookup or creation
            // before handing back the stream.
            _session.getRepository().setStream(true);
            _session.commit();
            return stream;
        }
        catch (RepositoryException e)
        {
            try
            {
                _session.rollback();
            }
            catch (RepositoryException ee)
            {
            }
            throw failed(e);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized boolean containsKey(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return _directory.containsKey(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Enumeration keys() throws RepositoryException
    {
        checkState();
        try
        {
            // Walks a server-side clone of the directory rather than the live one; the flag true
            // yields keys, false yields values.
            return new RepositoryEnumerator(_directory.getDirectoryClone(), true);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Enumeration elements() throws RepositoryException
    {
        checkState();
        try
        {
            return new RepositoryEnumerator(_directory.getDirectoryClone(), false);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized String[] getAllEntryKeys() throws RepositoryException
    {
        checkState();
        try
        {
            return _directory.getAllEntryKeys(id());
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Object[] getAllEntryElements() throws RepositoryException
    {
        checkState();
        try
        {
            return (Object[]) ret(_directory.getAllEntryElements(id()));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void destroy()
    {
        // Ignores runtime errors from the remote destroy so the fields are always cleared; a
        // second call finds _directory null and only clears again.
        if (_directory != null)
        {
            try
            {
                _directory.destroy();
            }
            catch (RuntimeException e)
            {
            }
        }
        _directory = null;
        _repoKey = null;
        _server = null;
        _session = null;
    }

    public synchronized Object incrementVersion(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return ret(_directory.incrementVersion(id(), key));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized int getVersion(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return _directory.getVersion(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized int getCurrentVersion(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return _directory.getCurrentVersion(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized int getOldestVersion(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            return _directory.getOldestVersion(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Object getAsVersion(String key, int version) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        // The version number is checked with validateVersion here, while getAsRelativeVersion
        // checks its number with validateRelativeVersion.
        RepoUtil.validateVersion(version);
        try
        {
            return ret(_directory.getAsVersion(id(), key, version));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized Object getAsRelativeVersion(String key, int version) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        RepoUtil.validateRelativeVersion(version);
        try
        {
            return ret(_directory.getAsRelativeVersion(id(), key, version));
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void deleteOldestVersion(String key) throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        try
        {
            _directory.deleteOldestVersion(id(), key);
        }
        catch (Exception e)
        {
            throw failed(e);
        }
    }

    public synchronized void registerEventListener(String key, int action, IRepoEventListener handler)
            throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        RepoUtil.validateAction(action);
        // Goes to the server wrapper, not the remote directory, and outside a try block, so errors
        // here are not mapped through failed and do not trigger a reconnect.
        _server.registerEventListener(key, action, handler);
    }

    public synchronized void unregisterEventListener(String key, int action, IRepoEventListener handler)
            throws RepositoryException
    {
        checkState();
        RepoUtil.validateRepoKey(key);
        RepoUtil.validateAction(action);
        _server.unregisterEventListener(key, action, handler);
    }

    /**
     * Walks a clone of the server directory; the first hasMoreElements positions it on the first
     * entry, and the clone is released when the walk ends.
     */
    class RepositoryEnumerator implements Enumeration
    {
        private IRemoteRepoServerDirectory _next;
        private boolean _keys;
        /**
         * Positioning is deferred to the first hasMoreElements or nextElement call; _rc then
         * records whether the cursor is on an element.
         */
        private boolean _firstTime = true;
        private boolean _rc = false;
        /**
         * Captured when the enumerator is built, so it keeps the id after destroy clears _server.
         */
        private String _id = id();

        RepositoryEnumerator(IRemoteRepoServerDirectory next, boolean keys)
        {
            _next = next;
            _keys = keys;
        }

        public boolean hasMoreElements()
        {
            try
            {
                if (_firstTime)
                {
                    // hasMoreData followed by next places the cursor on the first entry; an empty
                    // clone leaves _rc false.
                    _rc = _next.hasMoreData(_id);
                    if (_rc)
                        _rc = _next.next(_id);
                    _firstTime = false;
                }
                // At the end, the clone is destroyed and dropped, so later calls return false
                // without any remote call.
                if (!_rc && _next != null)
                {
                    _next.destroy();
                    _next = null;
                }
            }
            catch (Exception e)
            {
                // Any remote error ends the walk; the next hasMoreElements call sees _rc false and
                // releases the clone.
                _rc = false;
            }
            return _rc;
        }

        public Object nextElement()
        {
            if (_firstTime)
                hasMoreElements();
            if (_next == null || !_rc)
                throw new NoSuchElementException();
            Object res = null;
            try
            {
                // Reads the current entry and then advances. With two entries: the first call
                // positions on entry 1, nextElement returns 1 with _rc true, returns 2 with _rc
                // false, and then hasMoreElements releases the clone and returns false.
                res = _keys ? (Object) _next.getKey(_id) : ret(_next.getValue(_id));
                _rc = _next.next(_id);
            }
            catch (Exception e)
            {
                // A failed read returns null, and a failed advance returns the entry already read;
                // either way the walk ends.
                _rc = false;
            }
            return res;
        }
    }
}
