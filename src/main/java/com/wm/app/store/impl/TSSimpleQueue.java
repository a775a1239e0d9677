/*
 * Keeps a named queue of messages in the transient store, under keys that are increasing decimal
 * ids, and records the queue's mode in a separate parameter container. The constructors find or
 * create the queue's container, store the mode and register the queue with the factory. Producer
 * handles then call persist, and consumer handles call get or getWait and, in mode 2, ack or nack.
 * Mode 1 deletes each message as it is read. Mode 2 leaves read messages in place and tracks them
 * through _getcount and _lastkey, until ack deletes them from the head or nack makes them readable
 * again. A counting semaphore follows the number of unread messages so a consumer can block on an
 * empty queue, two mutexes serialize producers and consumers, and close sets status 4 and posts
 * the semaphore.
 */
package com.wm.app.store.impl;

import com.wm.app.store.INotifyListener;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.WmMutex;

import java.io.IOException;
import java.util.Vector;

public class TSSimpleQueue implements ISimpleQueue
{
    // Common exception codes
    private static final String EXCP001 = "BAT.0000.0040"; // SimpleQueue {2} not found.
    private static final String EXCP002 = "BAT.0000.0036"; // A ISimpleQueueProducer has already been created for this SimpleQueue
    private static final String EXCP003 = "BAT.0000.0037"; // A ISimpleQueueConsumer has already been created for this SimpleQueue
    private static final String EXCP004 = "BAT.0000.0038"; // Cannot ack not allowed for a zero-or-more SimpleQueue
    private static final String EXCP005 = "BAT.0000.0026"; // {2} {3} has been closed
    private static final String EXCP006 = "BAC.0000.0001"; // Function not supported
    private static final String EXCP007 = "BAT.0000.0039"; // Cannot nack not allowed for a zero-or-more SimpleQueue
    

    /**
     * Mode 1 deletes messages on read and mode 2 keeps them until ack; the read paths take the
     * keep-until-ack branch for any value other than 1, while ack and nack accept only 2.
     */
    private int _mode;
    private IData _sqr = null;
    private TransientStoreFactory _factory;
    /**
     * 1 while open and 4 once closed; isClosed tests only for 4.
     */
    private byte _status = 1;
    /**
     * Set by registerNotify; the next successful persist fires one factory event and clears it, so
     * each registration produces one notification.
     */
    private boolean _notify = false;
    private IData _queueContainer;
    /**
     * Shared cursor over _queueContainer; every operation works on a clone of it and destroys that
     * clone before returning.
     */
    private IDataSharedCursor _cursor;
    private String _id;
    /**
     * Highest key in use; each new message is stored under _msgid + 1.
     */
    private int _msgid; 
    private TSSimpleQueueConsumer _qc;
    private TSSimpleQueueProducer _qp;
    /**
     * Messages handed out since the last ack or nack; ack deletes this many from the head.
     */
    private int _getcount; // For at-least-once
    /**
     * Key of the message after the last one read, or null when the last read reached the end, in
     * which case firstUnread skips _getcount messages from the head instead.
     */
    private String _lastkey; // For at-least-once
    /**
     * Counts unread messages: persist, nack and close raise it, reads lower it, and
     * _waitForMessage blocks on it.
     */
    private CountingSemaphore _queueLock = new CountingSemaphore();
    private WmMutex _producerLock = new WmMutex();
    private WmMutex _consumerLock = new WmMutex();


    public TSSimpleQueue(TransientStoreFactory factory, String id, int mode) throws TSException
    {
        init(factory, id, mode);
    }

