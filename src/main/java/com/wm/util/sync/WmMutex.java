package com.wm.util.sync;

/**
 * A mutex the owning thread may take again; it is free once unlocked as often as locked.
 */
public class WmMutex
{
    private Thread owner;
    private int holds;

    /**
     * Waits until the mutex is free; an interrupt is kept on the thread and the wait goes on.
     */
    public synchronized void lock()
    {
        Thread me = Thread.currentThread();
        boolean interrupted = false;
        while (owner != null && owner != me)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                interrupted = true;
            }
        }
        owner = me;
        holds++;
        if (interrupted)
            me.interrupt();
    }

    /**
     * Takes the mutex if it can within the given milliseconds; returns whether it did.
     */
    public synchronized boolean lock(long millis) throws InterruptedException
    {
        Thread me = Thread.currentThread();
        long end = System.currentTimeMillis() + millis;
        while (owner != null && owner != me)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            wait(left);
        }
        owner = me;
        holds++;
        return true;
    }

    /**
     * A thread that does not hold the mutex leaves it as it is.
     */
    public synchronized void unlock()
    {
        if (owner != Thread.currentThread())
            return;
        if (--holds == 0)
        {
            owner = null;
            notifyAll();
        }
    }

    /**
     * True while any thread holds the mutex.
     */
    public synchronized boolean isOwned()
    {
        return owner != null;
    }

    /**
     * True while the calling thread holds the mutex.
     */
    public synchronized boolean isAcquired()
    {
        return owner == Thread.currentThread();
    }
}
