package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.IRepoServer;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryConnectionException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.comm.RepoConnection;
import com.wm.app.repov4.comm.RepoSocketLinkFactory;
import com.wm.app.repov4.server.IRemoteRepoServer;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerSession;
import com.wm.app.repov4.server.RepoServerBase;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServer;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerData;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerQueue;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerSession;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerSharedCursor;
import com.wm.app.repov4.server.stubs.C_IRemoteRepoServerValueReference;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoServerConn;
import com.wm.app.repov4.util.RepoServerConnections;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.io.comm.CommException;
import com.wm.util.comm.LinkParameters;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Client side of a repository server connection: it finds the primary server among the configured
 * ones, keeps the single socket link to it, and replays cached event registrations after failover
 * so that sessions can carry on.
 */
public class RemoteRepoServer extends RepoServerBase implements IRepoServer {


  /** 
   * ERROR:  Secondary server could not locate primary server
   */
  private static String EXCP001 = "BAR.0018.0900";

  
  /**
   * ERROR:  Could not find a primary repository server: [err.message]
   */
  private static String EXCP002 = "BAR.0018.0901";

  /**
   * Internal Error, connection to repository server failed, missing remote refid
   */
  static private String EXCP004 = "BAR.0016.0603";
  
  /**
   * ERROR:  Internal Error, reconnect failed, no remote server cluster connection information available
   */
  private static String EXCP005 = "BAR.0018.0904";
  

  /**
   * Remore server interface to connect to repository
   */
  private IRemoteRepoServer _remoteServer = null;

  /**
   * Remote session object
   */
   private IRemoteRepoServerSession _remoteSession = null;  
    
  /**
   * Remote Connection Manager object used to manage the remote connections
   */
  private RepoClientConnectionMgr _connMgr = null;


  /**
   * Remote Repository Connection - repository connection used by primary/secondary servers
   */
  private RepoConnection _remoteLink = null;


  /**
   * Remote server root directory object
   */
  private IRemoteRepoServerDirectory _rootDir = null;

  /** 
   *  Repository Server Connection information - pool of server connections available
   */
  private RepoServerConnections _repoServers = null;


  /**
   * Client identifiers for each thread accessing the server
   */
  private Hashtable _clientIds = new Hashtable();

  
  /**
   * Synchronization mutex
   */
  private Object _syncObject = new Object();


  /**
   * Usage counter - incremented by each user and decremented
   * when a user releases this object; it never drops below 0.
   */
  private int _usageCnt = 0;


  /**
   * URL used to build the connection to the remote server
   */
  private String _url = null;


  
  /**
   * Remote Server version
   */
  private int _remoteServerVersion = -1;

    
  /**
   * Cache for registerEventListener calls, used when failover occurs
   */
  private Vector _registerEventCache = new Vector(); 
  
   
  /** 
   * Finalize
   *
   * @throws IOException Something went wrong during cleanup.
   */
  protected void finalize()
          throws IOException {
     // close() sets _syncObject and _clientIds to null, so getId() after finalization would fail;
     // only the garbage collector should trigger this path.
     close();
  }

    
  /**
   * Obtain the remote repository server - used by sessions to open a new remote session
   */
  IRemoteRepoServer getRemoteServer () {
    return _remoteServer;
  }
    
  
  /** 
   * Closes the link to the remote server.
   */
  void close () {
   // The link is the only resource that holds a socket; every other field is just dropped so the
   // remote proxies can no longer be reached.
   if (_remoteLink != null) {
      _remoteLink.disconnect();      
    }
    if (_remoteServer != null) {
      _remoteServer = null;
    }

    _remoteLink = null;
    _remoteServer = null;
    _rootDir      = null;
    _repoServers  = null;
    _clientIds.clear();
    _clientIds = null;
    _connMgr      = null;
    _syncObject   = null;
  }
  
  
  /**
   * Register the URL used to initialize the remote connection.
   * @param url The connection URL
   */
  void setUrl(String url) {
     _url = url;
  }

  /**
   * Obtain the remote connection
   */
  RepoConnection getConnection() {
    return _remoteLink;
  }
  
  
  /**
   *  Obtain the URL used to initialize the connection
   */
   String getUrl() { return _url; }