    /**
     * Does all setup in one transaction: binds the container, seeds _msgid, stores the mode,
     * registers with the factory and seeds the semaphore; the finally block aborts the transaction
     * if any step fails.
     */
    private void init(TransientStoreFactory factory, String id, int mode) throws TSException
    {
        ITransaction txn = null;
        _factory = factory;
        _id = id;
        _mode = mode;
        IDataSharedCursor c = null;

        try 
        {
            // Looks up this id in the factory's queue cursor and creates an empty container on
            // first use, so a later instance with the same id reuses the stored messages.
            c = _factory.getSimpleQueueCursor().getCursorClone();
            txn = c.startTXN();
            if (c.first(_id))
            {
                _queueContainer = (IData) c.getValue();
            } 
            else
            {
                _queueContainer = c.insertDataAfter(_id);
            }
            _cursor = _queueContainer.getSharedCursor();
            IDataSharedCursor k = _cursor.getCursorClone();
            // Joining the clone to the transaction puts the key scan under the same commit or
            // abort.
            txn.joinTXN(k);
            for (boolean more = k.first(); more; more = k.next())
            {
                // Keys are parsed as ints: stored keys "3", "7" and "5" leave _msgid at 7, so the
                // next put writes "8"; a non-numeric key makes parseInt throw, which aborts init.
                _msgid = Math.max(_msgid, Integer.parseInt(k.getKey()));
            }
            k.destroy();
            c.destroy();

            c = _factory.getSimpleQueueParmCursor().getCursorClone();
            txn.joinTXN(c);
            if (c.first(id))
            {
                c.setValue(new Integer(mode));
            }
            else
            {
                c.insertAfter(id, new Integer(mode));
            }
            c.destroy();
            c = null;
            _factory.addSimpleQueue(this);
            // Starts the count at the messages already present, so a reused container holding 3
            // messages lets three reads go through without waiting.
            _queueLock.semIncrBy(size());
            txn.commitTXN();
            // Clearing txn tells the finally block that there is nothing left to abort.
            txn = null;
        }
        catch (Exception e)
        {
            if (e instanceof TSException)
                throw (TSException)e;
            throw new TSException(e);
        } 
        finally
        {
            if (c != null)
            {
                c.destroy();
            }
            if (txn != null)
            {
                try
                {
                    txn.abortTXN();
                }
                catch (Exception ee)
                {
                }
                txn = null;
            }
        } 
    }
    
    //
    // Constructs the SimpleQueue from a value in the global system data container.
    // If the name does not exist an exception is thrown.
    //
    public TSSimpleQueue(TransientStoreFactory factory, String id) throws TSException 
    {
        ITransaction txn = null;
        IDataSharedCursor c  = null;
        int mode = 0;
        
        try
        {
            // Reads the stored mode in its own transaction and commits it before init opens a new
            // one.
            c = factory.getSimpleQueueParmCursor().getCursorClone();
            txn = c.startTXN();
            if (c.first(id))
            {
                mode = ((Integer) c.getValue()).intValue();
            }
            else
            {
                String[] parms = {id};
                // Thrown inside the try, so the catch below wraps it in another TSException.
                throw new TSException(EXCP001, parms, "SimpleQueue {2} not found.");
            }
            c.destroy();
            txn.commitTXN();
            txn = null;
            init(factory, id, mode);
        }
        catch (Throwable e)
        {
            if (txn != null)
            {
                try
                {
                    txn.abortTXN();
                }
                catch (Exception ee)
                {
                }
            }
            throw new TSException(e);
        } 
    }
    public String getId()
    {
        return _id;
    }

    /**
     * Only a container that implements IDataAdmin can report its size; otherwise size stays -1 and
     * "Function not supported" is thrown. init, isEmpty and both getWait methods depend on this.
     */
    public int size() throws TSException 
    {
        int size = -1;
        if (_queueContainer instanceof IDataAdmin)
        {
            try
            {
                size = ((IDataAdmin)_queueContainer).size();
            } 
            catch (DataException e)
            {
                throw new TSException(e);
            }
        }

        if (size == -1)
            throw new TSException(EXCP006, null, "Function not supported");
        return size;
    }

    public boolean isEmpty() throws TSException
    {
        boolean rc = true;
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        checkStatus();

        return (size() == 0);
    }


    /**
     * Called at the start of each public operation, so a closed queue fails with TSClosedException
     * naming its id.
     */
    void checkStatus() throws TSException
    {
        if (isClosed())
        {
            String[] parms = {getId(), "Simple Queue"};
            throw new TSClosedException(EXCP005, parms, "{2} {3} has been closed");
        }
    }

    public boolean isAtLeastOnce() throws TSException
    {
        return (_mode == 2);
    }

    public boolean isAtMostOnce() throws TSException
    {
        return (_mode == 1);
    }

    /**
     * Allows one producer per queue instance; _qp is never cleared, so close does not allow a
     * second one.
     */
    public ISimpleQueueProducer createSimpleQueueProducer() throws TSException
    { 
        if (_qp != null)
        {
            throw new TSException(EXCP002, null, "A ISimpleQueueProducer has already been created for this SimpleQueue");
        }
        _qp = new TSSimpleQueueProducer(this);
        return _qp;
    }
    
