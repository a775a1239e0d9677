/*
 * Supplies the inbound dispatcher by returning the instance that
 * DefaultInboundBrokerDocDispatcher.getDefault() provides, throwing CommException if that lookup
 * fails.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;

public class DefaultInboundDispatcherFactory implements IInboundDispatcherFactory {
    
	public IInboundDispatcher create() throws CommException {
	    IInboundDispatcher id = DefaultInboundBrokerDocDispatcher.getDefault();
	    return id;
	}
}
