package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;

import java.util.LinkedList;

/**
 * An in-memory FIFO of dispatcher messages: the volatile document store of a trigger.
 */
public class SimpleQueue {

	private final String _id;
	private final LinkedList _list = new LinkedList();

	public SimpleQueue(String id) {
		_id = id;
	}

	public String getId() {
		return _id;
	}

	public synchronized void put(DispatcherMessage msg) throws PersistenceException {
		_list.addLast(msg);
	}

	/**
	 * Added in array order after what is already queued, all under one lock.
	 */
	public synchronized void put(DispatcherMessage[] msgs) throws PersistenceException {
		for (int i = 0; i < msgs.length; i++) {
			_list.addLast(msgs[i]);
		}
	}

	/** Takes up to count messages from the head; an empty array when there are none. */
	public synchronized Object[] get(int count) throws PersistenceException {
		// Negative counts take nothing. Example: count 5 with 3 queued returns 3; count -1 returns
		// an empty array.
		int n = Math.min(Math.max(count, 0), _list.size());
		Object[] r = new Object[n];
		for (int i = 0; i < n; i++) {
			r[i] = _list.removeFirst();
		}
		return r;
	}

	public synchronized int size() throws PersistenceException {
		return _list.size();
	}

	public synchronized void clear() {
		_list.clear();
	}
}
