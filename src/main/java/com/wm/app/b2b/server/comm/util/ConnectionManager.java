package com.wm.app.b2b.server.comm.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The open client connections of one kind (such as "REMOTE", the connections to the remote
 * servers of config/remote.cnf): added when opened, removed when closed.
 */
public class ConnectionManager
{
    private final String type;
    /**
     * Vector synchronizes each add and remove, so connections can open and close on different
     * threads.
     */
    private final Vector<Object> connections = new Vector<Object>();

    ConnectionManager(String type)
    {
        this.type = type;
    }

    public String getType()
    {
        return type;
    }

    public void addConnection(Object connection)
    {
        connections.addElement(connection);
    }

    public boolean removeConnection(Object connection)
    {
        return connections.removeElement(connection);
    }

    /** The number of open connections. */
    public int getCurrentSize()
    {
        return connections.size();
    }

    /** The open connections, as they are now. */
    public Enumeration getConnectionList()
    {
        // Enumerates a copy, so connections opened or closed meanwhile do not disturb the caller.
        return ((Vector) connections.clone()).elements();
    }
}
