package com.wm.app.b2b.server.comm.util;

import java.util.Hashtable;

/**
 * The connection managers of the server, one per kind, made when first asked for.
 */
public class ConnectionManagerFactory
{
    private static final Hashtable managers = new Hashtable();

    private ConnectionManagerFactory()
    {
    }

    public static synchronized ConnectionManager getConnectionManager(String name)
    {
        ConnectionManager cm = (ConnectionManager) managers.get(name);
        if (cm == null) {
            cm = new ConnectionManager(name);
            managers.put(name, cm);
        }
        return cm;
    }
}