  /**
   *  Obtain the Client ID from a local Hashtable that contains them.
   *  The Client ID is used to identify the secondary server to the master.
   */
   String getId() {

     String tname = null;
     String tid   = null;

     synchronized (_syncObject) {
       // Client ids are keyed by the current thread's hash code, so each thread keeps the same id
       // for the life of this object. Two threads whose hash codes collide would share one id.
       tname = Integer.toString(Thread.currentThread().hashCode());
       tid   = (String) _clientIds.get(tname);
       if (tid == null) {
         // The first call on a thread creates the id; the mutex keeps two calls on the same thread
         // from generating two different ids.
         tid = UUID.generate();
         _clientIds.put(tname,tid);
       }
     }
     return tid;
   }


  /**
   * Increment the usage counter
   */
  public synchronized void incrUsage() {
    _usageCnt++;
  }

  
  /**
   * Decrement the usage counter
   */
  public synchronized int decrUsage() {
    // The count is clamped at 0, so an extra release returns 0 instead of a negative count.
    if (_usageCnt > 0) _usageCnt--;
    return _usageCnt;
  }


  /**
   * Create a remote repository server
   */
  public RemoteRepoServer(RepoClientConnectionMgr connMgr) throws RepositoryException {
    this(connMgr,null);
  }


  /**
   * Create a remore repository server
   */
  public RemoteRepoServer(RepoClientConnectionMgr connMgr,RepoServerConn conn) throws RepositoryException {

    RepoServerConnections servers = null;

    try {

      // The client stubs are registered before any link is opened, so replies that carry remote
      // objects of these types can be turned into proxies.
      C_IRemoteRepoServer.registerClient();
      C_IRemoteRepoServerData.registerClient();
      C_IRemoteRepoServerDirectory.registerClient();
      C_IRemoteRepoServerQueue.registerClient();
      C_IRemoteRepoServerSharedCursor.registerClient();
      C_IRemoteRepoServerSession.registerClient();
      C_IRemoteRepoServerValueReference.registerClient();

      // register connection manager
      _connMgr = connMgr;


      // obtain connections  -  assume first connection is primary
      if (conn != null) {
        // An explicit connection replaces the manager's configured list, and this one entry
        // becomes the only starting point for finding the primary.
        servers = new RepoServerConnections();
        servers.add(conn);
      } else {
        servers = _connMgr.getservers();
      }
      _repoServers  = servers;
      _remoteServer = initRemoteServerConn(servers);


    } catch (Exception e) {
       // Every failure, including a missing primary, reaches the caller as a connection exception.
       throw new RepositoryConnectionException(e);
    }
  }


  /**
   * Obtain the remote session object for repository
   */
  public IRepoSession getSession() throws RepositoryException {
    return new RemoteRepoSession(_remoteServer.getSession(),this);
  }


  /**
   * Initialize the remote repository server connection
   */
  private synchronized IRemoteRepoServer initRemoteServerConn(RepoServerConnections servers) throws RepositoryException {

    // attempt to connect to a server and open a session
    IRemoteRepoServer server = null;
    
    // find out who is the primary server from all the configured
    // servers
    server = findPrimaryServer(servers);
    // A null result means no configured server answered at all in the last pass, since lookup
    // errors make findPrimaryServer throw instead.
    if (server == null) {
      // Log exception/error  
      throw new RepositoryConnFailedException(EXCP001, null, "Secondary server could not find primary repository server");
    }

    // Populate primary connection ids to communicate with repository server
    refreshClusterInfo(server,servers);    
    return server;
  }


