/*
 * Returns the shared InboundBrokerDocDispatcher after giving it the retrieval scheduler of the
 * dispatcher manager found for this factory. Each call sets the scheduler again on the same
 * instance.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;

public class InboundDispatcherFactory implements IInboundDispatcherFactory {

    public IInboundDispatcher create() throws CommException {
        IInboundDispatcher id = InboundBrokerDocDispatcher.getDefault();
        IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
        // Must happen before start, which cancels and starts this scheduler.
        id.setDocRetrievalScheduler(dm.getDmRetrievalScheduler());
        return id;
    }
}
