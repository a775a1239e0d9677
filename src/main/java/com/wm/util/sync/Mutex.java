package com.wm.util.sync;

/**
 * A plain mutex: one holder at a time, taken with a time limit.
 */
public class Mutex
{
    private boolean locked;

    public synchronized void lock() throws InterruptedException
    {
        while (locked)
            wait();
        locked = true;
    }

    /**
     * Takes the mutex if it becomes free within the given milliseconds; returns whether it did.
     * An interrupt gives up the wait (false), with the thread's interrupt flag set again.
     */
    public synchronized boolean attempt(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        while (locked)
        {
            long left = end - System.currentTimeMillis();
            if (left <= 0)
                return false;
            try
            {
                wait(left);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        locked = true;
        return true;
    }

    public synchronized void unlock()
    {
        locked = false;
        notify();
    }
}
