package com.wm.app.repov4;

import com.wm.app.repov4.client.RepoClientConnectionMgr;
import com.wm.app.repov4.client.Repository;

import java.util.Properties;

/**
 * Makes the repository handles of a client. A client built on a server in this process logs on
 * to it; otherwise it reaches servers over the network, the ones its settings name (servercount,
 * server<i>.hostname, server<i>.port ...) or the one a "host:port" URL names.
 */
public class RepoClient
{
    private static String EXCP001 = "BAR.0015.0512";

    private IRepoServer _localServer = null;
    private RepoClientConnectionMgr _connMgr = null;

    public RepoClient(Properties props) throws RepositoryException
    {
        this(null, props);
    }

    /**
     * With a local server the props are ignored and no connection manager is made, so
     * closeServerConn then does nothing.
     */
    public RepoClient(IRepoServer localServer, Properties props) throws RepositoryException
    {
        _localServer = localServer;
        // Null props count as empty settings.
        if (_localServer == null)
            _connMgr = new RepoClientConnectionMgr(props != null ? props : new Properties());
    }

    /**
     * A new repository handle, not yet logged on.
     */
    public IRepository create()
    {
        return new Repository(this);
    }

    /**
     * The server a logon URL names: the server in this process when there is one, the default
     * server for an empty URL, else the server at "host:port".
     */
    public IRepoServer getRepoServer(String url) throws RepositoryException
    {
        // The local server wins for every URL, even a "host:port" one.
        if (_localServer != null)
            return _localServer;
        IRepoServer server;
        // A URL of only blanks counts as empty and picks the default server.
        if (url == null || url.trim().length() == 0)
            server = _connMgr.getDefaultServer();
        else
            server = _connMgr.getServer(url);
        if (server == null)
            throw new RepositoryException(EXCP001, new String[] { url }, "No repository server configured for \"{2}\"");
        return server;
    }

    /**
     * Closes the connection to a server the client no longer uses.
     */
    public void closeServerConn(IRepoServer server)
    {
        if (_connMgr != null)
            _connMgr.closeServerConn(server);
    }
}
