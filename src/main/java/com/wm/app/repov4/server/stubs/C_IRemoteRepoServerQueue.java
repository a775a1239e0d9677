/*
 * Client-side proxy for a remote repository queue. enqueue and dequeue each come in two overloads,
 * with and without an object name, and each overload is sent under its own method key (enqueue0,
 * enqueue1, dequeue3, dequeue4); its argument names are read by position from the matching array
 * in X_IRemoteRepoServerQueue. Every call is a request/reply exchange on conn keyed by oid. An
 * error in the reply is rethrown and then sorted: RepositoryException passes through, and
 * everything else is wrapped in RemoteObjectException. destroy and getRepoKey wrap every failure.
 * The finalizer sends a one-way $clear for the same oid.
 */
package com.wm.app.repov4.server.stubs;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRemoteRepoServerQueue;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.rt.RemoteObjectClient;
import com.wm.app.rt.RemoteObjectException;
import com.wm.data.IData;
import com.wm.util.comm.Connection;

/*
 * C_IRemoteRepoServerQueue
 */
public final class C_IRemoteRepoServerQueue extends RemoteObjectClient implements IRemoteRepoServerQueue {

//--------------------------------------------------------------------------
// Finalizers
//--------------------------------------------------------------------------

  protected void finalize () {
    // Swallows every Throwable: send() expects no reply, and a finalizer has no caller to report
    // to.
    try {
      conn.send("com.wm.app.repov4.server.IRemoteRepoServerQueue", null,
                _compose(new Object [][]{{"$oid", oid}, {"$met", "$clear"}}));
    } catch (Throwable e) {}
  }

//--------------------------------------------------------------------------
// Static interface registration methods
//--------------------------------------------------------------------------

  public static void registerClient ()
  {
    _register(IRemoteRepoServerQueue.class, C_IRemoteRepoServerQueue.class);
  }

//--------------------------------------------------------------------------
// Public constructors
//--------------------------------------------------------------------------

  public C_IRemoteRepoServerQueue (Connection conn, String oid)
  {
    super(conn, oid);
  }

//--------------------------------------------------------------------------
// Public method stubs
//--------------------------------------------------------------------------

  public void enqueue (String type, String objName, Object object)
         throws RepositoryException
  {
    try {
      // Argument keys are taken from enqueue0_args by position, so the order here must match that
      // array: index 0 is type, 1 is objName and 2 is object.
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerQueue",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "enqueue0"},
                                                          {X_IRemoteRepoServerQueue.enqueue0_args[0], type},
                                                          {X_IRemoteRepoServerQueue.enqueue0_args[1], objName},
                                                          {X_IRemoteRepoServerQueue.enqueue0_args[2], object}}));
      // A reply without an error means the enqueue succeeded; there is no return value to unpack.
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return;
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public void enqueue (String type, Object object)
         throws RepositoryException
  {
    try {
      // The overload without objName has its own key, enqueue1, and its own argument array, so the
      // two requests stay distinct even though both begin with type.
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerQueue",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "enqueue1"},
                                                          {X_IRemoteRepoServerQueue.enqueue1_args[0], type},
                                                          {X_IRemoteRepoServerQueue.enqueue1_args[1], object}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return;
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public void destroy ()
  {
    try {
      // destroy declares no checked exception, so even a RepositoryException reported by the
      // server reaches the caller wrapped in RemoteObjectException.
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerQueue",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "destroy2"}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return;
    } catch (Exception e) {
      throw new RemoteObjectException(e);
    }
  }

  public Object dequeue (String type, String objName, long timeout)
         throws RepositoryException
  {
    try {
      // The long timeout is boxed into a Long because the payload pairs hold Objects. For example,
      // dequeue("t", "n", 500) sends $met dequeue3 with "t", "n" and Long 500 under
      // dequeue3_args[0], [1] and [2].
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerQueue",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "dequeue3"},
                                                          {X_IRemoteRepoServerQueue.dequeue3_args[0], type},
                                                          {X_IRemoteRepoServerQueue.dequeue3_args[1], objName},
                                                          {X_IRemoteRepoServerQueue.dequeue3_args[2], new Long(timeout)}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      // The result goes back as a plain Object, with null passed as the type hint to _getReturn.
      return _getReturn(o, null);
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public Object dequeue (String type, long timeout)
         throws RepositoryException
  {
    try {
      // dequeue4 omits objName, so the boxed timeout moves to index 1 of dequeue4_args.
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerQueue",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "dequeue4"},
                                                          {X_IRemoteRepoServerQueue.dequeue4_args[0], type},
                                                          {X_IRemoteRepoServerQueue.dequeue4_args[1], new Long(timeout)}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return _getReturn(o, null);
    } catch (Exception e) {
      if (e instanceof RepositoryException) throw(RepositoryException) e;
      throw new RemoteObjectException(e);
    }
  }

  public RepoCompoundKey getRepoKey()
  {
    try {
      IData o = conn.sendReceive("com.wm.app.repov4.server.IRemoteRepoServerQueue",
                                 _compose(new Object [][]{{"$oid", oid}, {"$met", "getRepoKey5"}}));
      Exception e = _checkError(o);
      if (e != null) throw(e);
      return (RepoCompoundKey) _getReturn(o, null);
    } catch (Exception e) {
      // As in destroy, every failure here is wrapped in RemoteObjectException, including a
      // RepositoryException.
      throw new RemoteObjectException(e);
    }
  }

}
