package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;

/**
 * A connection of the dispatcher to a messaging endpoint, known by its client id.
 */
public interface BaseTransport {

	String getClientID();

	void disconnect() throws TransportException;

	/**
	 * For broker clients, destroy also removes the client's queue and subscriptions.
	 */
	void destroy() throws TransportException;
}
