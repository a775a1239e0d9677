package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

/**
 * What a Java service calls on the server: invoking another service through the invoke path,
 * and the session and user it runs for.
 */
public class Service
{
    /**
     * Runs the service on the input (changed in place, as services do) and gives its output.
     */
    public static IData doInvoke(NSName name, IData input) throws Exception
    {
        // Passes false for inReinvoke, so this is always a first invoke through the invoke
        // manager's chain.
        return ServiceManager.invoke(name, input, false);
    }

    /** Runs the service ifc:svc. */
    public static IData doInvoke(String ifc, String svc, IData input) throws Exception
    {
        return doInvoke(NSName.create(ifc, svc), input);
    }

    public static Session getSession()
    {
        return InvokeState.getCurrentSession();
    }

    public static User getUser()
    {
        return InvokeState.getCurrentUser();
    }

    /** The values a client is sent for the error, to give as a service's output. */
    public static Values throwError(Throwable t)
    {
        // This does not throw: it returns the error values, which the caller gives back as its
        // output.
        return ErrorManager.handleError(t);
    }
}
