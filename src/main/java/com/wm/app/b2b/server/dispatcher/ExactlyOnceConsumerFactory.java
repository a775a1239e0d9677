/*
 * Builds an ExactlyOnceConsumer for a trigger. The consumer is named by the trigger's full
 * namespace name and is wired to the trigger's volatile message store. It also gets the dispatcher
 * manager's message arrival latch and broker transport factory.
 */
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

public class ExactlyOnceConsumerFactory implements IDmConsumerFactory {

    public IDmConsumer create(Trigger trigger, TriggerInputControl tic) throws CommException {
        String consumerId = trigger.getNSName().getFullName();
        // The store is cast to SimpleQueue, the same type the consumer casts it to in doWork and
        // getMessageStoreSize.
        SimpleQueue sq = (SimpleQueue) trigger.getProcessingState().getVolatileMessageStore();
        // The manager is looked up using this factory instance.
        IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);
        LatchedSemaphore messageAvailable = dm.getMessageArrivalLatch(false);
        BrokerTransportFactory btf = (BrokerTransportFactory) dm.getTransportFactory();
        return new ExactlyOnceConsumer(btf, consumerId, sq, messageAvailable, tic);
    }
}
