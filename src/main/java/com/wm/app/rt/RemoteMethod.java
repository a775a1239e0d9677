package com.wm.app.rt;

import com.wm.data.IData;

/**
 * One method of a remote object server: it reads its arguments from the request, calls the target
 * and puts the result in the reply.
 */
public interface RemoteMethod
{
    /**
     * Any exception thrown here reaches the caller of invoke.
     */
    public void invoke(Object target, IData input, IData output) throws Exception;
}
