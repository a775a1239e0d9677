package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataNoActiveTxnException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;
import com.wm.util.text.UUID;

/**
*
* The high-level class for the server wrapper objects among the IRepoServerObjects
*
*
* @see IRepoServerObject
* @see IRepoServerData
* @see IRepoServerSharedCursor
* @see IRepoServerDirectory
* @see IRepoServerQueue
*
*/


public abstract class RepoServerCommon implements IRepoServerObject
{
  private static String EXCP001  = "BAR.0021.1300";

  // Unique identifier for this object
  protected String _objectId = UUID.generate();

  // IS transaction -- typically used for enlistment purposes
  protected ITransaction _transaction = null;

  // the Repo session
  protected RepoServerSession _session;

    /**
    * Gets the unique identifier of this object
    *
    * @return object id
    */
    public String getObjectId()
    { return _objectId; }


    // Returns a pointer to the request object that is wrapped
    public abstract Object getObject();

  /**
  * Is this an IData node containing a Repo Directory?
  *
  * @param value
  * @return true if is a Repo directory
  */
  boolean isRepoDirectory(IData value)
  throws RepositoryException
  {
    // The cursor is created inside the try, so every exit path below must destroy it once it is
    // non-null; the early returns destroy it themselves.
    IDataSharedCursor c = null;
    boolean rc = false;

    try
    {
      c = value.getSharedCursor();

      try
      {
        // A cursor that cannot join a transaction is never treated as a repository directory, so a
        // plain IData answers false rather than failing.
        if (!c.isTXNSupported())
        {
          c.destroy();
          return false;
        }
      }
      catch (AbstractMethodError ex)
      {
        c.destroy();
        return false;
      }

      // Joining the cursor to the active transaction makes the attribute lookup read under that
      // transaction's isolation.
      if (inTransaction())
        _transaction.joinTXN(c);

      if (c.first("$$$REPO_Directory_Attributes"))
        rc = true;

    }
    catch (DataNoActiveTxnException e)
    {
      if (c !=null) c.destroy();
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    }
    catch (DataDeadlockException e)
    {
      if (c !=null) c.destroy();
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    }
    catch (Exception e)
    {
      if (c!=null) c.destroy();
      throw new RepositoryException(e);
    }

    if (c!=null) c.destroy();
    return rc;
  }


  /**
  * Is this an IData node containing a Repo Queue?
  *
  * @param value
  * @return true if this is a repo queue
  */
  boolean isRepoQueue(IData value)
  {
    IDataSharedCursor c = null;
    boolean rc = false;

    try
    {
      c = value.getSharedCursor();

      try
      {
        if (!c.isTXNSupported())
        {
          c.destroy();
          return false;
        }
      }
      catch (AbstractMethodError ex)
      {
        c.destroy();
        return false;
      }

      if (inTransaction())
        _transaction.joinTXN(c);

      if (c.first("$$$REPO_Queue_Attributes"))
        rc = true;

    }
    catch (Exception e)
    {
      if (c!=null) c.destroy();
    }

    if (c!=null) c.destroy();
    return rc;
  }


  /**
  * Is this an IData node containing a Repo Data?
  *
  * @param value
  * @return true if this is an IData node containing a Repo Data
  */
  boolean isRepoData(IData value)
  {
    IDataSharedCursor c = null;
    boolean rc = false;

    try
    {
      c = value.getSharedCursor();

      try
      {
        if (!c.isTXNSupported())
        {
          c.destroy();
          return false;
        }
      }
      catch (AbstractMethodError ex)
      {
        c.destroy();
        return false;

      }
      if (inTransaction())
        _transaction.joinTXN(c);

      if (c.first("$$$REPO_IData_Attributes"))
        rc = true;

    }
    catch (Exception e)
    {
      if (c!=null) c.destroy();
    }

    if (c!=null) c.destroy();
    return rc;
  }


  /**
  * Is this an IData node containing a Repo Version?
  *
  * @param value
  * @return true if this is an IData node containing a Repo Version
  */
  boolean isRepoVersion(IData value)
  {
    IDataSharedCursor c = null;
    boolean rc = false;

    try
    {
      c = value.getSharedCursor();

      try
      {
        if (!c.isTXNSupported())
        {
          c.destroy();
          return false;
        }
      }
      catch (AbstractMethodError ex)
      {
        c.destroy();
        return false;
      }
      if (inTransaction())
        _transaction.joinTXN(c);

      if (c.first("$$$REPO_Version_Attributes"))
        rc = true;

    }
    catch (Exception e)
    {
      if (c!=null) c.destroy();
    }

    if (c!=null) c.destroy();
    return rc;
  }



  /**
  * Is this a Repository entry?
  *
  * @param key
  * @return true if this is a Repository entry
  */
  boolean isRepoEntry(String key)
  {
    boolean rc = false;

    if (key == null)
      return rc;

    // These four marker keys are the ones the isRepo checks look up; a null key is never an entry.
    if (key.equals("$$$REPO_IData_Attributes") ||
        key.equals("$$$REPO_Queue_Attributes") ||
        key.equals("$$$REPO_Version_Attributes") ||
        key.equals("$$$REPO_Directory_Attributes")
    ){
      rc = true;
    }
    return rc;
  }

