/*
 * Client-side proxy for a remote repository session. It gives access to the session's root
 * directory and offers commit, rollback, logoff and a logged-on check. Each method sends oid and a
 * method key (getRemoteRootDirectory0 through isLoggedOn4) over conn, waits for the reply,
 * rethrows any error the reply reports and unpacks the result. RepositoryException reaches the
 * caller unchanged, while any other failure is wrapped in RemoteObjectException. The server-side
 * object is released by a one-way $clear from the finalizer.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerSession;
import com.wm.app.rt.RemoteObjectClient;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;
import com.wm.util.comm.Connection;

/*
 * C_IRemoteRepoServerSession
 */
public final class C_IRemoteRepoServerSession extends RemoteObjectClient implements IRemoteRepoServerSession {

//--------------------------------------------------------------------------
// Finalizers
//--------------------------------------------------------------------------

  protected void finalize () {
    // Every Throwable is swallowed because the message is one-way and a finalizer has nowhere to
    // report a failure.
    try {
      conn.send("com.wm.app.repov4.server.IRemoteRepoServerSession", null,
                _compose(new Object [][]{{"$oid", oid}, {"$met", "$clear"}}));
    } catch (Throwable e) {}
  }

//--------------------------------------------------------------------------
// Static interface registration methods
//--------------------------------------------------------------------------

  public static void registerClient ()
  {
    _register(IRemoteRepoServerSession.class, C_IRemoteRepoServerSession.class);
  }

//--------------------------------------------------------------------------
// Public constructors
//--------------------------------------------------------------------------

  public C_IRemoteRepoServerSession (Connection conn, String oid)
  {
    super(conn, oid);
  }

//--------------------------------------------------------------------------
// Public method stubs
//--------------------------------------------------------------------------

  public IRemoteRepoServerDirectory getRemoteRootDirectory(boolean fRegChange)
         throws RepositoryException
  {
    try {
      // fRegChange is boxed into a Boolean for the payload and sent under
      // getRemoteRootDirectory0_args[0].
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerSession",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "getRemoteRootDirectory0"},
                                                          {X_IRemoteRepoServerSession.getRemoteRootDirectory0_args[0], new Boolean(fRegChange)}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      // The reply is unpacked against IRemoteRepoServerDirectory, the only type hint this stub
      // passes to _getReturn.
      return (IRemoteRepoServerDirectory) _getReturn(o, IRemoteRepoServerDirectory.class);
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public void commit()
         throws RepositoryException
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerSession",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "commit1"}}));
      // commit, rollback and logoff carry nothing but oid and their method key; each returns
      // normally once a reply without an error arrives.
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return;
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public void rollback()
         throws RepositoryException
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerSession",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "rollback2"}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return;
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public void logoff()
         throws RepositoryException
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerSession",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "logoff3"}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return;
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public boolean isLoggedOn()
         throws RepositoryException
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerSession",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "isLoggedOn4"}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      // The reply is cast to Boolean and auto-unboxed. If _getReturn yields null, the unboxing
      // throws NullPointerException, which the catch below wraps in RemoteObjectException.
      return (Boolean) _getReturn(o);
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

}
