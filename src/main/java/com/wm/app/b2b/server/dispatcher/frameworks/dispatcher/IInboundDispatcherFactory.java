package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Makes an inbound dispatcher of a dispatcher manager. */
public interface IInboundDispatcherFactory {

	/**
	 * Makes one inbound dispatcher. Failure to make it is a CommException.
	 */
	IInboundDispatcher create() throws CommException;
}
