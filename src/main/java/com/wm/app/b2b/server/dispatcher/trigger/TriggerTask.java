/*
 * Runs one received dispatcher message through a trigger on a server thread. It first sets up the
 * invoke state with the trigger user and session and runs the helper's pre-processing. On success
 * it decodes the message, configures retry, envelope, protocol info and session, then runs process
 * and postProcess. When pre-processing fails with a server runtime exception and the
 * suspend-on-error property is set, the trigger is suspended and, depending on the cause, handed
 * to TriggerResourceMonitor to be resumed later. After each run the thread-pool and output
 * controls are notified, and the input control is rescheduled when it is below its low mark.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.InboundBrokerDocStrategy;
import com.wm.app.b2b.server.dispatcher.comms.BrokerProtocolInfoImpl;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerInputControl;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerOutputControl;
import com.wm.app.b2b.server.indoubtresolver.exceptions.ConnectionException;
import com.wm.app.b2b.server.invoke.RetryInterruptedException;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.g11n.util.iContext;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.sql.SQLException;

public class TriggerTask implements Runnable
{
    protected static final boolean _debug = false;

    protected TriggerTaskHelper _helper;
    protected DispatcherMessage _msg;
    protected TriggerInputControl _tic;
    protected TriggerOutputControl _toc;
    protected String _triggerName;
    protected IDispatcherManager _dm;
    protected Trigger _trigger;
    
    /**
     * Static, so every constructor call overwrites the one value shared by all tasks with the
     * current trigger user.
     */
    protected static User _executeUser;

    /**
     * Read once from a JVM system property with Boolean.getBoolean, not from the server Config
     * used by _reuseSession; if the property is absent, the value is false.
     */
    private static final boolean _suspendOnError = Boolean
            .getBoolean("watt.server.trigger.preprocess.suspendAndRetryOnError");

    /**
     * When false (the default), a message that reaches the session setup gets its own new session
     * unless a locale session was already made.
     */
    private static boolean _reuseSession = Config.getBooleanProperty(false,
            "watt.server.trigger.reuseSession");

    protected static ControlledTriggerSvcThreadPool _triggerThreadPoolControl = ControlledTriggerSvcThreadPool.getInstance();

    protected static InboundBrokerDocStrategy _inboundBrokerDocStrategy = InboundBrokerDocStrategy.getInstance();

    /**
     * Each task carries one message for one trigger. The output control is required, because run
     * notifies it on every exit.
     */
    public TriggerTask(IDispatcherManager dm, DispatcherMessage msg, TriggerOutputControl toc,
            Trigger trigger)
    {
        _dm = dm;
        _msg = msg;
        _toc = toc;
        _trigger = trigger;
        
        _executeUser = TriggerManager.getTriggerUser();

        // With a null trigger, _triggerName stays null and is passed to find as it is.
        if (_trigger != null)
        {
            _triggerName = _trigger.getNSName().getFullName();
        }
        try
        {
            // Left null if find throws a ControlException; run then skips the reschedule check.
            _tic = (TriggerInputControl) _inboundBrokerDocStrategy.find(_triggerName);
        }
        catch (ControlException ce)
        {
            // ignore
        }
    }

    public void run()
    {
        try
        {
            // Names the thread after the pool's active count and the trigger name, for example
            // TriggerTask:3:folder:trigger.
            Thread.currentThread().setName("TriggerTask:"+ControlledTriggerSvcThreadPool.getInstance().getActive()+":"+_triggerName);
        }
        catch (ControlException ce)
        {
            // ignore --should never happen
        }
        // Cleared only on the suspend-on-error path, so a failed pre-process is otherwise still
        // acknowledged by postProcess.
        boolean acknowledge = true;

        try
        {

            boolean preprocessOk = false;
            InvokeState iState = null;
            Session session = null;
            // The current thread is cast to ServerThread; if it is not one, the cast throws and
            // the catch-all below treats the run as a failed pre-process.
            try
            {
                // Set up the invoke state and session for this execution
                ServerThread svr_thread = (ServerThread) Thread.currentThread();
                iState = new InvokeState();

                svr_thread.setInvokeState(iState);
                iState.setUser(_executeUser);
                // The trigger's own session is the default, and the code after pre-processing may
                // replace it.
                session = _trigger.getSession();
                iState.setSession(session);

                // Returns whether the message should go on to processing; false skips straight to
                // postProcess with a failure.
                preprocessOk = _helper.preProcess(_msg);
            }
            catch (com.wm.app.b2b.server.ISRuntimeException irte)
            {
                if (_suspendOnError)
                {
                    /*
                     * Exception occurred during preprocessing; suspend trigger
                     * and start monitoring the resource needed for processing.
                     */
                    try
                    {
                        // Set first so the message is not acknowledged even if the suspend steps
                        // below throw.
                        acknowledge = false;
                        TriggerFacade facade = new TriggerFacade(_trigger);
                        // Suspend trigger processing
                        facade.setProcessingSuspended(true, false, true);
                        facade.setRetrievalSuspended(true, false, true);

                        String msgDebug = null;
                        Throwable wrappedException = irte.getWrappedException();
                        // A ConnectionException only suspends. No monitor is registered, so the
                        // trigger stays suspended until restarted by hand, as the logged text
                        // says.
                        if(wrappedException instanceof ConnectionException)
                        {
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger "
                                    + _trigger.getNSName().getFullName() + ": " + wrappedException
                                    + ".  The DocumentHistory JDBC alias may not be configured correctly."
                                    + "  The trigger will be automatically suspended.  You must restart it manually.";
                        }
                        else if(wrappedException instanceof SQLException)
                        {
                            // For an SQLException, the trigger's monitoring service is replaced
                            // with wm.server.triggers:monitorHistoryDB before registering, since
                            // addTrigger files the trigger under that service's name.
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger "
                                    + _trigger.getNSName().getFullName() + ": " + wrappedException
                                    + "  The trigger will be automatically suspended.  IS will monitor the"
                                    + " DocumentHistory JDBC resource then restart the trigger when the error has been resolved.";

                            // Override with system monitor
                            _trigger.overrideResourceMonitoringSvcName(
                                    NSName.create("wm.server.triggers:monitorHistoryDB"));

                            TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                            trm.addTrigger(_trigger);
                        }
                        else
                        {
                            // Other causes register the trigger only if it already has a
                            // monitoring service, because addTrigger rejects a trigger without
                            // one.
                            msgDebug = "Trigger Preprocessing Failure occurred for trigger "
                                    + _trigger.getNSName().getFullName() + ": "
                                    + wrappedException
                                    + ".  The trigger will be automatically suspended.  IS will start the"
                                    + " Resource Monitoring Service.  When the service has returned successfully,"
                                    + " IS will restart the trigger.";

                            // Not a database exception; if the trigger has its own resource
                            // monitoring service, let the Resource Monitor restart it
                            if(_trigger.getResourceMonitoringSvcName() != null)
                            {
                                TriggerResourceMonitor trm = TriggerResourceMonitor.getInstance();
                                trm.addTrigger(_trigger);                                        
                            }
                        }

                        // Logged for every suspend-on-error case, including the
                        // ConnectionException case, which registers nothing.
                        JournalLogger.logCritical(9999,
                                98, msgDebug);

                    }
                    catch (Throwable t)
                    {
                        // Catch everything here; log it and continue with
                        // the normal failed-preprocess handling
                        JournalLogger.logCritical(9998,
                                98, t);

                    }
                }
                else
                {
                    JournalLogger.logCritical(9998,
                            98, irte);
                }
                // Reached on both branches, so processing is skipped and postProcess runs with
                // acknowledge as set above.
                preprocessOk = false;
            }
            catch (Throwable unse)
            {
                // Any other failure, including a missing helper or a failed cast, is logged and
                // treated as a failed pre-process that is still acknowledged.
                JournalLogger.logCritical(9998,
                        98, unse);
                preprocessOk = false;
            }
            if (preprocessOk)
            {
                try
                {// create a new session and set it for the current invoke
                    // state
                    IData data = _dm.getDispatcherMessageCoder().decodeToIData(_msg, true);

                    if (iState != null)
                    {
                        // Copies the trigger's maximum delivery attempts and redelivery delay into
                        // the invoke state.
                        iState.setRetryCount(_trigger.getMaxDeliveryAttempts());
                        iState.setRetryDelay(_trigger.getRedeliveryDelay());
                        // Mark the session as coming from a trigger
                        iState.setFromTrigger(true);
                        IDataCursor dataCr = data.getCursor();
                        IData env = IDataUtil.getIData(dataCr, "_env");

                        // Place the incoming credentials on the invoke thread
                        // state
                        iState.setIncomingMsgEnvelope(env);

                        // The trgr header is set on the message before BrokerProtocolInfoImpl
                        // wraps it.
                        _msg.setHeader("trgr", _triggerName);
                        BrokerProtocolInfoImpl bpi = new BrokerProtocolInfoImpl(_msg);
                        iState.setProtocolInfoIf(bpi);

                        // Create a new session for the current task if a
                        // non-default
                        // locale info was supplied
                        Session newSession = null;
                        // If the decoded data has no _env entry, env is null and this line throws.
                        // The catch below logs the error, and processing still runs with the state
                        // set so far.
                        IDataCursor envCr = env.getCursor();

                        // Get the locale from the Broker encoding envelope
                        String eventLocale = IDataUtil.getString(envCr, "locale");
                        // A locale must have at least two characters, for example en; a single
                        // character is ignored.
                        if (eventLocale != null && eventLocale.length() > 1)
                        {
                            
                            iContext ic = new iContext(eventLocale);
                            // Only create a new session if the current locale
                            // (i.e. IS JVM) differs
                            if (!ic.equals(iContext.getDefault()))
                            {
                                newSession = new Session(_msg.getMsgID(), 0L, _triggerName);
                                newSession.setIContext(ic);
                                iState.setSession(newSession);
                            }
                        }

                        // create a new session unless a prior session has
                        // already been created; the trigger session is only
                        // reused if the property 'watt.server.trigger.reuseSession'
                        // is set to true
                        if (!_reuseSession && (newSession == null))
                        {
                            // With reuseSession true and no locale session, the trigger's own
                            // session from before pre-processing stays in place.
                            newSession = new Session(_msg.getMsgID(), 0L, _triggerName);
                            iState.setSession(newSession);
                        }
                    }
                }
                catch (Throwable t)
                {
                    // Setup failures are logged but do not stop processing.
                    JournalLogger.logCritical(9998,
                            98, t);
                }

                try
                {

                    // process returns whether handling succeeded; postProcess then receives that
                    // result with acknowledge set to true.
                    boolean processOk = _helper.process(_msg);

                    _helper.postProcess(_msg, processOk, true);

                }
                catch (RetryInterruptedException rie)
                {
                    /*
                     * If the retry was interrupted because the retry thd stops
                     * no postProcess is needed
                     */
                }
                catch (com.wm.app.b2b.server.ISRuntimeException isre)
                {
                    /*
                     * Restore the original data, whose retry count was already
                     * adjusted, so the message can be put on the error queue
                     */
                    if (_msg.get_originalData() != null)
                    {
                        // The data is replaced only when original data was kept; otherwise the
                        // current data is posted as it is.
                        _msg.setData(_msg.get_originalData());
                    }
                    // postProcess is told that the run failed and that the message is not to be
                    // acknowledged.
                    _helper.postProcess(_msg, false, false);
                }

            }

            else
            {
                // acknowledge is false only when the suspend-on-error path has started.
                _helper.postProcess(_msg, false, acknowledge);
            }

            // Runs after every path that finishes normally, but not when a CommException ends the
            // run.
            if (_tic != null && _tic.belowLowMark())
            {
                _tic.reschedule();
            }
        }
        catch (com.wm.app.b2b.server.dispatcher.exceptions.CommException tse)
        {
            // Returning here skips the reschedule check, but the finally block still notifies both
            // controls.
            return;
        }
        finally
        {
            // Runs on every exit, including the CommException return and any exception thrown out
            // of run.
            _triggerThreadPoolControl.onComplete();
            // notify the Output Control that a TriggerTask has completed
            _toc.onComplete();
        }
    }

    /**
     * Must be called before run, because the constructor leaves _helper null.
     */
    public void setHelper(TriggerTaskHelper helper)
    {
        _helper = helper;
    }

}