    /**
     * Allows one consumer per queue instance; _qc is never cleared.
     */
    public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException
    {
        if (_qc != null)
        {
            throw new TSException(EXCP003, null, "A ISimpleQueueConsumer has already been created for this SimpleQueue");
        }
        _qc = new TSSimpleQueueConsumer(this);
        return _qc;
    }

    void persist(Object msg) throws TSException
    {
        ITransaction txn = null;
        IDataSharedCursor c  = null;
        // A null message is ignored without any error or notification.
        if (msg == null)
        {
            return;
        }
        
        try
        {
            checkStatus();
            // The lock is taken before _msgid is incremented, so two producers can never store
            // messages under the same key.
            _producerLock.lock();
            // Keys are increasing decimal strings of a per-instance counter, which init seeds from
            // the highest stored key when the container is reused.
            _msgid++;
            c = _cursor.getCursorClone();
            txn = c.startTXN();
            c.insertAfter(String.valueOf(_msgid), msg);
            c.destroy();
            c = null;
            _queueLock.semPost();
            txn.commitTXN();
            txn = null;
            // Released before notifying, so the listener runs without the producer lock held.
            _producerLock.unlock();
            if (_notify)
            {
                _factory.notifyEvent(this);
                _notify = false;
            }
        }
        catch (Exception e)
        {
            if (e instanceof TSException)
                throw (TSException)e;
            throw new TSException(e);
        } 
        finally
        {
            if (c != null)
            {
                c.destroy();
            }
            if (txn != null)
            {
                try
                {
                    txn.abortTXN();
                }
                catch (Exception ee)
                {
                }
                txn = null;
            }
            // Releases the lock when an exception left it held before the unlock in the try block.
            if (_producerLock.isAcquired())
            {
                _producerLock.unlock();
            }
        } 
    }

    /**
     * Stores every message of the array in one transaction: with _msgid at 10, three messages get
     * keys "11", "12" and "13", and at most one notification is fired for the whole batch.
     */
    void persist(Object[] msg) throws TSException
    {
        if (msg == null)
        {
            return;
        }
        ITransaction txn = null;
        IDataSharedCursor c = null;
        try
        {
            checkStatus();
            _producerLock.lock();
            c = _cursor.getCursorClone();
            txn = c.startTXN();
            for (int i = 0; i < msg.length; i++)
            {
                _msgid++;
                c.insertAfter(String.valueOf(_msgid), msg[i]);
            }    
            c.destroy();
            c = null;
            // Together with semPost this raises the count by msg.length; an empty array gives -1 +
            // 1 = 0.
            _queueLock.semIncrBy(msg.length - 1);
            _queueLock.semPost();
            txn.commitTXN();
            txn = null;
            _producerLock.unlock();
            if (_notify)
            {
                _factory.notifyEvent(this);
                _notify = false;
            }
        }
        catch (Exception e)
        {
            if (e instanceof TSException)
                throw (TSException)e;
            throw new TSException(e);
        } 
        finally
        {
            if (c != null)
            {
                c.destroy();
            }
            if (txn != null)
            {
                try
                {
                    txn.abortTXN();
                }
                catch (Exception ee)
                {
                }
                txn = null;
            }
            if (_producerLock.isAcquired())
            {
                _producerLock.unlock();
            }
        } 
    }

    Object get() throws TSException
    {   
        // A time of -1 skips the wait, so this returns null at once when nothing is unread.
        return getWait(-1) ;
    }

    Object getWait(int time) throws TSException
    {
        ITransaction txn = null;
        Object retval = null;
        IDataSharedCursor cursor = null;

        try 
        {
            checkStatus();
            // Waits only when the container is empty; the result of the wait is ignored, so after
            // a timeout the read still runs and may return null.
            if (time >= 0 && size() == 0)
            {
                _waitForMessage(time);
            }
            _consumerLock.lock();
            cursor = _cursor.getCursorClone();
            txn = cursor.startTXN();
            // Mode 1 takes the head and deletes it in the same transaction.
            if (_mode == 1)
            {
                if (cursor.first())
                {
                    retval = cursor.getValue();
                    cursor.delete();
                }
            }
            else
            {
                // Mode 2 reads without deleting. With keys 1 to 3 and nothing read, the first call
                // returns "1" and sets _lastkey to "2". After "3" is read, next fails, _lastkey
                // becomes null and _getcount is 3, so firstUnread finds nothing more.
                boolean found = firstUnread(cursor);
                if (found)
                {
                    retval = cursor.getValue();
                    _getcount++;
                }
                if (found && cursor.next())
                {
                    _lastkey = cursor.getKey();
                }
                else
                {
                    _lastkey = null;
                }
                
            }
            // Decrements only when a message was read.
            if (retval != null)
                _queueLock.semDecrBy(1);
            cursor.destroy();
            cursor = null;
            txn.commitTXN();
            txn = null;
            _consumerLock.unlock();
        }
        catch (Exception e)
        {
            if (e instanceof TSException)
                throw (TSException)e;
            throw new TSException(e);
        } 
        finally
        {
            if (cursor != null)
            {
                cursor.destroy();
            }
            if (txn != null)
            {
                try
                {
                    txn.abortTXN();
                }
                catch (Exception ee)
                {
                }
                txn = null;
            }
            if (_consumerLock.isAcquired())
            {
                _consumerLock.unlock();
            }
        }
        
        return retval;
    }

