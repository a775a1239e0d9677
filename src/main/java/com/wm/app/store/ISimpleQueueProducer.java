package com.wm.app.store;

/**
 * Puts messages on a simple queue.
 */
public interface ISimpleQueueProducer
{
    public void put(Object msg) throws TSException;

    /**
     * The array form puts many messages in one call.
     */
    public void put(Object[] msg) throws TSException;
}
