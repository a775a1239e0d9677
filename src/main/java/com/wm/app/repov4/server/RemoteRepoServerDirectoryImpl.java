/*
 * Exposes a server-side repository directory to remote callers by forwarding each call to a
 * wrapped IRepoServerDirectory. Each transactional method turns its string tc into a new
 * RepoRemoteTxContext. Values go in through RepoUtil.checkRemoteObj and results come back through
 * RepoUtil.checkRemoteReturnObject. Any returned directory, data or queue is wrapped in a new
 * remote wrapper of the matching kind. Around each call the calling thread is recorded in
 * _activeThread and cleared afterwards. destroy releases the wrapped directory, while finalize
 * only drops the reference and logs when destroy was skipped.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoRemoteTxContext;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.app.rt.IRemoteObject;

public class RemoteRepoServerDirectoryImpl
    implements IRemoteRepoServerDirectory, IRepoServerObject, IRemoteObject
{
    /**
     * Error code and message that getAllContainers raises when the wrapped directory returns an
     * entry that is neither a directory, a data container nor a queue.
     */
    static private String EXCP035 = "BAR.0010.0035";
    static private String EXCP035MSG = "Directory: internal error, unknown repository container type, {2}";

    /**
     * The wrapped server directory. Every forwarding method dereferences it, and destroy sets it
     * to null. After that only destroy, finalize and getObject handle the null.
     */
    protected IRepoServerDirectory _directory = null;
    private long _timeLastUsed = 0;
    /**
     * Thread currently inside a call on this wrapper, or null when no call is in progress. It is a
     * single field, so with overlapping calls it holds whichever thread set it last and is cleared
     * by whichever call finishes first.
     */
    private Thread _activeThread = null;

    /**
     * Leaves _directory null. The forwarding methods dereference it, so this protected field has
     * to be assigned before an instance built this way is used.
     */
    public RemoteRepoServerDirectoryImpl ()
    {

    }

    /**
     * Called first in each forwarding method, before the wrapped directory is touched.
     */
    private void setActiveThread ()
    {
        _activeThread = Thread.currentThread();
    }

    /**
     * Called on normal return, and in each catch for RepositoryException before the rethrow. An
     * unchecked exception from the wrapped directory leaves the thread recorded.
     */
    private void clearActiveThread ()
    {
        _activeThread = null;
    }

    /**
     * Lets outside code see which thread, if any, is inside a call. It returns null between calls
     * and after a RepositoryException.
     */
    public Thread getActiveThread ()
    {
        return (_activeThread);
    }  

    /**
     * Keeps a reference to an existing server directory. When a listener for 9 is registered, it
     * logs the directory's key and this wrapper's hash code. That path casts the directory to
     * RepoServerDirectory, so with logging on, a directory of another class throws
     * ClassCastException here.
     */
    public RemoteRepoServerDirectoryImpl (IRepoServerDirectory directory)
    {
        _directory = directory;
        
        if (RepoServer.hasListener(9))
        {
            String [] o = {"RemoteRepoServerDirectoryImpl.constructor",
                "creating remote directory impl",
                "key=" + ((RepoServerDirectory)_directory).getRepoKey().toString() +
                    ", object id=" + hashCode()
                };
            RepoServer.log (new MessageObject
                (1,
                9,
                "00009",
                o));
        }
    }

    /**
     * Forwards an insert inside the transaction named by tc, passing the value through
     * RepoUtil.checkRemoteObj first. Every forwarding method below has the same shape: set the
     * marker, try the call, clear and rethrow on RepositoryException, clear on success. This
     * clears the marker on both outcomes.
     */
    public void insert (String tc, String key, Object value)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.insert(new RepoRemoteTxContext(tc),key,RepoUtil.checkRemoteObj(value));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    /**
     * Same as insert, but forwards to update; the value again passes through checkRemoteObj.
     */
    public void update (String tc, String key, Object value)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.update(new RepoRemoteTxContext(tc),key,RepoUtil.checkRemoteObj(value));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    /**
     * Both keys are passed unchanged; only the transaction string is converted.
     */
    public void rename (String tc, String key, String newKey)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.rename(new RepoRemoteTxContext(tc),key,newKey);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    public void delete (String tc, String key)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.delete(new RepoRemoteTxContext(tc),key);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    /**
     * Each call builds a new wrapper around the directory that createDirectories returns, so
     * repeated calls yield distinct wrapper objects.
     */
    public IRemoteRepoServerDirectory createDirectories (String tc, String key)
        throws RepositoryException
    {
        RemoteRepoServerDirectoryImpl dir = null;

        setActiveThread();
        try
        {
            dir = new RemoteRepoServerDirectoryImpl(_directory.createDirectories(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return dir;
    }

    /**
     * Like createDirectories, but forwards to createDirectory. The new wrapper is built, and
     * logged if a listener exists, before the thread marker is cleared.
     */
    public IRemoteRepoServerDirectory createDirectory (String tc, String key)
        throws RepositoryException
    {
        RemoteRepoServerDirectoryImpl dir = null;

        setActiveThread();
        try
        {
            dir = new RemoteRepoServerDirectoryImpl(_directory.createDirectory(new RepoRemoteTxContext(tc),key));            
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return dir;
    }

    /**
     * Data containers are wrapped in RemoteRepoServerDataImpl, which generates its own object id
     * instead of reusing the directory's.
     */
    public IRemoteRepoServerData createData (String tc, String key)
        throws RepositoryException
    {
        RemoteRepoServerDataImpl data = null;

        setActiveThread();
        try
        {
            data = new RemoteRepoServerDataImpl(_directory.createData(new RepoRemoteTxContext(tc),key));            
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return data;
    }

    /**
     * Queues are wrapped in RemoteRepoServerQueueImpl, which logs on construction just as
     * directory wrappers do.
     */
    public IRemoteRepoServerQueue createQueue (String tc, String key)
        throws RepositoryException
    {
        RemoteRepoServerQueueImpl queue = null;

        setActiveThread();
        try
        {
            queue = new RemoteRepoServerQueueImpl(_directory.createQueue(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return queue;
    }

    /**
     * Both keys are forwarded as given; nothing in this method checks that realkey exists.
     */
    public void createLink (String tc, String symkey, String realkey)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.createLink(new RepoRemoteTxContext(tc),symkey,realkey);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    public void deleteLink (String tc, String symkey)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.deleteLink(new RepoRemoteTxContext(tc),symkey);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    /**
     * rc starts false but is only returned after a successful forward, so that default never
     * reaches a caller.
     */
    public boolean isLink (String tc, String symkey)
        throws RepositoryException
    {
        boolean rc = false;
        
        setActiveThread();
        try
        {
            rc = _directory.isLink(new RepoRemoteTxContext(tc),symkey);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return rc;
    }

    /**
     * Returns a fresh wrapper for every lookup, even when the same key is requested again.
     */
    public IRemoteRepoServerDirectory getDirectory (String tc, String key)
        throws RepositoryException
    {
        RemoteRepoServerDirectoryImpl dir = null;

        setActiveThread();
        try
        {
            dir = new RemoteRepoServerDirectoryImpl(_directory.getDirectory(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return dir;
    }

    /**
     * Wraps every returned directory in its own remote wrapper, keeping order and length. For
     * example, three server directories give a three-element array whose entry i wraps dirs[i],
     * and an empty result gives an empty array.
     */
    public IRemoteRepoServerDirectory[] getAllDirectories (String tc)
        throws RepositoryException
    {
        RemoteRepoServerDirectoryImpl [] rdirs = null;
        IRepoServerDirectory [] dirs = null;

        setActiveThread();
        try
        {
            dirs = _directory.getAllDirectories(new RepoRemoteTxContext(tc));
            rdirs = new RemoteRepoServerDirectoryImpl[dirs.length];
            for (int i=0; i<dirs.length; i++)
            {
                rdirs[i] = new RemoteRepoServerDirectoryImpl(dirs[i]);
            }
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return rdirs;
    }

    /**
     * Builds a parallel array of remote wrappers, choosing each by testing directory first, then
     * data, then queue. An object matching more than one interface is therefore treated as a
     * directory. For example, [directory, queue] becomes [RemoteRepoServerDirectoryImpl,
     * RemoteRepoServerQueueImpl].
     */
    public Object [] getAllContainers (String tc)
        throws RepositoryException
    {
        Object [] objs = null;
        Object [] containers = null;

        setActiveThread();
        try
        {
            objs = _directory.getAllContainers(new RepoRemoteTxContext(tc));
            containers = new Object[objs.length];
            for (int i=0; i<objs.length; i++)
            {
                if (objs[i] instanceof IRepoServerDirectory)
                {
                    containers[i] = new RemoteRepoServerDirectoryImpl((IRepoServerDirectory)objs[i]);
                }
                else
                if (objs[i] instanceof IRepoServerData)
                {
                    containers[i] = new RemoteRepoServerDataImpl((IRepoServerData)objs[i]);
                }
                else
                if (objs[i] instanceof IRepoServerQueue)
                {
                    containers[i] = new RemoteRepoServerQueueImpl((IRepoServerQueue)objs[i]);
                }
                else
                {
                    // Any other entry type aborts the whole call with EXCP035 and discards
                    // wrappers already built for earlier entries. The catch below clears the
                    // thread marker before the exception leaves.
                    throw new RepositoryException(EXCP035,null,EXCP035MSG);
                }
            }
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return containers;
    }

    /**
     * Each lookup returns a new RemoteRepoServerQueueImpl around the queue the directory finds.
     */
    public IRemoteRepoServerQueue getQueue (String tc, String key)
        throws RepositoryException
    {
        RemoteRepoServerQueueImpl queue = null;

        setActiveThread();
        try
        {
            queue = new RemoteRepoServerQueueImpl(_directory.getQueue(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return queue;
    }

    /**
     * The stored value is returned through checkRemoteReturnObject. getAllEntryElements, by
     * contrast, returns the directory's array as received.
     */
    public Object get (String tc, String key)
        throws RepositoryException
    {
        Object obj = null;

        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_directory.get(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    /**
     * Returns a RemoteRepoServerValueReferenceImpl around the directory's value reference rather
     * than the value itself.
     */
    public Object getValueReference (String tc, String key)
        throws RepositoryException
    {
        Object obj = null;

        setActiveThread();
        try
        {
            obj = new RemoteRepoServerValueReferenceImpl(_directory.getValueReference(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    public boolean containsKey (String tc, String key)
        throws RepositoryException
    {
        boolean rc = false;

        setActiveThread();
        try
        {
            rc = _directory.containsKey(new RepoRemoteTxContext(tc),key);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return rc;
    }

    /**
     * hasMoreData, getKey, getValue and next forward cursor-style calls. This wrapper keeps no
     * position of its own, so any cursor state lives in the wrapped directory.
     */
    public boolean hasMoreData (String tc)
        throws RepositoryException
    {
        boolean rc = false;

        setActiveThread();
        try
        {
            rc = _directory.hasMoreData(new RepoRemoteTxContext(tc));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return rc;
    }

    public String getKey (String tc)
        throws RepositoryException
    {
        String key = null;

        setActiveThread();
        try
        {
            key = _directory.getKey(new RepoRemoteTxContext(tc));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return key;
    }

    /**
     * Returns the directory's key array as received, with no wrapping or checking.
     */
    public String [] getAllEntryKeys (String tc)
        throws RepositoryException
    {
        String [] keys = null;
        
        setActiveThread();
        try
        {
            keys = _directory.getAllEntryKeys(new RepoRemoteTxContext(tc));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return keys;
    }

    public Object [] getAllEntryElements (String tc)
        throws RepositoryException
    {
        Object [] elements = null;

        setActiveThread();
        try
        {
            elements = _directory.getAllEntryElements(new RepoRemoteTxContext(tc));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return elements;
    }

    /**
     * Like get, the current value passes through checkRemoteReturnObject before it is returned.
     */
    public Object getValue (String tc)
        throws RepositoryException
    {
        Object obj = null;
        
        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_directory.getValue(new RepoRemoteTxContext(tc)));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    public boolean next (String tc)
        throws RepositoryException
    {
        boolean rc = false;
        
        setActiveThread();
        try
        {
            rc = _directory.next(new RepoRemoteTxContext(tc));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return rc;
    }

    /**
     * Takes no tc and asks the wrapped directory directly, without building a transaction context.
     */
    public boolean inTransaction ()
        throws RepositoryException
    {
        boolean rc = false;

        setActiveThread();
        try
        {
            rc = _directory.inTransaction();
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return rc;
    }

    /**
     * The clone gets a new wrapper of its own, which is destroyed or finalized independently of
     * this one.
     */
    public IRemoteRepoServerDirectory getDirectoryClone ()
        throws RepositoryException
    {
        RemoteRepoServerDirectoryImpl dir = null;
        
        setActiveThread();
        try
        {
            dir = new RemoteRepoServerDirectoryImpl(_directory.getDirectoryClone());
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return dir;
    }

    /**
     * Has no try block because getRepoKey declares no checked exception here; the marker is simply
     * set and cleared around the call.
     */
    public RepoCompoundKey getRepoKey ()
    {
        RepoCompoundKey key = null;
        
        setActiveThread();
        key = _directory.getRepoKey();
        clearActiveThread();
        return key;
    }

    /**
     * The result of incrementVersion passes through checkRemoteReturnObject before it is returned.
     */
    public Object incrementVersion (String tc, String key)
        throws RepositoryException
    {
        Object obj = null;
        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_directory.incrementVersion(new RepoRemoteTxContext(tc),key));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    /**
     * vers starts at 1, but that value is never returned: either the forwarded result is returned
     * or its RepositoryException propagates. The same holds for getCurrentVersion and
     * getOldestVersion.
     */
    public int getVersion (String tc, String key)
        throws RepositoryException
    {
        int vers = 1;

        setActiveThread();
        try
        {
            vers = _directory.getVersion(new RepoRemoteTxContext(tc),key);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return vers;
    }

    public int getCurrentVersion (String tc, String key)
        throws RepositoryException
    {
        int vers = 1;

        setActiveThread();
        try
        {
            vers = _directory.getCurrentVersion(new RepoRemoteTxContext(tc),key);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return vers;
    }

    public int getOldestVersion (String tc, String key)
        throws RepositoryException
    {
        int vers = 1;

        setActiveThread();
        try
        {
            vers = _directory.getOldestVersion(new RepoRemoteTxContext(tc),key);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return vers;
    }

    /**
     * version is forwarded unchanged. getAsRelativeVersion below differs only in calling
     * getAsRelativeVersion on the directory.
     */
    public Object getAsVersion (String tc, String key, int version)
        throws RepositoryException
    {
        Object obj = null;

        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_directory.getAsVersion(new RepoRemoteTxContext(tc),key,version));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    public Object getAsRelativeVersion (String tc, String key, int version)
        throws RepositoryException
    {
        Object obj = null;

        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_directory.getAsRelativeVersion(new RepoRemoteTxContext(tc),key,version));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    /**
     * Forwards the deletion with the key unchanged; it returns nothing, so callers see only
     * success or a RepositoryException.
     */
    public void deleteOldestVersion (String tc, String key)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _directory.deleteOldestVersion(new RepoRemoteTxContext(tc),key);
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    /**
     * Repeat calls are harmless: the first call destroys the wrapped directory and drops the
     * reference, and later calls find null and do nothing. Afterwards getObject returns null.
     */
    public void destroy ()
    {
        setActiveThread();
        if (_directory != null)
        {
            _directory.destroy();
            _directory = null;
        }
        clearActiveThread();
    }

    /**
     * Runs at garbage collection. If destroy was never called, it logs that fact when a listener
     * for 9 exists, then drops the reference without calling destroy on the wrapped directory. The
     * body throws no IOException despite the signature.
     */
    protected void finalize()
        throws java.io.IOException
    {
        if (_directory != null)
        {
            if (RepoServer.hasListener(9))
            {
                String [] o = {"RemoteRepoServerDirectoryImpl.finalize()",
                    "without call to destroy()",
                    "key=" + ((RepoServerDirectory)_directory).getRepoKey().toString() +
                        ", object id=" + hashCode()
                    };
                RepoServer.log (new MessageObject
                    (1,
                    9,
                    "00009",
                    o));
            }
            
            _directory = null;
        }
    }

    /**
     * Returns the wrapped server directory itself, or null once destroyed.
     */
    public Object getObject()
    {
        return _directory;
    }

    /**
     * The id comes from the wrapped directory, so wrappers around the same directory object report
     * the same id. RemoteRepoServerDataImpl, by contrast, generates its own.
     */
    public String getObjectId ()
    {
        return (_directory.getObjectId());
    }  
}
