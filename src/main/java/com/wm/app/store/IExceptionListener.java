package com.wm.app.store;

/**
 * Told of an exception a message listener threw, with the message and its state.
 */
public interface IExceptionListener
{
    /**
     * msgstate and msg describe the one message whose listener threw exception.
     */
    public void handleException(IMessageState msgstate, Object msg, Exception exception);
}
