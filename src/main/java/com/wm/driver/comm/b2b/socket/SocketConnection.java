package com.wm.driver.comm.b2b.socket;

import com.wm.util.comm.Connection;

import java.io.IOException;
import java.net.Socket;

/**
 * A connection over a socket, made on an accepted socket or by connecting to host and port.
 * Its messages go as WmMessages; see Connection for handlers and replies.
 */
public class SocketConnection extends Connection
{
    public SocketConnection(Socket socket) throws IOException
    {
        super(new SocketLink(socket));
    }

    public SocketConnection(String host, int port) throws IOException
    {
        // Connects at once; a failure to connect throws IOException here.
        this(new Socket(host, port));
    }

    /** Where the connection goes. */
    public ConnectionParms getConnectionParms()
    {
        // Both constructors make a SocketLink, which this cast relies on.
        return ((SocketLink) getLink()).getConnectionParms();
    }
}
