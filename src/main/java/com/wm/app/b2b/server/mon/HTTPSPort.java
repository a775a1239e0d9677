/*
 * Wraps a server listener as an HTTPS port for monitoring, passing it to ISPort with the HTTPS
 * listener code.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * An HTTPS port of the server.
 */
public class HTTPSPort extends ISPort
{
    HTTPSPort(ServerListenerIf sli, String version)
    {
        super(sli, ISMExceptionBundle.IS_HTTPS_LISTENER, version);
    }

    public static HTTPSPort create(ServerListenerIf sli, String version)
    {
        return new HTTPSPort(sli, version);
    }
}
