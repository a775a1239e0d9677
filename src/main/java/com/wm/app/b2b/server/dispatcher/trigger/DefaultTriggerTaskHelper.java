/*
 * Carries one document of one trigger through preProcess, process and postProcess, in that order.
 * preProcess sets _historyKept and postProcess reads it, so all three calls must come on the same
 * instance. When detection is off or preProcess is skipped, no history is marked or removed.
 * Whether a message store was given decides how the document is acknowledged or handed back.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.AbstractTriggerOutputDispatcher;
import com.wm.app.b2b.server.indoubtresolver.exceptions.InDoubtException;
import com.wm.app.b2b.server.indoubtresolver.impl.RedeliveryCountInDoubtResolver;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

import java.util.HashMap;

/**
 * Runs a document through its trigger. With duplicate detection on, a document delivered again is
 * checked against the document history first, and is dropped when it was already processed. A
 * document from the trigger's store is acknowledged to the store (through the output dispatcher's
 * acker); one from the volatile store to the trigger's broker client, in batches when the trigger
 * says so. A document not acknowledged goes back to be delivered again.
 */
public class DefaultTriggerTaskHelper implements TriggerTaskHelper {

	private final DispatcherMessage _msg;
	private final Trigger _trigger;
	private final IMessageState _msgState;
	private final IDispatcherManager _dm;
	private final IMessageStore _store;
	private final AbstractTriggerOutputDispatcher _dispatcher;
	/**
	 * Set only by preProcess and false until then; postProcess uses it to decide whether to update
	 * the history.
	 */
	private boolean _historyKept;

	public DefaultTriggerTaskHelper(DispatcherMessage msg, Trigger trigger, IMessageState msgState,
	                                IDispatcherManager dm, IMessageStore store, AbstractTriggerOutputDispatcher dispatcher) {
		_msg = msg;
		_trigger = trigger;
		_msgState = msgState;
		_dm = dm;
		_store = store;
		_dispatcher = dispatcher;
	}

