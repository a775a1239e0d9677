package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;

import org.apache.axis2.AxisFault;

/** Makes the stack's faults with the texts of WebServiceStackExceptionBundle. */
public class AxisFaultBuilder
{
    /** The fault of a failure, with its text. */
    public static AxisFault makeFault(Throwable cause)
    {
        return AxisFault.makeFault(cause);
    }

    public static AxisFault makeFault(String bundleKey, Object... substitutions)
    {
        // A fault with no cause.
        return makeFault(null, bundleKey, substitutions);
    }

    public static AxisFault makeFault(Throwable cause, String bundleKey, Object... substitutions)
    {
        // The ServiceException only formats the bundle's text. The fault carries that localized
        // text and the cause, which may be null.
        ServiceException se = new ServiceException(WebServiceStackExceptionBundle.class, bundleKey, "", cause,
                substitutions);
        return new AxisFault(se.getLocalizedMessage(), cause);
    }
}
