package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;
import com.wm.util.sync.WmMutex;
import com.wm.util.text.UUID;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * RepoServerSession implements the IRepoServerSession API
 *
**/
public class RepoServerSession implements IRepoServerSession
{
    /*-------------------------------------------------------------------
     * Constants
     *-------------------------------------------------------------------*/
     // exception string IDs
     private static String EXCP003 = "BAR.0015.0516";
     /**
      * Every exception ID is a key string passed to RepositoryException along with a fallback
      * English message.
      */
     private static String EXCP005 = "BAR.0015.0518";
     private static String EXCP006 = "BAR.0015.0519";
     private static String EXCP007 = "BAR.0015.0520";
     private static String EXCP008 = "BAR.0015.0521";

     // state
     private static final int INIT = 0;
     /**
      * Only LOGON enables the session. INIT means created but never logged on, and LOGOFF is final
      * because no method moves out of it.
      */
     private static final int LOGON = 1;
     private static final int LOGOFF = 2;

     /*-------------------------------------------------------------------
      * Instance Variables
      *-------------------------------------------------------------------*/
     protected RepoServer _server = null;
     protected ITransaction _transaction = null;
     protected Vector _events = new Vector();

     /**
      * The map is keyed by object id and holds weak references, so registration alone never keeps
      * a cursor alive.
      */
     protected Hashtable _cursors = new Hashtable();
     /**
      * This holds the transaction start time in milliseconds, not a duration. Zero means no
      * transaction is open.
      */
     private long _transactionTimeout = 0;
     private int _state = INIT;
     private String _sessionId = null;
     /**
      * This mutex guards the state, the transaction, the events and the cursors. Methods that call
      * each other while holding it rely on it allowing the owner to lock again.
      */
     private WmMutex _mutex = new WmMutex();

     /*-------------------------------------------------------------------
      * Constructors
      *-------------------------------------------------------------------*/
     public RepoServerSession(RepoServer sv) throws RepositoryException
     {
         _server = sv;
         // Each session gets a fresh UUID so the server registry can tell sessions apart.
         _sessionId = UUID.generate();

         // add this session to server's active session registry
         _server.addSession(this);
     }

     /*-------------------------------------------------------------------
      * Public methods
      *-------------------------------------------------------------------*/
    /**
     * finalize overridden method - override java.lang.Object.finalize()
     */
    protected void finalize() throws IOException
    {
        // Any open transaction is aborted, never committed, when the session is collected. Its
        // buffered events are dropped without being sent to the server.
        if (_transaction != null)
        {
            // Abort failures are ignored here because a finalizer has no caller to report them to.
            try { _transaction.abortTXN(); } catch (Exception e) {}
            processEvents(false);
        }
        // Passing true destroys the registered cursors instead of only rewinding them.
        cleanupCursors(true);
        _state = LOGOFF;
        _server = null;
        _transaction = null;
        _events.removeAllElements();
        _transactionTimeout = 0;
        _events = null;
    }

     // mutex checking method

     /**
      *  check whether the session mutex is owned
      *
      * @param   none
      * @return  true - mutex is owned
     */
     public boolean isLocked()
     {
        return (_mutex.isOwned());
     }

     /**
      *  get tranaction
      *
      * @param   none
      * @return  transaction
     */
     ITransaction getTransaction()
     {
        return _transaction;
     }

     /**
      *  get session id
      *
      * @param   none
      * @return  sessionid
     */
     String getSessionId()
     {
        return _sessionId;
     }

     /**
      *  check session state
      *
      * @param   none
      * @return  true - is disabled
     */
     boolean isDisabled()
     {
        // INIT and LOGOFF both count as disabled.
        return (_state != LOGON);
     }

     /**
      *  check session state
      *
      * @param   none
      * @return  true - is LoggedOn
     */
     public boolean isLoggedOn()
     {
        return (_state == LOGON);
     }

