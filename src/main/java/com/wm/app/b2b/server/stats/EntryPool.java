/*
 * Supplies AvgEntry objects from an object pool: createObject() builds entries bound to this pool,
 * and getFree() allocates one and fills in its time and value.
 */
package com.wm.app.b2b.server.stats;

import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

class EntryPool extends ObjectPool
{    
    public EntryPool() {
        super(6000, 0, "Stats Pool");
    }

    public PooledObject createObject() {
        return new AvgEntry(this);
    }

    public AvgEntry getFree(long time, long value) {
        AvgEntry e = (AvgEntry)allocate();
        e.set(time, value);
        return e;
    }
}
