/*
 * Keeps a list of server settings in order. setFromData rebuilds the list from every IData value
 * whose key starts with "server". getAsData writes "servercount" and then server0 to serverN-1, so
 * a list it wrote reads back in the same order. add skips a server whose host and port are already
 * listed, and each find returns the first match.
 */
package com.wm.app.repov4.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;

import java.util.Vector;

/**
 * The servers of a repository cluster, in order. They are read from an IData that holds
 * "servercount" and an IData of settings for each server (see RepoServerConn).
 */
public class RepoServerConnections implements IDataPortable
{
    private Vector _conns = new Vector();

    public RepoServerConnections()
    {
    }

    public RepoServerConnections(IData servers)
    {
        setFromData(servers);
    }

    public void setFromData(IData data)
    {
        // The list is replaced rather than merged. Unlike add, it does not drop duplicates.
        _conns.removeAllElements();
        IDataCursor c = data.getCursor();
        while (c.next())
        {
            Object v = c.getValue();
            // "servercount" also starts with "server", but its value is not an IData, so it is
            // skipped and the count is never read back.
            if (v instanceof IData && c.getKey() != null && c.getKey().startsWith("server"))
                _conns.addElement(new RepoServerConn((IData) v));
        }
        c.destroy();
    }

    public IData getAsData()
    {
        IData d = RepoBasicData.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("servercount", new Integer(size()));
        for (int i = 0; i < size(); i++)
            c.insertAfter("server" + i, getConnInfo(i).getAsData());
        c.destroy();
        return d;
    }

    public synchronized int size()
    {
        return _conns.size();
    }

    public synchronized RepoServerConn getConnInfo(int i)
    {
        // An index out of range yields null rather than an exception.
        return i >= 0 && i < _conns.size() ? (RepoServerConn) _conns.elementAt(i) : null;
    }

    public synchronized void add(RepoServerConn conn)
    {
        // A second entry for the same host and port, checked with case ignored, is dropped
        // silently.
        if (find(conn) == null)
            _conns.addElement(conn);
    }

    public synchronized void remove(String hostname, int port)
    {
        RepoServerConn c = find(hostname, port);
        // Removing a server that is not listed does nothing.
        if (c != null)
            _conns.removeElement(c);
    }

    public synchronized RepoServerConn find(RepoServerConn conn)
    {
        return find(conn.getHostname(), conn.getPort());
    }

    public synchronized RepoServerConn find(String hostname, int port)
    {
        for (int i = 0; i < _conns.size(); i++)
        {
            RepoServerConn c = (RepoServerConn) _conns.elementAt(i);
            if (c.matches(hostname, port))
                return c;
        }
        return null;
    }

    /**
     * The first server in the given mode (primary or secondary).
     */
    public synchronized RepoServerConn find(int mode)
    {
        for (int i = 0; i < _conns.size(); i++)
        {
            RepoServerConn c = (RepoServerConn) _conns.elementAt(i);
            // When no server has the mode yet, for example before any mode is known, find returns
            // null.
            if (c.getServerMode() == mode)
                return c;
        }
        return null;
    }

    public synchronized String toString()
    {
        return _conns.toString();
    }
}
