/*
 * Reads batches of broker messages, stores them in a message store, acknowledges them on the
 * transport, and posts a shared semaphore once stored messages are available. run() gets a read
 * budget from the trigger input control and calls the inherited doWork once, or twice after a
 * partial read. Its finally block resumes and primes the transport, reports completion, and
 * reschedules the control with the next read interval. The recovery handlers work through a batch
 * one message at a time after an out-of-memory, full-file-system or duplicate-message failure,
 * persisting, acknowledging and signalling per message. Every store call casts _msgStore to
 * IMessageStore.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * The DefaultConsumer class implements the standard base consumer.
 *
 */

public class DefaultConsumer extends Consumer {

    protected static final boolean _debug = false;

    /**
     * Held as Object and cast to IMessageStore at each use. getMessageStoreSize falls back to the
     * superclass when this is null, but both persist methods need it set.
     */
    protected Object _msgStore;
    /**
     * Posted after a message or a batch is stored. It may be null, and then every post is skipped.
     */
    protected LatchedSemaphore _messageAvailable;

    /**
     * Shared by all consumers; run() calls its onComplete in the finally block on every pass.
     */
    protected static ControlledInboundSvcThreadPool _inboundThreadPool
            = ControlledInboundSvcThreadPool.getInstance();

    protected TriggerInputControl _tic;

    /**
     * Interval used after a full or empty read. It is in the same units as the inherited
     * _defaultTimeBetweenGetEvents.
     */
    protected int _bigReadInterval = 30000;

    /**
     * Interval used after a partial read or a read that returned nothing.
     */
    protected int _smallReadInterval = 30;

    /**
     * If the read-interval key exists, the small interval takes the configured default and the big
     * one is that value plus 30000, so a default of 500 gives 500 and 30500. Otherwise the
     * intervals are 30 and 30000. The consumer starts with the small interval.
     */
    public DefaultConsumer(BrokerTransportFactory brokerTransportFactory,
                           String name, Object msgStore,
                           LatchedSemaphore messageAvailable,
                           TriggerInputControl tic) {
        super(brokerTransportFactory, name);
        _messageAvailable = messageAvailable;
        _msgStore = msgStore;

        if (_readIntervalKeyExists) {
            _smallReadInterval = _defaultTimeBetweenGetEvents;
            _bigReadInterval = _smallReadInterval + 30000;
        } else {
            _smallReadInterval = 30;
            _bigReadInterval = 30000;
        }

        _timeBetweenGetEvents = _smallReadInterval;
        _tic = tic;
    }

    protected void ackTransport(BrokerBaseTransport baseTransport,
                                long[] actualSeqNo)
            throws TransportException {
        baseTransport.acknowledge(actualSeqNo);
    }

    /**
     * Kept as a separate overridable method from ackTransport; handleDuplicateMessages
     * acknowledges through this one.
     */
    protected void ackTransportForDupe(BrokerBaseTransport baseTransport,
                                       long[] actualSeqNo)
            throws TransportException {
        baseTransport.acknowledge(actualSeqNo);
    }

