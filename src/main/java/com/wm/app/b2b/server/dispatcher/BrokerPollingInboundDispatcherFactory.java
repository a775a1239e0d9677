/*
 * Builds the broker polling inbound dispatcher. It looks up the dispatcher manager for this
 * factory and returns the shared singleton, so every create after the first returns the same
 * instance and ignores the manager found.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcherFactory;

public class BrokerPollingInboundDispatcherFactory implements
		IInboundDispatcherFactory {

	public IInboundDispatcher create() throws CommException {
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		IInboundDispatcher id = BrokerPollingInboundDispatcher.getDefault(dm);
		return id;
	}
}
