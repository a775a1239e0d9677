/*
 * Declares what a consumer offers: message stores that it creates, looks up, lists and deletes by
 * id, plus the persist, read, settle, transaction, setting and lifecycle calls that IProducer and
 * IMessageStore also declare. Persist calls come in two groups: those naming a target (one
 * IMessageStore, or an array of them), and those naming none, whose signatures match
 * IMessageStore's. Acknowledgement is chosen per store at creation, either by an ack mode byte or
 * by a transacted flag. It is read back through isTransacted, isAutoAcknowledge and
 * isClientAcknowledge. Every method but getId declares TSException.
 */
package com.wm.app.store;

/**
 * A consumer of an endpoint: it persists messages into its message stores and takes them back.
 */
public interface IConsumer
{
    public void startAll() throws TSException;

    /**
     * There are two ways to choose acknowledgement, an ack mode byte or a transacted flag. Only
     * the four-argument forms also take an ack timeout and a history lifetime; the two-argument
     * forms take neither.
     */
    public IMessageStore createMessageStore(String id, byte ackmode) throws TSException;

    public IMessageStore createMessageStore(String id, byte ackmode, long acktimeout, long histlife) throws TSException;

    public IMessageStore createMessageStore(String id, boolean transacted) throws TSException;

    public IMessageStore createMessageStore(String id, boolean transacted, long acktimeout, long histlife) throws TSException;

    /**
     * Stores are found by the id given at creation; getMessageStoreList returns strings where
     * getMessageStores returns the store objects.
     */
    public IMessageStore getMessageStore(String id) throws TSException;

    public IMessageStore[] getMessageStores() throws TSException;

    public void deleteMessageStore(String id) throws TSException;

    /**
     * These persist forms name their target: one store, or one message with an array of stores.
     * Each has a persistVolatile twin with the same arguments.
     */
    public void persist(String msgid, long seqno, Object livemsg, IMessageStore msgstore) throws TSException;

    public void persistVolatile(String msgid, long seqno, Object livemsg, IMessageStore msgstore) throws TSException;

    public void persist(String msgid, long seqno, Object data, IMessageStore[] storelist) throws TSException;

    public void persistVolatile(String msgid, long seqno, Object data, IMessageStore[] storelist) throws TSException;

    /**
     * Array forms turn each single-message argument into an array, keeping one IMessageStore or an
     * array of them as the target.
     */
    public void persist(String[] msgid, long[] seqno, Object[] liveObj, IMessageStore msgstore) throws TSException;

    /**
     * Beside the store, this form takes a boolean array, as the untargeted persist with a boolean
     * array further down also does.
     */
    public void persist(String[] msgid, long[] seqno, Object[] liveObj, IMessageStore msgstore, boolean[] volatileflag) throws TSException;

    public void persistVolatile(String[] msgid, long[] seqno, Object[] liveObj, IMessageStore msgstore) throws TSException;

    public void persist(String[] msgid, long[] seqno, Object[] data, IMessageStore[] storelist) throws TSException;

    public void persistVolatile(String[] msgid, long[] seqno, Object[] data, IMessageStore[] storelist) throws TSException;

    public boolean messageStoreExists(String id) throws TSException;

    public String[] getMessageStoreList() throws TSException;

    public void close() throws TSException;

    public void disableAutoRedelivery() throws TSException;

    public void enableAutoRedelivery() throws TSException;

    public boolean isStarted() throws TSException;

    public IEndPoint getEndpoint() throws TSException;

    public IConsumer getConsumer() throws TSException;

    public ITSFactory getFactory() throws TSException;

    public boolean isStopped() throws TSException;

    public boolean isInit() throws TSException;

    public void purgeMessage(String msgid) throws TSException;

    public void purgeMessage(String[] msgid) throws TSException;

    public boolean isTransacted() throws TSException;

    public boolean isAutoAcknowledge() throws TSException;

    public boolean isClientAcknowledge() throws TSException;

    /**
     * From here on the calls name no store and repeat the IMessageStore signatures for persisting,
     * settling, reading and transactions.
     */
    public void persist(String msgid, long seq, Object msg) throws TSException;

    public void persistVolatile(String msgid, long seq, Object msg) throws TSException;

    public void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type) throws TSException;

    public void persist(String[] msgid, long[] seq, Object[] msg) throws TSException;

    public void persistVolatile(String[] msgid, long[] seq, Object[] msg) throws TSException;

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
     * The String form adds an id ahead of the limit; IMessageStore names that parameter skiptoid.
     */
    public String[] getMsgIds(String id, int limit) throws TSException;

    public String[] getMsgStateIds() throws TSException;

    public String[] getMsgStateIds(int limit) throws TSException;

    public String[] getMsgStateIds(String id, int limit) throws TSException;

    public void commit() throws TSException;

    public void rollback() throws TSException;

    public void setListener(IMessageListener l) throws TSException;

    /**
     * These setters pair with the reset calls further down. setMsgSeqCheck takes no value, unlike
     * the timeout and lifetime setters.
     */
    public void setAckTimeout(long to) throws TSException;

    public void setMsgSeqCheck() throws TSException;

    public void setMsgHistLifetime(long life) throws TSException;

    /**
     * The lifecycle calls are start, startAll, stop, waitForStart, quiesce and close, with isInit,
     * isStarted, isStopped and isClosed as the matching queries.
     */
    public void stop() throws TSException;

    public void waitForStart() throws TSException;

    public void start() throws TSException;

    public boolean isClosed() throws TSException;

    public void quiesce() throws TSException;

    public boolean isEmpty() throws TSException;

    public String getId();

    public void resetAckTimeout() throws TSException;

    public void resetMsgSeqCheck() throws TSException;

    public void resetMsgHistLifetime() throws TSException;

    public int getMsgStoreSize() throws TSException;

    public int getMsgStateSize() throws TSException;
}