    public void run() {
        // The thread name carries the control's current pending executor count and the consumer
        // name.
        Thread.currentThread()
                .setName("DefaultConsumer:"
                        + _tic._executorCount.getCurrentPending()
                        + ":" + _name);
        int actualNumberOfEventsRead = 0;

        int startingNoOfEventsToRead = 0;

        try {

            // Kept aside as the starting budget so the finally block can compare the total read
            // against it.
            startingNoOfEventsToRead = _tic.getNumberOfEventsToRead();
            _noOfEventsToRead = startingNoOfEventsToRead;


            // A budget of zero or less skips reading, but the finally block still resumes the
            // transport and reschedules.
            if (_noOfEventsToRead > 0) {
                actualNumberOfEventsRead = doWork();

                // if 0 < actuallReadEvents < startingNoOfEventsToRead
                // execute doWork again immediatly as there are probably
                // more messages on the broker
                if (actualNumberOfEventsRead <= 0 || actualNumberOfEventsRead >= _noOfEventsToRead) {
                } else {
                    // Reading fewer than requested, for example 3 of 10, means more messages
                    // probably remain. The interval is raised by 12000, the second doWork asks
                    // only for the other 7, and its count is added to the total.
                    _timeBetweenGetEvents = _timeBetweenGetEvents + 12000;

                    // adjust no of events to read and do the work
                    _noOfEventsToRead = _noOfEventsToRead - actualNumberOfEventsRead;

                    actualNumberOfEventsRead += doWork();
                }

            }
        } catch (EndpointUnavailableException eue) {
            // Setting the budget to zero makes the finally block take the long-interval branch.
            JournalLogger.logDebugPlus(1, 35, 98, _name);
            _noOfEventsToRead = 0;
        } catch (TSException tse) {
            JournalLogger.logError(44, 98, _name, tse.toString());
        } catch (TransportException te) {
            JournalLogger.logError(36, 98, _name, te);
        } catch (Throwable e) {
            JournalLogger.logDebug(62, 98, _name, e.toString());
        } finally {
            try {
                ControlledBrokerTransport baseTransport
                        = (ControlledBrokerTransport)
                        _brokerTransportFactory.getTransport(_brokerClientId);

                // Resumes the transport on every exit from the read, whether it succeeded or
                // failed.
                baseTransport.resume();

                try {
                    if (baseTransport.isConnected() &&
                            baseTransport.getState() != ControlledBrokerTransport.NOT_CREATED) {
                        // Primes the transport with the control's free capacity, so max 10 and
                        // active 4 primes 6. This only happens on a connected, created transport,
                        // and a failure here is logged so completion and scheduling still happen.
                        baseTransport.prime(_tic.getMax()-_tic.getActive());
                    }
                } catch (Exception e) {
                    JournalLogger.logDebug(62, 98, _name, e.toString());
                }

                _inboundThreadPool.onComplete();
                _tic.onComplete();
                // Nothing to read, or a full read (10 of 10, possibly as 3 plus 7), reschedules
                // without the flag and with the big interval. A partial total such as 7 of 10
                // passes true with the small interval. Zero read from a nonzero budget passes
                // false with the small interval.
                if (_noOfEventsToRead == 0
                        || actualNumberOfEventsRead == startingNoOfEventsToRead) {
                    _tic.schedule(false);
                    _timeBetweenGetEvents = _bigReadInterval;
                } else {
                    if (actualNumberOfEventsRead > 0 &&
                            actualNumberOfEventsRead < startingNoOfEventsToRead) {
                        _tic.schedule(true);
                        _timeBetweenGetEvents = _smallReadInterval;
                    } else {
                        _tic.schedule(false);
                        _timeBetweenGetEvents = _smallReadInterval;
                    }
                }
            } catch (Throwable e) {
                JournalLogger.logDebug(62, 98, _name, e.toString());
            }
        }
    }

