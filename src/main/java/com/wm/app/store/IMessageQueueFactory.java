package com.wm.app.store;

/**
 * Makes and destroys named simple queues of one queue store.
 */
public interface IMessageQueueFactory
{
    public ISimpleQueue create(String name, long size, Class queueBehavior) throws TSException;

    /**
     * Goes by name, so name should be one given to create.
     */
    public void destroy(String name) throws TSException;

    public void shutdown();

    public void registerNotify(ISimpleQueue queue, INotifyListener listener) throws TSException;
}
