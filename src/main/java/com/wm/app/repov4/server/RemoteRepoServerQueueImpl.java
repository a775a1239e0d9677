/*
 * Exposes a server-side repository queue to remote callers, forwarding enqueue and dequeue to a
 * wrapped IRepoServerQueue. Each call converts the tc string into a RepoRemoteTxContext, sends
 * values through RepoUtil.checkRemoteObj and returns results through
 * RepoUtil.checkRemoteReturnObject. The calling thread is recorded in _activeThread only while a
 * call runs, and is cleared on success or RepositoryException. destroy releases the queue once;
 * finalize only logs and drops the reference if destroy was skipped.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoRemoteTxContext;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.app.rt.IRemoteObject;

public class RemoteRepoServerQueueImpl
    implements IRemoteRepoServerQueue, IRepoServerObject, IRemoteObject
{
    protected IRepoServerQueue _queue = null;
    private long _timeLastUsed = 0;
    private Thread _activeThread = null;

    public RemoteRepoServerQueueImpl ()
    {

    }

    /**
     * When a listener for 9 is registered, logs the queue's key and this wrapper's hash code. That
     * path casts the queue to RepoServerQueue, so logging requires that class.
     */
    public RemoteRepoServerQueueImpl (IRepoServerQueue queue)
    {
        _queue = queue;
        
        if (RepoServer.hasListener(9))
        {
            String [] o = {"RemoteRepoServerqUEUEImpl.constructor",
                "creating remote QUEUE impl",
                "key=" + ((RepoServerQueue)_queue).getRepoKey().toString() +
                    ", object id=" + hashCode()
                };
            RepoServer.log (new MessageObject
                (1,
                9,
                "00009",
                o));
        }
    }

    private void setActiveThread ()
    {
        _activeThread = Thread.currentThread();
    }

    private void clearActiveThread ()
    {
        _activeThread = null;
    }

    public Thread getActiveThread ()
    {
        return (_activeThread);
    }  

    /**
     * Enqueues without a key; the keyed overload below forwards its key as given.
     */
    public void enqueue (String tc, Object o)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _queue.enqueue(new RepoRemoteTxContext(tc), RepoUtil.checkRemoteObj(o));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    public void enqueue (String tc, String key, Object o)
        throws RepositoryException
    {
        setActiveThread();
        try
        {
            _queue.enqueue(new RepoRemoteTxContext(tc), key, RepoUtil.checkRemoteObj(o));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
    }

    /**
     * wait is forwarded unchanged to the queue's dequeue. Any waiting happens there, and this
     * wrapper's thread marker stays set for the whole wait.
     */
    public Object dequeue (String tc, long wait)
        throws RepositoryException
    {
        Object obj = null;

        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_queue.dequeue(new RepoRemoteTxContext(tc), wait));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    public Object dequeue (String tc, String key, long wait)
        throws RepositoryException
    {
        Object obj = null;

        setActiveThread();
        try
        {
            obj = RepoUtil.checkRemoteReturnObject(_queue.dequeue(new RepoRemoteTxContext(tc), key, wait));
        }
        catch (RepositoryException e)
        {
            clearActiveThread();
            throw e;
        }
        clearActiveThread();
        return obj;
    }

    public RepoCompoundKey getRepoKey ()
    {
        RepoCompoundKey key = null;
        
        setActiveThread();
        key = _queue.getRepoKey();
        clearActiveThread();
        return key;
    }

    /**
     * Repeat calls are harmless: after the first call _queue is null, so later calls skip the
     * queue, and getObject returns null.
     */
    public void destroy ()
    {
        setActiveThread();
        if (_queue != null)
        {
            _queue.destroy();
            _queue = null;
        }
        clearActiveThread();
    }

    public Object getObject()
    {
        return _queue;
    }

    /**
     * Returns the wrapped queue's id, so wrappers around the same queue object share it.
     */
    public String getObjectId ()
    {
        return (_queue.getObjectId());
    }  

    /**
     * If destroy was never called, logs this when a listener for 9 exists, then drops the
     * reference without destroying the queue. Unlike the constructor, it reads the key through the
     * interface without a cast.
     */
    protected void finalize()
        throws java.io.IOException
    {
        if (_queue != null)
        {
            if (RepoServer.hasListener(9))
            {
                String [] o = {"RemoteRepoServerQueueImpl.finalize()",
                    "without call to destroy()",
                    "key=" + _queue.getRepoKey().toString() +
                        ", object id=" + hashCode()
                    };
                RepoServer.log (new MessageObject
                    (1,
                    9,
                    "00009",
                    o));
            }
            
            _queue = null;
        }
    }
}
