package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.RepositoryConnFailedException;
import com.wm.app.repov4.RepositoryConnectionException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerSession;
import com.wm.app.rt.RemoteObjectException;
import com.wm.io.comm.CommException;

import java.io.IOException;

/**
 * Wraps a remote session. Connection-type failures trigger a reconnect and are then thrown again
 * as RepositoryConnFailedException, so the caller has to retry the operation.
 */
public class RemoteRepoSession implements IRepoSession {

  /**
   * Remore repository session
   */
  private IRemoteRepoServerSession _session = null;


  /**
   * Remote repository server obtained from connection manager
   */
  private RemoteRepoServer _server = null;


  /**
   * Remote Repository
   */
  private Repository      _repository  = null;


  /**
   * Create the repository session for the remote repository server.
   */
  public RemoteRepoSession(IRemoteRepoServerSession session, RemoteRepoServer server) throws RepositoryException {
    _session = session;
    _server  = server;
  }

  /**
   *
   * Store a pointer to the repository object which created this session.
   */
  public void setRepository(Repository repo) {
    _repository = repo;
  }


  /**
   *
   * Obtain the repository object which created this session.
   */
  public Repository getRepository() {
     return _repository; 
  }


  /**
   * Finalize
   * @throws IOException Something went wrong during cleanup.
   */
  protected void finalize()
          throws IOException {
     _session = null;
     _server  = null;
  }


  /**
   * Obtain the remore session object.
   */
  IRemoteRepoServerSession getSession() {
    return _session;
  }

  /**
   * @return a new IRepoDirectory representing the default root directory.
   * The status of the RepoDirectory is acquired.
   * @throws RepositoryException Couldn't get root directory.
   */
  public IRepoDirectory getRootDirectory()
      throws RepositoryException {
    return getRootDirectory(false);
  }


  /**
   * @param logon Flag passed to the remote session when obtaining the root directory.
   * @return IRepoDirectory The root directory.
   * @throws RepositoryException Couldn't get root directory.
   */
  public IRepoDirectory getRootDirectory (boolean logon)
     throws RepositoryException {

    IRepoDirectory v = null;

    try {
      v = new RemoteRepoDirectory(_session.getRemoteRootDirectory(logon), _server, this);
    } catch (RepositoryConnectionException e) {
      // attempt to reconnect
      reconnect();
      // The reconnect can throw first; in that case the caller sees the reconnect failure instead
      // of the original error.
      throw new RepositoryConnFailedException(e);
    } catch (RepositoryException ee) {
      // it was a legit repository exception, don't reconnect.
      throw ee;
    } catch (Exception eee) {
      // Raw transport failures are handled the same way as RepositoryConnectionException; any
      // other exception is only wrapped.
      if ((eee instanceof CommException) || (eee instanceof RemoteObjectException)) {
        reconnect();
        throw new RepositoryConnFailedException(eee);        
      } else {
        throw new RepositoryException(eee);
      }
    }
    return v;

  }


  /**
   * Commit the session changes to the remote repository.
   */
  public void commit()
     throws RepositoryException {
    try { 
       _session.commit();
    } catch (RepositoryConnectionException e) {
      // attempt to reconnect
      reconnect();
      throw new RepositoryConnFailedException(e);
    } catch (RepositoryException ee) {
      // it was a legit repository exception don't reconnect.
      throw ee;
    } catch (Exception eee) {
      if ((eee instanceof CommException) || (eee instanceof RemoteObjectException)) { 
        reconnect();
        throw new RepositoryConnFailedException(eee);        
      } else {
        throw new RepositoryException(eee);
      }
    }
  }


  /**
   * Rollback the session changes to the remote repository.
   */
  public void rollback() 
     throws RepositoryException {
    try {
      _session.rollback();
    } catch (RepositoryConnectionException e) {
      // attempt to reconnect
      reconnect();
      throw new RepositoryConnFailedException(e);
    } catch (RepositoryException ee) {
      // it was a legit repository exception don't reconnect.
      throw ee;
    } catch (Exception eee) {
      if ((eee instanceof CommException) || (eee instanceof RemoteObjectException)) { 
        reconnect();
        throw new RepositoryConnFailedException(eee);        
      } else {
        throw new RepositoryException(eee);
      }
    }
  }


  /**
   * Logoff from the current session.
   */
  public void logoff() 
     throws RepositoryException {
    try {
      _session.logoff();
    } catch (RepositoryConnectionException e) {
      reconnect();
      throw new RepositoryConnFailedException(e);
    } catch (RepositoryException ee) {
      // it was a legit repository exception don't reconnect.
      throw ee;
    } catch (Exception eee) {
      if ((eee instanceof CommException) || (eee instanceof RemoteObjectException)) { 
        reconnect();
        throw new RepositoryConnFailedException(eee);        
      } else {
        throw new RepositoryException(eee);
      }
    }
  }


  /**
   * Reconnect to the remote server if the connection is no longer
   * alive and open a new remote session.
   */
  void reconnect() throws RepositoryException {
    IRemoteRepoServerDirectory dir = null;
    
    // use the remote server to get a new connection/session
    try {
      try {
        // If the link is still alive, the current session is kept and nothing is rebuilt. The
        // caller still gets the original failure rethrown.
        if (!_server.isAlive()) {
          _server.reconnect();
        } else {
          // it's still alive no reconnect required
          return;
        }
      } catch (RepositoryConnectionException rce) {
        // reconnect, connection has gone away.
        _server.reconnect();
      }
         
      // The new session comes from the new primary that _server.reconnect() set up. Directories
      // made from the old session are not refreshed here.
      _session = _server.getRemoteServer().getSession();

      // obtain the root directory for the new session on the server,
      // then release the local reference
      dir = _session.getRemoteRootDirectory(true);
      dir.destroy();
      
    } catch (RepositoryException e) {
      if (dir != null) {
        dir.destroy();
      }
      throw e;
    } catch (Exception ee) {
      if (dir != null) {
        dir.destroy();
      }
      throw new RepositoryConnFailedException(ee);
    }
  }

}
