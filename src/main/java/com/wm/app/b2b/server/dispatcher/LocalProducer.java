package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.io.IOException;

/**
 * Publishes locally: a copy of the document goes straight to the stores of the interested local triggers
 * (volatile documents to their volatile stores), and the trigger output dispatcher waiting on the
 * latch is woken.
 */
public class LocalProducer extends Producer {

	private final LatchedSemaphore _messageArrival;

	public LocalProducer(LatchedSemaphore messageArrival) {
		_messageArrival = messageArrival;
	}

	/**
	 * Local delivery has no connection to open or close.
	 */
	public void start() throws CommException {
	}

	public void stop() throws CommException {
	}

	public void persist(String msgId, long seqno, DispatcherMessage msg) throws CommException {
		TriggerManager tm = TriggerManager.getDefault();
		// Without a trigger manager, the document is dropped without an error.
		if (tm == null) {
			return;
		}
		Header ptype = msg.getHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE);
		boolean isVolatile = ptype != null && DispatcherMessage.KEY_PERSISTENCE_TYPE_VOLATILE.equals(ptype.getValue());
		// the triggers get their own copy: the publisher's document is changed back after this call
		DispatcherMessage copy;
		try {
			copy = DispatcherMessage.deepClone(msg);
		} catch (IOException ioe) {
			// A clone failure reaches the publisher as a CommException.
			throw new CommException(ioe);
		}
		// The dispatcher is woken only when some trigger took the document; otherwise the document
		// is only logged.
		if (tm.deliverToTriggers(copy, msgId, seqno, isVolatile)) {
			_messageArrival.semPost();
		} else {
			JournalLogger.logDebug(24, 98, msg.getType());
		}
	}
}
