package com.wm.driver.comm.b2b.socket;

import com.wm.io.comm.ILink;
import com.wm.util.comm.Connection;

/**
 * A connection over a socket link; its parameters name the end point at the other side.
 */
public class SocketConnection extends Connection
{
    /** Where a socket connection goes: the link's URL (host:port). */
    public static class Parms
    {
        private final String endPoint;

        Parms(String endPoint)
        {
            this.endPoint = endPoint;
        }

        public String getEndPoint()
        {
            return endPoint;
        }
    }

    private final Parms parms;

    public SocketConnection(ILink link)
    {
        super(link);
        parms = new Parms(link.getLinkInfo() == null ? null : link.getLinkInfo().getURL());
    }

    public Parms getConnectionParms()
    {
        return parms;
    }
}
