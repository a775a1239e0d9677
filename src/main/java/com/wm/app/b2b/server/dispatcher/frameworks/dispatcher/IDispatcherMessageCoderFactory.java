package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Makes the message coder of a dispatcher manager. */
public interface IDispatcherMessageCoderFactory {

	/**
	 * Called to make the manager's coder. Failure to make it is a CommException.
	 */
	IDispatcherMessageCoder create() throws CommException;
}
