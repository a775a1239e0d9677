package com.wm.app.store;

/**
 * Given the messages that were rejected, one at a time, with the callback that settles each.
 */
public interface IRejectedMsgListener
{
    /**
     * Same shape as IMessageListener: one settling callback per rejected message.
     */
    public boolean handleMessage(Object msg, IMessageState msgstate, IMessageCB cb) throws TSException;
}
