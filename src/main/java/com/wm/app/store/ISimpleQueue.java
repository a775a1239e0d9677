package com.wm.app.store;

/**
 * A simple queue: producers put messages and consumers get them; what was got is acknowledged or put back by nack.
 */
public interface ISimpleQueue
{
    public String getId();

    public int size() throws TSException;

    public boolean isEmpty() throws TSException;

    public boolean isAtLeastOnce() throws TSException;

    public boolean isAtMostOnce() throws TSException;

    public ISimpleQueueProducer createSimpleQueueProducer() throws TSException;

    public ISimpleQueueConsumer createSimpleQueueConsumer() throws TSException;

    /**
     * Settles what consumers got: ack keeps it taken, nack puts it back.
     */
    public void ack() throws TSException;

    public void nack() throws TSException;

    /**
     * The listener is told once, when the queue holds messages.
     */
    public void registerNotify(INotifyListener listener) throws TSException;

    public void close() throws TSException;

    public boolean isClosed() throws TSException;
}
