package com.wm.driver.comm.b2b.socket;

import java.net.Socket;

/**
 * Where a socket connection goes: the other end's host and port.
 */
public class ConnectionParms
{
    private final String host;
    private final int port;

    public ConnectionParms(String host, int port)
    {
        this.host = host;
        this.port = port;
    }

    ConnectionParms(Socket socket)
    {
        // Takes the peer's host name, which may need a reverse lookup, and its remote port.
        this(socket.getInetAddress().getHostName(), socket.getPort());
    }

    /** The other end as "host:port". */
    public String getEndPoint()
    {
        return host + ":" + port;
    }
}
