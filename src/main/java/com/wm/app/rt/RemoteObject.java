package com.wm.app.rt;

import com.wm.data.IDataCursor;
import com.wm.util.comm.Connection;

import java.util.Hashtable;

/**
 * The base of the two sides of remote objects. Each connection has a cache of its own: the servers
 * of the interfaces called over it, by interface.
 */
public class RemoteObject
{
    /**
     * Keyed by Connection. An entry, and the connection it holds, stays until
     * _removeConnectionCache is called for it.
     */
    private static final Hashtable connectionCaches = new Hashtable();

    /**
     * The cache of a connection, made on first use.
     */
    public static Hashtable _getConnectionCache(Connection conn)
    {
        // Check and put happen under one lock, so concurrent callers get the same table for one
        // connection.
        synchronized (connectionCaches)
        {
            Hashtable h = (Hashtable) connectionCaches.get(conn);
            if (h == null)
            {
                h = new Hashtable();
                connectionCaches.put(conn, h);
            }
            return h;
        }
    }

    public static void _removeConnectionCache(Connection conn)
    {
        synchronized (connectionCaches)
        {
            connectionCaches.remove(conn);
        }
    }

    /**
     * The string under the key, or null.
     */
    protected static String _getString(IDataCursor dc, String key)
    {
        // Only the first entry under the key is read. A missing key and a null value both give
        // null.
        if (dc.first(key))
        {
            Object o = dc.getValue();
            return o == null ? null : o.toString();
        }
        return null;
    }
}
