/*
 * Gives a consumer handle over one TSSimpleQueue: each method forwards to the queue's method of
 * the same name, so waiting, reading with or without deleting, ack and nack all happen in the
 * queue, and each queue makes at most one handle.
 */
package com.wm.app.store.impl;

import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.TSException;

public class TSSimpleQueueConsumer implements ISimpleQueueConsumer 
{
    TSSimpleQueue _sq;
    
    public TSSimpleQueueConsumer(TSSimpleQueue sq) throws TSException 
    {
        _sq = sq;
    }
    
    public Object get() throws TSException
    {
        return _sq.get();
    }
    
    public Object[] get(int count) throws TSException
    {
        return _sq.get(count);
    }
    
    public Object getWait(int time) throws TSException
    {
    	return _sq.getWait(time);
    }
    public Object[] getWait(int count, int time) throws TSException
    {
        return _sq.getWait(count, time);
    }
    
    public void ack() throws TSException
    {
        
        _sq.ack();
    }

    public void nack() throws TSException
    {
        _sq.nack();
    }
}
