package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.TSException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Fans the documents of the inbound store out to the stores of the interested triggers and wakes
 * the trigger output dispatcher. A document no trigger takes is rejected; one that cannot be
 * stored now is handed out again later.
 */
public class MessageRouter implements IMessageListener {

	private final LatchedSemaphore _messageArrival;
	private final BrokerTransport _transport;

	public MessageRouter(LatchedSemaphore messageArrival, BrokerTransport transport) {
		_messageArrival = messageArrival;
		_transport = transport;
	}

	public boolean handleMessage(Object msg, IMessageState msgState, IMessageCB cb) throws TSException {
		// Only DispatcherMessage documents are expected; anything else fails this cast.
		DispatcherMessage dm = (DispatcherMessage) msg;
		JournalLogger.logDebugPlus(4, 11, 98, cb.getId());
		TriggerManager tm = TriggerManager.getDefault();
		try {
			Header ptype = dm.getHeader(DispatcherMessage.KEY_PERSISTENCE_TYPE);
			boolean isVolatile = ptype != null && DispatcherMessage.KEY_PERSISTENCE_TYPE_VOLATILE.equals(ptype.getValue());
			// Without a message state, the sequence number is 0.
			long seq = msgState == null ? 0L : msgState.getMsgSequence();
			// The ack comes before the dispatcher is woken. A missing trigger manager is treated
			// like no interested trigger, and the document is rejected.
			if (tm != null && tm.deliverToTriggers(dm, dm.getMsgID(), seq, isVolatile)) {
				cb.ackMessage();
				_messageArrival.semPost();
			} else {
				JournalLogger.logDebug(24, 98, dm.getType());
				cb.rejectMessage(dm.getType());
			}
			// Returns true for both ack and reject, because the document has been dealt with.
			return true;
		} catch (CommException ce) {
			JournalLogger.logError(23, 98, cb.getId(), ce);
			// The nack hands the document back for later delivery; false reports it as not
			// handled.
			cb.nackMessage();
			return false;
		}
	}

	public BrokerTransport getTransport() {
		return _transport;
	}
}
