package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.data.IData;
import com.wm.util.ServerException;

/**
 * Told when the top-level service of the invoke it registered in ends. Listeners are called in
 * the order of their priority ids.
 */
public interface IServiceCompletionListener
{
    public void serviceSucceeded(IData pipeline) throws ServerException, ISRuntimeException;

    public void serviceFailed(IData pipeline, IData errorInfo) throws ServerException, ISRuntimeException;

    /**
     * Sets where the listener comes in the calling order among the invoke's listeners.
     */
    public int getPriorityID();
}
