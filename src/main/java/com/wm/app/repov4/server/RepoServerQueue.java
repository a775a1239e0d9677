package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoMutex;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataNoActiveTxnException;
import com.wm.data.IData;
import com.wm.driver.queue.data.DataQueue;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.BasisException;

import java.io.IOException;

/**
*
* Server-side wrapper for a DataQueue that fulfills the RepoQueue interface
* and makes most operations mutually exclusive.
*
*/


public class RepoServerQueue extends RepoServerCommon implements IRepoServerQueue
{
  private static String EXCP100 = "BAR.0011.0100";
  private static String EXCP101 = "BAR.0011.0101";
  private static String EXCP102 = "BAR.0011.0102";
  private static String EXCP103 = "BAR.0021.1301";
  private static String EXCP1302= "BAR.0021.1302";
  private static String EXCP1100= "BAR.0019.1100";
  private static String BUNDLE  = "com.wm.app.repov4.resources.RepoExcpMsgs";

  //reference to this object's container in RAD
  IData _repoContainer;

  RepoCompoundKey _repoKey = null;
  /**
   * Holds a clone of _repoKey taken when a transaction starts; txnAborted restores it and
   * txnCommitted discards it.
   */
  RepoCompoundKey _saveRepoKey = null; // save prior key for abort txn
  DataQueue _dataQueue;
  RepoServer _repoServer;

  // State of this object.  Practically speaking, the state is done for after
  //  a destroy
  int _state = ACTIVE;

  // Serializes the operations on this queue
  RepoMutex _mutex = new RepoMutex();

  // stat engine
  RepoServerStats _stats = null;

  /**
   * Any state other than ACTIVE rejects operations; DESTROYED is terminal, since nothing sets the
   * state back.
   */
  private static final int DESTROYED = 1;
  private static final int ACTIVE = 3;

  public RepoServerQueue( IData container,
                          RepoCompoundKey key,
                          IData id,
                          RepoServerSession session,
                          RepoServer server)
          throws RepositoryException
  {
    try
    {
      _repoContainer = container;
      _repoKey = key;
      // The passed IData is the queue's definition from the QUEUE field, while container is the
      // enclosing repository entry.
      _dataQueue = new DataQueue(id);
      _repoServer = server;
      _session = session;
      _stats = _repoServer.getStatsEngine();

        if (RepoServer.hasListener(9))
        {
          String [] o = {   "RepoServerQueue.constructor()",
                            "creating new queue",
                            "key=" + _repoKey.toString() + ", object id=" + Integer.toHexString(_repoContainer.hashCode())};

          RepoServer.log(new MessageObject(1, 9, "00009", o));
        }

    }
    catch (Exception e)
    {
      RepositoryException re = new RepositoryException(EXCP100, e);
      throw re;
    }
  }

  protected void finalize() throws IOException
  {
      _repoContainer = null;
      _repoKey = null;
      _dataQueue = null;
      _repoServer = null;
      _session = null;
      _transaction = null;
      _stats = null;
      _state = DESTROYED;
  }

    /**
    * Gets the IS object
    *
    * @return IS Queue
    */
    public Object getObject()
    { return _dataQueue;}


    /**
    * Accesses the data associated with this Queue
    *
    * @return the Data parent
    */
    public Object getContainer()
    { return _repoContainer; }


    /**
    * Places an IData document onto the Queue
    *
    * @param tc
    * @param o
    * @throws RepositoryException
    */
  public void enqueue(RepoTxContext tc, Object o)
          throws RepositoryException
  {
    try
    {
      // checkQueueState takes the mutex, so the unlock in both the catch and the success path must
      // stay paired with it.
      checkQueueState(tc);
      o = checkRemoteRef(o);
      _dataQueue.enqueue(o);
    }
    catch (Exception e)
    {
      // The mutex is released before any rollback so a rollback cannot wait on this queue's lock.
      _mutex.unlock(tc);
      if (e instanceof BasisException)
      {
        Throwable ex = ((BasisException)e).getWrappedException();
        if (ex instanceof DataDeadlockException || ex instanceof DataNoActiveTxnException)
        {
          _session.rollback(true);
          throw new RepositoryDeadlockException(e);
        }
      }
      // A TransactionException with this id is handled as a deadlock: session rollback and a
      // deadlock exception.
      if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
      {
        _session.rollback(true);
        throw new RepositoryDeadlockException(e);
      }

      // A deadlock raised below, for example by checkRemoteRef, also rolls back the session before
      // being rethrown.
      if (e instanceof RepositoryDeadlockException)
      {
        _session.rollback(true);
        throw (RepositoryDeadlockException)e;
      }

      if (e instanceof RepositoryException)
        throw (RepositoryException)e;

      throw new RepositoryException(EXCP101, e);
    }

    if (_stats != null)
        _stats.increment(4);

    _mutex.unlock(tc);

  }

