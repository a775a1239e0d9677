package com.wm.app.repov4.server;

import com.wm.app.repov4.IRepoDataInit;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.comm.RepoConnection;
import com.wm.app.repov4.comm.RepoSocketLinkFactory;
import com.wm.app.repov4.comm.RepoSocketLinkServer;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServer;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerData;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerQueue;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerSession;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerSharedCursor;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerValueReference;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServer;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServerData;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServerQueue;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServerSession;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServerSharedCursor;
import com.wm.app.repov4.server.stubs.S_IRemoteRepoServerValueReference;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoServerConn;
import com.wm.app.repov4.util.RepoServerConnections;
import com.wm.app.rt.IRemoteObject;
import com.wm.app.rt.RemoteObjectServer;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.txn.TransactionException;
import com.wm.util.comm.Connection;
import com.wm.util.comm.LinkParameters;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.text.UUID;

import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Implements services to provide access to the remote repository server.
 * 
 * @see RepoServer for base class
 * 
 */
public class RemoteRepoServerImpl extends RepoServer implements IRemoteRepoServer, IRemoteObject{

    /**
     * Message ids handed to RepositoryException; the text passed with each is only the fallback
     * description.
     */
    private static String EXCP001 = "BAR.0016.0600";
    private static String EXCP002 = "BAR.0016.0601";
    private static String EXCP004 = "BAR.0016.0603";
    private static String EXCP005 = "BAR.0016.0604";
    private static String EXCP006 = "BAR.0016.0605";
    private static String EXCP007 = "BAR.0018.0900";
    
    
	/**
	 * Server modes stored on each RepoServerConn. Every node starts as SECONDARY, and at most one
	 * should end as PRIMARY after a vote.
	 */
	private final int SECONDARY = 2;
	private final int PRIMARY = 1;
	
	private boolean _requestRevote = false;
	private String _hostname = null;
	private int _port = 0;
	private int _retrycount = 3;
	private int _retrydelay = 500;
	private int _connthreadmin = 10;
	private int _connthreadmax = 100;
	private RepoServerConn _current = null;
	private RepoServerConnections _activeConns = null;
	private RepoSocketListener _listenerThread = null;
	private String _uuid = UUID.generate();
	/**
	 * Created latched, so getSession and isPrimaryServer block in semWait until initialization or
	 * a renegotiation calls semPost.
	 */
	private LatchedSemaphore _latch = new LatchedSemaphore(true);

    public static final String REPOSITORY_HOSTNAME = "hostname";
    public static final String REPOSITORY_PORT = "port";
    public static final String REPOSITORY_RETRY_COUNT = "retrycount";
    public static final String REPOSITORY_RETRY_DELAY = "retrydelay";
    public static final String REPOSITORY_SERVER_CLUSTER = "servers";
    public static final String REPOSITORY_CONN_THREAD_MIN = "connthreadmin";
    public static final String REPOSITORY_CONN_THREAD_MAX = "connthreadmax";
    public static final String REPOSITORY_CONN_BACKLOG = "connbacklog";
    
