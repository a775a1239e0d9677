package com.wm.app.b2b.server.comm.util;

import java.util.Hashtable;

/**
 * The connection managers of the server, one per kind of connection, made on first use.
 */
public class ConnectionManagerFactory
{
    private static final Hashtable<String, ConnectionManager> gManagers = new Hashtable<String, ConnectionManager>();

    /**
     * Synchronized so that two first callers for a type share one manager; managers are never
     * removed.
     */
    public static synchronized ConnectionManager getConnectionManager(String type)
    {
        ConnectionManager m = gManagers.get(type);
        if (m == null) {
            m = new ConnectionManager(type);
            gManagers.put(type, m);
        }
        return m;
    }
}
