package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleManager;
import com.wm.util.synch.LatchedSemaphore;

import javax.jms.JMSException;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * The base class for classes that actually retrieve messages from a JMS
 * Provider.
 */
public abstract class Consumer implements Runnable {
    /**
     * The alias for the connection to the JMS provider.
     */
    protected ConnectionAlias _alias;

    /**
     * The trigger that is managing the Consumer's Resources.
     */
    protected JMSTrigger _trigger;

    /**
     * The thread pool used to create new threads.
     */
    protected ControlledConsumerThreadPool _threadPool;

    /**
     * The context factory used to create new contexts.
     */
    protected ConsumerContextFactory _contextFactory;

    /**
     * The ID of the consumer thread.
     */
    protected String _threadID = null;

    /**
     * The number of messages a trigger will retrieve during a batch.
     */
    protected int _batchSize;

    /**
     * Set if the Consumer Thread is waiting for a message.
     */
    protected boolean _isWaiting;

    /**
     * The run state for this consumer.
     */
    protected int _state = STATE_INIT;

    /**
     * Indicates the initial stage of the Consumer.
     */
    protected static final int STATE_INIT = -1;

    /**
     * Indicates that this Consumer is currently running.
     */
    protected static final int STATE_RUNNING = 0;

    /**
     * Indicates that this Consumer is in the process of stopping.
     */
    protected static final int STATE_STOPPING = 1;

    /**
     * Indicates that this Consumer has been stopped.
     */
    protected static final int STATE_STOPPED = 2;

    /**
     * Wait value used when receiving messages.
     */
    protected static final int NOWAIT = -1;

    /**
     * Maximum wait time in milliseconds.
     */
    protected static final int MAX_WAIT = 5000;

    /*
     * Used to pause the Trigger's consumers. Signaled by default and meant primarily as an
     * inter-thread communications mechanism for the consuming threads of the Trigger.
     */
    private LatchedSemaphore _suspendLatch;

    /*
     * Bridge to the ART transaction manager.
     */
    private ISARTTransactionBridge _isArtBridge = ISARTTransactionBridge.getInstance();

    /**
     * System property name used to set the debug trace feature.
     */
    public static final String DEBUG_TRACE_PROPERTY = "watt.server.jms.debugTrace";

    /**
     * Indicates if debug trace is on for the trigger.
     */
    protected boolean _debugTrace;

    /**
     * Property name to determine pooling session timeout.
     */
    private static final String POLLING_SESSION_TIMEOUT_PROPERTY = "watt.server.jms.trigger.pollingSession.timeout";

    /**
     * The default pooling session timeout value.
     */
    private static final int POLLING_SESSION_TIMEOUT_DEFAULT = 30 * 60 * 1000;

    /**
     * Specifies the time of inactiveness after which the polling trigger sessions will be
     * refreshed. This is only used for polling triggers where the resources are pooled.
     * 
     * Note: The value is in Milliseconds.
     */
    static final int POLLING_SESSION_TIMEOUT;

    static {
        // Times out in Milliseconds.
        int temp = Config.getIntProperty(POLLING_SESSION_TIMEOUT_DEFAULT / (60 * 1000), POLLING_SESSION_TIMEOUT_PROPERTY)
                * 60 * 1000;
        // The configured value is read in minutes and turned into milliseconds, so the millisecond
        // default is first given in minutes. The result is then raised to at least the pooled
        // consumer timeout, so a setting of 1 minute (60000 ms) never drops below that floor.
        if (temp < PooledConsumerContext.POOLED_CONSUMER_TIMEOUT) {
            temp = PooledConsumerContext.POOLED_CONSUMER_TIMEOUT;
        }
        // This is assigned once, at class load, so a change to the property takes effect only
        // after the class is loaded again.
        POLLING_SESSION_TIMEOUT = temp;
    }

