package com.wm.app.repov4.server;

import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;

import java.io.IOException;
import java.util.Vector;

/*-------------------------------------------------------------------
 * Transactional Resource Wrapper class
 *-------------------------------------------------------------------*/
public class RepoServerTransaction implements ITransaction
{
    /**
     * This wraps the underlying transaction. It is set to null once the transaction has been
     * committed or aborted.
     */
    ITransaction _txn = null;
    /**
     * These resources get committed or aborted callbacks when the transaction ends. Each one
     * appears at most once.
     */
    Vector _resources = new Vector();

    // statics
    private static final int COMMIT = 1;
    private static final int ABORT = 2;

    /*-------------------------------------------------------------------
     * Constructors
     *-------------------------------------------------------------------*/
    public RepoServerTransaction(ITransaction txn, ITransactionResource res)
    {
        _txn = txn;
        addTxnResource(res);
    }

    /*-------------------------------------------------------------------
     * Public methods
     *-------------------------------------------------------------------*/
    /**
     * finalize overridden method - override java.lang.Object.finalize()
     */
    protected void finalize() throws IOException
    {
         // A transaction that is still open when this object is collected gets aborted, and abort
         // errors are ignored.
         if (_txn != null)
         {
             // try to abort the still open transaction
             try { _txn.abortTXN(); } catch (Exception e) {}
             _txn = null;
             _resources.removeAllElements();
             _resources = null;
         }
    }

    public void joinTXN(ITransactionResource res)
    throws TransactionException
    {
        ITransactionResource rs = null;
        // Note: data cursor is not a transactional resource
        if (!(res instanceof IDataSharedCursor))
        {
            // The wrapped object behind the repository object joins the underlying transaction.
            // The wrapper itself is the one notified and tracked.
            _txn.joinTXN((ITransactionResource)((IRepoServerObject)res).getObject());
            res.txnJoin(this);

            // save original reference.
            addTxnResource(res);
        }
        else
        {
            _txn.joinTXN(res);
        }
    }

    /**
     * commitTXN - throws Exception
     * returns: boolean: success of commmit
     *
     */
     public boolean commitTXN()
     throws TransactionException
     {
         boolean rc = false;

         // A commit failure tells the resources about an abort and rethrows the error to the
         // caller.
         try { rc = _txn.commitTXN(); }
         catch (Exception e)
         {
             // if deadlock exception thrown, then session needs
             // to leave transaction and close up
             if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
             {
                 // On deadlock, resources are told about an abort and the exception is rethrown to
                 // the session.
                 _txn = null;
                 notifyResources(ABORT);
                 throw (TransactionException) e;
             }
             else
             {
                 _txn = null;
                 notifyResources(ABORT);
                 if (e instanceof TransactionException)
                 {
                     throw (TransactionException) e;
                 }
                 throw (RuntimeException) e;
             }
         }

         _txn = null;
         notifyResources(COMMIT);
         return rc;
     }

     /**
      * abortTXN - throws Exception
      * rethrows only the deadlock exception of the underlying transaction
      *
      */
      public void abortTXN()
      throws TransactionException
      {
          // Any abort failure notifies the resources and clears the transaction. Only the deadlock
          // ID is rethrown.
          try { _txn.abortTXN(); }
          catch (Exception e)
          {
              // if deadlock exception thrown, then session needs
              // to leave transaction and close up
              notifyResources(ABORT);
              _txn = null;
              if (e instanceof TransactionException && ((TransactionException)e).getId().equals("BAC.0004.0008"))
              {
                  throw (TransactionException) e;
              }
          }
          // On the success path, resources are notified after the transaction reference is
          // cleared.
          _txn = null;
          notifyResources(ABORT);
      }

    /*-------------------------------------------------------------------
     * Package methods
     *-------------------------------------------------------------------*/
      ITransaction getTXN()
      {
          return _txn;
      }
    /*-------------------------------------------------------------------
     * Protected/private methods
     *-------------------------------------------------------------------*/
      /**
       * notifyResources
       *
       * - method process resources when ITransaction is committed or aborted.
       * - call ITransactionResources right after calling txn methods
       */
       private void notifyResources(int mode) throws TransactionException
       {
           int size = _resources.size();
           for (int i = 0; i < size; i++)
           {
               ITransactionResource res = (ITransactionResource)_resources.elementAt(i);
               if (mode == COMMIT)
               {
                   res.txnCommitted();
               }
               if (mode == ABORT)
               {
                   res.txnAborted();
               }
           }
           // The list is cleared after each notification, so a second commit or abort calls no
           // resource twice.
           _resources.removeAllElements();
       }

    /**
     * addTxnResource
     *
     */
    void addTxnResource(ITransactionResource res)
    {
        // This duplicate check uses equals, so a resource already present is not added again.
        if (!_resources.contains(res))
        {
            _resources.addElement(res);
        }
    }
}
