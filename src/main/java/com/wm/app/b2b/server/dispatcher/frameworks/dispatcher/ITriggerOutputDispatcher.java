package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Takes documents from the trigger stores and runs trigger tasks on them. */
public interface ITriggerOutputDispatcher {

	/**
	 * The lifecycle is init and start to bring it up, then stop and shutdown to take it down.
	 */
	void init() throws CommException;

	void start() throws CommException;

	boolean isActive();

	void stop() throws CommException;

	void shutdown() throws CommException;
}
