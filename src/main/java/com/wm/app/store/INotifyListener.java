package com.wm.app.store;

/**
 * Told once, after it registered, that a message store or simple queue it watches holds messages.
 */
public interface INotifyListener
{
    /**
     * source is the message store or simple queue the listener registered with.
     */
    public void handleEvent(Object source);
}
