package com.wm.app.b2b.server.invoke;

import com.wm.util.ServerException;

/**
 * The step of the invoke chain that tells the completion listeners of the current invoke when its
 * top-level service ends.
 */
public interface IServiceCompletionInfo extends InvokeChainProcessor
{
    public void addListener(IServiceCompletionListener listener) throws ServerException;

    public void removeListener(IServiceCompletionListener listener);

    /**
     * succeeded selects whether listeners get serviceSucceeded or serviceFailed.
     */
    public void serviceCompleted(boolean succeeded) throws ServerException;
}
