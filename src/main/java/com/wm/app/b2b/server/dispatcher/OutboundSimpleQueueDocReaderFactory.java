/*
 * Builds the publisher for queued outbound documents. It looks up the default main, retry and
 * outbound stores, gets the broker sensor from the broker transport factory, creates a multiread
 * reader and registers it with OutboundBrokerDocReaderStrategy before returning it.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisherFactory;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.TSException;

public class OutboundSimpleQueueDocReaderFactory implements
    IAsyncPublisherFactory {

  @Override
public IAsyncPublisher create() throws CommException {
    ISimpleQueue store = PersistenceManager.getDefaultSimpleQueue();
    ISimpleQueue retryStore = PersistenceManager.getDefaultRetrySimpleQueue();
    IMessageStore migrateStore = PersistenceManager.getDefaultOutboundProducer();
    BrokerTransportFactory btf = (BrokerTransportFactory)CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
    btf.getDefaultTransport(); // make sure the default transport exists before getting the sensor
    BrokerSensor brokerSensor = btf.getBrokerSensor();
    try {
      OutboundSimpleQueueDocReader reader = new OutboundSimpleQueueDocReader(brokerSensor, store,
          retryStore, migrateStore, true, "Regular-SimpleQueueDocReader");
      
      OutboundBrokerDocReaderStrategy.getInstance().register(reader);
      return reader;
    } catch (TSException tse) {
      // Store errors while the reader creates its queue consumers and producers are rethrown as
      // CommException.
      throw new CommException(tse);
    }
  }

}
