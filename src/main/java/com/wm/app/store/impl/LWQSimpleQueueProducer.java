/*
 * Producer view that forwards both put forms to the LWQSimpleQueue it was created from, which
 * encodes and inserts the messages.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;

public class LWQSimpleQueueProducer implements ISimpleQueueProducer
{
    private LWQSimpleQueue _queue = null;

    public LWQSimpleQueueProducer(LWQSimpleQueue queue)
    {
        _queue = queue;
    }

    public void put(Object msg) throws TSException
    {
        _queue.put(msg);
    }


    public void put(Object[] msgs) throws TSException
    {
        _queue.put(msgs);
    }

}
