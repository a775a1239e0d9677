/*
 * Provides one shared inbound dispatcher whose construction registers the document strategy with
 * the server controller. When a broker is configured, construction also registers the thread pool
 * strategy. start restarts the retrieval scheduler given through setDocRetrievalScheduler and
 * schedules each TriggerInputControl held by the document strategy. stop cancels the scheduler and
 * unregisters both strategies. _keepRunning records whether start or stop ran last and is read by
 * isActive; all three methods synchronize on the instance.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.dispatcher.IInboundDispatcher;
import com.wm.app.b2b.server.dispatcher.frameworks.docRetriever.IDmRetrievalScheduler;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.control.ControlException;
import com.wm.util.JournalLogger;

import java.util.Enumeration;

/**
 * Broker Document Dispatcher class
 * that starts the document retrieval scheduler and
 * schedules the registered trigger input controls.
 */
public class InboundBrokerDocDispatcher implements IInboundDispatcher {

    /**
     * Created lazily by getDefault.
     */
    private static InboundBrokerDocDispatcher _inboundBrokerDocDispatcher = null;
    private boolean _keepRunning;

    public void setDocRetrievalScheduler(IDmRetrievalScheduler scheduler) {
        _timer = scheduler;
    }

    public void init() {
    }

    public void shutdown() {
    }

    public static long SLEEP_TIME = 1000;

    private final static boolean _debug = false;
    private final static String NAME = "InboundBrokerDocDispatcher";

    /**
     * Must be set before start or stop, which both call it with no null check.
     */
    private IDmRetrievalScheduler _timer;

    private InboundBrokerDocDispatcher() {

        ServerController controller = ServerController.getInstance();
        try {

            controller.register(InboundBrokerDocStrategy.getInstance());
            if (Configurator.isBrokerConfigured()) {
                InboundThreadPoolStrategy itpms = InboundThreadPoolStrategy.getInstance();
                // The pool is registered with the strategy before the strategy is registered with
                // the controller.
                itpms.register(ControlledInboundSvcThreadPool.getInstance());
                controller.register(itpms);
            }
        } catch (ControlException ce) {
            // A registration failure is logged at debug level, and the instance is still created.
            JournalLogger.logDebug(63, 98, NAME, ce.toString());
        }
    }

    public static InboundBrokerDocDispatcher getDefault() {
        // Created on the first call; later calls return the same instance.
        if (_inboundBrokerDocDispatcher == null) {
            _inboundBrokerDocDispatcher = new InboundBrokerDocDispatcher();
        }
        return _inboundBrokerDocDispatcher;
    }

    public synchronized void start() throws CommException {

        // Cancelled first, so calling start on a running dispatcher restarts the scheduler.
        _timer.cancel();
        _timer.start();

        try {
            Enumeration e = InboundBrokerDocStrategy.getInstance().list();
            while (e.hasMoreElements()) {
                Object o = e.nextElement();
                // Controls of any other type are skipped.
                if (o instanceof TriggerInputControl) {
                    ((TriggerInputControl) o).schedule(false);
                }
            }
        } catch (ControlException ce) {
        }
        // Set to true even when listing the controls failed, since that failure is ignored above.
        _keepRunning = true;
    }

    public synchronized boolean isActive(){
        return _keepRunning;
    }

    public synchronized void stop() {

        try {
            // The flag is cleared first, so it stays false even if cancelling or unregistering
            // fails, which is ignored.
            _keepRunning = false;
            _timer.cancel();
            ServerController controller = ServerController.getInstance();
            controller.unregister(InboundBrokerDocStrategy.getInstance());
            controller.unregister(InboundThreadPoolStrategy.getInstance());

        } catch (Throwable t) {
        }
    }

    public static boolean debug() {
        return (_debug);
    }
}
