package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.RequestReplyException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * Request/reply: a request carries a tag in its envelope, and the reply that comes back with the
 * same tag is handed to the requester waiting for it. Requests through the broker also carry the
 * reply client's id (replyTo), whose events a reader thread takes; local replies come through
 * unblockRequestorWithReply directly.
 */
public class RequestReplyHandler {

	private final BrokerTransportFactory _btf;
	private final BrokerSensor _brokerSensor;
	private final Map _waiters = new HashMap();
	private int _nextTag = 1;
	private ControlledBrokerTransport _replyTransport;
	private Thread _reader;
	private volatile boolean _running;

	/** What a requester waits on. */
	static class Waiter {
		final long wait;
		DispatcherMessage reply;

		Waiter(long wait) {
			this.wait = wait;
		}
	}

	public RequestReplyHandler(BrokerTransportFactory btf, BrokerSensor brokerSensor) {
		_btf = btf;
		_brokerSensor = brokerSensor;
	}

	public void start() throws CommException {
		// Without a factory, a configured broker or a reply transport, no reader runs and broker
		// requests carry no replyTo.
		if (_btf == null || !Configurator.isBrokerConfigured()) {
			return;
		}
		_replyTransport = _btf.createTransport(_btf.getClientPrefix() + "_RequestReplyClient");
		if (_replyTransport == null) {
			return;
		}
		_replyTransport.changeState();
		_running = true;
		_reader = new Thread(new Runnable() {
			public void run() {
				readReplies();
			}
		}, "RequestReplyHandler");
		// Daemon, so the reader does not keep the server process alive.
		_reader.setDaemon(true);
		_reader.start();
	}

	public void stop() throws CommException {
		// Cleared first, so the reader returns when its wait is cancelled instead of logging an
		// error.
		_running = false;
		if (_replyTransport != null) {
			_replyTransport.interruptGetEvents();
		}
		if (_reader != null) {
			_reader.interrupt();
		}
	}

	private void readReplies() {
		while (_running) {
			try {
				DispatcherMessage[] replies = _replyTransport.getEvents(10, -1, 5000);
				for (int i = 0; replies != null && i < replies.length; i++) {
					BrokerEventCoder.decodeToIData(replies[i], true);
					unblockRequestorWithReply(replies[i]);
					long seq = Long.parseLong(replies[i].getHeader("rseqn").getValue());
					// Acknowledged only after the waiter has the reply.
					_replyTransport.acknowledge(new long[] { seq });
				}
			} catch (TransportException te) {
				// After a broker error, waits one polling interval (10 s without a sensor) before
				// asking again; an interrupt during that wait ends the reader.
				if (!_running) {
					return;
				}
				JournalLogger.logError(29, 98, te);
				try {
					Thread.sleep(_brokerSensor == null ? 10000L : _brokerSensor.getBrokerPollingInterval());
				} catch (InterruptedException ie) {
					return;
				}
			} catch (CommException ce) {
				// Other failures are logged and the loop asks again at once.
				JournalLogger.logError(29, 98, ce);
			}
		}
	}

	private synchronized String register(DispatcherMessage msg, long wait, boolean local) {
		// Tags wrap to negative after Integer.MAX_VALUE; the key is the tag as a string, matching
		// tag.toString() on the reply side.
		int tag = _nextTag++;
		IData env = envelope(msg);
		if (env != null) {
			IDataCursor c = env.getCursor();
			IDataUtil.put(c, "tag", Integer.valueOf(tag));
			if (!local && _replyTransport != null) {
				IDataUtil.put(c, "replyTo", _replyTransport.getClientID());
			}
			c.destroy();
		}
		String key = String.valueOf(tag);
		_waiters.put(key, new Waiter(wait));
		return key;
	}

	private static IData envelope(DispatcherMessage msg) {
		Object data = msg.getData();
		if (!(data instanceof IData)) {
			return null;
		}
		IDataCursor c = ((IData) data).getCursor();
		IData env = IDataUtil.getIData(c, "_env");
		c.destroy();
		return env;
	}

	/** Sends the request and waits up to wait ms (0: no limit) for its reply; null when none came. */
	public DispatcherMessage publishAndWait(String msgId, DispatcherMessage msg, Producer producer, long wait)
		throws CommException {
		return waitReply(publishReq(msgId, msg, producer, wait));
	}

	/** Sends the request; the tag returned is for waitReply. */
	public String publishReq(String msgId, DispatcherMessage msg, Producer producer, long wait) throws CommException {
		boolean local = producer instanceof LocalProducer;
		// Registered before sending, so a reply that comes back before waitReply is called still
		// finds its waiter.
		String tag = register(msg, wait, local);
		try {
			producer.persist(msgId, 1L, msg);
		} catch (CommException ce) {
			// A failed send leaves no waiter behind.
			synchronized (this) {
				_waiters.remove(tag);
			}
			throw ce;
		}
		return tag;
	}

	/** Waits for the reply of the tag; null when it did not come within the request's wait. */
	public DispatcherMessage waitReply(String tag) throws CommException {
		synchronized (this) {
			Waiter w = (Waiter) _waiters.get(tag);
			if (w == null) {
				throw new RequestReplyException("No request with tag " + tag);
			}
			long end = System.currentTimeMillis() + w.wait;
			try {
				// Loops because wait can return early; with a wait of 0 it waits until a reply
				// comes. Example: wait 3000 ms, woken at 1000 ms without a reply, waits about 2000
				// ms more.
				while (w.reply == null) {
					long left = end - System.currentTimeMillis();
					if (w.wait > 0 && left <= 0) {
						break;
					}
					wait(w.wait > 0 ? left : 0);
				}
			} catch (InterruptedException ie) {
				throw new RequestReplyException(ie);
			} finally {
				// The waiter is always removed, so a late reply for this tag is dropped.
				_waiters.remove(tag);
			}
			return w.reply;
		}
	}

	/** Hands a reply to the requester waiting for its tag; a reply nobody waits for is dropped. */
	public void unblockRequestorWithReply(DispatcherMessage reply) throws RequestReplyException {
		IData env = envelope(reply);
		Object tag = null;
		if (env != null) {
			IDataCursor c = env.getCursor();
			tag = IDataUtil.get(c, "tag");
			c.destroy();
		}
		if (tag == null) {
			throw new RequestReplyException("Reply without a tag: " + reply.getType());
		}
		synchronized (this) {
			Waiter w = (Waiter) _waiters.get(tag.toString());
			if (w != null) {
				w.reply = reply;
				notifyAll();
			}
		}
	}
}
