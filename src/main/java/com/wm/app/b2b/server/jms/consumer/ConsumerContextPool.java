package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The ConsumerContextPool is responsible for supplying pooled ConsumerContexts to a Consumer.
 */
final class ConsumerContextPool {

    /**
     * Counts the idle contexts offered to the pool while none are in use; compared with the pool
     * size to decide whether the pool is inactive.
     */
    private long _inactiveCount = 0;

    /**
     * The generated ID of the pooled consumer context.
     */
    private long _nextID = 0;

    /**
     * The minimum number of pooled resources the a Polling Trigger can have.
     */
    private int _minPool = 1;

    /**
     * The maximum number of pooled resource that the Polling can have.
     */
    private int _maxPool = 1;

    /**
     * The consumer owning this pool.
     */
    private Consumer _consumer;

    /**
     * Stores available PooledConsumerContexts.
     */
    private PriorityBlockingQueue<PooledConsumerContext> _queue;

    /**
     * Stores the PooledConsumerContexts that are being used to retrieve messages.
     */
    private ArrayList<PooledConsumerContext> _used;

    /**
     * Indicates if the ConsumerContextPool has been stopped.
     */
    private boolean _stopped = false;

    /**
     * Constructs a Pooling ConsumerContextPool that will supply pooled ConsumerContexts.
     * @param minPool 
     * @param maxPool 
     * @param consumer 
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    public ConsumerContextPool(int minPool, int maxPool, Consumer consumer) throws JMSSubsystemException,
            ResourceUnavailableException {

        // The bounds must satisfy 1 <= min <= max. The constructor then creates min contexts
        // immediately, and a creation failure propagates out of it.
        if (minPool < 1 || maxPool < 1 || minPool > maxPool) {
            throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[] { "min:max",
                    minPool + ":" + maxPool });
        }

        _minPool = minPool;
        _maxPool = maxPool;
        _consumer = consumer;
        _queue = new PriorityBlockingQueue<PooledConsumerContext>();
        _used = new ArrayList<PooledConsumerContext>();

        initPool();
    }

    /**
     * Returns the maximum number of Pooled ConsumerContexts.
     * 
     * All access to this method should be synchronized by the ConsumerContexPool using a synchronize
     * block.
     * 
     * @return the maximum number of contexts.
     */
    public int getMaxSize() {
        return _maxPool;
    }

    /**
     * Sets the new the maximum number of Pooled ConsumerContexts.
     * 
     * @param maxPool
     *            the new maximum number of pooled resources.
     */
    public void setMaxSize(int maxPool) {
        _maxPool = maxPool;
    }

    /**
     * Returns the minimum number of Pooled ConsumerContexts.
     * 
     * All access to this method should be synchronized by the ConsumerContexPool using a synchronize
     * block.
     * 
     * @return the minimum number of contexts.
     */
    public int getMinSize() {
        return _minPool;
    }

    /**
     * Returns the number of ConsumerContexts that have been pulled from the pool and are being used
     * for consumption.
     * 
     * This is not guaranteed to be accurate during periods of heavy activity. Should only be used as
     * an estimate.
     * 
     * @return the number of ConsumerContexts being used.
     */
    public int usedCount() {
        return _used.size();
    }

    /**
     * Returns the number of ConsumerContexts managed by this pool.
     * 
     * This is not guaranteed to be accurate during periods of heavy activity. Should only be used as
     * an estimate.
     * 
     * @return the number of ConsumerContexts managed by the pool.
     */
    public int count() {
        return _queue.size() + _used.size();
    }

    /**
     * Returns the number of ConsumerContexts available for consumption.
     * 
     * This is not guaranteed to be accurate during periods of heavy activity.
     * 
     * All access to this method should be synchronized by the ConsumerContexPool using a synchronize
     * block.
     * 
     * @return the number of ConsumerContexts available.
     */
    public int available() {
        return _queue.size();
    }

    /**
     * Takes a context from the pool, filling the pool first if it is empty.
     * 
     * @return the allocated context, or null if the pool is stopped or the wait was interrupted.
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    public PooledConsumerContext allocate() throws JMSSubsystemException, ResourceUnavailableException {
        PooledConsumerContext sharedSession = null;

        if (_stopped) {
            return null;
        }

        // The pool is filled only when no context is available. The emptiness check happens
        // outside any lock, so concurrent callers may fill it together.
        if (_queue.isEmpty()) {
            fillPool();
        }

        try {
            // This blocks until a context is available, and it cannot time out.
            sharedSession = take();
            // if session has been inactive for a while, refresh its context
            if (sharedSession.getInactiveTimeStamp() > 0
                && System.currentTimeMillis() - sharedSession.getInactiveTimeStamp() > 
                                        Consumer.POLLING_SESSION_TIMEOUT) {
                sharedSession.refreshConsumerContext();
                sharedSession.resetInactiveTimeStamp();
                JournalLogger.logDebugPlus(2, 114, 134, Thread.currentThread().getName());
            }
        } catch (InterruptedException ite) {
            // Ignore this issue. We can continue.
            return null;
        }

        // The flag is set after take() has put the context on the used list. returnToPool relies
        // on the flag to reject double returns.
        sharedSession._used = true;

        return sharedSession;
    }

    /**
     * Remove a PooledConsumerContext from the used list.
     * @param sharedSession 
     */
    public void release(PooledConsumerContext sharedSession) {
        synchronized (_used) {
            _used.remove(sharedSession);
        }
    }

    /**
     * Destroys the ConsumerContextPool and its associated resources.
     */
    public void destroy() {
        _stopped = true;
        releaseAll();
    }

