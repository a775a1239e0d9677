package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ErrorManager;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs services through the invoke chain: service completion, the ACL check, the service audit,
 * input and output validation, statistics, and last the service itself, its output taken from
 * the cache when the service is cached. A service that fails with a transient error (ISRuntimeException) is run
 * again as often as the service (or, for a trigger, the invoke state) says.
 */
public class InvokeManager
{
    /**
     * Null after terminate; the next getDefault builds a new manager with a fresh chain.
     */
    private static InvokeManager gDefault;

    /** The audit runtime information of the audited invoke the thread is in. */
    private static final ThreadLocal<AuditRuntimeInfo> auditInfo = new ThreadLocal<AuditRuntimeInfo>();

    /** Whether the thread runs a service again on the same input. */
    private static final ThreadLocal<Boolean> reinvoke = new ThreadLocal<Boolean>();

    private final List<InvokeChainProcessor> chain = new ArrayList<InvokeChainProcessor>();

    protected InvokeManager()
    {
        // Steps run in this order, each wrapping those after it; ServiceInvoker must stay last
        // since it hands on to none.
        chain.add(ServiceCompletionImpl.getInstance());
        chain.add(new ACLManager());
        chain.add(new AuditProcessor());
        chain.add(new ValidateProcessor());
        chain.add(new StatisticsProcessor());
        chain.add(new ServiceInvoker());
    }

    public static synchronized void init()
    {
        if (gDefault == null)
        {
            gDefault = new InvokeManager();
            JournalLogger.logInfo(18, 25);
        }
    }

    public static synchronized void terminate()
    {
        gDefault = null;
    }

    /** The invoke manager, made on first use. */
    public static synchronized InvokeManager getDefault()
    {
        if (gDefault == null)
            init();
        return gDefault;
    }

    /** The steps of the chain, in order. */
    public InvokeChainProcessor[] getProcessors()
    {
        return chain.toArray(new InvokeChainProcessor[chain.size()]);
    }

    public IData invoke(NSName name, IData pipeline, boolean inReinvoke) throws Exception
    {
        return invoke(lookup(name), pipeline, inReinvoke);
    }

    /** Runs the service for a caller that audits it (a trigger). */
    public IData invoke(NSName name, IData pipeline, AuditRuntimeInfo info) throws Exception
    {
        // Saved and restored, so a nested audited invoke does not lose the outer one's
        // information.
        AuditRuntimeInfo old = auditInfo.get();
        auditInfo.set(info);
        try
        {
            return invoke(lookup(name), pipeline, false);
        }
        finally
        {
            auditInfo.set(old);
        }
    }

    /** The audit runtime information of the audited invoke the current thread is in, or null. */
    public static AuditRuntimeInfo getCurrentAuditRuntimeInfo()
    {
        return auditInfo.get();
    }

