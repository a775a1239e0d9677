package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Makes and keeps the transports of one kind of endpoint, by client id.
 */
public interface TransportFactory {

	/**
	 * CommsFactory calls init on registration, and start and shutdown for every registered
	 * factory.
	 */
	void init() throws CommException;

	void start() throws CommException;

	void shutdown() throws CommException;

	/** The transport of the client id, or null when there is none. */
	BaseTransport getTransport(String key) throws CommException;
}
