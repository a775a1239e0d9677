/*
 * Opens a guaranteed-storage queue store for one id and hands out LWQSimpleQueue wrappers over
 * named explicit-acknowledge queues in it. create validates the behavior class, creates the queue
 * if absent, opens it and sets its size limit; shutdown marks the factory closed, stops the notify
 * thread and closes the store. A daemon NotifyHandler thread delivers one-shot notifications:
 * registerNotify stores a listener per queue and the thread calls it once that queue holds
 * messages.
 */
package com.wm.app.store.impl;

import com.talrero.lwq.ExplicitAckQueue;
import com.talrero.lwq.LwqException;
import com.talrero.lwq.Message;
import com.talrero.lwq.QueueBehavior;
import com.talrero.lwq.QueueStore;
import com.talrero.lwq.QueueStoreFactory;
import com.talrero.lwq.ext.FifoQueue;
import com.wm.app.store.IMessageQueueFactory;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;
import com.wm.util.sync.LatchedSemaphore;

import java.util.HashMap;
import java.util.Vector;

public class LWQSimpleQueueFactory implements IMessageQueueFactory
{
    private static Vector _openedIds = new Vector();
    private static final String _id = null;

    private QueueStore _queueStore = null;
    private NotifyHandler _notifyHandler = null;

    private boolean _isClosed = false;

    /**
     * Instances come only from getInstance; the store is opened and the daemon notify thread
     * started here, and a store failure is printed and rethrown as TSException.
     */
    private LWQSimpleQueueFactory(String id) throws TSException
    {
        try
        {
             _queueStore = QueueStoreFactory.getInstance().getQueueStore(id,  Message.StorageType.Guaranteed);
            _notifyHandler = new NotifyHandler();
            _notifyHandler.setDaemon(true);
            _notifyHandler.start();
        }
        catch(LwqException lwqe)
        {
            lwqe.printStackTrace();
            throw new TSException(lwqe);
        }
    }

    /**
     * Synchronized on the class so the id check and construction act as one step; each accepted
     * call builds a new factory.
     */
    public synchronized static LWQSimpleQueueFactory getInstance(String id) throws TSException
    {
        if (_openedIds.contains(id)) throw new TSException("Store with id already existing");
        return new LWQSimpleQueueFactory(id);

    }

    public ISimpleQueue create(String name, long size, Class queueBehavior) throws TSException
    {
        if (_isClosed) throw new TSException("Factory is closed");

        if (queueBehavior == null)
        {
            queueBehavior = FifoQueue.class;
        }
        // getInterfaces lists only directly declared interfaces, so a behavior that gets
        // QueueBehavior through a superclass or a subinterface fails this check; a null behavior
        // was already defaulted to FIFO above.
        Class[] interfacesImplemented = queueBehavior.getInterfaces();

        boolean validBehavior = false;
        for(Class interfaceImplemented : interfacesImplemented)
        {
            if (interfaceImplemented.equals(QueueBehavior.class))
            {
                validBehavior = true;
                break;
            }
        }
        if (!validBehavior)
        {
            throw new TSException("QueueBehavior not proper");
        }


        try
        {
            // An existing queue is reused as is; the behavior argument only applies when the queue
            // is first created.
            if (!_queueStore.queueExists(name))
            {
                _queueStore.createQueue(name, queueBehavior);
            }
            ExplicitAckQueue primaryQueue = _queueStore.openExplicitAckQueue(name);
            // A negative size means no limit: -1 sets the maximum to Long.MAX_VALUE, while 0 or
            // more passes through unchanged.
            if(size < 0)
            {
                primaryQueue.setMaximumSize(Long.MAX_VALUE);
            }
            else
            {
                primaryQueue.setMaximumSize(size);
            }
            LWQSimpleQueue csq = new LWQSimpleQueue(this, primaryQueue, name);
            return csq;
        }
        catch(LwqException lwqe)
        {
            lwqe.printStackTrace();
            throw new TSException(lwqe);
        }
    }

