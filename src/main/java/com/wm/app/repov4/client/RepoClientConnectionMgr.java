package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoServer;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoServerConn;
import com.wm.app.repov4.util.RepoServerConnections;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Hands out one shared default server for the configured connections plus one server per other
 * "host:port" string; the synchronized methods guard both fields and the cache.
 */
public class RepoClientConnectionMgr{
	/** Exception ids */
	private static String EXCP001 = "BAR.0015.0511";
	private static String EXCP002 = "BAR.0015.0510";

	/** The client connections to servers */
	private RepoServerConnections _servers = null;
	
	/** The default server connect to for operations */
	private IRepoServer _defaultServer = null;
	/**
	 * Keyed by the trimmed URL string, so "h:1" and "h :1" are cached as separate entries even
	 * though they parse to the same host.
	 */
	private Hashtable<String, IRepoServer> _activeServers = new Hashtable<String, IRepoServer>();

	
	
	
	/**
	 * gets the list of servers managed server
	 * @return RepoServerConnections the list of servers of managed servers 
	 */
	RepoServerConnections getservers() {
		return _servers;
	}

	/**
	 * sets the list of servers managed server
	 * @param servers the list of managed servers
	 */
	void setservers(RepoServerConnections servers) {
		this._servers = servers;
	}
	
	
	/**
	 * Builds the server connection list from the "servercount" and
	 * "server&lt;n&gt;.*" properties.
	 */
	public RepoClientConnectionMgr(Properties prop) throws RepositoryException {
		// A missing "servercount" yields zero servers, so no connection list is built and
		// getDefaultServer returns null; a non-numeric value throws NumberFormatException.
		int serverCnt = new Integer(prop.getProperty("servercount", "0")).intValue();

		IData value = RepoBasicData.create();
		IDataCursor cursor = value.getCursor();
		IData v = null;
		IDataCursor c = null;
		for (int i = 0; i < serverCnt; i++) {
			v = RepoBasicData.create();
			c = v.getCursor();

			// Substitute when '*' is used as the hostname
			String host = prop.getProperty("server" + i + ".hostname");
			// A missing "server<n>.hostname" makes this call throw NullPointerException, so every
			// index below servercount needs a hostname.
			if (host.equals("*")) {
				host = "localhost";
			}
			c.insertAfter("hostname", host);

			c.insertAfter("port", prop.getProperty("server" + i + ".port"));
			c.insertAfter("connthreadmin", prop.getProperty("server" + i + ".connthreadmin"));
			c.insertAfter("connthreadmax", prop.getProperty("server" + i + ".connthreadmax"));
			c.insertAfter("connbacklog", prop.getProperty("server" + i + ".connbacklog"));
			c.insertAfter("retrycount", prop.getProperty("server" + i + ".retrycount"));
			c.insertAfter("retrydelay", prop.getProperty("server" + i + ".retrydelay"));

			cursor.insertAfter("server" + i, v);
			c.destroy();
		}
		// The count is inserted before the cursor position, after the server entries have been
		// added through the same cursor.
		cursor.insertBefore("servercount", new Integer(serverCnt));

		// With zero servers _servers stays null, which makes getServer skip the default-server
		// match.
		if (serverCnt != 0)
			_servers = new RepoServerConnections(value);

		cursor.destroy();
	}

	
	/**
	 * Returns the specified default repository - non-existent, invalid
	 * or unreachable ones will throw a server exception.
	 */
	public synchronized IRepoServer getDefaultServer() throws RepositoryException {

		//If RemoteServer object is null,
		//and server connections object is defined., create a remote Server with this object.
		if (_defaultServer == null && _servers != null) {

			// Instantiate the default server as a remote server.
			_defaultServer = new RemoteRepoServer(this);
		}
		if (_defaultServer == null)
			return null;

		((RemoteRepoServer) _defaultServer).incrUsage();

		return _defaultServer;
	}

	/**
	 * Returns the specified repository - non-existent, invalid
	 * or unreachable ones will throw a server exception.  Always
	 * return a remote server.
	 */
	public synchronized IRepoServer getServer(String url) throws RepositoryException {
		// The cache key is the trimmed text, while the host token below is trimmed again on its
		// own.
		String u = url.trim();
		StringTokenizer tokens = new StringTokenizer(u, ":");

		IData v = RepoBasicData.create();
		IDataCursor c = v.getCursor();

		if (tokens.hasMoreElements()) {
			String host = ((String) tokens.nextElement()).trim();
			c.insertBefore("hostname", host);
		} else {
			// Invalid URL
			String[] args = { url };
			throw new RepositoryException(EXCP002, args,"Invalid URL \"{2}\" specified");
		}

		if (tokens.hasMoreElements()) {
			// Only the second ':' token is used; a non-numeric port throws NumberFormatException
			// and extra tokens are ignored.
			Integer i = new Integer((String) tokens.nextElement());
			c.insertBefore("port", i);
		} else {
			// Invalid URL
			String[] args = { url };
			throw new RepositoryException(EXCP002, args,"Invalid URL \"{2}\" specified");

		}
		c.destroy();
		RepoServerConn conn = new RepoServerConn(v);

		// Check to see if this server is the defined default server
		if (_servers != null && _servers.find(conn) != null) {
			if (_defaultServer == null) 
				_defaultServer = new RemoteRepoServer(this);

			((RemoteRepoServer) _defaultServer).incrUsage();
			return _defaultServer;
		}

		// Each caller counts one usage, of a cached server as of a new one, so closeServerConn
		// runs only after the last of them logs off.
		IRepoServer server = _activeServers.get(u);
		// Remote server is not on list, create it
		if (server == null) {
			server = new RemoteRepoServer(this, conn);
			// closeServerConn finds the cache entry by this URL
			((RemoteRepoServer) server).setUrl(u);

			_activeServers.put(u, server);
		}
		((RemoteRepoServer) server).incrUsage();

		return server;
	}

	public synchronized void closeServerConn(IRepoServer server){
		// The default server is never closed here; other servers are removed from the cache by
		// their own URL before being closed.
		if (_defaultServer != server && server != null){
	
			if (_activeServers != null && ((RemoteRepoServer) server).getUrl() != null)
				_activeServers.remove(((RemoteRepoServer) server).getUrl());
			((RemoteRepoServer) server).close();
		}
	}
}
