package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Makes the outbound dispatcher of a dispatcher manager. */
public interface IOutboundDispatcherFactory {

	/**
	 * A failure to make the dispatcher surfaces as CommException.
	 */
	IOutboundDispatcher create() throws CommException;
}
