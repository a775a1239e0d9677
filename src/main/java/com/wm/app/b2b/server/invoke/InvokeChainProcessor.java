package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.data.IData;
import com.wm.util.ServerException;

import java.util.Iterator;

/**
 * A step of the invoke chain. Each step does its part and hands on to the next one the iterator
 * gives; the last step runs the service.
 */
public interface InvokeChainProcessor
{
    /**
     * A step that does not call chain.next() ends the chain there, so the service never runs.
     */
    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException;
}
