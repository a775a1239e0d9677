package com.wm.util.pool;

import java.util.Stack;

/**
 * A pool of reusable objects made by createObject. At most max objects are out at once (0 means
 * no limit); initial objects are made up front. When the pool is exhausted a blocking pool waits
 * for an object to come back, and any other pool makes one more.
 */
public abstract class ObjectPool
{
    /**
     * Objects back in the pool and ready to hand out. created counts these together with the ones
     * handed out.
     */
    private Stack free = new Stack();
    private int initialSize;
    private int maxSize;
    private int created;
    private String name;
    private boolean blocking;

    public ObjectPool(int initial_size, int max_size)
    {
        this(initial_size, max_size, "ObjectPool", false);
    }

    public ObjectPool(int initial_size, int max_size, String name)
    {
        this(initial_size, max_size, name, false);
    }

    public ObjectPool(int initial_size, int max_size, String name, boolean blocking)
    {
        this.initialSize = initial_size;
        this.maxSize = max_size;
        this.name = name;
        this.blocking = blocking;
    }

    /**
     * Makes a new object for the pool.
     */
    public abstract PooledObject createObject();

    public String getPoolName()
    {
        return name;
    }

    public int getMaxSize()
    {
        return maxSize;
    }

    public synchronized int getCreated()
    {
        return created;
    }

    public synchronized int getFree()
    {
        return free.size();
    }

    /**
     * Runs on every allocate, so the initial objects are made on first use. After freeAll lowers
     * created, the next allocate makes them again. poolInit is called only at hand-out.
     */
    private void fill()
    {
        while (created < initialSize && (maxSize <= 0 || created < maxSize))
        {
            free.push(createObject());
            created++;
        }
    }

    /**
     * Hands out an object, waiting for one to come back if the pool is blocking and exhausted.
     */
    public synchronized PooledObject allocate()
    {
        return allocate(0L);
    }

    /**
     * Hands out an object; a blocking pool that is exhausted waits at most the given milliseconds
     * (0 waits without limit) and returns null when none came back.
     */
    public synchronized PooledObject allocate(long millis)
    {
        fill();
        // Fixed once so the time left shrinks across repeated waits; it is unused when millis is
        // 0.
        long end = System.currentTimeMillis() + millis;
        while (free.isEmpty())
        {
            // Only a blocking pool at its limit waits. A non-blocking pool makes one more object,
            // even past maxSize.
            if (maxSize <= 0 || created < maxSize || !blocking)
            {
                created++;
                PooledObject o = createObject();
                o.poolInit();
                return o;
            }
            try
            {
                // At 0 or below, waits until a release notifies.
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
                // An interrupt returns null, and the thread's interrupt flag stays cleared.
                return null;
            }
        }
        PooledObject o = (PooledObject) free.pop();
        o.poolInit();
        return o;
    }

    /**
     * Takes an object back; one beyond the pool's limit is freed instead of kept.
     */
    public synchronized void release(PooledObject o)
    {
        // A release of an object that is still in the pool is ignored, so it is not pushed twice.
        if (free.contains(o))
            return;
        // Keeps at most maxSize free objects; with maxSize 0 or below, all are kept.
        if (maxSize > 0 && free.size() >= maxSize)
        {
            created--;
            o.poolFree();
            return;
        }
        free.push(o);
        // One object came back, so waking one waiter is enough.
        notify();
    }

    /**
     * Frees every object the pool holds.
     */
    public synchronized void freeAll()
    {
        // Only free objects; those handed out stay in created until they are released.
        while (!free.isEmpty())
        {
            ((PooledObject) free.pop()).poolFree();
            created--;
        }
    }
}
