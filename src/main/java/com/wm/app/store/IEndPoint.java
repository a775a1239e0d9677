/*
 * Declares an endpoint that makes and holds producers and consumers by id, keeps default settings
 * and listeners, and has its own lifecycle. Producers and consumers come from the create overloads
 * and are found again by get. They are listed either as objects or as id strings, tested by the
 * exists calls and removed by delete.
 */
package com.wm.app.store;

/**
 * A named endpoint of the transient store: it holds producers and consumers, their defaults and listeners, and the store of rejected messages.
 */
public interface IEndPoint
{
    /**
     * The rejected-message store is an IMessageStore like a consumer's stores, so it is read and
     * settled through the same calls.
     */
    public IMessageStore getRejectMsgStore() throws TSException;

    /**
     * These state queries, the getDefault getters and getRejectListener declare no TSException,
     * unlike the setters and lifecycle calls.
     */
    public boolean isClosed();

    public boolean isInit();

    public boolean isStopped();

    public boolean isStarted();

    /**
     * As in IConsumer, acknowledgement is chosen by an ack mode byte or a transacted flag. Only
     * the four-argument forms take an ack timeout and a history lifetime.
     */
    public IProducer createProducer(String id, byte ackmode) throws TSException;

    public IProducer createProducer(String id, byte ackmode, long acktimeout, long histlife) throws TSException;

    public IProducer createProducer(String id, boolean transacted) throws TSException;

    public IProducer createProducer(String id, boolean transacted, long acktimeout, long histlife) throws TSException;

    public IProducer getProducer(String id) throws TSException;

    public IProducer[] getProducers() throws TSException;

    public void deleteProducer(String id) throws TSException;

    public boolean producerExists(String id) throws TSException;

    public IConsumer createConsumer(String id, byte ackmode) throws TSException;

    public IConsumer createConsumer(String id, byte ackmode, long acktimeout, long histlife) throws TSException;

    public IConsumer createConsumer(String id, boolean transacted) throws TSException;

    public IConsumer createConsumer(String id, boolean transacted, long acktimeout, long histlife) throws TSException;

    public IConsumer getConsumer(String id) throws TSException;

    public IConsumer[] getConsumers() throws TSException;

    public void deleteConsumer(String id) throws TSException;

    public boolean consumerExists(String id) throws TSException;

    /**
     * The reject listener is an IRejectedMsgListener rather than an IMessageListener, though both
     * declare the same handleMessage. Getters exist for both default listeners and the reject
     * listener, but not for the exception listener.
     */
    public void setDefaultProducerListener(IMessageListener l) throws TSException;

    public void setDefaultConsumerListener(IMessageListener l) throws TSException;

    public void setRejectListener(IRejectedMsgListener l) throws TSException;

    public void setExceptionListener(IExceptionListener l) throws TSException;

    public void resetDefaultAckTimeout() throws TSException;

    public void resetDefaultMsgHistLifetime() throws TSException;

    public void resetDefaultMsgSeqCheck() throws TSException;

    /**
     * The default ack timeout and history lifetime are longs, the same type the four-argument
     * create forms take. The sequence check default is set without a value and read back as a
     * boolean.
     */
    public void setDefaultAckTimeout(long to) throws TSException;

    public void setDefaultMsgHistLifetime(long life) throws TSException;

    public void setDefaultMsgSeqCheck() throws TSException;

    public IMessageListener getDefaultProducerListener();

    public IMessageListener getDefaultConsumerListener();

    public long getDefaultAckTimeout();

    public long getDefaultMsgHistLifetime();

    public boolean getDefaultMsgSeqCheck();

    public void stop() throws TSException;

    public void start() throws TSException;

    public void startAll() throws TSException;

    public void quiesce() throws TSException;

    public boolean isEmpty() throws TSException;

    public void close() throws TSException;

    public String getId();

    public String[] getProducerList() throws TSException;

    public String[] getConsumerList() throws TSException;

    public IRejectedMsgListener getRejectListener();
}
