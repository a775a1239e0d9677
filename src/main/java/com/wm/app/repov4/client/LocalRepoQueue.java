package com.wm.app.repov4.client;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.server.IRepoServerQueue;
import com.wm.app.repov4.util.RepoLocalTxContext;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.app.repov4.util.RepoUtil;

/**
 * Client-side wrapper around a server queue. Every call checks the session and stream, like the
 * directory wrapper does.
 */
public class LocalRepoQueue extends RepoQueue implements IRepoClientObject
{
   private IRepoServerQueue _queue;
   private static String EXCP1301       = "BAR.0021.1301";
   private static String EXCP1301MSG   = "Queue: illegal state, queue destroyed";

   private IRepoSession _session = null;
   private void checkState() throws RepositoryException
   {
      // A null queue or session fails with EXCP1301 before any server call is made.
      if( _queue == null || _session == null )
         throw new RepositoryException(EXCP1301, null, EXCP1301MSG);

      _session.getRepository().checkSession();
      _session.getRepository().checkStream();
   }

   /**
    *  Create a queue object wrapping a server side queue
    *
    *  @param queue the server side queue
    *  @param session the session from which this queue was obtained
    */
   public LocalRepoQueue(IRepoServerQueue queue, IRepoSession session) throws RepositoryException
   {
      _queue = queue;
      _session = session;
   }

   public synchronized void enqueue(Object o) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      // The validated object is the one that gets queued.
      o = RepoUtil.validateObject(o);
      _queue.enqueue(id,o);
   }

   public synchronized void enqueue(String key, Object o) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      o = RepoUtil.validateObject(o);
      _queue.enqueue(id,key,o);
   }

   /**
    *  dequeue.  This operation blocks until a request is present in the queue or
    *  an interruption occurs
    *
    *  @return the data
    *  @throws RepositoryException
    */
   public synchronized Object dequeue(long wait) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      // The wait value is passed to the server unchanged. Dequeued values pass through
      // checkReturnObject.
      return RepoUtil.checkReturnObject(_queue.dequeue(id,wait),null,_session);
   }

   /**
    *  Dequeue from the queue based on a key.  This operation blocks until a
    *  request is present in the queue or an interruption occurs
    *
    *  @param key The key to look for
    *  @return the data
    *  @throws RepositoryException
    */
   public synchronized Object dequeue(String key, long wait) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      return RepoUtil.checkReturnObject(_queue.dequeue(id,key,wait),null,_session);
   }

   /**
    *  Destroys this queue
    *
    */
   public synchronized void destroy()
   {
       // This calls the server's destroy and clears _queue.
       if( _queue != null )
          _queue.destroy();
       _queue = null;
   }

   /**
    *  Get the server object
    *
    *  @return the server object
    */
   public synchronized Object getObject()
   {
      return _queue;
   }

}
