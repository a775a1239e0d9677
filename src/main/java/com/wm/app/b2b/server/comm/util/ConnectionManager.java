package com.wm.app.b2b.server.comm.util;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The open connections of one kind (REMOTE: the internal servers registered with this reverse
 * invoke proxy), as the connections are added and removed.
 */
public class ConnectionManager
{
    private final String name;
    private final Vector connections = new Vector();

    ConnectionManager(String name)
    {
        this.name = name;
    }

    public void addConnection(Object connection)
    {
        connections.addElement(connection);
    }

    public boolean removeConnection(Object connection)
    {
        return connections.removeElement(connection);
    }

    public int getCurrentSize()
    {
        return connections.size();
    }

    /** The connections now (a copy: later changes do not show in it). */
    public Enumeration getConnectionList()
    {
        return ((Vector) connections.clone()).elements();
    }
}
