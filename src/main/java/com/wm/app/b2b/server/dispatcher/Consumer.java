package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.DupeMsgException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TimeoutException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmConsumer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

/**
 * Base for event readers that pull batches from a broker transport, persist them and acknowledge
 * them; run() is empty here, so a subclass supplies the loop around doWork().
 */
public class Consumer implements Runnable, IDmConsumer {

    /**
     * The general thread-based consumer of events.
     */

    // Errors

    public static final String FILE_SYSTEM_FULL_EXCEPTION = "BAF.0000.0027";

    protected String _name;

    protected String _brokerClientId;

    protected BrokerTransportFactory _brokerTransportFactory;

    protected BrokerSensor _brokerSensor;

    protected LatchedSemaphore _privateLatch;

    protected boolean _keepRunning;

    protected int _noOfEventsToRead;

    /**
     * A default time before reading.
     */

    protected int _timeBetweenGetEvents = 300000;

    /**
     * Read wait in seconds from TIMEWAITFORGETEVENTS, falling back to 30 when the key is absent,
     * below 1 or unreadable; doWork() itself passes _timeBetweenGetEvents instead.
     */
    protected static int _defaultTimeBetweenGetEvents = 30;

    /**
     * True only when processor properties gave a wait of at least 1.
     */
    protected static boolean _readIntervalKeyExists = false;

    private Thread _reader;

    protected long _lastPingTime;

    /**
     * Milliseconds between broker pings, 1800000 (30 minutes) unless the
     * watt.server.dispatcher.comms.brokerPing system property overrides it.
     */
    protected static long _pingTime = 1800000;

    static {
        // A null default lets the code tell a missing property apart from a set one.
        Long tmp = Long.getLong("watt.server.dispatcher.comms.brokerPing", null);
        if (tmp != null) {
            _pingTime = tmp.longValue();
        }
        IData processingProps = null;
        IDataCursor cr = null;
        try {
            processingProps = Configurator.getProcessorProps();
            if (processingProps != null) {
                cr = processingProps.getCursor();
                _defaultTimeBetweenGetEvents = IDataUtil.getInt(cr, "TIMEWAITFORGETEVENTS", _defaultTimeBetweenGetEvents);
                // Zero or negative waits are replaced by the default, so the interval is always at
                // least 1.
                if (_defaultTimeBetweenGetEvents < 1) {
                    _defaultTimeBetweenGetEvents = 30;
                } else {
                    _readIntervalKeyExists = true;
                }
            }
        } catch (Exception e) {
            _defaultTimeBetweenGetEvents = 30;
            _readIntervalKeyExists = false;
        }
    }

    // DEBUG
    private static final boolean _debug = false;

    public Consumer(BrokerTransportFactory brokerTransportFactory, String name, int noOfEventsToRead) {
        this(brokerTransportFactory, name);

        // Set after the two-argument constructor, which leaves the batch size at 0.
        this._noOfEventsToRead = noOfEventsToRead;
        this._timeBetweenGetEvents = 300000;

    }

    public Consumer(BrokerTransportFactory brokerTransportFactory, String name) {
        this._brokerTransportFactory = brokerTransportFactory;
        this._name = name;

        NSName clientName = NSName.create(name);
        // The broker client id is resolved once here, so a renamed consumer needs a new instance.
        this._brokerClientId = this._brokerTransportFactory.resolveTriggerName(clientName);
    }

    public synchronized void start() throws CommException {
        try {
            // The thread takes the consumer name, and _keepRunning is set before start so the body
            // sees true on its first check.
            this._reader = new Thread(this, this._name);
            this._keepRunning = true;
            this._reader.start();
        } catch (Exception e) {
            JournalLogger.logDebug(4, 98, e);
            throw new CommException(e);
        }
    }

    public synchronized void stop() throws CommException {
        try {
            // Clear the flag before interrupting so a loop woken from a blocking read finds it
            // false and exits.
            this._keepRunning = false;
            this._reader.interrupt();
        } catch (Exception e) {
            JournalLogger.logDebug(5, 98, e);
            throw new CommException(e);
        }
    }

    public String getName() {
        return this._name;
    }

