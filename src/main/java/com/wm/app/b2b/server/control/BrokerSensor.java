package com.wm.app.b2b.server.control;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerEvent;

import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportObserver;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportSubject;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.comms.ControlledBrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.control.ControlException;
import com.wm.control.IController;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Creates a polling thread to check for the availability of the Broker.
 *
 */
public class BrokerSensor implements BrokerTransportSubject {

    /* Flag to indicate the state of the Broker */
    private LatchedSemaphore _brokerClientLatch = new LatchedSemaphore(false);

    /* Secondary latch to use for others waiting for Broker availability */
    private Vector _privateLatches = new Vector(11);

    /* BrokerPoller sleeping interval */
    private long _pollingInterval = 10000L;

    /* Broker Poller Thread name */
    public final String BROKER_POLLER_NAME = "BrokerPoller";

    /* Broker Poller Thread */
    private BrokerPoller _brokerPoller;

    /* Lock object */
    private byte[] _pollerLock = new byte[0];

    /* Is the client currently connected */
    private boolean _isConnected = false;

    /* Has the callback been registered */
    private boolean _registeredCallback = false;

    /* The Broker Client Instance */
    private BrokerClient _brokerClient;

    /* Set to true to enable Debug Messaging. False to disable.*/
    private static final boolean _debug = false;

    /* List of observers who are interested in notifications */
    private Vector _observers = new Vector();

    /**
     * Receives a sensor-data record with STATUS set each time the connection state changes.
     */
    private IController _controller;

    private BrokerTransportFactory _brokerTransportFactory;

    private IData _sensorData;

    private IDataCursor _sensorDataCr;


    /**
     * BrokerSensor constructor.
     *
     * @param controller The IController instance for the control mechanism
     */
    public BrokerSensor(IController controller) {

        _controller = controller;

        // One record and cursor are reused for every notification, so STATUS is overwritten in
        // place rather than a new record built per call.
        _sensorData = IDataFactory.create();
        _sensorDataCr = _sensorData.getCursor();
        _sensorDataCr.insertAfter("SENSOR_NAME", "BROKER_SENSOR");

        /* Get the broker polling interval from the properties */
        String pollingInterval = Config.getProperty(String.valueOf(10000),
                "watt.server.dispatcher.comms.brokerPollingInterval");

        // An unparsable value falls back to 10000 ms. An empty or null value leaves the field at
        // its default.
        if (pollingInterval != null && pollingInterval.length() > 0) {
            try {
                _pollingInterval = Long.parseLong(pollingInterval);
            } catch (Exception e) {
                _pollingInterval = 10000L;
            }
        }
    }

    /**
     * Checks the Broker connection and starts the Broker Poller thread.
     *
     * @throws TransportException
     */
    public void start() throws TransportException {

        // The initial state comes from a real round trip to the Broker. Any failure, including a
        // missing factory, starts the sensor as disconnected.
        try {
            _brokerTransportFactory = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
            ControlledBrokerTransport bt = (ControlledBrokerTransport) _brokerTransportFactory.getAdminTransport();
            // try to exchange a message with the Broker.
            bt.getLastPublishSequenceNumber();
            _isConnected= true;
        } catch (Exception ex) {
            _isConnected = false;
        }

        // The poller starts either way. It is what later sets the state and releases threads
        // blocked in waitIfNotConnected.
        _brokerPoller = new BrokerPoller(BROKER_POLLER_NAME);
        _brokerPoller.start();
    }

    public void stop() {

        if (_brokerPoller != null) {

            // When connected, the poller is interrupted out of its sleep. When not connected, the
            // latch is posted instead, so no waiter stays blocked once polling stops.
            if (_isConnected) {
                _brokerPoller.stopRunning();
                _brokerPoller.interrupt();
            } else {
                _brokerPoller.stopRunning();
                _brokerClientLatch.semPost();
            }
        }
    }

    public synchronized boolean isConnected() {
        return _isConnected;
    }

    /**
     * notifyObservers runs inside this lock, so observers are called while the sensor's monitor is
     * held.
     */
    public synchronized void setConnected(boolean isConnected, boolean notifyObservers) {
        _isConnected = isConnected;
        if (notifyObservers) {
            notifyObserver(_isConnected);
        }
    }

    /**
     * A ControlException from the controller is swallowed so a failing strategy cannot stop the
     * poller.
     */
    protected void notifyController(String status) {
        //Notify the controller if there has been a change in the status of Broker
        try {
            IDataUtil.put(_sensorDataCr, "STATUS", status);
            _controller.notify(_sensorData);
        } catch (ControlException ce) {
        }
    }

    /**
     * Blocks until the poller posts the latch, after a successful poll or on stop. An interrupt
     * returns early without restoring the interrupt flag.
     */
    public void waitIfNotConnected() {
        try {
            _brokerClientLatch.semWait();
        } catch (InterruptedException ie) {
        }
    }

    public void registerObserver(BrokerTransportObserver observer) {
        if (observer != null && !_observers.contains(observer)) {
            _observers.addElement(observer);
        }
    }

