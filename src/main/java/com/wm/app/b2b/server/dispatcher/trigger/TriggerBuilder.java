/*
 * Sets up a registered trigger in steps that callers run one by one: buildMessageStores fetches
 * the trigger's store and gives it an in-memory queue, buildTransportComponent creates its broker
 * client, buildDocumentSubscriptions adds it to the shared type-to-triggers map and passes the
 * same subscriptions to that client, and buildControlObjects registers its output control and,
 * with a broker, its input control. The broker steps return early when no broker is configured.
 * The subscription step finds the client by the trigger's resolved name, so it only reaches the
 * broker if the client was created first.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.SimpleQueue;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManagerHelper;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.control.ControlException;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Builds what a registered trigger needs: its document stores, its broker client (when a broker is
 * configured), its subscriptions (the routing of local documents by type, and the broker's), and
 * the controls the dispatchers use (output: how many documents run at once; input: how many are
 * fetched from the broker).
 */
public class TriggerBuilder {

	private final Trigger _trigger;
	private final String _name;

	public TriggerBuilder(Trigger trigger) {
		_trigger = trigger;
		// The full namespace name keys the trigger's store, its queue and its log entries.
		_name = trigger.getNSName().getFullName();
	}

	/**
	 * The code path name depends on whether exactly-once processing is supported, so that setting
	 * decides which dispatcher manager the controls get.
	 */
	static IDispatcherManager getDispatcherManager() throws CommException {
		return DispatcherManager.getDispatcherManager(Configurator.isExactlyOnceSupported()
			? DispatcherManagerHelper.CODE_PATH_EXACTLY_ONCE_NAME : DispatcherManagerHelper.CODE_PATH_DEFAULT_NAME);
	}

	static BrokerTransportFactory getBrokerTransportFactory() {
		return (BrokerTransportFactory) CommsFactory.getFactory(CommsFactory.BROKER_TRANSPORT_FACTORY);
	}

	/**
	 * The store is fetched again on every call, but a queue is created only when none is there, so
	 * documents already queued survive a rebuild.
	 */
	public void buildMessageStores(boolean inboundQueuing) throws CommException {
		ProcessingState ps = _trigger.getProcessingState();
		ps.messageStore = PersistenceManager.getTriggerStore(_name);
		if (!(ps.getVolatileMessageStore() instanceof SimpleQueue)) {
			ps.setVolatileMessageStore(new SimpleQueue(_name));
		}
	}

	public void buildTransportComponent() throws CommException {
		// Without a broker the step only logs, and no client exists for later lookups.
		if (!Configurator.isBrokerConfigured()) {
			JournalLogger.logDebug(54, 98, _name);
			return;
		}
		BrokerTransportFactory btf = getBrokerTransportFactory();
		btf.createTransport(btf.resolveTriggerName(_trigger.getNSName()));
	}

	/**
	 * Adds the trigger to the routing of each document type it subscribes to and, with a broker,
	 * gives its client the subscriptions, made at once when the manager is started.
	 */
	public static void buildDocumentSubscriptions(Trigger trigger, int managerState, HashMap messageMap)
		throws CommException {
		// Maps each document type to its filter; a type named by several pairs keeps the filter of
		// the last pair read.
		HashMap subscriptions = new HashMap();
		ICondition[] conditions = trigger.getConditions();
		for (int i = 0; conditions != null && i < conditions.length; i++) {
			List pairs = conditions[i].getMessageTypeFilterPairs();
			for (int j = 0; j < pairs.size(); j++) {
				MessageTypeFilterPair p = (MessageTypeFilterPair) pairs.get(j);
				subscriptions.put(p.getMessageType(), p.getFilter());
			}
		}
		// The map lock covers creating a missing list, and each list's own lock covers changing
		// it, the same pairing TriggerDestroyer uses to remove the trigger.
		synchronized (messageMap) {
			for (java.util.Iterator it = subscriptions.keySet().iterator(); it.hasNext();) {
				String type = (String) it.next();
				List l = (List) messageMap.get(type);
				if (l == null) {
					l = new ArrayList();
					messageMap.put(type, l);
				}
				synchronized (l) {
					// Removing first keeps one entry per trigger in each list, so building the
					// subscriptions again adds no duplicate.
					l.remove(trigger);
					l.add(trigger);
				}
			}
		}
		if (!Configurator.isBrokerConfigured()) {
			return;
		}
		BrokerTransportFactory btf = getBrokerTransportFactory();
		ControlledBrokerTransport t = (ControlledBrokerTransport) btf.getTransport(btf.resolveTriggerName(trigger.getNSName()));
		// When the trigger has no client, the broker gets no subscriptions.
		if (t != null) {
			t.registerSubscriptions(subscriptions);
			// Only a started manager has the client change state at once; otherwise the
			// subscriptions are only registered.
			if (managerState == TriggerManager.STARTED) {
				t.changeState();
			}
		}
	}

	public void buildControlObjects() throws ControlException, CommException {
		IDispatcherManager dm = getDispatcherManager();
		TriggerOutputControl toc = new TriggerOutputControl(_trigger, _trigger.getMaxConcurrentThreads(), dm);
		TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
		tds.register(toc);
		// When the strategy's maximum is below 100, the new control is stepped down by the
		// difference; a maximum of 70 gives stepDown(30).
		if (tds.getMax() < 100) {
			toc.stepDown(100 - tds.getMax());
		}
		// The input control, bounded by the trigger's maximum and minimum prefetch, exists only
		// with a broker.
		if (Configurator.isBrokerConfigured()) {
			TriggerInputControl tic = new TriggerInputControl(_trigger, _trigger.getMaxDocsPrefetch(),
				_trigger.getMinDocsPrefetch(), dm);
			InboundBrokerDocStrategy ibds = InboundBrokerDocStrategy.getInstance();
			ibds.register(tic);
			if (ibds.getMax() < 100) {
				tic.stepDown(100 - ibds.getMax());
			}
		}
	}
}
