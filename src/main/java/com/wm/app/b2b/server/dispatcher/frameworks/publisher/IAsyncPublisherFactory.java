package com.wm.app.b2b.server.dispatcher.frameworks.publisher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/** Makes the publisher of a dispatcher manager. */
public interface IAsyncPublisherFactory {

	/**
	 * A failure to make the publisher surfaces as CommException.
	 */
	IAsyncPublisher create() throws CommException;
}
