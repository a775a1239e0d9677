package com.wm.app.b2b.server.jms;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transacted sessions a service uses, one per connection alias (by its key), so every send and
 * receive of the service in one alias takes part in the same transaction.
 */
public class TransactedSessionMap {

	/**
	 * Linked map: iteration keeps the order in which sessions were first added.
	 */
	private final LinkedHashMap<String, TransactedSession> _map = new LinkedHashMap<String, TransactedSession>();

	public synchronized TransactedSession get(String key) {
		return _map.get(key);
	}

	public synchronized void put(String key, TransactedSession session) {
		_map.put(key, session);
	}

	public synchronized boolean isEmpty() {
		return _map.isEmpty();
	}

	/**
	 * Iterates over a copy taken under the lock. Callers may put into the map while walking it
	 * without a ConcurrentModificationException, but they do not see those changes.
	 */
	public synchronized Iterator<Map.Entry<String, TransactedSession>> iterator() {
		return new LinkedHashMap<String, TransactedSession>(_map).entrySet().iterator();
	}
}
