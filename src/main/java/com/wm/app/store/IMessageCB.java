package com.wm.app.store;

/**
 * Handed to a listener with each message it is given: the listener settles that message through
 * it (ack, nack or reject), and commits or rolls back when the store is transacted.
 */
public interface IMessageCB
{
    public void ackMessage() throws TSException;

    public void nackMessage() throws TSException;

    /**
     * errinfo goes along with the message being rejected.
     */
    public void rejectMessage(Object errinfo) throws TSException;

    /**
     * Only for a transacted store, which keeps ack, nack and reject until commit or rollback.
     */
    public void commit() throws TSException;

    public void rollback() throws TSException;

    public String getId();

    public boolean isTransacted() throws TSException;

    public boolean isAutoAcknowledge() throws TSException;

    public boolean isClientAcknowledge() throws TSException;
}