	/** How often the document was delivered before. */
	private int redeliveryCount(DispatcherMessage msg) {
		// The store's delivery count takes precedence. Otherwise the "delc" header is parsed, and
		// a missing or non-numeric header counts as 0: "3" gives 3, "x" gives 0.
		if (_msgState != null) {
			return _msgState.getDeliveryCount();
		}
		Header h = msg.getHeader("delc");
		if (h == null) {
			return 0;
		}
		try {
			return Integer.parseInt(h.getValue());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public boolean preProcess(DispatcherMessage msg) throws CommException {
		// With detection off, every document is processed and _historyKept stays false.
		if (!_trigger.getInDoubtDetection()) {
			return true;
		}
		HashMap conditions = new HashMap();
		conditions.put("TRIG_NAME", _trigger.getNSName().getFullName());
		conditions.put("TRIG_DISP_NAME", _trigger.getNSName().getFullName());
		conditions.put("UUID", msg.getMsgID());
		// Only zero versus more than zero is passed on, not the exact count: a count of 3 becomes
		// ">0".
		conditions.put("RED_COUNT", redeliveryCount(msg) > 0 ? ">0" : "0");
		_historyKept = _trigger.getResolveWithHistory();
		conditions.put("MSG_HIST", _historyKept ? "Y" : "N");
		if (_trigger.getResolverServiceName() != null) {
			conditions.put("RES_SVC", "Y");
			conditions.put("R_S_NAME", _trigger.getResolverServiceName().getFullName());
		} else {
			conditions.put("RES_SVC", "N");
		}
		// An absolute time in milliseconds: a clock of 1000000 and a TTL of 7200000 give
		// "8200000".
		conditions.put("EXP_TIME", String.valueOf(System.currentTimeMillis() + _trigger.getResolutionHistoryTTL()));
		boolean process = RedeliveryCountInDoubtResolver.getInstance().resolveDocument(msg, conditions);
		// A false result is logged at debug level and returned, so the document is not run.
		if (!process) {
			JournalLogger.logDebug(87, 98, msg.getType(), msg.getMsgID(), _trigger.getNSName().getFullName());
		}
		return process;
	}

	public boolean process(DispatcherMessage msg) throws CommException {
		// An ISRuntimeException is rethrown unchanged. Any other exception, including a
		// CommException, is logged and reported as false.
		try {
			return _trigger.processMessage(msg);
		} catch (ISRuntimeException rte) {
			throw rte;
		} catch (CommException ce) {
			JournalLogger.logError(49, 98, ce.toString(), "Acknowledging", storeId());
			return false;
		} catch (Exception e) {
			JournalLogger.logError(49, 98, e.toString(), "Acknowledging", storeId());
			return false;
		}
	}

	private String storeId() {
		// Used only as a log label: the store's id for stored documents, otherwise the trigger's
		// name.
		return _store != null ? _store.getId() : _trigger.getNSName().getFullName();
	}

	public void postProcess(DispatcherMessage msg, boolean processOk, boolean acknowledge) throws CommException {
		if (acknowledge) {
			// The history is marked complete before the acknowledgement. A failure to mark it is
			// only logged, so the acknowledgement still goes out.
			if (_historyKept) {
				HashMap info = new HashMap();
				info.put("TRIG_NAME", _trigger.getNSName().getFullName());
				info.put("TRIG_DISP_NAME", _trigger.getNSName().getFullName());
				info.put("EXP_TIME", String.valueOf(System.currentTimeMillis() + _trigger.getResolutionHistoryTTL()));
				try {
					RedeliveryCountInDoubtResolver.getInstance().markComplete(msg, info);
				} catch (InDoubtException ide) {
					JournalLogger.logError(9998, 98, ide);
				}
			}
			if (_store != null) {
				// The acknowledgement is queued on the output dispatcher rather than sent to the
				// store here.
				_dispatcher.queueAckToMsgStore(msg, _store);
			} else {
				ackTransport(msg);
			}
			JournalLogger.logDebug(50, 98, msg.getType(), _trigger.getNSName().getFullName());
		} else {
			// Removes this trigger's history entry for the document. A failure is only logged, and
			// the nack still runs.
			if (_historyKept) {
				try {
					RedeliveryCountInDoubtResolver.getInstance().remove(msg, _trigger.getNSName().getFullName());
				} catch (InDoubtException ide) {
					JournalLogger.logError(9998, 98, ide);
				}
			}
			nack(msg);
		}
	}

	private void nack(DispatcherMessage msg) throws CommException {
		if (_store != null) {
			try {
				// A TSException from the store is wrapped in a PersistenceException for the
				// caller.
				_store.nackMessage(msg.getMsgID());
			} catch (TSException tse) {
				throw new PersistenceException(tse);
			}
		} else {
			Object vs = _trigger.getProcessingState().getVolatileMessageStore();
			// The document is requeued only when the volatile store is a SimpleQueue; otherwise it
			// is not put back.
			if (vs instanceof SimpleQueue) {
				((SimpleQueue) vs).put(msg);
			}
		}
	}

	private void ackTransport(DispatcherMessage msg) throws CommException {
		// The "rseqn" header holds the broker sequence number; a missing header or a value of 0
		// means nothing is acknowledged. A non-numeric value is not caught here, unlike "delc".
		Header h = msg.getHeader("rseqn");
		if (h == null) {
			return;
		}
		long seq = Long.parseLong(h.getValue());
		if (seq == 0) {
			return;
		}
		TriggerBatchACK batch = _trigger.getProcessingState().getTriggerBatchACK();
		// When the trigger keeps a batch, the number joins the batch instead of being acknowledged
		// singly.
		if (batch != null) {
			batch.ack(seq);
			return;
		}
		BrokerTransportFactory btf = (BrokerTransportFactory) _dm.getTransportFactory();
		// The trigger's transport is found by the id from resolveTriggerName, for example
		// "IS_a_b_t" for trigger a.b:t with prefix IS. If no transport is kept under that id,
		// nothing is acknowledged.
		BrokerBaseTransport bt = (BrokerBaseTransport) btf.getTransport(btf.resolveTriggerName(_trigger.getNSName()));
		if (bt != null) {
			bt.acknowledge(new long[] { seq });
		}
	}
}
