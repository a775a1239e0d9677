package com.wm.util.pool;

import java.util.Stack;
import java.util.Vector;

/**
 * A pool of between min and max threads that run targets one after the other. A thread is taken
 * with getThread or allocate, given a target with runTarget, and comes back by itself when the
 * target ends.
 */
public class ThreadPool
{
    /**
     * idle holds threads waiting for a target; all lists the threads the pool still owns.
     */
    private Stack idle = new Stack();
    private Vector all = new Vector();
    private int minSize;
    private int maxSize;
    /**
     * Threads handed out and not yet back. allocate hands one out only while this is below
     * maxSize.
     */
    private int used;
    private String name;
    private int seq;
    private boolean released;

    public ThreadPool(int min, int max)
    {
        this(min, max, "ThreadPool");
    }

    public ThreadPool(int min, int max, String name)
    {
        this.name = name;
        setBounds(min, max);
    }

    /**
     * Makes a new thread for the pool; subclasses make their own kind.
     */
    protected PooledThread createThread()
    {
        // Names run name:1, name:2, ...; seq changes only under allocate's lock.
        return new PooledThread(this, name + ":" + (++seq));
    }

    public String getPoolName()
    {
        return name;
    }

    public synchronized void setBounds(int min, int max)
    {
        // A max below min is raised to min: (5, 2) gives 5 and 5.
        if (max < min)
            max = min;
        minSize = min;
        maxSize = max;
        // Wakes allocate waiters that may now fit under a raised maximum.
        notifyAll();
    }

    public synchronized int getMinSize()
    {
        return minSize;
    }

    public synchronized int getMaxSize()
    {
        return maxSize;
    }

    /**
     * The number of threads handed out and not yet back.
     */
    public synchronized int used()
    {
        return used;
    }

    /**
     * The number of threads that can still be handed out.
     */
    public synchronized int allocatable()
    {
        // Zero, not negative, when a lowered maximum is below used.
        return Math.max(maxSize - used, 0);
    }

    /**
     * Takes a thread, waiting as long as it takes for one.
     */
    public PooledThread getThread()
    {
        return allocate(0L);
    }

    /**
     * Takes a thread, waiting at most the given milliseconds (0 waits without limit) for one;
     * returns null when none became free.
     */
    public synchronized PooledThread allocate(long millis)
    {
        long end = System.currentTimeMillis() + millis;
        // Every allocate clears the flag, so the pool works normally again after releaseAll.
        released = false;
        // Only handed-out threads count here; idle ones are reused first below.
        while (used >= maxSize)
        {
            try
            {
                if (millis <= 0)
                    wait();
                else
                {
                    long left = end - System.currentTimeMillis();
                    if (left <= 0)
                        return null;
                    wait(left);
                }
            }
            catch (InterruptedException e)
            {
                return null;
            }
        }
        used++;
        PooledThread t;
        if (!idle.isEmpty())
            t = (PooledThread) idle.pop();
        else
        {
            t = createThread();
            all.addElement(t);
        }
        return t;
    }

    /**
     * Takes back a thread whose target has ended; threads beyond the minimum are ended when the
     * pool was released or shrunk.
     */
    synchronized void release(PooledThread t)
    {
        used--;
        // && binds tighter. A thread ends when the pool was released, or when idle plus used
        // already reaches max and idle already has min threads. Example: min 1, max 4, used 3,
        // idle 1 ends the thread; with idle 0 it is kept.
        if (released || idle.size() + used >= maxSize && idle.size() >= minSize)
        {
            all.removeElement(t);
            t.shutdown();
        }
        else
            idle.push(t);
        // Wakes both allocate waiters and waitIdle.
        notifyAll();
    }

    /**
     * Waits until no thread of the pool is running a target.
     */
    public synchronized void waitIdle()
    {
        // Counts used threads, not busy ones: a thread counts until it has released itself after
        // its target.
        while (used > 0)
        {
            try
            {
                wait();
            }
            catch (InterruptedException e)
            {
                // An interrupt ends the wait early, and the interrupt flag stays cleared.
                return;
            }
        }
    }

    /**
     * Ends the idle threads; threads still running end when their target does.
     */
    public synchronized void releaseAll()
    {
        // Threads still running see this when they are released, and they end.
        released = true;
        while (!idle.isEmpty())
        {
            PooledThread t = (PooledThread) idle.pop();
            all.removeElement(t);
            t.shutdown();
        }
        notifyAll();
    }
}
