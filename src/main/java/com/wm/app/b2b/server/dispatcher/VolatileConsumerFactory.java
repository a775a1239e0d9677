package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumerFactory;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Without inbound queuing, a trigger's broker documents go into its volatile store and are
 * acknowledged to the broker only once the trigger has processed them (the volatile trigger output
 * dispatcher does that), so the consumer keeps them in memory like the exactly-once one.
 */
public class VolatileConsumerFactory implements IDmConsumerFactory {

	public IDmConsumer create(Trigger trigger, TriggerInputControl tic) throws CommException {
		// The consumer id is the trigger's full namespace name.
		String consumerId = trigger.getNSName().getFullName();
		// The trigger's volatile store must be a SimpleQueue; another kind fails here with
		// ClassCastException.
		SimpleQueue sq = (SimpleQueue) trigger.getProcessingState().getVolatileMessageStore();
		IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
		LatchedSemaphore messageAvailable = dm.getMessageArrivalLatch(false);
		BrokerTransportFactory btf = (BrokerTransportFactory) dm.getTransportFactory();
		// The exactly-once consumer is reused for volatile triggers, with the manager's arrival
		// latch and transport factory.
		return new ExactlyOnceConsumer(btf, consumerId, sq, messageAvailable, tic);
	}
}
