package com.wm.app.b2b.server.jms.producer;

import java.util.HashMap;

/**
 * The requests a service sent and will wait for replies to, by correlation id.
 */
public class WaitForReplyContextMap {

	private final HashMap<String, ReplyContext> _map = new HashMap<String, ReplyContext>();

	/**
	 * Null when no request is waiting under that id.
	 */
	public synchronized ReplyContext get(String correlationID) {
		return _map.get(correlationID);
	}

	/**
	 * A second context under the same id replaces the first.
	 */
	public synchronized void put(String correlationID, ReplyContext context) {
		_map.put(correlationID, context);
	}

	/**
	 * Returns the context removed, or null if none was there.
	 */
	public synchronized ReplyContext remove(String correlationID) {
		return _map.remove(correlationID);
	}
}
