/*
 * Runs one background thread that performs a store migration and takes the first control listed by
 * the inbound delivery strategy. It then loops: wait for the broker to connect, ask that control
 * for a consumer, and run the consumer's doWork. Each failure is logged by its kind and followed
 * by a sleep of the broker polling interval plus 30 before the next attempt. stop clears the
 * running flag and interrupts the thread. getDefault hands out one shared instance.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportInterruptedException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.control.ControlException;
import com.wm.control.IControlStrategy;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

public class DefaultInboundBrokerDocDispatcher implements Runnable, IInboundDispatcher {
    /**
     * Every console trace in this class is gated on this flag.
     */
    private static boolean _debug = false;
    private static DefaultInboundBrokerDocDispatcher _defDispatcher;
    private Thread _dispatcher;
    /**
     * Set by start and cleared by stop or by a failed control listing. The loop checks it on each
     * pass and before each retry sleep, and isActive reports it.
     */
    private boolean _keepRunning;
    private static final String NAME = "DefaultInboundBrokerDocDispatcher";


    /**
     * Always throws, because this dispatcher takes no retrieval scheduler.
     */
    public void setDocRetrievalScheduler(IDmRetrievalScheduler scheduler) {
        throw new UnsupportedOperationException();
    }

    public DefaultInboundBrokerDocDispatcher() {
        if (_debug) {
            System.out.println("DefaultInboundBrokerDocDispatcher.new");
        }
    }


    public void init() {
        if (_debug) {
            System.out.println("DefaultInboundBrokerDocDispatcher.init");
        }
    }

    public boolean isActive() {
        return _keepRunning;
    }

    public void shutdown() {
        stop();
    }

    /**
     * Created on the first call, and the same instance is returned after that.
     */
    public static DefaultInboundBrokerDocDispatcher getDefault() {
        if (_defDispatcher == null) {
            _defDispatcher = new DefaultInboundBrokerDocDispatcher();
        }

        return _defDispatcher;
    }

    public void start() {
        if (_debug) {
            System.out.println("DefaultInboundBrokerDocDispatcher.start");
        }

        // Each start creates a new thread. The flag is set before the thread starts so the loop
        // sees it as true.
        _dispatcher = new Thread(this, NAME);

        _keepRunning = true;
        _dispatcher.start();
    }

    public void run() {
        // The migration runs once on the dispatcher thread, before any message is read.
        DefaultStoreMigrator.performMigration();
        IControlStrategy inboundStrategy = InboundDeliveryStrategy.getInstance();
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        BrokerSensor brokerSensor = btf.getBrokerSensor();
        Enumeration enumvar = null;
        try {
            // If listing fails, the flag is cleared and the enumeration stays null, so no control
            // is taken and run goes straight to the final log.
            enumvar = inboundStrategy.list();
        } catch (ControlException ce) {
            System.out.println("FATAL ERROR: Could not retrieve list of TICs from strategy. Stopping InboundDispatcher");
            _keepRunning = false;
        }
        Object obj = null;
        // Only the first listed control is used, and it must be a DefaultInputControl.
        if (enumvar != null && enumvar.hasMoreElements()) {
            obj = enumvar.nextElement();
        }
        if (obj != null) {
            DefaultInputControl dic = (DefaultInputControl) obj;
            while (_keepRunning) {
                // Wait until the broker is connected
                brokerSensor.waitIfNotConnected();

                try {
                    if (_debug) {
                        System.out.println("DefaultInboundBrokerDocDispatcher.run b4 prepareToExecute");
                    }
                    // A null consumer ends the pass without a sleep, and the loop goes straight
                    // back to waiting for the connection.
                    Consumer consumer = dic.prepareToExecute();
                    if (_debug) {
                        System.out.println("DefaultInboundBrokerDocDispatcher.run after prepareToExecute CONSUMER="+consumer);
                    }
                    if (consumer != null) {
                        if (_debug) {
                            System.out.println("DefaultInboundBrokerDocDispatcher.run consumer !null");
                        }
                        consumer.doWork();
                        if (_debug) {
                            System.out.println("DefaultInboundBrokerDocDispatcher.run consumer doWork done");
                        }
                    }
                } catch (Throwable t) {
                    if (t instanceof EndpointUnavailableException) {
                        JournalLogger.logDebugPlus(1, 35, 98, NAME);
                    } else if (t instanceof TransportInterruptedException) {
                        JournalLogger.logDebugPlus(1, 88, 98, t.getMessage());
                    } else {
                        JournalLogger.logDebug(62, 98, NAME, t.toString());
                        if (_debug) {
                            System.out.println("DefaultInboundBrokerDocDispatcher----> exception while calling prepareToExecute " + t);
                            t.printStackTrace();
                        }
                    }
                    if (_debug) {
                        t.printStackTrace();
                    }
                    // Sleep for the broker polling interval plus 30 milliseconds,
                    // then try again if we are still running.
                    if (_keepRunning) {
                        try {
                            Thread.sleep(brokerSensor.getBrokerPollingInterval() + 30L);
                        } catch (InterruptedException ie) {
                            if (_debug) {
                                System.out.println("DefaultInboundBrokerDocDispatcher:DEBUG---> InterruptedException " + ie);
                                ie.printStackTrace();
                            }
                        }
                    }
                }
            }
        }


        // Logged once, when the thread leaves run.
        JournalLogger.logDebugPlus(4, 37, 98, NAME);
    }

    /**
     * The interrupt wakes a thread that is sleeping or waiting so it sees the cleared flag. If
     * start was never called, _dispatcher is null and the resulting exception is swallowed.
     */
    public void stop() {
        try {
            _keepRunning = false;
            _dispatcher.interrupt();
        } catch (Throwable t) {
        }
    }

    /**
     * Interrupts without clearing the flag, so the loop keeps running after it wakes.
     */
    public void interrupt() {
        _dispatcher.interrupt();
    }
}