  /**
  * Is this a Repository entry?
  *
  * @param value
  * @return true if this is a Repository entry
  */
  boolean isRepoEntry(IData value)
  {
    boolean rc = false;

    if (value == null)
      return rc;

    try
    {
      // Checks short-circuit in this order; only isRepoDirectory can throw, and that exception is
      // discarded so the result is simply false.
      if (isRepoData(value) ||
        isRepoDirectory(value) ||
        isRepoQueue(value) ||
        isRepoVersion(value)
      ){
        rc=true;
      }
    }
    catch (Exception e) {}

    return rc;
  }

  /**
  * Performs logic to check if a return data object is an IData
  *  containing a Repo Directory, Repo Data or a Repo Queue.
  * If it is, we return the matching Repo server object.
  *
  * @param obj
  * @param key
  * @param server
  * @return the checked object
  */
  Object checkRemoteReturn(Object obj, RepoCompoundKey key, RepoServer server)
  throws RepositoryException
  {
     Object value = obj;
     IDataSharedCursor c = null;

    try
    {
      // Non-IData values, including null, are returned unchanged.
      if (value instanceof IData)
      {
        // The caller's key is cloned before its context is switched so the key held by this object
        // is not altered.
        RepoCompoundKey newkey = (RepoCompoundKey)key.clone();
        newkey.switchContext();

        // Directory is tested before data and queue, so an entry carrying more than one marker
        // becomes a directory.
        if (isRepoDirectory((IData)value))
        {
          value = new RepoServerDirectory((IData)value, // container
                                          newkey,   // repokey
                                          _session,       // session
                                          server);        // server

        }
        else if (isRepoData((IData)value))
        {
          value = new RepoServerData((IData)value,      // container
                                      newkey,        // repokey
                                      _session,            // session
                                      server);             // server
        }
        else if (isRepoQueue((IData)value))
        {
          IData queue = null;

          c = ((IData)value).getSharedCursor();
          if (inTransaction())
            _transaction.joinTXN(c);
          // A queue entry must carry its inner queue under QUEUE; without it the entry cannot be
          // wrapped and is reported as corrupted.
          if (!c.first("QUEUE"))
          {
            c.destroy();
            throw new RepositoryException(EXCP001, null, "Repository Queue entry corrupted");
          }
          queue = (IData)c.getValue();
          c.destroy();

          value = new RepoServerQueue ((IData)value,  // container
                                        newkey,    // repokey
                                        queue,        // queue
                                        _session,           // session
                                        server);            // server

        }
      }
    }
    catch (RepositoryException e)
    {
      if (c!=null) c.destroy();
      throw e;
    }
    catch (DataNoActiveTxnException e)
    {
      if (c!=null) c.destroy();
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    }
    catch (DataDeadlockException e)
    {
      if (c!=null) c.destroy();
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    }
    catch (Exception e)
    {
      if (c!=null) c.destroy();
      throw new RepositoryException(e);
    }
    return value;
  }

  /**
  *   Check remote reference.
  *
  *   Given a value on which we are going to do updates, validate the object
  *   reference.  If the object is a Repo Data object or Repo Queue, we return
  *   a reference to the actual data object, e.g. the container of a
  *   Repo Queue.
  *
  *   Given any other value, it is returned unchanged.
  *
  * @param value
  * @return the checked object
  */
  Object checkRemoteRef(Object value)
  {
    // Unwraps server wrappers so the underlying IData or queue container is what gets stored, not
    // the wrapper.
    if (value instanceof RepoServerData)
      value = ((RepoServerData)value).getData();

    // The test is against the interface but the cast is to RepoServerQueue, so any other
    // implementation of the interface would fail with ClassCastException.
    if (value instanceof IRepoServerQueue)
      value = ((RepoServerQueue) value).getContainer();

    return value;
  }

  /**
  * Returns true (if this object is part of a transaction)
  *
  * @return true if transaction contains object
  */
  public boolean inTransaction()
  {
    return _transaction != null;
  }

  /**
  * Returns the Repo txn object associated with the request
  *
  * @return the Repo txn object associated with the request
  */
  RepoServerTransaction getTransaction()
  { return (RepoServerTransaction) _transaction; }

  /**
  * Returns the Repo session
  *
  * @return the Repo session
  */
  RepoServerSession getSession()
  { return _session; }

  /**
  * Adds a resource to the transaction
  *
  * @param resource
  */
  void addToTransaction(ITransactionResource resource)
  throws RepositoryException
  {
    if (_transaction != null)
    {
      try {_transaction.joinTXN(resource);}
      catch (TransactionException e) {throw new RepositoryException(e);}
    }
  }

  /**
  * Creates an IData object for a repository change event
  *
  * @param path
  * @param action
  * @param key
  * @param operation
  * @return IData object
  */
  IData createChangeEvent(String path, int action, String key, String operation)
  {
    IData data = RepoBasicData.create();
    IDataCursor cursor = data.getCursor();

    cursor.insertAfter("path", path);

    // Switch on the type of change
    //  ADD/CHANGE/DELETE
    String act = "ADD";
    // Only 4 and 2 are mapped; every other action code, including 0 or negative values, is
    // reported as ADD.
    if (action == 4)
      act = "CHANGE";
    else
      if (action == 2)
        act = "DELETE";

    cursor.insertAfter("action", act);
    cursor.insertAfter("target", key);
    cursor.insertAfter("operation", operation);
    // The cursor is destroyed before returning; the IData keeps the four inserted fields in
    // insertion order.
    cursor.destroy();

    return data;

  }

}