     /**
      *  check Session State
      *
      * @param   none
      * @return  none
      *
      * @exception RepositoryExceptin
     */
     void checkSessionState()
     throws RepositoryException
     {
        _mutex.lock();
        // Only LOGOFF is rejected here. An INIT session passes, so the first logon can go through
        // this check.
        if (_state == LOGOFF)
        {
            _mutex.unlock();
            throw new RepositoryException(EXCP006, null, "Session not logged on");
        }
        _mutex.unlock();
     }

     /**
      *  get transaction time
      *
      * @param   none
      * @return  transaction timeout
     */
     long getTransactionTime()
     {
        return _transactionTimeout;
     }

     // API Implementation - IRepoServerSession interface

     /**
      * if (logon) logon, else refreshRootDirectory.
      * - state change:
      *       INIT, LOGON -> LOGON if successful, unchanged on failure
      */
      public IRepoServerDirectory getRootDirectory(boolean logon)
      throws RepositoryException
      {
        IRepoServerDirectory rootDir = null;
        checkSessionState();
        _mutex.lock();

        // A refresh is allowed while logged on, but a second logon is not. A logon from INIT falls
        // through to the same server call.
        if (_state == LOGON && logon)
        {
            _mutex.unlock();
            throw new RepositoryException(EXCP005, null, "Duplicate logon not allowed");
        }

        // perform actual logon/refresh
        try
        {
            // The state changes to LOGON only after the server returns a root directory. On
            // failure the state stays unchanged.
            rootDir = _server.getRootDir(this);
            _state = LOGON;
        }
        catch (RepositoryException r)
        {
            _mutex.unlock();
            throw r;
        }
        catch (Exception e)
        {
            _mutex.unlock();
            // convert wm exception
            if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
            {
                rollback();
                throw new RepositoryDeadlockException(e);
            }
            else {
                throw new RepositoryException(e);
            }
        }

        _mutex.unlock();
        return rootDir;
    }

    /**
     *  commit changes in transactional context
     *
     * @param   none
     * @return  none
     *
     * @exception RepositoryException
     */
    public void commit()
    throws RepositoryException
    {
        checkSessionState();
        _mutex.lock();
        try
        {
            // Committing with no open transaction is allowed. It still flushes events and rewinds
            // cursors.
            if (_transaction != null)
            {
                _transaction.commitTXN();
            }
            _transaction = null;
            _transactionTimeout = 0;
            // Buffered events reach the server only after a successful commit.
            processEvents(true);
            cleanupCursors(false);
            _mutex.unlock();
        }
        catch (Exception ex)
        {
            // A failed commit still discards the transaction, drops its events and rewinds
            // cursors, so the session can start over.
            _transaction = null;
            _transactionTimeout = 0;
            processEvents(false);
            cleanupCursors(false);
            _mutex.unlock();
            // convert WM exception if necessary
            if (ex instanceof TransactionException && ((TransactionException)ex).getId().equals("BAC.0004.0008"))
            {
                throw new RepositoryDeadlockException(ex);
            }
            else if (ex instanceof RepositoryException)
            {
                throw (RepositoryException)ex;
            }
            else
            {
                throw new RepositoryException(ex);
            }
        }
    }

    /**
     *  rollback changes in transactional context
     *
     * @param   none
     * @return  none
     *
     * @exception RepositoryException
     */
    public void rollback()
    throws RepositoryException
    {
        rollback(false);
    }

    /**
     * When bOnFailure is true, abort errors are swallowed and the cleanup still runs. This suits
     * rolling back from a path that is already handling an error.
     */
    public void rollback(boolean bOnFailure)
    throws RepositoryException
    {
        checkSessionState();
        _mutex.lock();
        try
        {
            if (_transaction != null)
            {
                _transaction.abortTXN();
            }
            _transaction = null;
            _transactionTimeout = 0;
            processEvents(false);
            cleanupCursors(false);
            _mutex.unlock();
        }
        catch (Exception ex)
        {
            _transaction = null;
            _transactionTimeout = 0;
            processEvents(false);
            cleanupCursors(false);
            _mutex.unlock();

            if (!bOnFailure)
            {
                // must convert WM transaction exception if necessary
                if (ex instanceof TransactionException && ((TransactionException)ex).getId().equals("BAC.0004.0008"))
                {
                    throw new RepositoryDeadlockException(ex);
                }
                else if (ex instanceof RepositoryException)
                {
                    throw (RepositoryException)ex;
                }
                else
                {
                    throw new RepositoryException(ex);
                }
            }
        }
    }

