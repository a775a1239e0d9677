/*
 * Builds an e-mail port for monitoring from the listener registered under key. create looks the
 * listener up in ListenerAdmin and passes its protocol and port, with the e-mail listener code, to
 * ISPort. When none is registered, protocol is null and port is -1.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;

/**
 * An e-mail port of the server (it reads a mail box).
 */
public class EMailPort extends ISPort
{
    EMailPort(String key, String pkg, String protocol, int port, IData props, String version)
    {
        super(key, pkg, protocol, port, props, ISMExceptionBundle.IS_EMAIL_LISTENER, version);
    }

    public static EMailPort create(String key, String pkg, IData props, String version)
    {
        ServerListenerIf sli = ListenerAdmin.getListener(key);
        return new EMailPort(key, pkg, sli == null ? null : sli.getProtocol(), sli == null ? -1 : sli.getPort(), props,
                        version);
    }
}
