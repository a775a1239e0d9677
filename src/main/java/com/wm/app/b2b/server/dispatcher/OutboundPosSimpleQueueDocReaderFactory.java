package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;

/**
 * Makes the publisher of the documents published on success: a reader of its own outbound queue
 * (and retry queue), so these documents do not wait behind the regular ones.
 */
public class OutboundPosSimpleQueueDocReaderFactory implements IAsyncPublisherFactory {

	public IAsyncPublisher create() throws CommException {
		// Both queues come from the default store group, which PersistenceManager makes on first
		// use if needed.
		ISimpleQueue store = PersistenceManager.getPublishOnSuccessSimpleQueue();
		ISimpleQueue retryStore = PersistenceManager.getPublishOnSuccessRetrySimpleQueue();
		BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory(CommsFactory.BROKER_TRANSPORT_FACTORY);
		btf.getDefaultTransport();
		BrokerSensor brokerSensor = btf.getBrokerSensor();
		try {
			OutboundSimpleQueueDocReader reader = new OutboundSimpleQueueDocReader(brokerSensor, store, retryStore,
				null, true, "PublishOnSuccess-SimpleQueueDocReader");
			// Registered with the reader strategy so the server controller handles it along with
			// the other outbound readers.
			OutboundBrokerDocReaderStrategy.getInstance().register(reader);
			return reader;
		} catch (TSException tse) {
			throw new CommException(tse);
		}
	}
}
