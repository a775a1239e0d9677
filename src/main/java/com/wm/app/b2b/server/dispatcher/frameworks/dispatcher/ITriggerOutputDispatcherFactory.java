package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Makes a trigger output dispatcher of a dispatcher manager. */
public interface ITriggerOutputDispatcherFactory {

	/**
	 * A failure to make the dispatcher surfaces as CommException.
	 */
	ITriggerOutputDispatcher create() throws CommException;
}