    /**
     * Reads one batch, persists it and acknowledges it, returning how many messages were received;
     * 0 means no transport or no events.
     */
    public int doWork() throws Exception {
        // Receive the messages
        DispatcherMessage[] brokerEvents = null;

        // -------------------------------------------
        brokerEvents = null;
        // A null transport means no read this pass and a return of 0.
        BrokerBaseTransport baseTransport = (BrokerBaseTransport) this._brokerTransportFactory.getTransport(this._brokerClientId);
        // -------------------------------------------

        if (baseTransport != null) {
            brokerEvents = receiveEvents(baseTransport, this._noOfEventsToRead, this._timeBetweenGetEvents);
        }

        // If none, we're done.
        if (brokerEvents == null) {
            return 0;
        }

        JournalLogger.logDebugPlus(2, 6, 98, this._name, String.valueOf(brokerEvents.length));

        String[] msgId = new String[brokerEvents.length];
        long[] seqNo = new long[brokerEvents.length];
        long[] ackSeqNo = new long[brokerEvents.length];

        int ackSeqIndex = 0;

        for (int i = 0; i < brokerEvents.length; i++) {
            msgId[i] = brokerEvents[i].getMsgID();

            // Every message must carry an "rseqn" header holding a decimal number; a missing
            // header or bad value throws out of doWork().
            Header hdr = brokerEvents[i].getHeader("rseqn");
            seqNo[i] = Long.parseLong(hdr.getValue());

            /*
             * A sequence number of zero means no acknowledgement needs to be sent,
             * so only non-zero sequence numbers are collected for acknowledgement.
             */
            if (seqNo[i] != 0) {
                ackSeqNo[ackSeqIndex++] = seqNo[i];
            }
        }
        // trim the acknowledgement sequence numbers to the ones actually collected
        long[] actualSeqNo = new long[ackSeqIndex];
        System.arraycopy(ackSeqNo, 0, actualSeqNo, 0, ackSeqIndex);

        try {
            // Each failure path below falls back to handling messages one at a time, so one bad
            // message does not block the rest of the batch.
            persistAndAck(baseTransport, msgId, seqNo, brokerEvents, actualSeqNo);
        } catch (OutOfMemoryError ooe) {
            // cannot process this request at this time
            JournalLogger.logError(80, 98, this._name);
            handleOutOfMemoryCondition(baseTransport, msgId, seqNo, brokerEvents);
        } catch (DupeMsgException dme) {
            handleDuplicateMessages(baseTransport, msgId, seqNo, brokerEvents, dme);
        } catch (PersistenceException pe) {
            String messageString = pe.getMessage();

            boolean isHandled = false;
            if (messageString != null && messageString.length() > 0) {
                // A full file system is recognised only by this error code inside the exception
                // text.
                if (messageString.indexOf(FILE_SYSTEM_FULL_EXCEPTION) != -1) {
                    isHandled = true;
                    JournalLogger.logCritical(89, 98, this._name);
                    handleFileSystemFullCondition(baseTransport, msgId, seqNo, brokerEvents);
                } else if (messageString.indexOf("OutOfMemoryError") != -1) {
                    isHandled = true;
                    JournalLogger.logError(80, 98, this._name);
                    handleOutOfMemoryCondition(baseTransport, msgId, seqNo, brokerEvents);
                }
            }
            // Other persistence errors are logged only; nothing in this batch is acknowledged
            // here.
            if (!isHandled) {
                Object[] args = { this._name, pe.getMessage() };
                JournalLogger.logError(31, 98, args);
            }
        }
        // Returns the batch size whether or not persistence worked.
        return brokerEvents.length;
    }

    public void run() {
        // intentionally left blank; we don't provide a thread body in this class
        // it is up to the derived class to implement it's own run() method based on doWork()
    }

    /**
     * The base version only persists; actualSeqNo is ignored, so acknowledging a batch is up to an
     * override.
     */
    protected void persistAndAck(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents,
            long[] actualSeqNo) throws PersistenceException, TransportException {
        PersistenceManager.persistInboundMessage(msgId, seqNo, brokerEvents);
    }

    /**
     * Returns null on timeout or an invalid document, and doWork() treats that as an empty read.
     */
    protected DispatcherMessage[] receiveEvents(BrokerBaseTransport baseTransport, int noOfEventsToRead, int timeBetweenEvents)
            throws CommException {
        // Error for acknowledge - default value set to invalid value i.e.
        // -1
        int ackThrough = -1;
        DispatcherMessage[] brokerEvents = null;
        try {
            // ping the broker if the ping interval has elapsed
            long current = System.currentTimeMillis();
            // Asking for the last publish sequence number is used as a keep-alive once _pingTime
            // has passed.
            if (current - _lastPingTime > _pingTime) {
                baseTransport.getLastPublishSequenceNumber();
                _lastPingTime = current;
            }
            // ackThrough of -1 means no acknowledgement is sent with this read.
            brokerEvents = baseTransport.getEvents(noOfEventsToRead, ackThrough, timeBetweenEvents);
        } catch (InvalidDocumentException ide) {
            // ignore for now
        } catch (TimeoutException te) {
            // ignore -- a normal return since no messages available
        }
        return brokerEvents;
    }