  /**
  * Places an IData document onto the Queue
  *
  * @param tc
  * @param key
  * @param o
  * @throws RepositoryException
  */
  public void enqueue(RepoTxContext tc, String key, Object o )
          throws RepositoryException
  {
    try
    {
      checkQueueState(tc);
      o = checkRemoteRef(o);
      _dataQueue.enqueue(key, o);
    }
    catch (Exception e)
    {
      _mutex.unlock(tc);
      // As in the unkeyed enqueue, only deadlocks roll back the session.
      if (e instanceof BasisException)
      {
        Throwable ex = ((BasisException)e).getWrappedException();
        if (ex instanceof DataDeadlockException || ex instanceof DataNoActiveTxnException )
        {
           if (_session != null) _session.rollback(true);
           throw new RepositoryDeadlockException(e);
        }
      }

      if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
      {
         if (_session != null) _session.rollback(true);
         throw new RepositoryDeadlockException(e);
      }

      if (e instanceof RepositoryDeadlockException)
      {
        if (_session != null) _session.rollback(true);
        throw (RepositoryDeadlockException)e;
      }

      if (e instanceof RepositoryException)
        throw (RepositoryException)e;

      throw new RepositoryException(EXCP101, e);
    }

    if (_stats != null)
        _stats.increment(4);

    _mutex.unlock(tc);
  }

  /**
  * Obtains an IData document off the Queue
  *
  * @param tc
  * @param wait timeout period
  * @return the Queued IData document
  * @throws RepositoryException
  */
  public Object dequeue(RepoTxContext tc, long wait)
          throws RepositoryException
  {
    Object o = null;
    try
    {
      checkQueueState(tc);
      // dequeueCommit takes the item off the queue; the result is then wrapped as a directory,
      // data or queue object when it is a repository entry.
      o = _dataQueue.dequeueCommit(wait);
      o = checkRemoteReturn(o, _repoKey, _repoServer); // wraps repository entries in server objects

      if (_stats != null)
          _stats.increment(5);

      // Unlock only after stats and wrapping so the wrapping runs while the queue is still held.
      _mutex.unlock(tc);
      return o;
    }
    catch (Exception e)
    {
      _mutex.unlock(tc);

      if (e instanceof BasisException)
      {
        Throwable ex = ((BasisException)e).getWrappedException();
        if (ex instanceof DataDeadlockException || ex instanceof DataNoActiveTxnException)
        {
          _session.rollback(true);
          throw new RepositoryDeadlockException(e);
        }
      }
      if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
      {
        _session.rollback(true);
        throw new RepositoryDeadlockException(e);
      }

      if (e instanceof RepositoryDeadlockException)
      {
        _session.rollback(true);
        throw (RepositoryDeadlockException)e;
      }
      if (e instanceof RepositoryException)
        throw (RepositoryException)e;

      throw new RepositoryException(EXCP102, e);
    }
  }

