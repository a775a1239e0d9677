package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.store.IMessageStore;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Takes down what TriggerBuilder built for a trigger. An unregistered trigger keeps its documents
 * and broker client (it may come back); a deleted one loses them, and its document history.
 */
public class TriggerDestroyer {

	private final Trigger _trigger;
	private final String _name;

	public TriggerDestroyer(Trigger trigger) {
		_trigger = trigger;
		_name = trigger.getNSName().getFullName();
	}

	/** Stops the trigger's controls and closes its stores; with delete, the documents go too. */
	public void destroyMessageStores(boolean delete) {
		// A failure to remove the controls is only logged. The stores are still closed below.
		try {
			TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
			TriggerOutputControl toc = (TriggerOutputControl) tds.find(_name);
			if (toc != null) {
				tds.unregister(toc);
			}
			InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
			TriggerInputControl tic = (TriggerInputControl) ibds.find(_name);
			if (tic != null) {
				ibds.unregister(tic);
				tic.disable();
			}
		} catch (Exception e) {
			JournalLogger.logError(57, 98, _name, e);
		}
		ProcessingState ps = _trigger.getProcessingState();
		try {
			PersistenceManager.closeTriggerStore((IMessageStore) ps.getMessageStore(), delete);
		} catch (CommException ce) {
			JournalLogger.logError(57, 98, _name, ce);
		}
		// The in-memory documents are cleared only on delete. An unregistered trigger keeps them.
		if (delete && ps.getVolatileMessageStore() instanceof SimpleQueue) {
			((SimpleQueue) ps.getVolatileMessageStore()).clear();
		}
	}

	/**
	 * Takes the trigger out of the routing of local documents, and disconnects its broker client;
	 * with delete, the client and its subscriptions are destroyed.
	 */
	public void destroyTransportComponent(boolean delete, HashMap messageMap) {
		// The trigger is removed from every type's list, not only the types it subscribes to. The
		// locks are taken map first, then list, as in TriggerBuilder.
		synchronized (messageMap) {
			for (Iterator it = messageMap.values().iterator(); it.hasNext();) {
				List l = (List) it.next();
				synchronized (l) {
					l.remove(_trigger);
				}
			}
		}
		try {
			BrokerTransportFactory btf = TriggerBuilder.getBrokerTransportFactory();
			// The delete flag decides whether the client and its subscriptions are destroyed or
			// only disconnected.
			btf.removeTransport(btf.resolveTriggerName(_trigger.getNSName()), delete);
		} catch (CommException ce) {
			JournalLogger.logError(85, 98, _name, ce);
		}
	}

	/** With delete, removes the trigger's entries from the document history. */
	public void destroyMessageHistory(boolean delete) {
		if (!delete) {
			return;
		}
		try {
			// All history entries under the trigger's name are deleted. A failure here is logged
			// only at debug level.
			MessageHistoryJDBCHandler.getInstance(null).deleteUUID(_name, null);
		} catch (Exception e) {
			JournalLogger.logDebug(9998, 98, e);
		}
	}
}
