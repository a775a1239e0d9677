/*
 * A socket-listener port whose description text comes from the socket-listener bundle key.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;

/**
 * A socket port of the server.
 */
public class SocketPort extends ISPort
{
    SocketPort(String key, String pkg, String protocol, int port, IData props, String version)
    {
        super(key, pkg, protocol, port, props, ISMExceptionBundle.IS_SOCKET_LISTENER, version);
    }

    public static SocketPort create(String key, String pkg, IData props, String version)
    {
        // Protocol and port number are looked up again by key; if the listener is gone, the
        // protocol is null and the port number is -1.
        ServerListenerIf sli = ListenerAdmin.getListener(key);
        return new SocketPort(key, pkg, sli == null ? null : sli.getProtocol(), sli == null ? -1 : sli.getPort(), props,
                        version);
    }
}