    /**
     * Constructs a consumer. Must be extended by EventDrivenConsumer or a PollingConsumer.
     * 
     * @see EventDrivenConsumer
     * @see PollingConsumer
     * 
     * @param alias
     *            the ConnectionAlias for this Consumer.
     * @param trigger
     *            the JMSTrigger that is managing the lifetime of this consumer.
     * @param threadPool
     *            the thread pool from which to share threads, or null if a thread pool is not
     *            needed.
     * @param contextFactory
     *            the associated ConsumerContextFactory.
     * @throws com.wm.app.b2b.server.jms.JMSSubsystemException
     */
    protected Consumer(ConnectionAlias alias, JMSTrigger trigger, ControlledConsumerThreadPool threadPool,
            ConsumerContextFactory contextFactory) throws JMSSubsystemException {
        _alias = alias;
        _trigger = trigger;
        _threadPool = threadPool;
        _contextFactory = contextFactory;

        // The latch starts signaled, so a new consumer runs until suspendConsumer lowers it.
        _suspendLatch = new LatchedSemaphore(true);

        // A batch size of zero or less from the trigger is treated as 1, so the consumer always
        // asks for at least one message per batch.
        if (_trigger.getBatchSize() < 1) {
            _batchSize = 1;
        } else {
            // transacted connections only support a batch size of one
            if (alias.isTransacted() && trigger.getBatchSize() > 1) {
                JournalLogger.logDebug(83, 134, _trigger.getName());
                _batchSize = 1;
            } else {
                _batchSize = _trigger.getBatchSize();
            }
        }

        // Reads the debug trace property to see if the debug trace is on/off
        _debugTrace = new Boolean(System.getProperty(DEBUG_TRACE_PROPERTY));

        // The global property turns tracing on for every trigger. Only when it is off is the
        // per-trigger property "watt.server.jms.debugTrace.<triggerName>" consulted.
        if (!_debugTrace) {
            String local = DEBUG_TRACE_PROPERTY + "." + _trigger.getName();
            _debugTrace = new Boolean(System.getProperty(local));
        }
    }

    /**
     * Receives messages until the consumer stops, then restarts the trigger if it stopped on an
     * error.
     */
    public void run() {

        // Only the initial state moves to running. If stopConsumer already set STOPPING before the
        // thread started, the loop exits at once.
        if (_state == STATE_INIT) {
            _state = STATE_RUNNING;
        }

        String currentThreadName = Thread.currentThread().getName();
        // The trigger name is appended to the thread name for the length of the run. The finally
        // block puts the original name back, because the thread may be a pooled one.
        Thread.currentThread().setName(currentThreadName + " - Trigger - " + _trigger.getName());
        // Receiving waits until both the server and the connection alias have finished starting.
        Server.waitForStartup();
        _alias.waitForAliasStartup();
        boolean trigStopOnErr = false;
        try {
            try {
                while (continueRunning()) {
                    receiveMessages();
                }
            } catch (JMSException jmse) {
                Exception e = jmse.getLinkedException();
                if (e != null) {
                    JournalLogger.logError(58, 134, _trigger.getName(), e);
                }
                // The linked provider exception is logged separately, because the outer handler
                // logs only the JMSException itself.
                throw jmse;
            }
        } catch (Exception ex) {
            JournalLogger.logError(58, 134, _trigger.getName(), ex);
            _trigger.setLastError(ex);
            destroy();
            trigStopOnErr = true;
        } finally {
            // The state becomes STOPPED before the restart logic runs. stopConsumer polls this
            // value to learn that the thread has exited.
            _state = STATE_STOPPED;

            // On exit below code will be executed
            if (_threadPool != null) {
                _threadPool.onComplete();
            }

            Thread.currentThread().setName(currentThreadName);

            boolean success = false;
            // The trigger is restarted only after an error exit, and only while the alias stays
            // connected and the trigger stays enabled. Failed attempts are retried every 30
            // seconds with no upper limit.
            while (trigStopOnErr && _alias.isConnected() && _trigger.isEnabled()) {
                try {
                    _trigger.startTrigger(_alias, _threadPool);
                    JournalLogger.logInfo(69, 134, _trigger.getName());
                    success = true;
                    trigStopOnErr = false;
                } catch (Throwable e) {
                    JournalLogger.logError(53, 134, _trigger.getName(), e);
                    trigStopOnErr = true;
                    try {
                        Thread.currentThread().sleep(30000);
                    } catch (Exception ee) {
                    }
                }
            }

            // When no restart succeeded, the trigger does not allow concurrency and the lifecycle
            // handler reports killed, one more restart is tried without retries.
            if (!success && !_trigger.allowsConcurrent() && LifecycleManager.getLifecycleHandler().isKilled()) {
                try {
                    _trigger.startTrigger(_alias, _threadPool);
                } catch (Exception e) {
                    JournalLogger.logError(9998, 134, e);
                }
            }
        }
    }

