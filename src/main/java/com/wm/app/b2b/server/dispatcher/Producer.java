package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;

/**
 * Where the outbound dispatcher hands a document: to the broker, or to the local triggers.
 */
public abstract class Producer {

	public abstract void start() throws CommException;

	public abstract void stop() throws CommException;

	/**
	 * RequestReplyHandler sends each request through this, with seqno 1.
	 */
	public abstract void persist(String msgId, long seqno, DispatcherMessage msg) throws CommException;
}
