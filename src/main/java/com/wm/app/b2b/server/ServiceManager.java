/*
 * Static entry points that forward service calls to the default InvokeManager, by service object
 * or by namespace name, with IData or Values pipelines; ACL checks and error handling forward to
 * ACLManager and ErrorManager. init is synchronized and guarded, so repeated calls initialize the
 * invoke manager only once.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * Invokes services for the server's own callers, through the invoke manager's chain.
 */
public class ServiceManager
{
    /**
     * Set only after InvokeManager.init returns, so an init that throws leaves it false and a
     * later init call tries again.
     */
    static boolean running;

    public static synchronized void init()
    {
        if (running)
            return;
        InvokeManager.init();
        running = true;
        JournalLogger.logInfo(10, 25);
    }

    public static IData invoke(BaseService svc, IData pipeline, boolean inReinvoke) throws Exception
    {
        return InvokeManager.getDefault().invoke(svc, pipeline, inReinvoke);
    }

    public static Values invoke(BaseService svc, Values pipeline, boolean inReinvoke) throws Exception
    {
        // The Values overloads hand the pipeline on as IData and wrap the result with Values.use,
        // so callers keep working with Values.
        return Values.use(InvokeManager.getDefault().invoke(svc, (IData) pipeline, inReinvoke));
    }

    public static IData invoke(NSName name, IData pipeline, boolean inReinvoke) throws Exception
    {
        return InvokeManager.getDefault().invoke(name, pipeline, inReinvoke);
    }

    public static Values invoke(NSName name, Values pipeline, boolean inReinvoke) throws Exception
    {
        return Values.use(InvokeManager.getDefault().invoke(name, (IData) pipeline, inReinvoke));
    }

    /** Whether the user may run the service by its ACL. */
    public static boolean permitInvoke(User user, NSService svc)
    {
        return ACLManager.permitInvoke(user, svc);
    }

    public static Values handleError(Throwable t)
    {
        return ErrorManager.handleError(t);
    }

    public static Values handleError(Throwable t, String service)
    {
        return ErrorManager.handleError(t, service);
    }
}
