/*
 * Fills its fields from settings with setFromData and writes them back with getAsData. getAsData
 * also emits guid, mode and active, so a round trip keeps what is known of the server. The open
 * link and the remote repository are transient and change only through their setters, and reset
 * clears them along with mode and active. Identity is host, with case ignored, plus port, so
 * matches, equals and hashCode agree and two entries that differ only in other settings count as
 * one server.
 */
package com.wm.app.repov4.util;

import com.wm.app.repov4.comm.RepoConnection;
import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;

/**
 * The connection settings of one repository server of a cluster (host, port, the bounds of its
 * connection threads, the retries of a connect) and what is known of it: its id, whether it is the
 * primary, and the link to it when one is open. The settings travel as an IData with the keys
 * hostname, port, connthreadmin, connthreadmax, connbacklog, retrycount and retrydelay.
 */
public class RepoServerConn implements IDataPortable
{
    /**
     * These defaults stay in force for any key that the settings leave out.
     */
    private String _hostname = "localhost";
    private int _port = 0;
    private int _minThreads = 10;
    private int _maxThreads = 100;
    private int _backlog = 200;
    private int _retry = 3;
    private int _delay = 500;
    private String _guid = null;
    /**
     * toString reads 1 as primary and 2 as secondary, and any other value, including the default
     * 0, as unknown.
     */
    private int _mode = 0;
    private boolean _active = false;
    /**
     * This field and the one below are transient, and getAsData never writes them, so the link
     * never travels with the settings.
     */
    private transient RepoConnection _link = null;
    private transient IRemoteRepoServer _repository = null;

    public RepoServerConn()
    {
    }

    public RepoServerConn(IData settings)
    {
        setFromData(settings);
    }

    /**
     * A Number is truncated by intValue, so 2.9 gives 2. Any other non-null value is trimmed and
     * parsed, so " 8080 " gives 8080. When a value is null or cannot be parsed, the default comes
     * back; callers pass the field's current value as that default, so a bad entry leaves the
     * field unchanged.
     */
    private static int intValue(Object o, int dflt)
    {
        if (o instanceof Number)
            return ((Number) o).intValue();
        if (o != null)
        {
            try
            {
                return Integer.parseInt(o.toString().trim());
            }
            catch (NumberFormatException e)
            {
            }
        }
        return dflt;
    }

    public void setFromData(IData data)
    {
        IDataCursor c = data.getCursor();
        // Keys it does not know are skipped. If a key repeats, the later value wins.
        while (c.next())
        {
            String k = c.getKey();
            Object v = c.getValue();
            // A null hostname is ignored. A value of any other type is stored through toString.
            if ("hostname".equals(k) && v != null)
                _hostname = v.toString().trim();
            else if ("port".equals(k))
                _port = intValue(v, _port);
            else if ("connthreadmin".equals(k))
                _minThreads = intValue(v, _minThreads);
            else if ("connthreadmax".equals(k))
                _maxThreads = intValue(v, _maxThreads);
            else if ("connbacklog".equals(k))
                _backlog = intValue(v, _backlog);
            else if ("retrycount".equals(k))
                _retry = intValue(v, _retry);
            else if ("retrydelay".equals(k))
                _delay = intValue(v, _delay);
            else if ("guid".equals(k))
                _guid = (String) v;
            else if ("mode".equals(k))
                _mode = intValue(v, _mode);
            else if ("active".equals(k))
                _active = Boolean.TRUE.equals(v);
        }
        // The cursor is released only after the whole IData has been read.
        c.destroy();
    }

    public IData getAsData()
    {
        IData d = RepoBasicData.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("hostname", _hostname);
        c.insertAfter("port", new Integer(_port));
        c.insertAfter("connthreadmin", new Integer(_minThreads));
        c.insertAfter("connthreadmax", new Integer(_maxThreads));
        c.insertAfter("connbacklog", new Integer(_backlog));
        c.insertAfter("retrycount", new Integer(_retry));
        c.insertAfter("retrydelay", new Integer(_delay));
        // guid may be null, and a null guid is written as it is.
        c.insertAfter("guid", _guid);
        c.insertAfter("mode", new Integer(_mode));
        // In setFromData, only the Boolean TRUE object turns active on. Any other value, the
        // string "true" among them, reads as false.
        c.insertAfter("active", _active ? Boolean.TRUE : Boolean.FALSE);
        c.destroy();
        return d;
    }

    public String getHostname()
    {
        return _hostname;
    }

    public int getPort()
    {
        return _port;
    }

    public int getMinThreads()
    {
        return _minThreads;
    }

    public int getMaxThreads()
    {
        return _maxThreads;
    }

    public int getBacklog()
    {
        return _backlog;
    }

    public int getRetry()
    {
        return _retry;
    }

    public int getDelay()
    {
        return _delay;
    }

    public String getServerGuid()
    {
        return _guid;
    }

    public void setServerGuid(String guid)
    {
        _guid = guid;
    }

    public int getServerMode()
    {
        return _mode;
    }

    public void setServerMode(int mode)
    {
        _mode = mode;
    }

    public boolean getServerActive()
    {
        return _active;
    }

    public void setServerActive(boolean active)
    {
        _active = active;
    }

    public RepoConnection getRemoteLink()
    {
        return _link;
    }

    public void setRemoteLink(RepoConnection link)
    {
        _link = link;
    }

    public IRemoteRepoServer getRemoteRepository()
    {
        return _repository;
    }

    public void setRemoteRepository(IRemoteRepoServer repository)
    {
        _repository = repository;
    }

    /**
     * Forgets the link and what was known of the server.
     */
    public void reset()
    {
        // Host, port, thread and retry settings and the guid survive the reset.
        _link = null;
        _repository = null;
        _active = false;
        _mode = 0;
    }

    /**
     * Whether this names the given host and port.
     */
    public boolean matches(String hostname, int port)
    {
        // A null hostname never matches. With case ignored, "Repo1" on port 4000 matches "repo1"
        // on port 4000.
        return _port == port && _hostname != null && _hostname.equalsIgnoreCase(hostname);
    }

    public boolean equals(Object o)
    {
        return o instanceof RepoServerConn && matches(((RepoServerConn) o)._hostname, ((RepoServerConn) o)._port);
    }

    public int hashCode()
    {
        // The name is lowercased so that names that differ only in case, which matches counts as
        // equal, hash alike.
        return (_hostname == null ? 0 : _hostname.toLowerCase(java.util.Locale.ROOT).hashCode()) ^ _port;
    }

    public String toString()
    {
        // A primary that is active prints as db1:4000(primary, active), and a mode of 0 prints as
        // db1:4000(unknown).
        return _hostname + ":" + _port + "(" + (_mode == 1 ? "primary" : _mode == 2 ? "secondary" : "unknown")
                + (_active ? ", active" : "") + ")";
    }
}
