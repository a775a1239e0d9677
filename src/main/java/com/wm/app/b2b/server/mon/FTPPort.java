/*
 * Builds an FTP port for monitoring. create finds the listener registered under key through
 * ListenerAdmin and hands its protocol and port to ISPort with the FTP listener code, or null and
 * -1 when there is none.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;

/**
 * An FTP port of the server.
 */
public class FTPPort extends ISPort
{
    FTPPort(String key, String pkg, String protocol, int port, IData props, String version)
    {
        super(key, pkg, protocol, port, props, ISMExceptionBundle.IS_FTP_LISTENER, version);
    }

    public static FTPPort create(String key, String pkg, IData props, String version)
    {
        ServerListenerIf sli = ListenerAdmin.getListener(key);
        return new FTPPort(key, pkg, sli == null ? null : sli.getProtocol(), sli == null ? -1 : sli.getPort(), props,
                        version);
    }
}