    /**
     *  add Transaction Resource
     *
     * @param  ITransactionResource
     * @return none
     *
     * @exception RepositoryException
     */
    void addTransResource(ITransactionResource res)
    throws RepositoryException
    {
        checkSessionState();
        _mutex.lock();

        // Calls from Java code can still pass null here, and instanceof is false for null. Null
        // therefore gets the invalid-resource error.
        if (!(res instanceof ITransactionResource))
        {
            _mutex.unlock();
            throw new RepositoryException(EXCP003, null, "Internal Error, invalid Transaction Resource object");
        }

        // The first resource opens the transaction, and every later resource joins it.
        if (_transaction == null)
        {
            try
            {
                startNewTransaction(res);
            }
            catch (RepositoryException r)
            {
                _mutex.unlock();
                throw r;
            }
        }
        else
        {
            try
            {
                _transaction.joinTXN(res);
            }
            catch (TransactionException e)
            {
                _mutex.unlock();
                // Any join failure is reported as a deadlock, whatever its ID.
                throw new RepositoryDeadlockException(e);
            }
        }
        _mutex.unlock();
    }

    /**
     *  Start a Transaction if needed
     *
     * @param  ITransactionResource
     * @return none
     *
     * @exception RepositoryException
     */
    protected void startNewTransaction(ITransactionResource res)
    throws RepositoryException
    {
        // make sure session has a Transaction Object active
        // - if not, start a new transaction, still holding on to resource object lock.
        if (res instanceof RepoServerDirectory)
        {
            // Only these four resource types can start a transaction. Any other type leaves
            // _transaction null and is rejected below.
            try { _transaction = ((RepoServerDirectory)res).startTXN(); }
            catch (TransactionException e) { throw new RepositoryDeadlockException(e); }
        }
        else if (res instanceof IDataSharedCursor)
        {
            try { _transaction = ((IDataSharedCursor)res).startTXN(); }
            catch (TransactionException e) { throw new RepositoryDeadlockException(e); }
        }
        else if (res instanceof RepoServerSharedCursor)
        {
            try { _transaction = ((RepoServerSharedCursor)res).startTXN(); }
            catch (TransactionException e) { throw new RepositoryDeadlockException(e); }
        }
        else if (res instanceof RepoServerQueue)
        {
            try { _transaction = ((RepoServerQueue)res).startTXN(); }
            catch (TransactionException e) { throw new RepositoryDeadlockException(e); }
        }

        if (_transaction == null)
        {
            throw new RepositoryException(EXCP003, null, "Internal Error, invalid Transaction Resource object");
        }
        // The timestamp is taken after the transaction exists, so a nonzero value always goes with
        // an open transaction.
        _mutex.lock();
        _transactionTimeout = System.currentTimeMillis();
        _mutex.unlock();
    }

    /**
     *  Logout
     *  - abort transaction and disconnect from directory connection.
     * @param  none
     * @return none
     *
     * @exception RepositoryException
     */
    public void logoff()
    throws RepositoryException
    {
        _mutex.lock();
        try
        {
            if (_transaction != null)
            {
                _transaction.abortTXN();
                processEvents(false);
            }
            _transaction = null;
            // The session is marked LOGOFF before cursor cleanup, so later public calls fail even
            // if cleanup throws.
            _state = LOGOFF;
            cleanupCursors(true);
            _mutex.unlock();
        }
        catch (Exception ex)
        {
            _mutex.unlock();
            // error cases - wrap wm exceptions in RepoExceptions for client error handling
            if (ex instanceof TransactionException && ((TransactionException)ex).getId().equals("BAC.0004.0008"))
            {
                // rollback runs checkSessionState, which throws "Session not logged on" once the
                // state is LOGOFF. If the abort failed after the state was set, that error would
                // replace the deadlock error.
                rollback();
                throw new RepositoryDeadlockException(ex);
            }
            else if (ex instanceof RepositoryException)
            {
                throw (RepositoryException)ex;
            }
            else
            {
                throw new RepositoryException(ex);
            }
        }
    }