  /**
   * Secondary server needs to find a primary server
   *
   * @param servers Connections configured by administrator
   */
  private IRemoteRepoServer findPrimaryServer(RepoServerConnections servers) throws RepositoryException {

    IRemoteRepoServer remoteRepository = null;
    RepoServerConn    current          = null;
    Exception         except           = null;
    int               retry            = 0;
    int               delay            = 0;

    // obtain the retry count and delay for a repository server
    current = servers.getConnInfo(0);

    // Retry count and delay come only from the first configured server and apply to the whole
    // search. If the retry count is 0 or less, no attempt is made and null is returned.
    retry = current.getRetry();
    delay = current.getDelay();
    
    current = null;

    boolean done = false;
    for (int j=0;j < retry; j++) {
      for (int i=0; i < servers.size(); i++) {
        try {

          // These are reset for each configured server so a result from an earlier entry cannot be
          // taken as the primary.
          done = false;
          remoteRepository = null;

          if ((current = servers.getConnInfo(i)) != null) {

             // A secondary answers with the primary's connection info, so the loop follows the
             // redirect chain until it finds a primary. If each server keeps pointing to another
             // secondary, the loop does not end.
             while (true) {
               remoteRepository = lookupServer(current);
               if (remoteRepository == null) {
                  break;
               } else if (remoteRepository.isPrimaryServer()) {
                  except = null;
                  done   = true;
                  break;
               } else {
                 // get the new connection info and try again
                 IData reply = (IData) remoteRepository.getPrimaryConnInfo();  
                 // After a redirect, the new target keeps the retry and delay that came back in
                 // the reply, not the configured values.
                 current = new RepoServerConn(reply);
               }
             }
          }

          if (done) {
            break;             
          }
 

        } catch (Exception e) {
          // Only the last failure is kept; a later server that succeeds clears it at the line that
          // sets except to null.
          except = e;
        }
      }

      // If no exception was raised, this pass either found a primary or found nothing at all. In
      // both cases no further passes are made.
      if (except == null) {
        break;
      }

      // wait before the next attempt
      synchronized(this) {
        try {
          // The wait happens even after the last pass, so a total failure costs one extra delay
          // before the exception is thrown.
          if (delay > 0) wait(delay);
        } catch (InterruptedException ee) {}
      }
    }


    if (except != null) {
      // unable to obtain a primary server log exception/error
       String p[] = new String[1];
       p[0]       = except.getMessage();
      
       throw new RepositoryConnFailedException(EXCP002, p, "Exception: could not find a primary repository server: {2}");
    }

    return remoteRepository;
  }


  /**
   * Refresh the connection pool with the latest connection ids
   *
   * @param server Remote primary server connection
   */
  private void refreshClusterInfo(IRemoteRepoServer server, RepoServerConnections cfgservers) throws RepositoryException  {	
    RepoServerConnections servers = null;	
    try {         	
     // The primary's cluster cache comes first, followed by configured servers the cache does not
     // list. For example, cache {B,C} and config {A,B} give {B,C,A}.
     servers = server.getClusterCache(getId());            
      
      // first remove servers in cache which are in cnfg file
      for (int i=0;i<servers.size(); i++) {
        RepoServerConn conn = servers.getConnInfo(i);
        // This removes entries from the caller's list itself. On reconnect that list is
        // _repoServers, which is about to be replaced anyway.
        cfgservers.remove(conn.getHostname(),conn.getPort());
      }
     
      // now add servers from cnfg file which are not in cache
      for (int i=0; i<cfgservers.size(); i++) {
        servers.add(cfgservers.getConnInfo(i));
      }
      
     
            
      _repoServers  = servers;
        
    } catch (RepositoryException e) {
      throw e;
    } catch (Exception e) {
      throw new RepositoryException(e);		
    }
  }
 

