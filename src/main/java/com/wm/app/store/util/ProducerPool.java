/*
 * Keeps a pool of PooledProducer objects built against one ITSFactory. The constructors pass sizes
 * and a pool name to ObjectPool and store the factory, createObject builds each producer with this
 * pool and its name, and getProducer returns what allocate hands out, with or without a wait in
 * milliseconds.
 */
package com.wm.app.store.util;

import com.wm.app.store.ITSFactory;
import com.wm.util.pool.ObjectPool;
import com.wm.util.pool.PooledObject;

/**
 * A class which implements an ObjectPool of IProducers
 *
 */
public class ProducerPool extends ObjectPool
{
    protected ITSFactory _factory;
    
    public ProducerPool ( int initial_size, int max_size, ITSFactory factory)
    {
        // The first constructor always uses the name "IProducerPool"; the second takes the name
        // from the caller.
        super(initial_size, max_size, "IProducerPool", true);
        init(factory);
    }
    
    public ProducerPool ( int initial_size, int max_size, String tname, ITSFactory factory)
    {
        super(initial_size, max_size, tname, true);
        init(factory);
    }
    
    protected void init(ITSFactory factory)
    {        
        _factory = factory;
    }
    
    ITSFactory getFactory() {
        return _factory;
    }
    
    public synchronized PooledProducer getProducer()
    {
        // The cast holds as long as the pooled objects are the PooledProducer instances built by
        // createObject.
        return (PooledProducer) allocate();
    }
    
    public synchronized PooledProducer getProducer(long ms)
    {
        return (PooledProducer) allocate(ms);
    }
    
    public PooledObject createObject()
    {
        return new PooledProducer(this, getPoolName());
    }
}
