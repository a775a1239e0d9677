package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

/**
 * The document stores a dispatcher manager keeps documents in; a manager may have its own in place
 * of the server's PersistenceManager.
 */
public interface IPersistenceManager {

	/**
	 * Starts the stores this manager keeps. A failure surfaces as CommException.
	 */
	void startAll() throws com.wm.app.b2b.server.dispatcher.exceptions.CommException;

	void shutDown() throws com.wm.app.b2b.server.dispatcher.exceptions.CommException;
}