    /**
     * The loop runs over seqNo.length, so msgId and brokerEvents must be at least as long and are
     * read at the same index. Each stored message has its slot set to null to drop the reference,
     * then a short Configurator.sleep(1) follows. It is acknowledged only when isPersistent is
     * true and its sequence number is nonzero.
     */
    protected void _handleOutOfMemoryCondition(BrokerBaseTransport baseTransport,
                                               String[] msgId,
                                               long[] seqNo,
                                               DispatcherMessage[] brokerEvents,
                                               boolean isPersistent)
            throws PersistenceException, TransportException {

        // A one-element array reused each pass, so every acknowledge covers exactly one sequence
        // number.
        long[] specificSeq = new long[1];
        boolean wentThru = false;
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            wentThru = false;
            try {
                persist(msgId[i], seqNo[i], brokerEvents[i]);
                brokerEvents[i] = null;
                Configurator.sleep(1);
                if (isPersistent) {
                    if (specificSeq[0] != 0) {
                        baseTransport.acknowledge(specificSeq);
                    }
                }
                wentThru = true;
            } catch (OutOfMemoryError oom) {
                // The message is audit-logged and acknowledged rather than
                // rejected, so the queue keeps draining.
                JournalLogger.logError(81, 98, _name,
                        brokerEvents[i] != null ? brokerEvents[i].getType() : "null");
                // Running out of memory again here is swallowed, so the loop goes on to the next
                // message.
                try {
                    if (brokerEvents[i] != null) {
                        PersistenceManager.auditLogDocument(brokerEvents[i],
                                baseTransport.getClientID(),
                                4);
                    }
                    brokerEvents[i] = null;
                    if (specificSeq[0] != 0) {
                        baseTransport.acknowledge(specificSeq);
                    }
                } catch (OutOfMemoryError ooe) {

                }
            } catch (TSException pse) {
                // A store failure drops the message and logs it, with no acknowledge and no
                // semaphore post.
                brokerEvents[i] = null;
                JournalLogger.logError(31, 98, _name, pse.getMessage());
            }
            // The semaphore is posted only for messages whose persist completed.
            if (wentThru && _messageAvailable != null) {
                _messageAvailable.semPost();
            }
        }
    }

    /**
     * Same per-message loop as the out-of-memory handler, without the sleep. A TransportException
     * from acknowledging a stored message propagates and ends the loop.
     */
    public void _handleFileSystemFullCondition(BrokerBaseTransport baseTransport,
                                               String[] msgId,
                                               long[] seqNo,
                                               DispatcherMessage[] brokerEvents,
                                               boolean isPersistent)
            throws PersistenceException, TransportException {

        long[] specificSeq = new long[1];
        boolean wentThru = false;
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            wentThru = false;
            try {
                persist(msgId[i], seqNo[i], brokerEvents[i]);
                brokerEvents[i] = null;
                if (isPersistent) {
                    if (specificSeq[0] != 0) {
                        baseTransport.acknowledge(specificSeq);
                    }
                }
                wentThru = true;
            } catch (TSException pe) {
                String messageString = pe.getMessage();

                // !!! fix this so we do not rely on string parsing
                // one way to do this is put the error code in the exception
                // here
                if (messageString != null && messageString.length() > 0) {
                    // Only store errors whose text contains this code are audit-logged and
                    // acknowledged. Other errors are logged with the document type, consumer name
                    // and message, and that slot is neither acknowledged nor cleared. A null or
                    // empty message logs nothing.
                    if (messageString.indexOf("BAF.0000.0027") != -1) {
                        JournalLogger.logCritical(90, 98, ((brokerEvents[i] != null) ?
                                brokerEvents[i].getType() : "null"),
                                _name);
                        // Any failure while audit-logging or acknowledging is swallowed. The slot
                        // is cleared only if both succeed.
                        try {
                            if (brokerEvents[i] != null) {
                                PersistenceManager.auditLogDocument(brokerEvents[i],
                                        baseTransport.getClientID(),
                                        4);
                            }
                            if (specificSeq[0] != 0) {
                                baseTransport.acknowledge(specificSeq);
                            }
                            brokerEvents[i] = null;
                        } catch (Throwable ooe) {
                        }
                    } else {
                        Object[] args = new Object[]{((brokerEvents[i] != null) ?
                                brokerEvents[i].getType() : "null"),
                                _name,
                                pe.getMessage()};
                        JournalLogger.logError(82, 98, args);
                    }
                }
            }
            if (wentThru && _messageAvailable != null) {
                _messageAvailable.semPost();
            }
        }
    }

    /**
     * The batch is acknowledged only after the store accepted all of it. A duplicate error becomes
     * DupeMsgException, which handleDuplicateMessages takes, and any other store error becomes
     * PersistenceException.
     */
    protected void persistAndAck(BrokerBaseTransport baseTransport,
                                 String[] msgId,
                                 long[] seqNo,
                                 DispatcherMessage[] brokerEvents,
                                 long[] actualSeqNo)
            throws PersistenceException, TransportException {
        try {
            long start = 0;
            long end = 0;

            persist(msgId, seqNo, brokerEvents);

            if (_messageAvailable != null) {
                _messageAvailable.semPost();
            }
            ackTransport(baseTransport, actualSeqNo);
        } catch (TSException tse) {
            if (tse instanceof TSDupeMsgException)
                throw new DupeMsgException(tse);
            else
                throw new PersistenceException(tse);
        }
    }

    /**
     * Retries the batch one message at a time. Messages the store still reports as duplicates are
     * logged and acknowledged anyway, but do not post the semaphore. Other store errors are logged
     * and left unacknowledged.
     */
    protected void handleDuplicateMessages(BrokerBaseTransport baseTransport,
                                           String[] msgId,
                                           long[] seqNo,
                                           DispatcherMessage[] brokerEvents,
                                           DupeMsgException dme)
            throws PersistenceException, TransportException {
        JournalLogger.logError(30, 98, _name, dme);
        long[] specificSeq = new long[1];
        boolean wentThru = false;
        for (int i = 0; i < seqNo.length; i++) {
            wentThru = false;
            specificSeq[0] = seqNo[i];
            try {
                persist(msgId[i], seqNo[i], brokerEvents[i]);

                if (specificSeq[0] != 0) {
                    ackTransportForDupe(baseTransport, specificSeq);
                }
                wentThru = true;
            } catch (TSDupeMsgException dupeEx) {
                String docType = brokerEvents[i].getType();
                Object[] args = new Object[]{docType, msgId[i], _name};

                JournalLogger.logError(87, 98, args);
                if (specificSeq[0] != 0) {
                    ackTransportForDupe(baseTransport, specificSeq);
                }
            } catch (TSException pse) {
                JournalLogger.logError(31, 98, _name, pse.getMessage());
            }

            if (wentThru && _messageAvailable != null) {
                _messageAvailable.semPost();
            }
        }
    }


    /**
     * Always passes isPersistent as true, so each stored message is acknowledged.
     */
    public void handleOutOfMemoryCondition(BrokerBaseTransport baseTransport,
                                           String[] msgId,
                                           long[] seqNo,
                                           DispatcherMessage[] brokerEvents)
            throws PersistenceException, TransportException {
        _handleOutOfMemoryCondition(baseTransport, msgId, seqNo, brokerEvents, true);
    }

    /**
     * Always passes isPersistent as true, so each stored message is acknowledged.
     */
    public void handleFileSystemFullCondition(BrokerBaseTransport baseTransport,
                                              String[] msgId,
                                              long[] seqNo,
                                              DispatcherMessage[] brokerEvents)
            throws PersistenceException, TransportException {
        _handleFileSystemFullCondition(baseTransport, msgId, seqNo, brokerEvents, true);
    }

    /**
     * Returns -1 when the store throws, and delegates to the superclass when there is no store.
     */
    public int getMessageStoreSize() {
        try {
            if (_msgStore == null) {
                return super.getMessageStoreSize();
            }

            return ((IMessageStore) _msgStore).getMsgStoreSize();
        } catch (TSException tse) {
            // ignore
        }
        return -1;
    }

    protected void persist(String msgId,
                           long seqNo,
                           Object msg)
            throws TSException {
        ((IMessageStore) _msgStore).persist(msgId, seqNo, msg);
    }

    protected void persist(String[] msgId,
                           long[] seqNo,
                           Object[] msg)
            throws TSException {
        ((IMessageStore) _msgStore).persist(msgId, seqNo, msg);
    }

}