    public void destroy(String name) throws TSException
    {
        if (_isClosed) throw new TSException("Factory is closed");

        try
        {
            _queueStore.destroyQueue(name);
        }
        catch(LwqException e)
        {
            e.printStackTrace();
            throw new TSException(e);
        }
    }

    public void shutdown()
    {
        try
        {
            // Closed is set first so create and destroy refuse calls even if stopping the thread
            // or closing the store throws.
            _isClosed = true;
            _notifyHandler.shutdown();
            _queueStore.close();
        }
        catch(Exception ex)
        {

        }
    }

    public void registerNotify(ISimpleQueue queue, INotifyListener listener) throws TSException
    {
        _notifyHandler.registerNotify(queue, listener);
    }

    /**
     * Holds one listener per object and a deduplicated list of objects with pending events; the
     * semaphore wakes run after each new event or shutdown.
     */
    class NotifyHandler extends Thread
    {
        private HashMap _registered = new HashMap();
        private Vector _notifyEvents = new Vector();
        private LatchedSemaphore _notifyLock = new LatchedSemaphore();

        private boolean _done = false;

        void registerNotify(Object object, INotifyListener listener) throws TSException
        {
            synchronized (_registered)
            {
                _registered.put(object, listener);
                // An object that already holds messages gets an event at once, so a registration
                // made after messages arrived is still called; an object that is neither a message
                // store nor a simple queue is dropped immediately.
                if (object instanceof IMessageStore)
                {
                    IMessageStore ms = (IMessageStore)object;
                    if (ms.getMsgStoreSize() > 0) notifyEvent(object);

                }
                else if (object instanceof ISimpleQueue)
                {
                    ISimpleQueue sq = (ISimpleQueue)object;
                    if (sq.size() > 0) notifyEvent(object);
                }
                else
                {
                    unregisterNotify(object);
                }
            }
        }

        Object unregisterNotify(Object object)
        {
            Object o = null;
            synchronized (_registered)
            {
                o = _registered.get(object);
                _registered.remove(object);
            }
            return o;
        }

        void notifyEvent(Object object) throws TSException
        {
            synchronized(_notifyEvents)
            {
                // An object already waiting is not queued twice, giving one callback per
                // registration.
                if (!_notifyEvents.contains(object))
                {
                    _notifyEvents.addElement(object);
                    _notifyLock.semPost();
                }
            }

        }

        void shutdown()
        {
            _done = true;
            // The post wakes run from its semaphore wait so it sees _done and exits.
            _notifyLock.semPost();
        }

        public void run()
        {
            while(!_done)
            {
                // A failure, including one thrown by a listener, ends only the current drain; the
                // loop continues until _done is set.
                try
                {
                    while(_notifyEvents.size() > 0)
                    {
                        INotifyListener listener = null;
                        Object o = null;
                        // _registered before _notifyEvents, the order registerNotify takes them in
                        synchronized (_registered)
                        {
                            synchronized (_notifyEvents)
                            {
                                // Events are taken newest first, and the listener is removed
                                // before it is called, so each registration fires at most once and
                                // must be renewed for later messages.
                                o = _notifyEvents.lastElement();
                                _notifyEvents.removeElement(o);
                                listener = (INotifyListener)unregisterNotify(o);
                            }
                        }
                        // The size is rechecked outside the locks, so a queue emptied meanwhile
                        // gets no callback yet still loses its registration.
                        if (o instanceof IMessageStore)
                        {
                            IMessageStore ms = (IMessageStore)o;
                            if (listener != null && ms.getMsgStoreSize() > 0) listener.handleEvent(o);
                        }
                        else if (o instanceof ISimpleQueue)
                        {
                            ISimpleQueue sq = (ISimpleQueue)o;
                            if (listener != null && (sq.size() > 0)) listener.handleEvent(o);
                        }
                        if (_done) break;
                    }
                    _notifyLock.semWaitReset();
                }
                catch(Throwable t)
                {

                }
            }
        }
    }

}
