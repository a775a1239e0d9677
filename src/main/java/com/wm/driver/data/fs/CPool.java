package com.wm.driver.data.fs;

import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

/**
 * A pool of instances of the PCodec class.
 *
 */
final class CPool extends ObjectPool
{
    CPool (int initial_size, int max_size)
    {
        super (initial_size, max_size);
    }

    /**
     * Each codec holds a reference to this pool.
     */
    public PooledObject createObject()
    {
        return new PCodec (this);
    }
}