    /**
     * Closes out all the pooled ConsumerContexts, making this ConsumerContextPool inoperable. Used to
     * close out this pool entirely.
     * 
     */
    public void releaseAll() {
        _stopped = true;

        // Give the threads some time just in case
        for (int i = 0; i < 15; i++) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
            if (_used.size() < 1)
                break;

        }

        synchronized (_used) {
            for (int i = 0; i < _used.size(); i++) {
                PooledConsumerContext used = _used.get(i);
                used.interruptActiveSession();
            }

            synchronized (_queue) {
                // Destroy those that are left in the queue
                do {
                    try {
                        PooledConsumerContext context = _queue.poll(1, TimeUnit.SECONDS);
                        if (context != null) {
                            context.destroy();
                        }
                    } catch (InterruptedException its) {
                        JournalLogger.logWarning(61, 134);
                    }
                } while (!_queue.isEmpty());
            }

            // Contexts still in use are destroyed while the _used lock is held, so returnToPool
            // calls from other threads block until this finishes.
            for (int i = 0; i < _used.size(); i++) {
                PooledConsumerContext used = _used.get(i);
                used.destroy();
            }
        }
    }

    /**
     * Invoked by the PooledConsumerContext when it is closed so it can be returned to the pool. For
     * example if 5 closes are called on the same PooledConsumerContext it should only return to the
     * pool once.
     * @param sharedSession 
     */
    public void returnToPool(PooledConsumerContext sharedSession) {
        // A second return of the same context sees the flag already cleared and is only logged, so
        // each context goes back into the queue at most once.
        if (!sharedSession._used) {
            JournalLogger.logCritical(62, 134);
            // Ignore the parameter.
        } else {
            sharedSession._used = false;

            synchronized (_used) {
                if (_used.remove(sharedSession)) {
                    // Only if it was in the used list to begin with do we allow
                    // it to go back in the pool.
                    if (count() < _maxPool) {
                        offer(sharedSession);
                    } else {
                        // to much already in pool rather destroy this PCCP.
                        sharedSession.destroy();
                    }

                }
            }
        }
    }

    /**
     * Returns true if this pool of consumer contexts are unused.
     * 
     * @return true if this is pool is inactive.
     */
    public boolean isInactive() {
        // The pool counts as inactive once the number of consecutive idle offers reaches the pool
        // size. A pool of 3 needs 3 idle returns in a row.
        if (_inactiveCount >= count()) {
            return true;
        }
        return false;
    }

    /**
     * Initializes the pool to the minimum size.
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    private void initPool() throws JMSSubsystemException, ResourceUnavailableException {
        for (int i = 0; i < _minPool; i++) {
            offer(createSharedPooledSession());
        }
    }

    /**
     * If the pool is completely empty, fill it with a some shared sessions.
     * 
     * @return true if the pool was filled and false if already had one.
     * @throws JMSSubsystemException
     * @throws ResourceUnavailableException
     */
    private boolean fillPool() throws JMSSubsystemException, ResourceUnavailableException {
        int avail, size;

        synchronized (_used) {
            avail = _queue.size();
            size = avail + _used.size();
        }
        // The pool grows when nothing is available and it is below max, or whenever it is below
        // min. The number added is capped by the remaining room: with min 2, max 5 and size 4,
        // only 1 is added.
        if ((avail == 0 && size < _maxPool) || size < _minPool) {
            int add = Math.min(_maxPool - size, _minPool);

            if (add == 0 || _stopped) {
                return false;
            }

            // Contexts are created outside the queue lock. Each one is checked against the stopped
            // flag before it is queued, and one created after a stop is destroyed.
            for (int i = 0; i < add; i++) {
                PooledConsumerContext newContext = createSharedPooledSession();
                synchronized (_queue) {
                    if (_stopped) {
                        if (newContext != null) {
                            newContext.destroy();
                        }
                        return false;
                    }

                    offer(newContext);
                }
            }

        } else {
            // nothing to fill so
            return false;
        }
        return true;
    }

    /*
     * Adds a shared session to the pool and updates the inactive count.
     */
    private void offer(PooledConsumerContext pooledConsumerContext) {

        // Any use, or a context that is not idle, resets the inactivity count to zero.
        if (!_used.isEmpty() || !pooledConsumerContext.getConsumerContext().isIdle()) {
            _inactiveCount = 0;// this trigger/pool is doing something
        } else {
            _inactiveCount++;
        }
        pooledConsumerContext.resetInsertTime();
        _queue.offer(pooledConsumerContext);
    }

    /*
     * Takes a shared session from the pool, waiting until one is available.
     */
    private PooledConsumerContext take() throws InterruptedException {
        PooledConsumerContext sharedSession = _queue.take();
        synchronized (_used) {
            _used.add(sharedSession);
        }
        return sharedSession;
    }

    /*
     * Creates a new shared session to be placed inside the pool.
     */
    private PooledConsumerContext createSharedPooledSession() throws JMSSubsystemException,
            ResourceUnavailableException {

        PooledConsumerContext pooledConsumerContext = new PooledConsumerContext(_consumer.getConsumerContextFactory(),
                this);

        // assign a unique ID number
        pooledConsumerContext.setID(getNextID());

        return pooledConsumerContext;
    }

    /**
     * Generates and returns a sequential ID that is unique to this pool.
     * 
     * @return the value of _nextID
     */
    private long getNextID() {
        // IDs start at 1 and increase by one, with no synchronization of their own.
        return ++_nextID;
    }

    /**
     * Routine called when the ConsumerContextPool is gc'ed.
     * 
     * @see java.lang.Object#finalize()
     */
    @Override
    protected void finalize() {
        releaseAll();
    }

    @Override
    public String toString() {
        return "{pool" + " min=" + _minPool + " max=" + _maxPool + " size=" + count() + " inUse=" + usedCount()
                + " inactiveCount=" + _inactiveCount + "}";
    }
}
