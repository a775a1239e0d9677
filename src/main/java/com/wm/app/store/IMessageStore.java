/*
 * Declares the calls on one message store: persisting, reading by id or in order, settling,
 * transactions, per-store settings and lifecycle. A store reports its consumer, endpoint and
 * factory. Beyond what IConsumer and IProducer repeat, it also offers isStartable, getAckMode,
 * start with a thread flag, getters for its settings, ageMessageStore and registerNotify.
 */
package com.wm.app.store;

/**
 * A store of messages of one producer or consumer: messages are persisted into it, handed out (to a listener or by nextMessage) and then acknowledged, negatively acknowledged (redelivered) or rejected; a transacted store keeps its changes until commit or rollback.
 */
public interface IMessageStore
{
    public boolean isStarted() throws TSException;

    public boolean isInit() throws TSException;

    public boolean isStartable() throws TSException;

    public IConsumer getConsumer() throws TSException;

    public IEndPoint getEndpoint() throws TSException;

    public ITSFactory getFactory() throws TSException;

    public void disableAutoRedelivery() throws TSException;

    public void enableAutoRedelivery() throws TSException;

    /**
     * isTransacted declares no TSException, while isAutoAcknowledge and isClientAcknowledge do.
     * getAckMode returns a byte, the type the ack mode arguments of createMessageStore,
     * createConsumer and createProducer take.
     */
    public boolean isTransacted();

    public boolean isAutoAcknowledge() throws TSException;

    public boolean isClientAcknowledge() throws TSException;

    public byte getAckMode() throws TSException;

    public void persist(String msgid, long seq, Object message) throws TSException;

    public void persistVolatile(String msgid, long seq, Object message) throws TSException;

    /**
     * In the array forms, each argument of the single-message form becomes an array, and this form
     * adds a boolean array beside them.
     */
    public void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type) throws TSException;

    public void persist(String[] msgid, long[] seq, Object[] message) throws TSException;

    public void persistVolatile(String[] msgid, long[] seq, Object[] message) throws TSException;

    public void ackMessage(String id) throws TSException;

    public void ackMessage(String[] id) throws TSException;

    public void nackMessage(String id) throws TSException;

    public void nackMessage(String[] id) throws TSException;

    public void rejectMessage(String id, Object errinfo) throws TSException;

    public void rejectMessage(String[] id, Object[] errinfo) throws TSException;

    public Object[] getMessages(int maxmsg) throws TSException;

    public Object nextMessage() throws TSException;

    public Object nextMessage(long time) throws TSException;

    public Object peekMessage(String id) throws TSException;

    public Object[] peekMessage(String[] id) throws TSException;

    public IMessageState peekMsgState(String id) throws TSException;

    public IMessageState[] peekMsgState(String[] id) throws TSException;

    public String[] getMsgIds() throws TSException;

    public String[] getMsgIds(int limit) throws TSException;

    /**
     * Only the id listings take a skiptoid string ahead of the limit.
     */
    public String[] getMsgIds(String skiptoid, int limit) throws TSException;

    public String[] getMsgStateIds() throws TSException;

    public String[] getMsgStateIds(int limit) throws TSException;

    public String[] getMsgStateIds(String skiptoid, int limit) throws TSException;

    public void commit() throws TSException;

    public void rollback() throws TSException;

    public void setListener(IMessageListener l) throws TSException;

    /**
     * Each setting has set, reset and get calls. The ack timeout and history lifetime are longs;
     * the sequence check is a boolean, which setMsgSeqCheck sets without an argument.
     */
    public void resetAckTimeout() throws TSException;

    public void resetMsgSeqCheck() throws TSException;

    public void resetMsgHistLifetime() throws TSException;

    public void setAckTimeout(long to) throws TSException;

    public void setMsgSeqCheck() throws TSException;

    public void setMsgHistLifetime(long life) throws TSException;

    public String getId();

    public long getAckTimeout();

    public long getMsgHistLifetime();

    public boolean getMsgSeqCheck();

    public boolean isEmpty() throws TSException;

    public void stop() throws TSException;

    public void waitForStart() throws TSException;

    public void start() throws TSException;

    /**
     * Among the store types here, only this interface offers a start with an enableThreads flag.
     */
    public void start(boolean enableThreads) throws TSException;

    public void close() throws TSException;

    public boolean isClosed() throws TSException;

    public boolean isStopped() throws TSException;

    public void quiesce() throws TSException;

    public void purgeMessage(String msgid) throws TSException;

    public void purgeMessage(String[] msgid) throws TSException;

    /**
     * ageMessageStore takes an id and a limit like the listing calls, but it returns a String and
     * declares no TSException.
     */
    public String ageMessageStore(String id, int limit);

    public int getMsgStoreSize() throws TSException;

    public int getMsgStateSize() throws TSException;

    /**
     * registerNotify takes the same INotifyListener type that ISimpleQueue and
     * IMessageQueueFactory accept.
     */
    public void registerNotify(INotifyListener listener) throws TSException;
}
