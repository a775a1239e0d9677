package com.wm.app.b2b.server.mon.filter;

/**
 * The filter the monitoring event manager keeps for service exception events; one per server.
 */
public class ServiceExceptionFilter
{
    static ServiceExceptionFilter gInstance;

    /**
     * Package-private so create is the only way to get one outside this package.
     */
    ServiceExceptionFilter()
    {
    }

    /**
     * Returns the same filter on every call.
     */
    public static synchronized ServiceExceptionFilter create()
    {
        if (gInstance == null) {
            gInstance = new ServiceExceptionFilter();
        }
        return gInstance;
    }
}