    private static BaseService lookup(NSName name) throws ServiceException
    {
        BaseService svc = Namespace.getService(name);
        if (svc == null)
            throw new UnknownServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.UNKNOWN_SERVICE, "",
                                              String.valueOf(name));
        return svc;
    }

    private static InvokeState currentState()
    {
        InvokeState state = InvokeState.getCurrentState();
        // With no current state, a new one is made for this call.
        if (state == null)
            state = new InvokeState();
        return state;
    }

    /**
     * Runs the service on the pipeline and gives its output. inReinvoke marks a run made again on
     * the same input (its output is then not cached).
     */
    public IData invoke(BaseService svc, IData pipeline, boolean inReinvoke) throws Exception
    {
        if (svc == null)
            throw new UnknownServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.UNKNOWN_SERVICE, "", "null");
        if (!svc.isAvailable())
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.SERVICE_NOT_AVAILABLE, "",
                                       new Object[] {svc.getNSName().getFullName(), svc.getLoadErr()});
        if (pipeline == null)
            pipeline = IDataFactory.create();

        InvokeState state = currentState();
        // Restored in finally, so after a nested invoke the caller's state holds its own pipeline
        // again.
        IData oldPipeline = state.getPipeline();
        state.pushService(svc);
        state.setPipeline(pipeline);
        try
        {
            // A trigger's invoke state overrides the service's own retry settings.
            int retries = state.isFromTrigger() ? state.getRetryCount() : svc.getRetryMax();
            long interval = state.isFromTrigger() ? state.getRetryDelay() : svc.getRetryInterval();
            // Fixed before the first attempt: with a 10000 ms period and a 3000 ms interval, a
            // failure at 8000 ms is not retried, since 8000 + 3000 > 10000. Triggers ignore it.
            long deadline = System.currentTimeMillis() + svc.getMaxRetryPeriod();
            for (int attempt = 0; ; attempt++)
            {
                try
                {
                    // Every retry counts as a reinvoke, as does the first attempt when the caller
                    // says so.
                    return runChain(svc, pipeline, inReinvoke || attempt > 0, state);
                }
                catch (ISRuntimeException e)
                {
                    // Only ISRuntimeException is retried. retries 2 allows at most 3 runs. An
                    // interrupted wait is never retried, not even by an outer invoke.
                    if (state.shouldDisableRetry() || attempt >= retries || e instanceof RetryInterruptedException
                        || System.currentTimeMillis() + interval > deadline && !state.isFromTrigger())
                        throw e;
                    JournalLogger.logDebug(24, 25, svc.getNSName(), e.getMessage());
                    try
                    {
                        // Waits on the calling thread between attempts.
                        Thread.sleep(interval);
                    }
                    catch (InterruptedException ie)
                    {
                        // An interrupt ends the retrying; the last failure is kept as the cause.
                        throw new RetryInterruptedException(e);
                    }
                }
            }
        }
        finally
        {
            // Popped on every exit, so the call stack returns to the caller's depth.
            state.popService();
            state.setPipeline(oldPipeline);
        }
    }

    private IData runChain(BaseService svc, IData pipeline, boolean inReinvoke, InvokeState state) throws Exception
    {
        ServiceStatus status = new ServiceStatus();
        status.setOutput(pipeline);
        Iterator<InvokeChainProcessor> it = chain.iterator();
        // Saved and restored, so a nested invoke's flag does not leak into the outer service's
        // ServiceInvoker.
        Boolean oldReinvoke = reinvoke.get();
        reinvoke.set(Boolean.valueOf(inReinvoke));
        try
        {
            it.next().process(it, svc, pipeline, status);
        }
        catch (Exception e)
        {
            // Failures are collected in the status, so a step may also report an error there
            // without throwing, and both are handled below.
            status.setException(e);
        }
        finally
        {
            reinvoke.set(oldReinvoke);
        }
        Throwable t = status.getException();
        if (t != null)
        {
            // Transient errors are not passed to ErrorManager, so a retried failure is not
            // recorded as the first error on each attempt.
            if (!(t instanceof ISRuntimeException))
                state.setFirstErrorInfo(ErrorManager.handleError(t, svc.getNSName().getFullName()), true);
            if (t instanceof Exception)
                throw (Exception) t;
            throw (Error) t;
        }
        // The output is the pipeline itself unless a step set another.
        return status.getOutput();
    }

    /**
     * The last step: runs the service, its output from the cache when the service is cached.
     */
    static class ServiceInvoker implements InvokeChainProcessor
    {
        public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException
        {
            try
            {
                // Set by runChain on this thread for this attempt.
                boolean again = Boolean.TRUE.equals(reinvoke.get());
                IData out = se.isCacheEnabled() ? CacheManager.invoke(se, pipeline, again) : se.baseInvoke(pipeline);
                // A null output means the service worked on the pipeline in place, so the pipeline
                // is the output.
                status.setOutput(out == null ? pipeline : out);
                status.setStatus(ServiceStatus.STATUS_SUCCESS);
            }
            catch (ServerException e)
            {
                // Server and runtime exceptions pass unchanged so the retry loop can tell them by
                // type; only other checked exceptions are wrapped.
                throw e;
            }
            catch (RuntimeException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new ServiceException(e);
            }
        }
    }
}
