package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Destination;

public final class SessionContextPool
{
    private ConnectionAlias _alias;
    private int _minPool = 1;
    private int _maxPool = 1;
    private Destination _destination;

    // pool
    private PriorityBlockingQueue<PooledSessionContext> _queue;
    private ArrayList<PooledSessionContext> _used;
    private boolean _stopped = false;

    //
    // PUBLICs
    //

    public SessionContextPool(int minPool, int maxPool, ConnectionAlias alias, Destination dest)
            throws JMSSubsystemException, ResourceUnavailableException
    {
        // Requires 1 <= min <= max; for example 2:1 or 0:3 is rejected before any session is
        // created.
        if ((minPool < 1) || (maxPool < 1) || (minPool > maxPool)) throw new JMSSubsystemException(JMSBundle.INVALID_PARAMETER, new String[]{"min:max", minPool + ":" + maxPool});

        _alias = alias;
        _destination = dest;
        _minPool = minPool;
        _maxPool = maxPool;

        _queue = new PriorityBlockingQueue<>();
        _used = new ArrayList<>();

        try
        {
            initPool();
        }
        catch (JMSSubsystemException jmse)
        {
            // Contexts made before the failure are destroyed so a half-built pool does not leak
            // sessions.
            releaseAll();
            throw jmse;
        }
    }

    public int usedCount()
    {
        return _used.size();
    }

    public int count()
    {
        return _queue.size() + _used.size();
    }

    public PooledSessionContext allocate()
            throws JMSSubsystemException, ResourceUnavailableException
    {

        PooledSessionContext sessionContext = null;
        // fill up the pool if empty
        if (_queue.isEmpty()) fillPool();

        try
        {
            sessionContext = take();
            // mark as in use
            sessionContext._used = true;
            trace("allocated producer session: " + sessionContext.hashCode() + ", avail=" + _queue.size() + ", used=" + _used.size());
        } catch (InterruptedException ite) {
        }
        return sessionContext;
    }

    public void release(PooledSessionContext sessionContext)
    {
        synchronized (_used) {

            trace("releasing producer session: " + sessionContext.hashCode());
            //remove from used list
            _used.remove(sessionContext);
        }

    }

    public void destroy()
    {
        _stopped = true;
        releaseAll();
    }

    public void releaseAll()
    {
        //This method should empty the entire pool.
        //try poll operation with timeout and free
        //active and inactive lists in case the poll
        //operation times out
        synchronized (_used) {

            // use the queue as mutex so only one thread can be servicing it at a time
            synchronized (_queue) {

                do {
                    try {
                        // The one-second poll waits for each item; the loop ends once the queue is
                        // seen empty.
                        PooledSessionContext sessionContext = _queue.poll(1, TimeUnit.SECONDS);
                        if (sessionContext != null) sessionContext.destroy();
                    } catch (InterruptedException its) {
                        JournalLogger.logWarning(998, 134, "Producer Context Pool shutodwn timeout: Freeing up active entries.");
                    }
                } while (!_queue.isEmpty());
            }

            // destroy the contexts still in use
            for (int i = 0; i < _used.size(); i++)
                _used.get(i).destroy();
        }
    }

    public void returnToPool(PooledSessionContext sessionContext)
    {
        trace("returning producer session: " + sessionContext.hashCode());
        // shouldn't happen, but double check anyway
        if (!sessionContext._used)
        {
            JournalLogger.logCritical(998, 134, "Internal Error: returning unused object to Consumer Producer Pool!");
            return;
        }
        //remove from used list
        sessionContext._used = false;
        synchronized (_used) {

            // Only a context still in the used list is returned, so a second return of the same
            // context does nothing.
            if( _used.remove(sessionContext) ) {

                //Add it back to available pool
                if (count() < _maxPool) {
                    offer(sessionContext);
                } else sessionContext.destroy();

            }

        }
    }

    //
    // PRIVATEs
    //

    // this is call in constructor, no need to be synchronized
    private void initPool() throws JMSSubsystemException, ResourceUnavailableException
    {
        trace("initializing producer session pool.");
        for (int i = 0; i < _minPool; i++)
            offer(createPooledSessionContext());
    }

    private boolean fillPool() throws JMSSubsystemException, ResourceUnavailableException
    {
        int avail, size;
        synchronized (_used) {

            avail = _queue.size();
            size = avail + _used.size();
        }
        trace("filling producer session pool: avail=" + avail + ", size=" + size);

        // if there are requests for more than idle, then create more (but not more than max)
        // if total will fit in the idle pool, then create more
        if ((((avail == 0) && (size < _maxPool)) || (size < _minPool)))
        {
            // don't exceed the idle or total pool
            int add = Math.min(_maxPool - size, _minPool);

            // nothing to do we're already full
            if (add == 0) return false;

            // get a mutex and add; mutex freed at end of block
            synchronized (_queue) {
                // check shutdown before instantiating
                if (_stopped) return false;

                // create more
                for (int i = 0; i < add; i++)
                    offer(createPooledSessionContext());

            }
            return true;
        }
        return false;
    }

    /**
     * Synchronized on the pool object, which is not the queue or used-list lock.
     */
    private synchronized void offer(PooledSessionContext sessionContext)
    {
        sessionContext.resetInsertTime();
        _queue.offer(sessionContext);
    }

    private PooledSessionContext take()
            throws InterruptedException
    {
        PooledSessionContext sessionContext = _queue.take();
        // move to used list

        synchronized (_used) {
            // The context is briefly in neither the queue nor the used list, so count() can read
            // one low.
            _used.add(sessionContext);
        }

        return sessionContext;
    }

    private synchronized PooledSessionContext createPooledSessionContext()
            throws JMSSubsystemException, ResourceUnavailableException
    {

        PooledSessionContext psc = new PooledSessionContext(_alias,this);
        return psc;
    }

    //make sure the objesct is properly destroyed if not released
    protected void finalize()
    {
        releaseAll();
    }

    // the following are for debug
    public String toString()
    {
        return "{pool min=" + _minPool + " max=" + _maxPool + " size=" + count() + " inUse=" + usedCount() + "}";
    }

    void trace(String msg)
    {
        if (JournalLogger.isLogEnabledDebugPlus(4, 998, 134))
        {
            msg = "[Prod Session Pool] alias '" + this._alias.getName() + "' " + msg;
            JournalLogger.logDebugPlus(4, 998, 134, msg);
        }
    }

    Destination getDestination()
    {
        return _destination;
    }

}
