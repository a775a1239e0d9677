/*
 * Consumer view of an LWQSimpleQueue that forwards every call unchanged to it, so removal,
 * acknowledgement and recovery all act on that shared queue; consumers created from one queue read
 * and acknowledge the same underlying queue.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.TSException;

public class LWQSimpleQueueConsumer implements ISimpleQueueConsumer
{
    private LWQSimpleQueue _queue = null;

    public LWQSimpleQueueConsumer(LWQSimpleQueue queue)
    {
        _queue = queue;
    }

    public void ack() throws TSException
    {
        _queue.ack();
    }

    public Object get() throws TSException
    {
        Object returnObj = null;
        // Null when nothing was removed, as decided by LWQSimpleQueue.getWait.
        returnObj = _queue.get();

        return returnObj;
    }

    public Object[] get(int count) throws TSException
    {
        Object[] returnObjs = null;
        returnObjs = _queue.get(count);

        return returnObjs;
    }

    public Object getWait(int time) throws TSException
    {
        Object returnObj = null;
        returnObj = _queue.getWait(time);

        return returnObj;
    }

    public Object[] getWait(int count, int time) throws TSException
    {
        Object[] returnObjs = null;
        returnObjs = _queue.getWait(count, time);

        return returnObjs;
    }

    public void nack() throws TSException
    {
        _queue.nack();
    }

}