    /**
     * Modes for activeServersRequest, which sends the matching call to every other node.
     */
    private static final int STATUS = 1;
    private static final int REVOTE = 2;
    private static final int REFRESH = 3;
    
	
	/**
	 * init the repository class, calls the super class
	 * 
	 * @param store
	 * @param prop
	 * @throws RepositoryException
	 */
	public RemoteRepoServerImpl(IRepoDataInit store, Properties prop) throws RepositoryException
	{
		// The super class must run first, since _prop and _td used below come from it.
		super(store, prop);
		
		//
		// Register all remote services for client, server, and IRemoteObject interface
		//
		S_IRemoteRepoServer.registerServer();
		// Stubs are registered before the listener thread starts, so the first incoming connection
		// can already be dispatched to this object.
		S_IRemoteRepoServerData.registerServer();
		S_IRemoteRepoServerDirectory.registerServer();
	    S_IRemoteRepoServerQueue.registerServer();
	    S_IRemoteRepoServerSharedCursor.registerServer();
	    S_IRemoteRepoServerSession.registerServer();
	    S_IRemoteRepoServerValueReference.registerServer();

	    C_IRemoteRepoServer.registerClient();
	    C_IRemoteRepoServerData.registerClient();
	    C_IRemoteRepoServerDirectory.registerClient();
	    C_IRemoteRepoServerQueue.registerClient();
	    C_IRemoteRepoServerSharedCursor.registerClient();
	    C_IRemoteRepoServerSession.registerClient();
	    C_IRemoteRepoServerValueReference.registerClient();
		
		// init the parameters related to connection specific configs
		initRemoteParms();
		
		initRemoteRepositoryServer();

		// disable the encode cache when the repository is shared out of process
		if(isShareOutProc()){
			// With the repository shared out of process, cached encodings are switched off.
			super._td.disableEncodeCache();
		}
		return;
	}
	
	
	/**
	 * gets a unique Id for the object
	 * 
	 */
	public String getObjectId()
	{
		// Generated once per instance. It doubles as the server guid used in the primary vote,
		// where the lowest guid wins.
		return _uuid;
	}
	
	
	/**
	 * Overrides the super class to handle server state nuances related to remote servers
	 * 
	 * @throws RepositoryException
	 */
    protected void checkServerState()	throws RepositoryException
	{
    	// if not primary, this request cannot be handled
		engineWait();
		// Only the primary serves repository requests. engineWait runs first so the mode check
		// sees the state left by initialization.
		if(_current.getServerMode() != PRIMARY){
			throw new RepositoryException(EXCP006, null, "Internal Error, Repository server is not the primary server");
		}
		
		// all other cases, let the super class handle
		super.checkServerState();
	}
	
	
	/*
	 * retrieves all connection specific configuration for remote server instances.
	 */
	public void initRemoteParms()
	{
		// Builds the cluster table. For example, servers="a, b" yields server0 from
		// a.hostname/a.port, server1 from b.*, then server2 for this node, with servercount=3.
		int idx = 0;
		IData v = null;
		IDataCursor c = null;
		IData value = null;
		IDataCursor cursor = null;
		
		// current server info
		_connthreadmin = new Integer(_prop.getProperty(REPOSITORY_CONN_THREAD_MIN, "10")).intValue();
		_connthreadmax = new Integer(_prop.getProperty(REPOSITORY_CONN_THREAD_MAX, "100")).intValue();
		_retrycount = new Integer(_prop.getProperty(REPOSITORY_RETRY_COUNT, "3")).intValue();
		_retrydelay = new Integer(_prop.getProperty(REPOSITORY_RETRY_DELAY, "500")).intValue();
		_hostname = _prop.getProperty(REPOSITORY_HOSTNAME, "localhost");
		_port = new Integer(_prop.getProperty(REPOSITORY_PORT, "7777")).intValue();

		// parse the cluster servers, if not present, then local server is the only server
		String serverlist = _prop.getProperty(REPOSITORY_SERVER_CLUSTER, "");
		// An empty "servers" property leaves the local node as the only entry.
		if(serverlist.length() > 0){
			serverlist = serverlist.trim();
			StringTokenizer tokens = new StringTokenizer(serverlist, ",");
			value = RepoBasicData.create();
			cursor = value.getCursor();
			
			while(tokens.hasMoreElements()){
				v = RepoBasicData.create();
				c = v.getCursor();
				String server = (String)tokens.nextElement();
				server = server.trim();
				
				c.insertBefore(REPOSITORY_HOSTNAME, _prop.getProperty(new String(server + "." + REPOSITORY_HOSTNAME), "localhost").trim());
				// A missing "<name>.port" becomes 0, and lookupServer then leaves the port out of
				// the URL.
				c.insertBefore(REPOSITORY_PORT, new Integer(_prop.getProperty(new String(server + "." + REPOSITORY_PORT), "0")));
				cursor.insertBefore("server"+idx++, v);
				c.destroy();
			}
		}
		
		// if no cluster list specified, local server is only server
		if(value == null){
			value = RepoBasicData.create();
			cursor = value.getCursor();
		}
		
		// add local server connection info
		v = RepoBasicData.create();
		c = v.getCursor();
		c.insertBefore(REPOSITORY_HOSTNAME, _hostname);
		c.insertBefore(REPOSITORY_PORT, new Integer(_port));
		cursor.insertBefore("server"+idx++, v);
		c.destroy();
		// idx has been advanced past the local entry, so the count includes it.
		cursor.insertBefore("servercount", new Integer(idx));
		
		// populate connection queue
		_activeConns = new RepoServerConnections(value);		
		cursor.destroy();

		return;
	}

	
	/**
	 * This the remote Repository Server init routine, it locates the other engines 
	 * and determines the primary. If the server is primary, it will also do a full
	 * reload of the cache. It also start the remote repository listener thread.
	 *  
	 * @throws RepositoryException
	 */
	void initRemoteRepositoryServer()
		throws RepositoryException
	{
		if(RepoServer.hasListener(9)){
			String o[] = { "initRemoteRepositoryServer()", "entered", "remote Repo engine ref="+this.hashCode()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		try{
			// get current server connection info			
			_current = _activeConns.find(_hostname, _port);
			// Without a matching local entry the node cannot take part in the cluster, so
			// initialization stops here.
			if(_current == null){
				throw new RepositoryException(EXCP001, null, "Internal Error, local server connection config invalid"); 
			}
			else{
				_current.setServerGuid(_uuid);
				// A node always joins as SECONDARY. Only negoiatePrimaryServer may promote it.
				_current.setServerMode(SECONDARY);
				_current.setServerActive(true);
			}
			
			//
			// start a listener thread for remote connections at current server
			//
			_listenerThread = new RepoSocketListener(_current, this);
			// The listener is started before negotiating, because other nodes may call back into
			// this one while the vote is in progress.
			_listenerThread.start();
			
			// allow listener to get started
			Thread.sleep(500);
			
			//
			// ask the other nodes for their state, and determine primary
			//
			negoiatePrimaryServer();
			// Posted on both the success and the failure path, so callers waiting on the latch are
			// released either way.
			_latch.semPost();
		}
		catch(Exception e){
			_latch.semPost();
			String o[] = { "initRemoteRepositoryServer()", "exception", getExceptMsg(e) };
			RepoServer.log(new MessageObject(1, 8, "00008", o));
			
			// This transaction id is mapped to a deadlock exception so callers can tell it apart
			// from other failures.
			if(e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008")){
				throw new RepositoryDeadlockException(e);
			}
			else if(e instanceof RepositoryException){
				// Rethrown as the same RepositoryException; fillInStackTrace resets its trace to
				// this point.
				throw (RepositoryException)e.fillInStackTrace();
			}
			else{		
				RepositoryException re = new RepositoryException(EXCP002, e); 
				throw re;
			}
		}
		
		if(RepoServer.hasListener(9)){
			String o[] = { "initRemoteRepositoryServer()", "exit", "remote Repo Server cluster="+ _activeConns.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
	}
	
	
	/**
	 * Negotiate the primary server with other instances
	 * 
	 * @throws RepositoryException
	 */
	private void negoiatePrimaryServer()
		throws RepositoryException
	{
		if(RepoServer.hasListener(9)){
			String o[] = { "negoiatePrimaryServer()", "entered", "remote Repo engine ref="+this.hashCode()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		try{
			// get the list of active servers and their status
			activeServersRequest(STATUS);
			
			//
			// only one server exists, it becomes primary
			//
			if(_activeConns.size() == 1){
				// A one-entry table means this node is alone, so no vote is needed.
				_current.setServerMode(PRIMARY);
			}
			else if(_activeConns.find(PRIMARY) == null){
				// still no primary, hold election
				voteForPrimary();				
			}
			
			// if server is primary, then preload the cache
			if(_current.getServerMode() == PRIMARY){
				// Only the primary preloads the cache.
				init();
			}
			
			// refresh all nodes with primary info
			activeServersRequest(REFRESH);
			if(RepoServer.hasListener(9)){
				String o[] = { "negoiatePrimaryServer()", "active servers=", _activeConns.toString()};
				RepoServer.log(new MessageObject(1, 9, "00009", o));
			}
		}
		catch(Exception e){
			String o[] = { "negoiatePrimaryServer()", "exception", getExceptMsg(e) };
			RepoServer.log(new MessageObject(1, 8, "00008", o));
			e.printStackTrace();
			
			if(e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008")){
				throw new RepositoryDeadlockException(e);
			}
			else if(e instanceof RepositoryException){
				throw (RepositoryException)e.fillInStackTrace();
			}
			else{		
				RepositoryException re = new RepositoryException(EXCP002, e); 
				throw re;
			}
		}
		if(RepoServer.hasListener(9)){
			String o[] = { "negoiatePrimaryServer()", "exit", "remote Repo Server cluster="+ _activeConns.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
	}
	
	
	/**
	 * request the status on the active nodes in the cluster
	 * 
	 * @throws RepositoryException
	 */
	private void activeServersRequest(int mode)
		throws RepositoryException
	{
		IRemoteRepoServer remoteRepository = null;
		RepoServerConn conn = null;
		RepoServerConn state = null;
		
		if(RepoServer.hasListener(9)){
			String o[] = { "activeServersRequest()", "entered", "list of servers="+ _activeConns.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		
		//
		// ask all the nodes that are active for their state
		//
		int size = _activeConns.size();
		if(RepoServer.hasListener(9)){
			String o[] = { "activeServersRequest()", ": mode ="+ getRequestMode(mode), ", server info before="+_activeConns.toString() };
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		
		for(int i = 0; i < size; i++){
			try{
				conn = _activeConns.getConnInfo(i);
				// This node is skipped; it is never contacted over the network.
				if(conn != null && !conn.equals(_current)){
					remoteRepository = conn.getRemoteRepository();
					if(remoteRepository == null){
						// A connection is opened lazily, the first time the peer is needed.
						lookupServer(conn);
						remoteRepository = conn.getRemoteRepository();						
					}
					
					// ping remote service to test if connection is alive
					remoteRepository.isAlive();
					if(mode == STATUS){
						state = remoteRepository.getServerConnInfo();
						conn.setServerActive(state.getServerActive());
						conn.setServerGuid(state.getServerGuid());
						conn.setServerMode(state.getServerMode());
					}
					else if(mode == REVOTE){
						remoteRepository.renegotiatePrimary();
					}
					else if(mode == REFRESH){
						remoteRepository.notifyRefreshCache();
					}
				}
			}
			catch(Exception e){
				// A failure affects only that peer. Its link is dropped and its entry reset, and
				// the loop goes on with the next node.
				if(RepoServer.hasListener(8)){
					String o[] = { "activeServersRequest()", "exception", conn.toString() + "," + getExceptMsg(e) };
					RepoServer.log(new MessageObject(1, 9, "00008", o));
				}
				try{
					RepoConnection c = conn.getRemoteLink();
					if(c != null){
						c.disconnect();
					}
				}
				catch(Exception ee){ 
					// don't care what happened here, just trying to cleanup the connection
				}
				
				// After reset, the next request reconnects through lookupServer.
				conn.reset();
			}
		}
		
		if(RepoServer.hasListener(9)){
			String o[] = { "activeServersRequest()", "exit", "cluster info = "+ _activeConns.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}

		if(RepoServer.hasListener(9)){
			String o[] = { "activeServersRequest()", "mode ="+ getRequestMode(mode), "server info after="+_activeConns.toString() };
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
	}
	
	
	/**
	 * Used only to label log output.
	 */
	private String getRequestMode(int mode)
	{
		if(mode == STATUS) return "STATUS";
		if(mode == REVOTE) return "REVOTE";
		if(mode == REFRESH) return "REFRESH";
		return "UNKNOWN";
	}
	
	
	/**
	 * Called remotely by the primary after an election. It only re-reads cluster status.
	 */
	public void notifyRefreshCache()
		throws RepositoryException 
	{
		activeServersRequest(STATUS);
		if(RepoServer.hasListener(9)){
			String o[] = { "notifyRefreshCache()", "refresh cache=", _activeConns.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
	}
	
	
	/**
	 * lookup and connect a remote server based on connection info provided
	 * 
	 * @param conn - connection info for the server
	 */
	private void lookupServer(RepoServerConn conn)
		throws RepositoryException
	{
		IRemoteRepoServer remoteRepository = null;
		RepoConnection link = null;
		String url = null;
		
		if(RepoServer.hasListener(9)){
			String c = "null";
			if(conn != null) c = conn.toString();
			String o[] = { "lookupServer()", "entered", "connection="+c};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		try{
			//
			// generate url for remote server 
			//			
			url = "repo:";
			if(conn.getHostname() != null && conn.getHostname().length() > 0){
				url = new String(url + conn.getHostname());
			}
			if(conn.getPort() > 0){
				url = new String(url + ":" + conn.getPort());
			}
			url = url + "?retry=" + conn.getRetry() + ";delay=" + conn.getDelay();
			
			// drop any existing link before reconnecting
			if(conn.getRemoteLink() != null){
				// Errors while closing a stale link are ignored, because the entry is reset and
				// rebuilt anyway.
				try{
					conn.getRemoteLink().disconnect();
				}
				catch(Exception e){}
				
				conn.reset();
			}
			
			Exception except = null;
			LinkParameters lp = new LinkParameters(url);
			// Up to _retrycount attempts, sleeping _retrydelay ms after each failure. With the
			// defaults that is 3 tries and at most 1500 ms of sleep.
			for(int i = 0; i < (_retrycount); i++){
				try{
					link = new RepoConnection(conn, new RepoSocketLinkFactory().openLink(lp));
					except = null;
					break;
				}
				catch(Exception e){
					except = e;
					Thread.sleep(_retrydelay);
				}
			}
			
			// if exception return the exception
		    if(except != null){
		    	 // Only the last attempt's exception is reported.
		    	 throw except;
		    }
		    
			IData data = RepoBasicData.create();
			// Handshake: the peer must reply with a "refid" naming its remote object. The client
			// stub is bound to that id.
			IData reply = link.sendReceive("repo:getrefid", data);
			
			//
			// connection is established, get refid
			//
			IDataCursor cursor = reply.getCursor();
			if(cursor.first("refid")){
				String remoteRef = (String)cursor.getValue();
				remoteRepository = new C_IRemoteRepoServer(link, remoteRef);
				
				conn.setRemoteLink(link);
				conn.setRemoteRepository(remoteRepository);
				conn.setServerActive(true);
			}
			else{
				// A reply without refid counts as a failed connection.
				throw new RepositoryConnFailedException(EXCP004, null, "Internal Error, connection to repository server failed, missing remote refid"); 				
			}
		}
		catch(RepositoryException e){
			if(RepoServer.hasListener(8)){
				String o[] = { "lookupServer()", "exception", getExceptMsg(e) };
				RepoServer.log(new MessageObject(1, 8, "00008", o));
			}
			
			throw e;
		}
		catch (Exception e) {
			if(RepoServer.hasListener(8)){
				String o[] = { "lookupServer()", "exception", getExceptMsg(e) };
				RepoServer.log(new MessageObject(1, 8, "00008", o));
			}
			
			if(e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008")){
				throw new RepositoryDeadlockException(e);
			}
			else{
				throw new RepositoryException(e);
			}
		}
		if(RepoServer.hasListener(9)){
			String o[] = { "lookupServer()", "exit", "connected to "+ conn.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
	}
	
	
	/**
	 * voteForPrimary - begin voting process to elect new master server.
	 * 
	 * @throws RepositoryException
	 */
	private void voteForPrimary()
		throws RepositoryException
	{
		RepoServerConn conn = null;
		RepoServerConn primary = null;
		
		// determine the primary
		for(int i = 0; i < _activeConns.size(); i++){
			// Every entry is first set to SECONDARY, so exactly the chosen entry ends as PRIMARY.
			conn = _activeConns.getConnInfo(i);
			
			// reset the server mode for this server
			conn.setServerMode(SECONDARY);
			// The first entry with a guid is the starting candidate.
			if(primary == null && conn.getServerGuid() != null){
				primary = conn;
			}
			if(conn.getServerGuid() != null && primary.getServerGuid() != null){
				// Among active entries with a guid, the lexically smallest guid wins. Every node
				// sees the same guids from the STATUS round, so each should pick the same primary.
				if(conn.getServerActive() && conn.getServerGuid().compareTo(primary.getServerGuid()) < 0){
					primary = conn;
				}
			}			
		}
		primary.setServerMode(PRIMARY);
		return;
	}
	
	
	/**
	 *  
	 * @param id
	 * @return
	 * @throws RepositoryException
	 */
	public RepoServerConnections getClusterCache(String id)
		throws RepositoryException
	{
		return _activeConns;
	}
	

	
	/**
	 *  request retry
	 * @throws RepositoryException
	 */
	public void renegotiatePrimary()
		throws RepositoryException
	{
		// Set while this node is broadcasting REVOTE from isPrimaryServer. Revote requests that
		// arrive during that broadcast are ignored.
		if(_requestRevote) return;
		// Blocks getSession and isPrimaryServer until the new negotiation ends.
		_latch.semReset();
		try{
			if(_current.getServerMode() == PRIMARY){
				// A primary steps down first so that it takes part in the vote like any other
				// node.
				_current.setServerMode(SECONDARY);	
			}
			negoiatePrimaryServer();
			_latch.semPost();
		}
		catch(RepositoryException e){
			// A failed negotiation is swallowed after the latch is released, so waiting callers
			// are not left blocked.
			_latch.semPost();
		}
		return;
	}
	
	
	/**
	 * 
	 * @param e
	 * @return
	 */
	private String getExceptMsg(Exception e)
	{
		return e.getClass().getName() + ":" + e.getMessage();		
	}
	
		
	
	/**
	 * Shutdown failures are ignored here.
	 */
	public void destroy()
	{
		try{
			shutdownRepositoryServer();
		}catch(RepositoryException e){};
	}
	
	
	/**
	 * creates clients session object related to the remote server.
	 * 
	 * @return
	 * @throws RepositoryException
	 */
	public IRemoteRepoServerSession getSession()
		throws RepositoryException
	{
		// wait until the server has finished initializing
		try{
			// An interrupt ends the wait early, and a session is then returned without waiting
			// further.
			_latch.semWait();
		}catch(InterruptedException e){};
		
		return new RemoteRepoServerSessionImpl(this);
	}	
	
		
	/**
	 * Synchronized so that only one caller at a time can check the primary and trigger a new
	 * election.
	 */
	public synchronized boolean isPrimaryServer()
		throws RepositoryException
	{
		boolean rc = false;
		if(RepoServer.hasListener(9)){
			String o[] = { "isPrimaryServer()", "entered", "this server="+_current};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		
		// this request hangs waiting for engine to init and determine primary
		try{
			_latch.semWait();
		}catch(InterruptedException e){};
		
		try{
			if(RepoServer.hasListener(9)){
				String o[] = { "isPrimaryServer()", "active servers=", _activeConns.toString()};
				RepoServer.log(new MessageObject(1, 9, "00009", o));
				o[1] = "current="; o[2] = _current.toString();
				RepoServer.log(new MessageObject(1, 9, "00009", o));				
			}
			
			// A secondary first checks that the known primary still answers.
			if(_current.getServerMode() != PRIMARY){
				RepoServerConn primary = null;
				try{
					primary = _activeConns.find(PRIMARY);
					if(primary != null){
						if(RepoServer.hasListener(9)){
							String o[] = { "isPrimaryServer()", "connecting to primary=", primary.toString()};
							RepoServer.log(new MessageObject(1, 9, "00009", o));
						}
						IRemoteRepoServer psvr = primary.getRemoteRepository();
						if(psvr != null){
							rc = psvr.isAlive();
						}
					}
				}
				catch(Exception e){
					if(primary != null){
						// primary is unreachable, drop its link
						if(RepoServer.hasListener(9)){
							String o[] = { "isPrimaryServer()", "primary not active=", primary.toString() };
							RepoServer.log(new MessageObject(1, 9, "00009", o));
						}
						// The link to the unreachable primary is closed and both references
						// cleared, so later lookups reconnect.
						RepoConnection c = primary.getRemoteLink();
						c.disconnect();
						primary.setRemoteLink(null);
						primary.setRemoteRepository(null);
					}
				}
				// Reached when there is no primary, no stub for it, or it failed to answer. All
				// peers are asked to renegotiate, then this node negotiates too.
				if(!rc){
					try{
						// request a new election for primary
						_requestRevote = true;
						activeServersRequest(REVOTE);
						_requestRevote = false;
						
						negoiatePrimaryServer();
					}
					catch(Exception e){
						if(RepoServer.hasListener(8)){
							String o[] = { "isPrimaryServer()", "exception", "negoiatePrimaryServer failed " + getExceptMsg(e) };
							RepoServer.log(new MessageObject(1, 8, "00008", o));
						}
					}
				}
			}
		}
		catch (Exception e) {
			if(RepoServer.hasListener(8)){
				String o[] = { "isPrimaryServer()", "exception", getExceptMsg(e) };
				RepoServer.log(new MessageObject(1, 8, "00008", o));
			}
		}
		
		if(RepoServer.hasListener(9)){
			String o[] = { "isPrimaryServer()", "exit", "this server="+_current.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		if(RepoServer.hasListener(9)){
			String o[] = { "isPrimaryServer()", "resulting state="+_current.getServerMode(), "current="+_current.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		// The result reflects this node's mode after any re-election, not the ping result rc.
		return (_current.getServerMode() == PRIMARY) ? true : false;
	}
	
	
	public int getRemoteServerVersion()
		throws RepositoryException
	{
	    // Fixed protocol version reported to peers.
	    return REPOVERSION;
	}
	
	
	public boolean isAlive()
		throws RepositoryException
	{
		// Reaching this method remotely is the liveness test, so it always returns true.
		return true;
	}
	
	
	public int getServerState()
		throws RepositoryException
	{
		int state = super.getServerState();
		return state; 		
	}
	
	
	public RepoServerConn getServerConnInfo()
		throws RepositoryException
	{
		return _current;
	}

	
	public Object getPrimaryConnInfo()
		throws RepositoryException
	{
		// Returns an IData holding the primary's "hostname" and "port", so a secondary can
		// redirect callers.
		IData data = RepoBasicData.create();
		IDataCursor cursor = data.getCursor();

		// get primary
		RepoServerConn primary = _activeConns.find(PRIMARY);
		if(primary == null){
			throw new RepositoryException(EXCP007, null, "Secondary server could not find primary repository server");
		}
		else{
			cursor.insertAfter(REPOSITORY_HOSTNAME, primary.getHostname());
			cursor.insertAfter(REPOSITORY_PORT, new Integer(primary.getPort()));
			cursor.destroy();
		}
		
		return data;
	}
	
	
	/**
	 * method to shutdown the server
	 * 
	 */
	public synchronized void shutdownRepositoryServer()
		throws RepositoryException
	{
		if(RepoServer.hasListener(9)){
			String o[] = { "shutdownRepositoryServer()", "entered", "this server="+_current.toString()};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		try{
			// Shutdown the remote socket listener
			_listenerThread.shutdown();
		}
		catch (Exception e){
			String o[] = { "shutdownRepositoryServer()", "exception", getExceptMsg(e) };
			RepoServer.log(new MessageObject(1, 8, "00008", o));
			throw new RepositoryException(EXCP005, e);
		}
		if(RepoServer.hasListener(9)){
			String o[] = { "shutdownRepositoryServer()", "exit", "remote Repo Server cluster="+_activeConns};
			RepoServer.log(new MessageObject(1, 9, "00009", o));
		}
		return;		
	}

	
	/**
	 * These getters read from the local RepoServerConn, not from the fields parsed in
	 * initRemoteParms.
	 */
	public int getConnRetryCount()
	{
		return _current.getRetry();
	}
	
	
	public int getConnRetryDelay()
	{
		return _current.getDelay();
	}
	

	public int getConnThreadMax()
	{
		return _current.getMaxThreads();
	}
	
	
	public int getConnThreadMin()
	{
		return _current.getMinThreads();
	}
	
	
	public int getBacklog()
	{
		return _current.getBacklog();
	}

			
	/**
	 * Listens for incoming remote repository connections on the local server.
	 */
	class RepoSocketListener extends Thread 
	{
		//
	    // instance attributes
		//
	    private RemoteRepoServerImpl _parent = null;
	    private RepoServerConn _conn = null;
	    private RepoSocketLinkFactory _factory = null;
	    private RepoSocketLinkServer _server = null;
	    private volatile boolean _done = false;
	    
	    
	    /**
	     * 
	     * @param conn
	     * @throws CommException
	     */
	    public RepoSocketListener(RepoServerConn conn, RemoteRepoServerImpl parent)
	    	throws CommException {
	        
	    	_conn = conn;
	    	_parent = parent;
	        // Listens on the configured local host and port, the same pair used to find _current.
	        LinkParameters lp = new LinkParameters("repo:" + _hostname + ":" + _port);
	        
	        _factory = new RepoSocketLinkFactory();
	        // The server socket is opened in the constructor, so a bind failure surfaces as
	        // CommException before the thread starts.
	        _server = (RepoSocketLinkServer)_factory.startLinkServer(lp);	        
	    }
	    
	    
	    
	    public void shutdown() {
	    	_done = true;
	    	// closing the socket ends a wait in accept and gives the port back
	    	_server.close();
	    }
	    
	    
	    
	    public void run() {
	    	try {
	    		while(!_done) {
		            if(RepoServer.hasListener(5)){
		                RepoServer.log(new MessageObject(1, 5, "00001"));
		            }
		            // Each accepted link is wrapped and bound to this server object as a remote
		            // reference. Request handling then runs on the connection's own threads.
		            ILink link = _server.accept(0L);
		            if (link != null){
			            //log the event of receiving a connection request
		                if(RepoServer.hasListener(5)){
		                    RepoServer.log(new MessageObject(1, 5, "00002", link.toString()));
		                }
		                RepoConnection clientlink = new RepoConnection(_conn, link);
		                // Applied again on each accepted connection, using the configured min and
		                // max thread counts.
		                Connection.setThreadPoolBounds(_connthreadmin, _connthreadmax);

		                // assign the remote ref for secondary service	                
		                String refid = RemoteObjectServer.getRemoteID(clientlink, _parent);
		                // The peer asks for this id through "repo:getrefid" in lookupServer.
		                clientlink.setRefId(refid, _parent);
		                continue;
		            }
		            
		            // accept returned no link
		            if(RepoServer.hasListener(1)){
		               	RepoServer.log(new MessageObject(1, 1, "00003", String.valueOf(link)));
		            }
	    		}
	    	} 
	    	catch(Exception exception) {
		        // Any exception ends the listener loop. Unless the listener was shut down, it is
		        // logged with the port; it is not rethrown.
		        if(!_done && RepoServer.hasListener(1)){
		            RepoServer.log(new MessageObject(1, 1, "00004", (new Integer(_port)).toString(), getExceptMsg(exception)));
		        }
	    	}
	    }
	}
}