    /**
     * Falls back to one message at a time after a batch duplicate error; duplicates are still
     * acknowledged so the broker stops sending them again.
     */
    protected void handleDuplicateMessages(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo,
            DispatcherMessage[] brokerEvents, DupeMsgException dme) throws PersistenceException, TransportException {
        // This is a catch-all exception
        // Most likely scenarios where this will apply:
        // - A database is down, but the same record was sent more than once
        // - A client wrote the same record (with same ID!) more than once
        // - A storage container failed to close the record manager properly
        // the first time.

        JournalLogger.logError(30, 98, this._name, dme);

        /*
         * single-element array for acknowledging one sequence number at a time.
         */
        long[] specificSeq = new long[1];
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            try {
                PersistenceManager.persistInboundMessage(msgId[i], seqNo[i], brokerEvents[i]);
                // no exception message received yet, so going for acknowledgement
                // check for sequnce number not equal to zero to send the
                // acknowledgement
                if (specificSeq[0] != 0) {
                    baseTransport.acknowledge(specificSeq);
                }
            } catch (DupeMsgException dupeEx) {
                // DUPE, not much we can do here
                // check for sequence number not equal to zero to send the
                // acknowledgement
                if (specificSeq[0] != 0) {
                    baseTransport.acknowledge(specificSeq);
                }
            } catch (PersistenceException pse) {
                // A failed message stays unacknowledged, and the loop moves on to the next.
                JournalLogger.logError(31, 98, this._name, pse.getMessage());
            }
        }
    }

    /**
     * Persists each message on its own after a short pause; a message that still hits
     * out-of-memory is audit-logged and acknowledged, so it is dropped rather than sent again.
     */
    public void handleOutOfMemoryCondition(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents)
            throws PersistenceException, TransportException {
        long[] specificSeq = new long[1];
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            try {
                Configurator.sleep(1);
                PersistenceManager.persistInboundMessage(msgId[i], seqNo[i], brokerEvents[i]);
                // Drops the reference early to free memory for the next messages in the batch.
                brokerEvents[i] = null; // clear the copy that we have (since we persisted on need to keep it)
                if (specificSeq[0] != 0) {
                    baseTransport.acknowledge(specificSeq);
                }
            } catch (OutOfMemoryError oom) {
                // the message cannot be persisted; log it as discarded and acknowledge it
                JournalLogger.logError(81, 98, this._name, brokerEvents[i] != null
                        ? brokerEvents[i].getType() : "null");
                try {
                    if (brokerEvents[i] != null) {
                        // The audit log keeps a record of the discarded document; 4 is passed as
                        // given.
                        PersistenceManager.auditLogDocument(brokerEvents[i], baseTransport.getClientID(), 4);
                    }
                    // tell the source that we got this message here in case the client caused the OOME
                    if (specificSeq[0] != 0) {
                        baseTransport.acknowledge(specificSeq);
                    }
                } catch (OutOfMemoryError ooe) {
                    // ignore
                }
            } catch (PersistenceException pse) {
                JournalLogger.logError(31, 98, this._name, pse.getMessage());
            }
        }
    }

    /**
     * Retries messages one at a time; those that still fail for lack of space are audit-logged and
     * acknowledged, and so dropped, while other errors leave the message unacknowledged.
     */
    public void handleFileSystemFullCondition(BrokerBaseTransport baseTransport, String[] msgId, long[] seqNo, DispatcherMessage[] brokerEvents)
            throws PersistenceException, TransportException {
        long[] specificSeq = new long[1];
        for (int i = 0; i < seqNo.length; i++) {
            specificSeq[0] = seqNo[i];
            try {
                PersistenceManager.persistInboundMessage(msgId[i], seqNo[i], brokerEvents[i]);
                brokerEvents[i] = null; // clear the copy that we have (since we persisted on need to keep it)
                if (specificSeq[0] != 0) {
                    baseTransport.acknowledge(specificSeq);
                }
            } catch (PersistenceException pe) {
                String messageString = pe.getMessage();

                if (messageString != null && messageString.length() > 0) {
                    if (messageString.indexOf(FILE_SYSTEM_FULL_EXCEPTION) != -1) {
                        JournalLogger.logCritical(90, 98,
                                brokerEvents[i] != null ? brokerEvents[i].getType() : "null", this._name);
                        // log that we are going to discard this message
                        try {
                            if (brokerEvents[i] != null) {
                                PersistenceManager.auditLogDocument(brokerEvents[i], baseTransport.getClientID(), 4);
                            }
                            // tell the source that we got this message here
                            if (specificSeq[0] != 0) {
                                baseTransport.acknowledge(specificSeq);
                            }
                        } catch (Throwable ooe) {
                            // ignore
                        }
                    } else {
                        Object[] args = { this._name, pe.getMessage() };
                        JournalLogger.logError(31, 98, args);
                    }
                }
            }
        }
    }

    /**
     * -1 here means this consumer reports no store size.
     */
    public int getMessageStoreSize() {
        return -1;
    }

}