  /**
  * Obtains an IData document off the Queue that matches a qualifier
  *
  * @param tc
  * @param key qualifier
  * @param wait timeout period
  * @return the Queued IData document
  * @throws RepositoryException
  */
  public Object dequeue(RepoTxContext tc, String key, long wait)
          throws RepositoryException
  {
    Object o = null;
    try
    {
      checkQueueState(tc);
      // Same as the unkeyed dequeue, but only items matching key qualify.
      o =_dataQueue.dequeueCommit(key, wait);
      o = checkRemoteReturn(o, _repoKey, _repoServer); // wraps repository entries in server objects

      if (_stats != null)
          _stats.increment(5);

      _mutex.unlock(tc);
      return o;
    }
    catch (Exception e)
    {
      _mutex.unlock(tc);

      if (e instanceof BasisException)
      {
        Throwable ex = ((BasisException)e).getWrappedException();
        if (ex instanceof DataDeadlockException || ex instanceof DataNoActiveTxnException)
        {
          _session.rollback(true);
          throw new RepositoryDeadlockException(e);
        }
      }
      if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
      {
        _session.rollback(true);
        throw new RepositoryDeadlockException(e);
      }

      if (e instanceof RepositoryDeadlockException)
      {
        _session.rollback(true);
        throw (RepositoryDeadlockException)e;
      }
      if (e instanceof RepositoryException)
        throw (RepositoryException)e;

      throw new RepositoryException(EXCP102, e);
    }

  }

  /**
  * Starts a transaction on the queue
  *
  * @return an IS transaction object
  * @throws TransactionException
  */
  public ITransaction startTXN()
          throws TransactionException
  {
    if (_state != ACTIVE)
    {
      throw new TransactionException(EXCP1302, BUNDLE);
    }

    // The new transaction wraps the DataQueue's own transaction and replaces any earlier
    // _transaction without checking it, unlike txnJoin.
    _transaction = new RepoServerTransaction( _dataQueue.startTXN(), this);

    // when a txn is started -- save the current key:
    _saveRepoKey = (RepoCompoundKey)_repoKey.clone();
    return _transaction;
  }

  /**
  * Destroys this Repo Queue
  */
  public void destroy()
  {
    // Repeated destroy calls are no-ops; only the first closes the DataQueue.
    if (_state == ACTIVE)
    {
      _repoContainer = null;
      _repoKey = null;
      _dataQueue.close();
      _dataQueue = null;
      _repoServer = null;
      _state = DESTROYED;
      _session = null;
      _transaction = null;
    }
  }

    /**
    * Accesses the Repo Key associated with this Queue
    *
    * @return the Repo Key
    */
    public RepoCompoundKey getRepoKey()
    { return _repoKey; }


  /**
  * For transaction use -- this queue has joined a transaction
  *
  * @param txn
  * @throws TransactionException if already in a transaction
  */
  public void txnJoin(ITransaction txn)
  throws TransactionException
  {
    if (_state != ACTIVE)
    {
      throw new TransactionException(EXCP1302,BUNDLE);
    }

    // queues can only be in one transaction
    if (inTransaction())
    {
      throw new TransactionException(EXCP1100, BUNDLE);
    }

    // when a txn is started -- save the current key:
    _saveRepoKey = (RepoCompoundKey)_repoKey.clone();

    _transaction = txn;
  }

  /**
  * For transaction use -- queue is being rolled back
  *
  * @throws TransactionException
  */
  public void txnAborted()
  throws TransactionException
  {
    _transaction = null;

    // After destroy the key is not restored, leaving _repoKey null.
    if (_state != DESTROYED && _saveRepoKey != null)
    {
      // restore the key saved at the start of the transaction
      _repoKey = _saveRepoKey;
      _saveRepoKey = null;
    }
  }

  /**
  * For transaction use -- transaction has been committed
  *
  * @throws TransactionException
  */
  public void txnCommitted()
          throws TransactionException
  {
   _transaction = null;
    _saveRepoKey = null;
  }

  /**
   * Acquires the mutex and returns holding it; if this method throws, the caller's catch must
   * still unlock.
   */
  private void checkQueueState(RepoTxContext tc)
  throws RepositoryException
  {
    // lock queue mutex; callers unlock it on both success and exceptions
    _mutex.lock(tc);

    // The session check runs after locking so the lock is already held when it throws.
    if (_session != null) _session.checkSessionState();

    // the queue may have been destroyed while waiting on the mutex
    if (_state != ACTIVE)
    {
      throw new RepositoryException(EXCP103,
                                    null,
                                    "Queue: illegal state, queue destroyed");
    }

    // enlist this queue in the session's transaction
    if (!inTransaction())
     _session.addTransResource(this);
  }

}