    Object[] get(int count) throws TSException
    {
        // As with get(), -1 means no waiting.
        return getWait(count, -1);
    }
    
    /**
     * Returns at most count messages; a count of 0 or less returns an empty array.
     */
    Object[] getWait(int count, int time) throws TSException
    {
        ITransaction txn = null;
        Object[] retval = null;
        Vector v = new Vector();
        IDataSharedCursor cursor = null;
        boolean rc = false;

        try 
        {
            checkStatus();
            if (time >= 0 && size() == 0)
            {
                _waitForMessage(time);
            }

            // A close that woke the wait makes this return null instead of an array.
            if (isClosed())
                return retval;

            _consumerLock.lock();
            cursor = _cursor.getCursorClone();
            txn = cursor.startTXN();
            for (int i=0; i < count; i++)
            {
                // Max messages to return
                if (_mode == 1)
                {
                    rc = cursor.first();
                    if (rc)
                    {
                        v.addElement(cursor.getValue());
                        // Stops early if the head cannot be deleted, so the message just added is
                        // returned but stays stored.
                        if (!cursor.delete())
                        {
                            break;
                        }
                    }
                    else
                    {
                        // No messages
                        break;
                    }
                }
                else
                {
                    // Only the first read has to find its position; later reads step forward with
                    // next.
                    if (i == 0) 
                    {
                        // Get first message from last read position, past those already read
                        rc = firstUnread(cursor);
                        if (rc)
                        {
                            v.addElement(cursor.getValue());
                            _getcount++;
                        }
                        else
                        {
                            rc = false;
                            _lastkey = null;
                            // No messages
                            break;
                        }
                    }
                    else
                    {
                        // Get next message
                        rc = cursor.next();
                        if (rc)
                        {
                            v.addElement(cursor.getValue());
                            _getcount++;
                        }
                        else
                        {
                             _lastkey = null;
                            // No more message
                            break;
                        }
                    }
                }
            }
            
            // When the last read succeeded, the cursor moves once more to record the next unread
            // key. With keys 1 to 5, nothing read and count 2, this returns "1" and "2", with
            // _getcount 2 and _lastkey "3". With count 0 the loop never runs and rc stays false,
            // so _lastkey is cleared and firstUnread goes back to skipping _getcount from the
            // head.
            if (_mode == 2)
            {
                if (rc)
                {
                    if (cursor.next())
                    {
                        _lastkey = cursor.getKey();
                    }
                    else
                    {
                        _lastkey = null;
                    }
                }
                else
                {
                    // Hit the last message
                    _lastkey = null;
                }
            }
            retval = new Object[v.size()];
            if (retval.length > 0)
            {
                v.copyInto(retval);
                v.removeAllElements();
            }
            // Lowers the count by the number of messages returned, which is 0 when nothing was
            // found.
            _queueLock.semDecrBy(retval.length);
            cursor.destroy();
            cursor = null;
            txn.commitTXN();
            txn = null;
            _consumerLock.unlock();
        }
        catch (Exception e)
        {
            if (e instanceof TSException)
                throw (TSException)e;
            throw new TSException(e);
        } 
        finally
        {
            if (cursor != null)
            {
                cursor.destroy();
            }
            if (txn != null)
            {
                try
                {
                    txn.abortTXN();
                }
                catch (Exception ee)
                {
                }
                txn = null;
            }
            if (_consumerLock.isAcquired())
            {
                _consumerLock.unlock();
            }
        }
        
        return retval;
    }
    
