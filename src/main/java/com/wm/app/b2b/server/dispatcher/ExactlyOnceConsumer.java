/*
 * Polls the broker transport for a batch of messages, puts the batch into a SimpleQueue message
 * store and posts the message arrival latch. Its ackTransport does nothing, so no acknowledgement
 * is made through that hook. If queueing the batch runs out of memory, the events are retried one
 * at a time by handleOutOfMemoryCondition. This happens whether the failure arrives directly as
 * OutOfMemoryError or inside a PersistenceException whose message names it. Events that still
 * cannot be queued are audit-logged and then acknowledged by sequence number.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

public class ExactlyOnceConsumer extends DefaultConsumer {

    public ExactlyOnceConsumer(BrokerTransportFactory brokerTransportFactory,
                               String name,
                               Object msgStore,
                               LatchedSemaphore messageAvailable,
                               TriggerInputControl tic) {
        super(brokerTransportFactory, name, msgStore, messageAvailable, tic);
    }

    /**
     * Overrides the superclass hook with no action, so actualSeqNo is never passed to the
     * transport here.
     */
    protected void ackTransport(BrokerBaseTransport baseTransport, long[] actualSeqNo) throws TransportException {
        // nop
    }

    public int doWork() throws Exception {

        DispatcherMessage[] brokerEvents = null;
        brokerEvents = null;


        // The transport is looked up by client ID on each poll; with no transport, no events are
        // read and the method returns 0.
        BrokerBaseTransport baseTransport = (BrokerBaseTransport) _brokerTransportFactory.getTransport(_brokerClientId);
        if (baseTransport != null)
            brokerEvents = receiveEvents(baseTransport, _noOfEventsToRead, _timeBetweenGetEvents);
        // A null from receiveEvents counts as zero work.
        if (brokerEvents == null) return 0;
        JournalLogger.logDebugPlus(2, 6, 98, _name, String.valueOf(brokerEvents.length));

        try {
            SimpleQueue sq = (SimpleQueue) _msgStore;
            sq.put(brokerEvents);
        } catch (OutOfMemoryError ooe) {
            JournalLogger.logError(80, 98, _name);
            handleOutOfMemoryCondition(baseTransport, brokerEvents);
        } catch (PersistenceException pe) {
            String messageString = pe.getMessage();
            boolean isHandled = false;
            // Out of memory can arrive wrapped in a PersistenceException, so it is detected by the
            // text OutOfMemoryError in its message.
            if (messageString != null
                    && messageString.length() > 0
                    && messageString.indexOf("OutOfMemoryError") != -1) {
                isHandled = true;
                JournalLogger.logError(80, 98, _name);
                handleOutOfMemoryCondition(baseTransport, brokerEvents);
            }

            // Other persistence failures are only logged; the batch is not retried, yet its length
            // is still returned.
            if (!isHandled) {
                Object[] args = new Object[]{_name, pe.getMessage()};
                JournalLogger.logError(31, 98, args);
            }
        } finally {
            // The latch is posted whether or not the put succeeded, so waiters are released either
            // way.
            if (_messageAvailable != null)
                _messageAvailable.semPost();
        }

        return brokerEvents.length;

    }

    /**
     * Gives the queue's size, -1 when the queue fails to report it, or the superclass value when
     * no store was given.
     */
    public int getMessageStoreSize() {

        if (_msgStore == null) {
            return super.getMessageStoreSize();
        } else {
            try {
                return ((SimpleQueue) _msgStore).size();
            } catch (PersistenceException pe) {
                return -1;
            }
        }

    }

    /*
     * To handle an out of memory condition, queue the events one by one;
     * events that cannot be queued are audit-logged and acknowledged.
     */
    protected void handleOutOfMemoryCondition(BrokerBaseTransport baseTransport, DispatcherMessage[] brokerEvents)
            throws PersistenceException, TransportException {
        boolean wentThru = false;
        SimpleQueue sq = (SimpleQueue) _msgStore;

        for (int i = 0; i < brokerEvents.length; i++) {

            // Reset for each event, so the latch is posted only for events that were actually
            // queued.
            wentThru = false;

            try {
                sq.put(brokerEvents[i]);
                // Clearing the slot drops this method's reference to the queued event.
                brokerEvents[i] = null;
                Configurator.sleep(1);
                // The message has been queued
                wentThru = true;
            } catch (OutOfMemoryError oom) {

                // log the document
                JournalLogger.logError(81, 98, _name, brokerEvents[i] != null ? brokerEvents[i].getType() : "null");

                try {

                    // The document is audit-logged with the transport's client ID before it is
                    // acknowledged.
                    if (brokerEvents[i] != null)
                        PersistenceManager.auditLogDocument(brokerEvents[i],
                                baseTransport.getClientID(),
                                4);

                    // ack it
                    Header hdr = brokerEvents[i].getHeader("rseqn");
                    // The sequence number comes from the "rseqn" header; for example "42" gives
                    // {42}, while a value of 0 skips the acknowledgement below.
                    long[] seqNum = {Long.parseLong(hdr.getValue())};

                    brokerEvents[i] = null;

                    if (seqNum[0] != 0) {
                        baseTransport.acknowledge(seqNum);
                    }
                } catch (OutOfMemoryError ooe) {
                    // system is out of memory
                    // serious problem.
                }

            } catch (PersistenceException pse) {

                // let it go through and
                // clean out
                brokerEvents[i] = null;
                // A persistence failure drops the event after logging it; it is neither
                // audit-logged nor acknowledged.
                JournalLogger.logError(31, 98, _name, pse.getMessage());
            }

            if (wentThru && _messageAvailable != null)
                _messageAvailable.semPost();
        }

    }

}
