/*
 * Holds one timestamped value for a pooled rolling window; set() refills a reused instance, and
 * both pool hooks do nothing.
 */
package com.wm.app.b2b.server.stats;

import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

class AvgEntry extends PooledObject
{
    long time, value;
    
    public AvgEntry(ObjectPool pool) {
        super(pool);
    }
    
    public void set(long time, long value) {
        this.time = time; this.value = value;
    }
    
    public void poolInit() { }
    public void poolFree() { }
}
