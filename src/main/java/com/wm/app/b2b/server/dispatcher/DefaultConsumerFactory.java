/*
 * Builds a DefaultConsumer for a trigger. It supplies the trigger's full name, the trigger's
 * message store, and the dispatcher manager's transport factory and message-arrival latch, and
 * passes the input control through unchanged.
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
import com.wm.app.store.IMessageStore;
import com.wm.util.sync.LatchedSemaphore;

public class DefaultConsumerFactory implements IDmConsumerFactory {

    public IDmConsumer create(Trigger t,
                              TriggerInputControl tic)
            throws CommException {
        // Use the trigger's full name as the consumer id
        String consumerId = t.getNSName().getFullName();

        // Obtain a reference to the triggers message store
        IMessageStore store =
                (IMessageStore) t.getProcessingState().getMessageStore();

        // The dispatcher manager is looked up with this factory as the argument, and it supplies
        // both the transport factory and the latch.
        IDispatcherManager dm = DispatcherManager.getDispatcherManager(this);

        // Obtain a BrokerTransportFactory
        BrokerTransportFactory btf =
                (BrokerTransportFactory) dm.getTransportFactory();

        // Obtain the dispatchers global, message arrival latched semaphore.
        LatchedSemaphore messageAvailable = dm.getMessageArrivalLatch(true);

        // The consumer fixes its read intervals in its constructor, from the Consumer
        // configuration that exists at this point.
        return new DefaultConsumer(btf, consumerId, store, messageAvailable, tic);
    }

}
