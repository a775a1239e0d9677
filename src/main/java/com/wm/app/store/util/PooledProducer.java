package com.wm.app.store.util;

import com.wm.app.store.IEndPoint;
import com.wm.app.store.IProducer;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;
import com.wm.util.pool.PooledObject;

/**
 * A producer kept by a ProducerPool. It is made on first use, on the endpoint named after the
 * pool, with an id of its own; it is closed and deleted when the pool drops it.
 */
public class PooledProducer extends PooledObject
{
    private static int _count = 0;

    private String _name;
    private String _id;
    private IProducer _producer;

    public PooledProducer(ProducerPool pool, String name)
    {
        super(pool);
        _name = name;
        // _count is shared by every pool, so it is bumped under the class lock to keep ids
        // distinct. Example: pool "orders" gives "orders.1", then "orders.2".
        synchronized (PooledProducer.class)
        {
            _id = name + "." + (++_count);
        }
    }

    /**
     * The producer, made (transacted) the first time it is asked for.
     */
    public synchronized IProducer getProducer() throws TSException
    {
        if (_producer == null)
        {
            ITSFactory factory = ((ProducerPool) getPool()).getFactory();
            IEndPoint ep = factory.endpointExists(_name) ? factory.getEndpoint(_name) : factory.createEndpoint(_name);
            // Made transacted (true); an existing producer with this id is reused.
            _producer = ep.producerExists(_id) ? ep.getProducer(_id) : ep.createProducer(_id, true);
        }
        return _producer;
    }

    public void poolInit()
    {
    }

    public synchronized void poolFree()
    {
        if (_producer != null)
        {
            try
            {
                IEndPoint ep = _producer.getEndpoint();
                // An empty producer is deleted; one still holding messages is only closed, so its
                // messages stay.
                if (_producer.isEmpty())
                    ep.deleteProducer(_id);
                else
                    _producer.close();
            }
            catch (TSException e)
            {
            }
            // Cleared even if closing failed, so the next getProducer fetches or makes one again.
            _producer = null;
        }
    }
}