    /*-------------------------------------------------------------------
     * Package (internal) methods
     *-------------------------------------------------------------------*/
     /**
      *  fire event
      *
      * @param  IData - event
      * @return none
     */
      void fireEvent(IData event)
      {
          // add event to local event vector.
          _mutex.lock();
          // Events are only buffered here. processEvents decides whether they reach the server or
          // are dropped.
          _events.addElement(event);
          _mutex.unlock();
      }

      /**
       *  process Events.
       * - copy local copy of events to server.
       * @param  boolean
       * @return none
      */
      void processEvents(boolean done)
      {
          // on 'commit'. copy events to server and then clear
          _mutex.lock();
          // Passing false discards the buffered events without sending them. Either way the buffer
          // ends up empty.
          if (done){
              int size = _events.size();
              for (int i = 0; i < size; i++)
              {
                  IData event = (IData)_events.elementAt(i);
                  _server.fireEvent(event);
              }
          }
          _events.removeAllElements();
          _mutex.unlock();
      }

     /**
      *  register cursor
      *
      * @param  IRepoServerObject
      * @return none
     */
     void addCursor(IRepoServerObject iro)
     {
        _mutex.lock();
        _cursors.put(iro.getObjectId(), new WeakReference(iro));
        _mutex.unlock();
     }

     /**
      *  remove registered Cursor
      *
      * @param  String
      * @return none
     */
     void removeCursor(String oid)
     {
        // This runs without the mutex, so it relies on Hashtable's own synchronization.
        _cursors.remove(oid);
     }

     /**
      *  cleanup cursors
      *
      * @param   boolean - cleanup
      * @return  none
     */
     private void cleanupCursors(boolean cleanup)
     {
         // cleanup cursors
         IRepoServerObject iro = null;
         WeakReference ref = null;
         _mutex.lock();
         Enumeration keys = _cursors.keys();
         while (keys.hasMoreElements())
         {
             String oid = (String) keys.nextElement();
             ref = (WeakReference) _cursors.get(oid);
             iro = null;

             // A cleared weak reference means the cursor was already collected, so only its
             // registry entry is removed.
             if (ref != null) iro = (IRepoServerObject) ref.get();
             if (iro == null)
             {
                 // remove from registry
                 removeCursor(oid);
                 continue;
             }
             try
             {
                 // prepare for next operation
                 // - return data-shared-cursors to home position.
                 if (iro instanceof IDataSharedCursor)
                 {
                     IDataSharedCursor c = (IDataSharedCursor) iro;
                     if (c != null) {
                         // cleanup true ends the cursor's life, as at logoff. False rewinds it to
                         // home so the next transaction starts at the first position.
                         if (cleanup) c.destroy();
                         else c.home();
                     }
                 }
                 if (iro instanceof RepoServerDirectory)
                 {
                     RepoServerDirectory c = (RepoServerDirectory)iro;
                     if (c != null) {
                         if (cleanup) c.destroy();
                         else c.getCursor().home();
                     }
                 }
                 if (iro instanceof RepoServerSharedCursor)
                 {
                     RepoServerSharedCursor c = (RepoServerSharedCursor)iro;
                     if (c != null) {
                         if (cleanup) c.destroy();
                         else c.getCursor().home();
                     }
                 }
             }
             catch (Exception e)
             {
                 // remove from registry
                 removeCursor(oid);
                 continue;
             }
         }

         // if cleaning up, then clear the hashtable
         if (cleanup)
         {
             // After a full cleanup, no entries survive, even those that threw.
             _cursors.clear();
         }
         _mutex.unlock();
     }
 }