    /**
     * Places the cursor on the first message not read yet: at _lastkey, or past the _getcount
     * messages already read from the head.
     */
    private boolean firstUnread(IDataSharedCursor cursor) throws DataException
    {
        boolean found = (_lastkey != null) ? cursor.first(_lastkey) : cursor.first();
        // Skips only when _lastkey is null: with _getcount 2, first() lands on the head and two
        // next() calls reach the third message.
        for (int i = 0; found && _lastkey == null && i < _getcount; i++)
        {
            found = cursor.next();
        }
        return found;
    }

    private void _waitForMessage(int time)
    {
        try 
        {
            // Wait for queue to have something in it
            // Puts back the count taken by semWait, if any, so that getWait's own decrement is not
            // applied twice.
            if (_queueLock.semWait(time))
                _queueLock.semIncrBy(1);
        } 
        catch (Exception e)
        {
        }
    }

    /**
     * Mode 2 only. Reads in this mode always start from the head in key order, so the _getcount
     * messages handed out are the first ones stored, and these are deleted. With 5 messages and 2
     * read, keys 1 and 2 go and reading starts again at 3. The semaphore is left alone because the
     * reads already lowered it.
     */
    public void ack() throws TSException
    {
        ITransaction txn = null;
        IDataSharedCursor cursor = null;
        
        if (_mode == 2)
        {
            try 
            {
                checkStatus();
                _consumerLock.lock();
                cursor = _cursor.getCursorClone();
                txn = cursor.startTXN();
                if (cursor.first())
                {
                    for (int i=0; i < _getcount; i++)
                    {
                        if (!cursor.delete())
                            break;
                    }
                    
                }
                cursor.destroy();
                cursor = null;
                txn.commitTXN();
                txn = null;
                // Resetting both read markers makes the next read start at the new head.
                _getcount = 0;
                _lastkey = null;
                _consumerLock.unlock();
            }
            catch (Exception e)
            {
                if (e instanceof TSException)
                    throw (TSException)e;
                throw new TSException(e);
            } 
            finally
            {
                if (cursor != null)
                {
                    cursor.destroy();
                }
                if (_consumerLock.isAcquired())
                {
                    _consumerLock.unlock();
                }
                if (txn != null)
                {
                    try
                    {
                        txn.abortTXN();
                    }
                    catch (Exception ee)
                    {
                    }
                    txn = null;
                }
            }
        }
        else
        {
            // Mode 1 rejects ack without checking whether the queue is closed.
            throw new TSException(EXCP004, null, "Cannot ack not allowed for a zero-or-more SimpleQueue");
        }

    }

    /**
     * Mode 2 only: drops the read markers, so the messages handed out since the last ack are read
     * again from the head.
     */
    public void nack() throws TSException
    {
        int cnt = 0;
        
        checkStatus();
        if (_mode == 2)
        {
                cnt = _getcount;
                _getcount = 0;
                _lastkey = null;
                // Together with semPost this gives back the count the reads removed: 3 messages
                // read add 3, and none read gives -1 + 1 = 0.
                _queueLock.semIncrBy(cnt - 1);
                _queueLock.semPost();
        }
        else
        {
            throw new TSException(EXCP007, null, "Cannot nack not allowed for a zero-or-more SimpleQueue");
        }
    }
    
    public void registerNotify(INotifyListener listener) throws TSException
    {
        // Set before registering, so the next persist notifies the listener once.
        _notify = true;
        _factory.registerNotify(this, listener);
    }

    /**
     * Closes a queue that is still open when it is collected, and ignores any error.
     */
    protected void finalize() throws IOException
    {
        try
        {
            if (_status != 4)
            {
                close();
            }
        } 
        catch (Exception e)
        {
        } 
    }

    public void close() throws TSException
    {
        // A second close throws instead of doing nothing.
        if (isClosed())
        {
            String[] parms = {"", "Producer/Consumer"};
            throw new TSException(EXCP005, parms, "{2} {3} has been closed");
        }
        _status = 4;
        if (_factory != null)
        {
            // Unregisters from the factory; the stored messages and the mode entry remain in their
            // containers.
            _factory.removeSimpleQueue(this);
        }
        _sqr = null;

        _queueContainer = null;
        if (_cursor != null)
        {
            _cursor.destroy();
            _cursor = null;
        }
        // Wakes a consumer blocked in _waitForMessage so it stops waiting on a queue that is now
        // closed.
        _queueLock.semPost();
    }

    public boolean isClosed() throws TSException
    {
        return (_status == 4); // closed
    }

}