    /**
     * Continuation test and pause point in the consumer. A consumer continues to run only if it is
     * in the running state.
     * 
     * If the consumer is suspended (in the STATE_RUNNING state), the waiting barrier is lowered and
     * execution pauses here until explicitly released or a stop is called.
     * 
     * @return true if this should make another pass through the main loop.
     * 
     * @see #stopConsumer
     */
    private boolean continueRunning() {
        // a stop is in progress, so return false
        if (_state != STATE_RUNNING) {
            return false;
        }

        // pause here if suspended
        try {
            // This blocks while the consumer is suspended. An interrupt, or the semPost from
            // stopConsumer, releases it.
            _suspendLatch.semWait();
        } catch (InterruptedException e) {
            // IGNORE: the state is checked again below
        }

        // need to check again in case the stop happened while in the
        // suspendLatch.semWait() call above.
        if (_state != STATE_RUNNING) {
            return false;
        }

        return true;
    }

    /**
     * Returns the ConsumerContextFactory for this Consumer.
     * 
     * @return the ConsumerContextFactory.
     */
    protected ConsumerContextFactory getConsumerContextFactory() {
        return _contextFactory;
    }

    /**
     * Sets the ID for the thread that the is consuming.
     * 
     * @param threadID
     *            the id of the consuming thread.
     */
    public void setThreadID(String threadID) {
        _threadID = threadID;
    }

    /**
     * Returns true if this consumer is running. A consumer can be suspended, though, and still report
     * a running state. Use isSuspended to these this condition.
     * 
     * @return true if the consumer is in a running state
     */
    public boolean isRunning() {
        return _state == STATE_RUNNING;
    }

    /**
     * Returns true if this consumer is suspended. A Consumer can be suspended during any of its
     * running states.
     * 
     * @see #isRunning
     * 
     * @return true is the consumer is suspended, regardless of other states
     */
    public boolean isSuspended() {
        // barrier is lowered during suspension
        return !_suspendLatch.isSignaled();
    }

    /**
     * Returns true if this consumer is stopped.
     * 
     * @return true if the consumer is in a stopped state
     */
    public boolean isStopped() {
        return _state == STATE_STOPPED;
    }

    /**
     * Retrieves messages from the JMS provider; called repeatedly while the consumer is running.
     */
    protected abstract void receiveMessages() throws Exception;

    /**
     * Suspends the consumer at the next logical execution point.
     */
    protected void suspendConsumer() {
        // close the wait barrier at first opportunity
        _suspendLatch.semReset();
    }

    /**
     * Resumes a consumer that has been suspended, regardless of the current state.
     */
    protected void resumeConsumer() {
        // lift the suspension at first opportunity
        _suspendLatch.semPost();
    }

    /**
     * Stops the Consumer's execution, and closes out all resources used by the Consumer. If the
     * consuming thread is dormant when this method is called, it will exit normally. If the consuming
     * thread is stuck in the receive() method of the messageConsumer, the timeout will determine how
     * long to wait for the thread to exit. Surpassing the timeout will cause a log warning.
     * 
     * @param timeout
     *            the amount of time in seconds to wait on the Consumer thread before logging a
     *            warning.
     */
    protected void stopConsumer(int timeout) {

        // bail out early if this thing's already toast.
        if (_state == STATE_STOPPED)
            return;

        // The state is set before the latch is posted, so a suspended thread that wakes up sees
        // STOPPING and leaves the loop.
        _state = STATE_STOPPING;
        _suspendLatch.semPost();

        // Can not interrupt thread's used during concurrent consumption
        if (_alias.canInterruptRetrieval()) {
            if (_threadID != null) {
                ThreadManager.interrupt(_threadID);
            }
        } else {
            // When retrieval cannot be interrupted, a receive may block for up to MAX_WAIT. The
            // timeout is therefore raised to at least MAX_WAIT / 1000 + 1, which is 6 seconds,
            // unless it is already larger.
            timeout = (timeout > (MAX_WAIT / 1000) ? timeout : MAX_WAIT / 1000 + 1);
        }

        // give it some time before checking the state
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
        }

