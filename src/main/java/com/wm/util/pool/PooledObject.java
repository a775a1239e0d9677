package com.wm.util.pool;

/**
 * An object kept by an ObjectPool: it is set up when it is handed out (poolInit), goes back to its
 * pool with poolReturn, and is told when the pool drops it (poolFree).
 */
public abstract class PooledObject
{
    protected ObjectPool pool;

    /**
     * pool may be null; poolReturn then does nothing.
     */
    protected PooledObject(ObjectPool pool)
    {
        this.pool = pool;
    }

    public ObjectPool getPool()
    {
        return pool;
    }

    public abstract void poolInit();

    public abstract void poolFree();

    /**
     * Gives this object back to its pool.
     */
    public void poolReturn()
    {
        // Goes through release, so a second return while the object is still free is ignored.
        if (pool != null)
            pool.release(this);
    }
}
