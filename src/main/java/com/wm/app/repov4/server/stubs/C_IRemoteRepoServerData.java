/*
 * Client-side proxy for a repository data object held at the other end of a Connection. Each
 * method sends a request naming the interface, the object id in oid and a method key, then waits
 * for the reply, rethrows any error the reply carries and unpacks the return value. When the proxy
 * is finalized, a one-way $clear message for the same oid is sent.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerData;
import com.wm.app.repov4.server.IRemoteRepoServerSharedCursor;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.rt.RemoteObjectClient;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;
import com.wm.util.comm.Connection;

/*
 * C_IRemoteRepoServerData
 */
public final class C_IRemoteRepoServerData extends RemoteObjectClient implements IRemoteRepoServerData {

//--------------------------------------------------------------------------
// Finalizers
//--------------------------------------------------------------------------

  protected void finalize () {
    // Best-effort release: send() waits for no reply, and every Throwable is swallowed because an
    // exception thrown from a finalizer would be ignored anyway.
    try {
      conn.send("com.wm.app.repov4.server.IRemoteRepoServerData", null,
                _compose(new Object [][]{{"$oid", oid}, {"$met", "$clear"}}));
    } catch (Throwable e) {}
  }

//--------------------------------------------------------------------------
// Static interface registration methods
//--------------------------------------------------------------------------

  public static void registerClient ()
  {
    // Pairs the interface with this stub class through the inherited _register.
    _register(IRemoteRepoServerData.class, C_IRemoteRepoServerData.class);
  }

//--------------------------------------------------------------------------
// Public constructors
//--------------------------------------------------------------------------

  public C_IRemoteRepoServerData (Connection conn, String oid)
  {
    // oid identifies the server-side object; every request and the final $clear carry it.
    super(conn, oid);
  }

//--------------------------------------------------------------------------
// Public method stubs
//--------------------------------------------------------------------------

  public IRemoteRepoServerSharedCursor getSharedCursor()
         throws RepositoryException
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerData",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "getSharedCursor0"}}));
      // An error found in the reply is rethrown here, so it takes the same catch path as a failure
      // inside sendReceive.
      Exception e = _checkError(o);
      if (e != null) throw(e);
      // The expected interface type is handed to _getReturn here, whereas getRepoKey passes null.
      return (IRemoteRepoServerSharedCursor) _getReturn(o, IRemoteRepoServerSharedCursor.class);
    } catch (Exception e) {
      // RepositoryException surfaces unchanged; anything else is wrapped in RemoteObjectException.
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public RepoCompoundKey getRepoKey()
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerData",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "getRepoKey1"}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return (RepoCompoundKey) _getReturn(o, null);
    } catch (Exception e) {
      // getRepoKey declares no checked exception, so every failure, even a RepositoryException
      // reported by the server, arrives wrapped in the unchecked RemoteObjectException.
      throw new RemoteObjectException(e);
    }
  }

}