        // A timeout of 0 skips the wait and the warning when retrieval can be interrupted. When it
        // cannot, the timeout has already been raised to at least 6.
        if (_state != STATE_STOPPED && timeout > 0) {
            // well, this hasn't gone smoothly. if time permits, wait for the
            // consuming thread to stop.
            for (int i = 0; _state != STATE_STOPPED && i < timeout; i++) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
            if (_state != STATE_STOPPED) {
                JournalLogger.logWarning(57, 134, _trigger.getName(), Integer.valueOf(timeout));
            }
        }

        // allow subclass specific cleanup
        destroy();

        // Just like we did in the above code, now we will just wait
        // until the trigger would have stopped without generating a
        // log message.
        // Note: 100 equal 10 seconds.
        int count = 0;
        // This loop waits only while the thread reports it is waiting for a message. Each pass
        // sleeps 100 ms, and the loop gives up after about 300 passes, roughly 30 seconds.
        while (_state != STATE_STOPPED && _isWaiting) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }

            if (count > 300) {
                // We have waited 30 seconds. So wake up and just
                // Log a Critical message saying we are going down.
                JournalLogger.logCritical(999, 134, "JMS trigger cannot be stoped after 30 seconds.");
                break;
            }
            count++;
        }
    }

    /**
     * Used When JVM is running to low on memory (OutOfMemoryError).
     * 
     */
    protected void handleOutOfMemoryError(OutOfMemoryError oomErr, ConsumerContext contx) throws Exception {
        JournalLogger.logWarning(40, 134, _trigger.getAliasName());

        // Sleep here for a few seconds to allow GC to cleanup
        // the allocated resources.
        try {
            Thread.sleep(2000);
        } catch (InterruptedException ei) {
        }

        // Need to recover the session after every OutOfMemory
        if (contx != null) {
            contx.getSession().recover();
        }
    }

    /**
     * Start an XA Transaction to receive messages in the trigger pipeline
     * 
     * @param session
     * @throws Exception
     */
    Transaction startXATransaction(TransactedSession session) throws Exception {

        Transaction transaction = null;

        try {
            TransactionManager tm1 = _isArtBridge.getARTTransactionManager();
            WmTransactionManager tm = (WmTransactionManager) tm1;
            // The XRID is set to the alias name before the transaction is looked up or begun.
            tm.setXRID(_alias.getName());
            transaction = tm1.getTransaction();
            // An existing transaction on this thread is reused, and a new one is begun only when
            // none is present. Either way, the session is enlisted in it.
            if (transaction == null) {
                tm1.begin();
                transaction = tm.getTransaction();
            }
            session.enlist(transaction);

        } catch (Exception ex) {
            throw ex;
        }

        return transaction;
    }

    /**
     * End an XA Transaction after the message has been received in the pipeline
     * 
     * @throws Exception
     */
    void endXATransaction() throws Exception {

        WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();

        // Commit runs before cleanup. If commit throws, cleanup is skipped.
        tm.commit();
        tm.cleanup();
    }

    /**
     * Dissociate the current thread from the active XA transaction
     */
    void dissociateThreadFromXATransaction() throws Exception {

        WmTransactionManager tm = (WmTransactionManager) _isArtBridge.getARTTransactionManager();
        tm.dissociateThread(Thread.currentThread());
    }

    /**
     * Called by JMSTrigger when concurrency changes are requested.
     */
    protected abstract void notifyThrottleChange();

    /**
     * Called by stopConsumer so that subclassers can perform cleanup.
     */
    protected abstract void destroy();

    /**
     * Returns the current thread count of this Consumer.
     * 
     * @return the number of threads being used to process messages.
     */
    protected abstract int getCurrentThreadCount();
}
