package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.LinkedList;

/**
 * Messages of a connection alias that could not be sent when they were, kept in order (up to the
 * alias's csqSize; -1 without limit) until a drain task sends them. The task sends while the
 * provider takes them and waits (watt.server.jms.csq.retryInterval ms) when it does not.
 */
public class ClientSideQueue {

	/** A kept message. */
	static class Entry {
		final String destinationName;
		final int destinationType;
		final IData header;
		final IData properties;
		final IData body;
		final String replyToName;
		final int replyToType;

		Entry(String destinationName, int destinationType, IData header, IData properties, IData body,
		      String replyToName, int replyToType) {
			this.destinationName = destinationName;
			this.destinationType = destinationType;
			this.header = header;
			this.properties = properties;
			this.body = body;
			this.replyToName = replyToName;
			this.replyToType = replyToType;
		}
	}

	private final ConnectionAlias _alias;
	private final LinkedList<Entry> _queue = new LinkedList<Entry>();
	private Thread _task;
	private volatile boolean _running;

	ClientSideQueue(ConnectionAlias alias) {
		_alias = alias;
	}

	public synchronized int getMessageCount() {
		return _queue.size();
	}

	public synchronized boolean storeIsDrained() {
		return _queue.isEmpty();
	}

	/**
	 * A plain send. With no reply-to name, the drain uses send, and the type 0 is never read.
	 */
	public void persist(String destinationName, int destinationType, IData header, IData properties, IData body)
		throws Exception {
		persist(destinationName, destinationType, header, properties, body, null, 0);
	}

	/**
	 * A negative csqSize means no limit. Otherwise, at the limit the call throws and nothing is
	 * added; e.g. with csqSize 2 and two entries held, a third persist fails.
	 */
	public synchronized void persist(String destinationName, int destinationType, IData header, IData properties,
	                                 IData body, String replyToName, int replyToType) throws Exception {
		int max = _alias.getCSQSize();
		if (max >= 0 && _queue.size() >= max) {
			throw new Exception("The client side queue of alias " + _alias.getName() + " is full (" + max + ")");
		}
		_queue.addLast(new Entry(destinationName, destinationType, header, properties, body, replyToName, replyToType));
	}

	/** Starts sending what the queue holds, unless that is already under way. */
	public synchronized void startTask() {
		// At most one drain thread at a time. A thread that has ended, or was never started, is
		// replaced.
		if (_task != null && _task.isAlive()) {
			return;
		}
		_running = true;
		_task = new Thread(new Runnable() {
			public void run() {
				drain();
			}
		}, "JMS CSQ " + _alias.getName());
		_task.setDaemon(true);
		_task.start();
	}

	/**
	 * Queued entries stay. Clearing _running ends the loop after the current send, and the
	 * interrupt cuts a retry sleep short.
	 */
	synchronized void stopTask() {
		_running = false;
		if (_task != null) {
			_task.interrupt();
		}
	}

	/**
	 * The head entry is read but removed only once sent, so messages go strictly in order. A
	 * ResourceUnavailableException leaves it at the head to be tried again.
	 */
	void drain() {
		long retry = Config.getIntProperty(10000, "watt.server.jms.csq.retryInterval");
		while (_running) {
			Entry e;
			synchronized (this) {
				if (_queue.isEmpty()) {
					// Cleared under the lock before returning, so a later startTask starts a fresh
					// thread.
					_task = null;
					return;
				}
				e = _queue.getFirst();
			}
			try {
				if (e.replyToName == null) {
					ProducerFacade.send(_alias.getName(), e.destinationName, e.destinationType, e.header, e.properties,
						e.body, false);
				} else {
					ProducerFacade.sendAndWait(_alias.getName(), e.destinationName, e.destinationType, e.replyToName,
						e.replyToType, -1, e.header, e.properties, e.body, false);
				}
				synchronized (this) {
					_queue.removeFirst();
				}
			} catch (ResourceUnavailableException rue) {
				// retryInterval is in ms, 10000 (10 s) by default. An interrupt ends the drain
				// with the entry still queued.
				try {
					Thread.sleep(retry);
				} catch (InterruptedException ie) {
					return;
				}
			} catch (Exception ex) {
				// a message the provider refuses for good is dropped, so the rest can go
				JournalLogger.logError(17, 134, _alias.getName(), ex.toString());
				synchronized (this) {
					_queue.removeFirst();
				}
			}
		}
	}
}
