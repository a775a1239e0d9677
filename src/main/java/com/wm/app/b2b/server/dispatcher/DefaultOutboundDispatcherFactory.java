/*
 * Creates an outbound Dispatcher each time it is called, bound to the dispatcher manager that
 * DispatcherManager returns for this factory.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IOutboundDispatcherFactory;

public class DefaultOutboundDispatcherFactory implements IOutboundDispatcherFactory {
    /**
     * @return A Dispatcher.
     */
    
    public IOutboundDispatcher create() throws CommException {
        // The factory itself is passed to the manager lookup.
        IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
        IOutboundDispatcher od = new Dispatcher(dm);
        return od;
    }
}
