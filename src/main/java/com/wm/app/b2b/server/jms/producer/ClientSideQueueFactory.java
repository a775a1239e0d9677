package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Makes the client side queue of each connection alias (when its csqSize is not 0) and keeps them
 * by alias name.
 */
public class ClientSideQueueFactory {

	private final Map<String, ClientSideQueue> _queues = new HashMap<String, ClientSideQueue>();

	/**
	 * csqSize 0 means no queue, and null is returned. One queue is made per alias name; later
	 * calls return it even for another alias object with the same name.
	 */
	public synchronized ClientSideQueue create(ConnectionAlias alias) {
		if (alias.getCSQSize() == 0) {
			return null;
		}
		ClientSideQueue q = _queues.get(alias.getName());
		if (q == null) {
			q = new ClientSideQueue(alias);
			_queues.put(alias.getName(), q);
		}
		return q;
	}

	public synchronized ClientSideQueue get(String aliasName) {
		return _queues.get(aliasName);
	}

	/** Drops the alias's queue and what it holds. */
	public synchronized void destroy(String aliasName) {
		ClientSideQueue q = _queues.remove(aliasName);
		if (q != null) {
			q.stopTask();
		}
	}

	/**
	 * Stops every drain thread. The queues and their entries stay in the map.
	 */
	public synchronized void shtdown() {
		for (Iterator<ClientSideQueue> it = _queues.values().iterator(); it.hasNext();) {
			it.next().stopTask();
		}
	}
}
