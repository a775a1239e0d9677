package com.wm.app.store;

/**
 * What the store knows of one message: its id and sequence, its status, deliveries and times.
 */
public interface IMessageState
{
    /**
     * Each is-method below asks about one status of the message.
     */
    public int getStatus();

    public boolean isActive();

    public boolean isAcknowledged();

    public boolean isPendingAck();

    public boolean isRejected();

    public boolean isPurged();

    /**
     * The seq given to persist along with the message id.
     */
    public long getMsgSequence();

    public int getDeliveryCount();

    public long getTimePersisted();

    public Exception getException();

    public long getTimeLastDelivery();

    public long getTimeAckNack();

    public void setErrorInfo(Object info);

    public Object getErrorInfo();

    public String getMsgId();
}
