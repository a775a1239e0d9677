/*
 * Wraps a server listener as an HTTP port for monitoring, passing it to ISPort with the HTTP
 * listener code.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
 * An HTTP port of the server.
 */
public class HTTPPort extends ISPort
{
    HTTPPort(ServerListenerIf sli, String version)
    {
        super(sli, ISMExceptionBundle.IS_HTTP_LISTENER, version);
    }

    public static HTTPPort create(ServerListenerIf sli, String version)
    {
        return new HTTPPort(sli, version);
    }
}