  /**
   * Connect to remote server
   *
   * @param conn Connection information
   */
  private IRemoteRepoServer lookupServer(RepoServerConn conn) throws RepositoryException {

   IRemoteRepoServer remoteRepository = null;
   String            url              = null;
   
   // 1. build a URL to find the repository server
   // 2. connect to remote server
   // 3. obtain the remote refid for this session
   // 4. register the refid with the connection and obtain
   //    the remote server version.
   try {
     url = "repo:";
     // Host and port are left out of the URL when they are empty or 0 or less. For example, host h
     // and port 5555 with retry 3 and delay 1000 give "repo:h:5555?retry=3;delay=1000".
     if (conn.getHostname() != null && conn.getHostname().length() > 0) { 
       url = new String(url + conn.getHostname());
     }
     
     if (conn.getPort() > 0) {
       url = new String(url + ":" + conn.getPort());
     }
     
     // add connection retry and delay settings
     url = url + "?retry=" + conn.getRetry() + ";delay=" + conn.getDelay();

     // Only one link is held at a time, so following a redirect or failing over closes the
     // previous socket first.
     if (_remoteLink != null) {
       try {
          _remoteLink.disconnect();
       } catch (Exception ee) {}
       _remoteLink = null;
     }

     LinkParameters lp = new LinkParameters(url);
     _remoteLink = new RepoConnection(conn,new RepoSocketLinkFactory().openLink(lp));
     
     IData data = RepoBasicData.create();
     IData reply = _remoteLink.sendReceive("repo:getrefid", data);

     IDataCursor cursor = reply.getCursor();

     if (cursor.first("refid")) {
       String remoteRef = (String) cursor.getValue();
       // The refid must be bound to the link before the proxy is created, because the proxy's
       // calls are routed by that id.
       _remoteLink.setRefId(remoteRef,this);
       remoteRepository = new C_IRemoteRepoServer(_remoteLink,remoteRef);
       _remoteServerVersion = remoteRepository.getRemoteServerVersion();
     } else {
       // set exception and return
       throw new RepositoryConnFailedException(EXCP004, null, "Internal Error, connection to repository server failed, missing remote refid");       
     }

   } catch (RepositoryException e) {
     // On failure the field is cleared without calling disconnect, so any link that was opened in
     // this attempt is simply dropped.
     _remoteLink = null;
     throw e;
   } catch (Exception e) {
     _remoteLink = null;
     throw new RepositoryException(e);
   }

   return remoteRepository;  
  }


  /**
   * Indicates if the remote connection is still valid.
   */
  synchronized boolean isAlive() throws RepositoryException {

    boolean rc = false;

    try {
      // A CommException or RemoteObjectException becomes a RepositoryConnectionException.
      // RemoteRepoSession treats that type as "the link is gone, reconnect".
      rc = _remoteServer.isAlive();
    } catch (Exception e) {
      if (e instanceof RepositoryException) { 
        throw (RepositoryException) e;
      } else {
        if ((e instanceof CommException) || (e instanceof RemoteObjectException)) {
          throw new RepositoryConnectionException(e);
        } else {
          throw new RepositoryException(e);
        }
      }
    }

    return rc;
  }


  /**
   * Attempt to reconnect to primary server with fail over processing.
   */
  synchronized void reconnect() throws RepositoryException {
    // reconnect to primary server with failover
    if (_repoServers == null) {
      // throw a connect exception
      throw new RepositoryConnectionException(EXCP005, null, "Internal Error, reconnect failed, no remote server cluster connection information available");
    }

    
    try {
      // After failover, refreshRootDirectory returns null until a session is set again, because
      // _remoteSession is cleared here.
      _remoteSession = null;
      _remoteServer  = initRemoteServerConn(_repoServers);
      // Listeners are registered again on the new primary because the server's registrations were
      // tied to the old link.
      reregisterEvents();
    } catch (Exception e) {
      throw new RepositoryConnectionException(e);
    }
  }


  /**
   * Called by the session object to requst a new root directory pointer
   */
  synchronized IRemoteRepoServerDirectory refreshRootDirectory() throws RepositoryException {
    IRemoteRepoServerDirectory dir = null;

    if (_remoteSession != null) {
      dir = _remoteSession.getRemoteRootDirectory(false);
    }

   return dir;
  }
  
  
  /**
   * Register for repository events
   * @param key The fully qualified name of the object
   * @param action The repository event action
   * @param handler The event listener
   * @throws RepositoryException Could not complete register event listener.
   */
  public void registerEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException {
      _registerEventListener(key,action,handler,true);
  }
  