    public void unRegisterObserver(BrokerTransportObserver observer) {
        if (observer != null) {
            _observers.removeElement(observer);
        }
    }

    /**
     * Observers are copied into an array first, so one that registers or unregisters during update
     * does not disturb the loop. Exceptions from one observer do not stop the rest.
     */
    public void notifyObserver(boolean isConnected) {
        if (_observers.size() > 0) {
            BrokerTransportObserver[] bto = new BrokerTransportObserver[_observers.size()];
            _observers.copyInto(bto);

            for (int i = 0; i < bto.length; i++) {
                BrokerTransportObserver observer = bto[i];
                try {
                    observer.update(isConnected);
                } catch (Exception e) {
                    /* ignore */
                }
            }
        }
    }

    /**
     * Returns the polling interval
     * @return the polling interval in milliseconds
     */
    public long getBrokerPollingInterval() {
        // The value is in milliseconds and is the sleep between polls, not a timeout.
        return _pollingInterval;
    }

    /**
     * The BrokerPoller thread checks for the availability of the Broker and takes action
     * based upon the state of the connection to the Broker.
     *
     */
    class BrokerPoller extends Thread {

        private String PING_EVENT_TYPE = "Broker::Ping";

        private BrokerEvent _brokerEvent;

        private boolean _keepRunning;

        public BrokerPoller(String name) {
            super(name);
        }

        public void start() {
            _keepRunning = true;
            super.start();
        }

        public void stopRunning() {
            _keepRunning = false;
        }

        public void run() {

            // firstTime is true while the Broker is believed up. It goes false after the first
            // failure, so the outage is logged and announced once.
            boolean firstTime = true;
            short state = -1;

            while (_keepRunning) {

                try {
	                try {
	                    // state is reset every pass so a failure before getState cannot reuse the
	                    // previous reading.
	                    state = -1;
	                    Thread.sleep(_pollingInterval);

	                    ControlledBrokerTransport bt = (ControlledBrokerTransport) _brokerTransportFactory.getAdminTransport();

	                    if (bt != null) {
	                        state = bt.getState();

	                        //if else if order is important and should not be changed
	                        if (state != 2 && state != 1) {
	                            // States other than 1 and 2 are moved with changeState and
	                            // reported as CONNECTED. In states 1 and 2 a message exchange
	                            // confirms the link, and RECONNECTED is sent only if the sensor
	                            // thought it was down.
	                            bt.changeState();
	                            setConnected(true, true);
	                            notifyController("CONNECTED");
	                        } else {
	                            bt.getLastPublishSequenceNumber();
	                            if (!_isConnected) {
	                                setConnected(true, true);
	                                notifyController("RECONNECTED");
	                            }
	                        }

	                        /* 
	                         * Log the message only if the Broker was down before.
	                         */
	                        if (!firstTime) {
	                            // Logged only on the first good poll after an outage, because
	                            // firstTime is false only then.
	                            JournalLogger.logDebug(42, 98);
	                        }

	                        firstTime = true;
	                        // Posting on every good poll keeps the latch open, so
	                        // waitIfNotConnected returns at once while the Broker is reachable.
	                        _brokerClientLatch.semPost();
	                    }

	                } catch (EndpointUnavailableException e) {
	                    if (firstTime) {
	                        /* Log this event only once at each Broker down-time */
	                        JournalLogger.logCritical(41, 98);
	                        // The main latch is closed so new waiters block, but private latches
	                        // are posted so threads already waiting on them wake and see the
	                        // outage.
	                        _brokerClientLatch.semReset();
	                        postPrivateLatches();
	                        firstTime = false;
	                        setConnected(false, true);
	                        notifyController("DISCONNECTED");
	                    }
	                    // This detail line is logged on every failed poll, unlike the critical
	                    // message above it.
	                    JournalLogger.logDebugPlus(3,
	                            43,
	                            98,
	                            e.getMessage());
	                } catch (InterruptedException ie) {
	                    /* ignore, thread was waken up for shutdown */
	                } catch (Exception e) {
	                    // Other exceptions are logged without changing the connection state.
	                    JournalLogger.logError(62,
	                            98,
	                            BROKER_POLLER_NAME,
	                            e.toString());
	                }
                } catch (Throwable e) {
                		// Errors are caught so the poller thread keeps looping rather than dying.
                		JournalLogger.logError(62,
                            					98,
                            					BROKER_POLLER_NAME,
                            					e.toString());

                		// release the waiting threads so they are not stuck
                		postPrivateLatches();
                }
            }
        }
    }

    /**
     * Iterates under the vector's lock so the list cannot change while latches are posted.
     */
    private void postPrivateLatches() {
        synchronized (_privateLatches) {
            Enumeration en = _privateLatches.elements();

            while (en.hasMoreElements()) {
                LatchedSemaphore pvtLatch = (LatchedSemaphore) en.nextElement();
                pvtLatch.semPost();
            }
        }
    }
}
