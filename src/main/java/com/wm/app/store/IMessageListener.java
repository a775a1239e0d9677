package com.wm.app.store;

/**
 * Given the messages of a message store, one at a time, with the callback that settles each.
 */
public interface IMessageListener
{
    /**
     * Each message must be settled through cb, by ack, nack or reject.
     */
    public boolean handleMessage(Object msg, IMessageState msgstate, IMessageCB cb) throws TSException;
}