  /**
   * Register for repository events
   * @param key The fully qualified name of the object
   * @param action The repository event action
   * @param handler The event listener
   * @param addtocache flag to specify adding to cache
   * @throws RepositoryException Could not complete register event listener.
   */
  private void _registerEventListener(String key, int action, IRepoEventListener handler, boolean addtocache) throws RepositoryException {
    // notify server for repository events
    IDataCursor cursor = null;

    // The local registration happens before the remote call and is not undone if that call fails,
    // so the cache and the local listeners still hold the entry for the next reconnect.
    super.registerEventListener(key,action,handler);
    
    // add to cache
    if (addtocache) addToCache(new RegisterEventCache(key,action,handler));

    try {
      IData data = RepoBasicData.create();
      cursor = data.getCursor();
      cursor.insertAfter("path", key);
      cursor.insertAfter("action", new Integer(action));
      // The cursor is destroyed right after it is filled, so the catch block can destroy it a
      // second time if sendReceive fails.
      cursor.destroy();

      _remoteLink.sendReceive("repo:register", data);

    } catch (Exception e) {
      // clean up
      if (cursor != null) {
         cursor.destroy();
      }
      throw new RepositoryException(e);
    }
  }  
  
  
  /**
   * Unregister for repository events
   * @param key The fully qualified name of the object
   * @param action The repository event action
   * @param handler The event listener
   * @throws RepositoryException Could not complete register event listener.
   */
  public void unregisterEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException{
      // notify server for repository events
      IDataCursor cursor = null;

      super.unregisterEventListener(key, action, handler);
      
      // remove from cache
      removeFromCache(new RegisterEventCache(key,action,handler));
      
      try {
        IData data = RepoBasicData.create();
        cursor = data.getCursor();
        cursor.insertAfter("path", key);
        cursor.insertAfter("action", new Integer(action));
        cursor.destroy();

        _remoteLink.sendReceive("repo:unregister", data);

      } catch (Exception e) {
        // clean up
        if (cursor != null) {
           cursor.destroy();
        }
        throw new RepositoryException(e);
      }
    }

  /**
   * add entry to cache of register calls
   * @param c RegisterEventCache
   */
  private void addToCache(RegisterEventCache c) {
    
    synchronized (_registerEventCache) {
      // Duplicate entries, with the same key, action and listener instance, are kept only once.
      if (inCache(c) == null) _registerEventCache.addElement(c);
    }
  }

  /**
   * remove entry from cache of register calls
   * @param c RegisterEventCache 
   */
  private void removeFromCache(RegisterEventCache c) {
    synchronized (_registerEventCache) {
      RegisterEventCache rec = inCache(c);
      if (rec != null) _registerEventCache.removeElement(rec);
    }
  }

  /**
   * Search the cache to determine if this event listener 
   * is already registered
   * @param c RegisterEventCache object
   * @return the matching cache entry, or null if none is found
   */
  private RegisterEventCache inCache(RegisterEventCache c) {

    RegisterEventCache rec = null;
    int size = _registerEventCache.size();

    for (int i=0; i<size; i++) {
      rec = (RegisterEventCache) _registerEventCache.elementAt(i);
      if (rec.equals(c)) break;
      rec = null;
    }

    return rec;  
  }

  /**
   * Called during the reconnect process to reregister events that
   * are already registered.
   */
  private void reregisterEvents() throws RepositoryException {

    synchronized (_registerEventCache) {

      RegisterEventCache rec = null;
      int size = _registerEventCache.size();

      for (int i=0; i<size; i++) {
        rec = (RegisterEventCache) _registerEventCache.elementAt(i);
        // addtocache is false so that replaying the cache does not change the cache while it is
        // being walked.
        _registerEventListener(rec.getKey(),rec.getAction(),rec.getListener(),false);
      }

    }

  }

  /**
   * Tracks the items required for a registerEventListener call to the 
   * remote repository server.  This object is used in the event
   * of fail over.
   * 
  */
  class RegisterEventCache {

  private String _key;
  private int _action;
  private IRepoEventListener _listener;

    /**
     * Create an instance of RegisterEventCache object
     * @param key The fully qualified name of the object
     * @param action The repository event action
     * @param listener The event listener
    */ 
    public RegisterEventCache(String key, int action, IRepoEventListener listener) {
      _key      = key;
      _action   = action;
      _listener = listener;
    }
    
    String getKey() {
      return _key;
    }
    
    int getAction() {
      return _action;
    }
    
    IRepoEventListener getListener() {
      return _listener;
    }

    /**
     * This overloads equals rather than overriding equals(Object), so Vector's own equality checks
     * do not use it; only inCache does. Listeners are compared by identity, and a null key matches
     * only a null key.
     */
    public boolean equals(RegisterEventCache cache) {
      String                 k   = cache.getKey();
      int                    a   = cache.getAction();
      IRepoEventListener     lis = cache.getListener();

      return ((k == null && _key == null) || (k != null && _key != null && k.equals(_key))) && a == _action && (lis == _listener);

    }

  }
  
  
}
