/*
 * Manages one named endpoint of the transient store. It finds or creates the endpoint's node in
 * the factory store and persists its default ack timeout, history lifetime and sequence-check flag
 * there. It creates, reopens, lists and deletes the producers and consumers kept in two child
 * containers. It also owns a reject message store, whose messages a RejectMsgHandler feeds to a
 * reject listener, and an exception queue drained by an ExceptionHandler. Both handlers run on a
 * dedicated daemon thread, or on pooled threads when the factory enables its pool. The byte
 * _status, the _state semaphore and the activity count tie start, stop, quiesce and close
 * together.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IExceptionListener;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.IProducer;
import com.wm.app.store.IRejectedMsgListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;

import java.io.IOException;
import java.util.Vector;

/**
 * Each instance registers itself with its factory near the end of the constructor and deregisters
 * in close; between those points the factory can reach it, and it reaches the factory for
 * parameters, defaults, validation and threads.
 */
public class TSEndPoint implements IEndPoint, ITSCommon
{
   /**
    * Message keys handed to TSException with a parameter array and a default text. By their use
    * below: EXCP008 and EXCP013 report a closed or stopped endpoint, EXCP001 and EXCP004 duplicate
    * ids, EXCP002 and EXCP005 unknown ids, EXCP003 and EXCP006 non-empty deletes, EXCP007 and
    * EXCP011 bad arguments, EXCP009 interruption, EXCP010 calls barred in a reject handler, and
    * EXCP012 a second start.
    */
   private static final String EXCP001 = "BAT.0000.0004";
   private static final String EXCP002 = "BAT.0000.0005";
   private static final String EXCP003 = "BAT.0000.0006";
   private static final String EXCP004 = "BAT.0000.0007";
   private static final String EXCP005 = "BAT.0000.0008";
   private static final String EXCP006 = "BAT.0000.0009";
   private static final String EXCP007 = "BAT.0000.0023";
   private static final String EXCP008 = "BAT.0000.0026";
   private static final String EXCP009 = "BAT.0000.0027";
   private static final String EXCP010 = "BAT.0000.0028";
   private static final String EXCP011 = "BAT.0000.0022";
   private static final String EXCP012 = "BAT.0000.0033";
   private static final String EXCP013 = "BAT.0000.0034";

   /**
    * Owning factory: it supplies the backing store, parameter access, timeout validation, the
    * thread pool and every fallback default. It is set to null in close.
    */
   private TransientStoreFactory _factory;

   /**
    * Endpoint id, used as the key of the endpoint node in the factory store and of its node in the
    * factory's reject hierarchy.
    */
   private String _id;

   /* body of definition */
   private IData _epContainer;           	/* the endpoint definition */
   /**
    * The producer and consumer containers are child nodes of _epContainer keyed "Producers
    * Container" and "Consumers Container". getList takes only IData-valued entries in them as ids
    * and skips any other values.
    */
   private IData _epProducerContainer;   	/* the producer container */
   private IData _epConsumerContainer;   	/* the consumer container */

   /* shared cursors for persistence data */
   private IDataSharedCursor _epCursor;
   /**
    * deleteProducer and deleteConsumer move these shared cursors directly, while lookups, listings
    * and parameter writes work on clones of them.
    */
   private IDataSharedCursor _epProducerCursor;
   private IDataSharedCursor _epConsumerCursor;

   /* reject messages is managed through a special
   store that is controlled by the endpoint */
   private IRejectedMsgListener _rejectListener;
   /**
    * Null means the factory's default reject listener is used; see getRejectListener.
    */
   private IData _rejectContainer; 		/* container for the default message store */
   private IDataSharedCursor _rejectCursor; 	/* exposed for producers and consumers */
   /**
    * Built over _rejectContainer in the constructor and nulled in close, so getRejectMsgStore
    * returns null and isEmpty returns true after close.
    */
   private TSMessageStore _rejectStore;
   /**
    * Created at most once, in start, when a reject listener exists; later starts reuse it with the
    * listener it was built with. Cleared in close.
    */
   private RejectMsgHandler _rejectMsgHandler;
   /**
    * Set only when the thread pool is disabled; close waits for it through the handler's control
    * latch.
    */
   private Thread _rejectThread;

   /**
    * -1 means unset, so the getters fall back to the factory. Otherwise the value is in
    * milliseconds, e.g. setDefaultAckTimeout(30) stores 30000. Both are read from and written to
    * the persisted parameters acktimeout and histtimeout.
    */
   private long _defMsgAckTimeout = -1;
   private long _defMsgHistLifetime = -1;
   /**
    * Only true has an effect here: getDefaultMsgSeqCheck defers to the factory whenever this is
    * false.
    */
   private boolean _defMsgSeqCheck = false;

   /**
    * Null means the factory's default listener is returned by getDefaultProducerListener or
    * getDefaultConsumerListener.
    */
   private IMessageListener _defProducerListener;
   private IMessageListener _defConsumerListener;

   /* endpoint state is maintained by a suspend counter */
   private com.wm.util.sync.LatchedSemaphore _state 
         = new com.wm.util.sync.LatchedSemaphore();

   /* maintain count of concurrent activity */
   protected com.wm.util.sync.CountingSemaphore _activityCount
         = new com.wm.util.sync.CountingSemaphore(1);

   /**
    * In-memory producers and consumers. This class adds to them only through addProducer and
    * addConsumer and removes only through removeProducer and removeConsumer; finders, isEmpty and
    * close lock on the Vector itself.
    */
   private Vector _producers = new Vector();
   private Vector _consumers = new Vector();

   /**
    * Null means the factory's default exception listener.
    */
   private IExceptionListener _exceptionListener;
   /**
    * Created together with _exceptTxnData and _exceptQueue in start when an exception listener is
    * available; addException enqueues into _exceptQueue and the handler dequeues from it.
    */
   private ExceptionHandler _exceptHandler;
   private com.wm.util.data.TxnData _exceptTxnData;
   private com.wm.driver.queue.data.DataQueue _exceptQueue;
   /**
    * Posted once per enqueued item in addException and raised in ExceptionHandler.shutdown; the
    * dedicated handler thread waits on it when the queue is empty.
    */
   private com.wm.util.sync.CountingSemaphore _exceptQueueLock 
         = new com.wm.util.sync.CountingSemaphore();
   /**
    * Held around each enqueue in addException and each dequeue in ExceptionHandler.run; the
    * handler releases it right after dequeuing, before calling the listener.
    */
   private com.wm.util.sync.WmMutex _exceptQueueMutex
         = new com.wm.util.sync.WmMutex();
   private Thread _exceptThread;

   /**
    * Pooled threads last handed to the handlers by invokeRejectHandler and invokeExceptHandler;
    * close checks them to know whether a handler ran on the pool.
    */
   private com.wm.util.pool.PooledThread _pooledRejectThread;
   private com.wm.util.pool.PooledThread _pooledExceptThread;

   /* 1 = init, 2 = started, 3 = stopped, 4 = closed */
   private byte _status = 1;

   /**
    * Only gates log output; nothing in this class sets it to true.
    */
   private boolean _debug = false;

   /**
    * Prefixes the message with the current thread name and prints it to standard output only when
    * _debug is set.
    */
   void log(String msg)
   {
      if (_debug)
      {
         System.out.println(Thread.currentThread().getName() + ": " + msg);
      }
   }

   /**
    * returns the value of a persistence object save parameter, 
    * null if it has not been set, or has not been persisted.
    * @param cursor a shared cursor to the data
    * @param key the key of the parameter to get
    */
   public Object getParm(IDataSharedCursor cursor, String key) 
         throws TSException
   {
      // Delegates to the factory, which owns the parameter format. The constructor reads
      // acktimeout, histtimeout and msgseqcheck through here on _epCursor.
      return( _factory.getParm(cursor, key) );
   }

   /**
    * sets the value of a persistence object save parameter. The object arg
    * should be in the form of a wrapper class.
    * @param cursor a shared cursor to the data
    * @param key the key of the parameter to get
    * @param value the value of the parameter
    */
   public void setParm(IDataSharedCursor cursor, String key, Object value)
         throws TSException
   {
      // The reset and set-default methods below call this on a clone of _epCursor, inside a
      // transaction started on that clone.
      _factory.setParm(cursor, key, value);
   }

   public String getType()
   {
      return("Endpoint");
   }

   public IMessageStore getRejectMsgStore()
         throws TSException
   {
      // Returns the reject store created in the constructor, or null once close has run.
      return(this._rejectStore);
   }

   public void addMsgStore(TSMessageStore store)
   {
   }

   public void removeMsgStore(TSMessageStore store)
   {
   }

   /**
    * Creates or reopens the endpoint with the given id in the factory's
    * store, along with its producer, consumer and reject containers.
    * @param factory the owning factory
    * @param id the endpoint id
    */
   public TSEndPoint(TransientStoreFactory factory, String id) throws TSException
   {
      // cursor walks the factory store; rejectClone is a temporary clone of the factory's reject
      // cursor, destroyed once the endpoint's reject node has its own cursor.
      IDataSharedCursor cursor = null,
                        rejectClone = null;
      com.wm.txn.ITransaction txn = null;
      Object o = null;
      IData store = null;

      _factory = factory;
      _id = id;

      store = _factory.getStore();
      try
      {
         cursor = store.getSharedCursor();
         /*
          * allows every endpoint to operate in a single transaction so that
          * the producer and consumer metadata is synchronized properly. 
          */
         txn = cursor.startTXN();

         // Reopen the node if one already exists under this id, otherwise insert an empty one;
         // constructing twice with the same id lands on the same persisted node.
         if (cursor.first(_id))
         {
            _epContainer = (IData) cursor.getValue();
         }
         else
         {
            _epContainer = cursor.insertDataAfter(_id);
         }
         _epCursor = _epContainer.getSharedCursor();

         // Joining the endpoint cursor puts the parameter reads and writes below in the same
         // transaction as the node creation.
         txn.joinTXN(_epCursor);

         // A persisted value replaces the initial -1, -1 and false only when present; a missing
         // key keeps the initial value. A value of another type raises ClassCastException, which
         // the Throwable catch wraps.
         if ( (o = getParm(_epCursor, "acktimeout")) != null)
            _defMsgAckTimeout = ((Long) o).longValue();

         if ( (o = getParm(_epCursor, "histtimeout")) != null)
            _defMsgHistLifetime = ((Long) o).longValue();

         if ( (o = getParm(_epCursor, "msgseqcheck")) != null)
            _defMsgSeqCheck = ((Boolean) o).booleanValue();

         // The three values are written back every time, so a freshly created endpoint gets all of
         // them persisted, e.g. acktimeout -1, histtimeout -1 and msgseqcheck false.
         setParm(_epCursor, "acktimeout", new Long(_defMsgAckTimeout));
         setParm(_epCursor, "histtimeout", new Long(_defMsgHistLifetime));
         setParm(_epCursor, "msgseqcheck", new Boolean(_defMsgSeqCheck));

         /* get producer container */
         if (_epCursor.first("Producers Container"))
            _epProducerContainer = (IData) _epCursor.getValue();
         else
            _epProducerContainer = _epCursor.insertDataAfter("Producers Container");
         _epProducerCursor = _epProducerContainer.getSharedCursor();

         /* get consumer container */
         if (_epCursor.first("Consumers Container"))
            _epConsumerContainer = (IData) _epCursor.getValue();
         else
            _epConsumerContainer = _epCursor.insertDataAfter("Consumers Container");
         _epConsumerCursor = _epConsumerContainer.getSharedCursor();

         /* replicate the reject storage hierarchy */
         rejectClone = _factory.getRejectCursor().getCursorClone();
         // The clone joins the transaction so the reject node insertion commits or aborts with the
         // endpoint node.
         txn.joinTXN(rejectClone);

         // Same find-or-insert pattern as the endpoint node, keyed by the endpoint id under the
         // factory's reject hierarchy.
         if (rejectClone.first(_id))
         {
            this._rejectContainer = (IData) rejectClone.getValue();
         }
         else
            this._rejectContainer = rejectClone.insertDataAfter(_id);

         // _rejectCursor outlives the constructor; RejectMsgHandler clones it to start its
         // transactions and close destroys it.
         this._rejectCursor = this._rejectContainer.getSharedCursor();
         txn.joinTXN(this._rejectCursor);
         // The clone is no longer needed once _rejectCursor exists.
         rejectClone.destroy();

         // The reject store is built inside the same transaction, which is passed as its last
         // argument; the name, byte, flag and two numbers are passed as they stand.
         this._rejectStore = new TSMessageStore(this, 
                                                this._rejectContainer,
                                                "DefaultMsgStore",
                                                (byte) 2,
                                                false, -1, 0, txn);

         /* register with the factory */
         _factory.addEndpoint(this);

         /* load all producers and consumers we have offline */
         loadAll();

         // txn is cleared only after commit, so the catch blocks abort exactly when the commit was
         // not reached.
         txn.commitTXN();
         txn = null;

         // These two calls on the reject store run after commit, outside the constructor's
         // transaction.
         this._rejectStore.resetMsgSeqCheck();
         this._rejectStore.resetAckTimeout();

      }
      catch (TSException e)
      {
         // A TSException is rethrown unchanged after abort; a failing abort is ignored, so the
         // caller sees the first error.
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
            txn = null;
         }
         throw e;
      }
      catch (Throwable e)
      {
         // Any other failure, such as a ClassCastException from a persisted parameter of an
         // unexpected type, is aborted and wrapped in TSException.
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
            txn = null;
         }
         throw new TSException(e);
      }

   }

   /**
    * checks endpoint and persistence factory startup status
    */
   void checkStatus() throws TSException
   {
      // Full check: fails on a closed or a stopped endpoint. Most operations call this; the
      // listener and default setters call checkStatus(true), so they still work while stopped.
      checkStatus(false);
   }

   void checkStatus(boolean chkcloseonly) throws TSException
   {
      // Closed is tested first, so a closed endpoint always reports EXCP008 and never EXCP013.
      if (isClosed())
      {
         String[] parms = new String[] { getId(),
                                         "EndPoint" };

         throw new TSException(EXCP008, parms, "{2} {3} has been closed");
      }
      // chkcloseonly skips the stopped test; an endpoint in init or started state passes both
      // tests.
      if (!chkcloseonly && isStopped())
      {
         String[] parms = new String[] { getId(),
                                         "EndPoint" };

         throw new TSException(EXCP013, parms, "{2} {3} has been stopped");
      }
   }

   /**
    * Each state test compares _status with one code; only start, stop and close change it.
    */
   public boolean isClosed()
   {
      return (_status == 4);
   }

   public boolean isInit()
   {
      return (_status == 1);
   }

   public boolean isStopped()
   {
      return (_status == 3);
   }

   public boolean isStarted()
   {
      return(_status == 2);
   }

   public boolean isStartable()
         throws TSException
   {
      // True when the factory is started and this endpoint is in init or stopped state; a started
      // or closed endpoint is not startable.
      return(_factory.isStarted() && (isStopped() || isInit()));
   }

   public boolean isStartable(boolean startable)
         throws TSException
   {
      // Unlike the no-argument form, this requires the endpoint to be already started and then
      // returns the caller's flag, e.g. false gives false even when both factory and endpoint are
      // running.
      return(_factory.isStarted() && isStarted() && startable);
   }

   public IEndPoint getEndpoint() 
         throws TSException
   {
      return(this);
   }

   public ITSFactory getFactory() 
         throws TSException
   {
      return(_factory);
   }

   public void validateTimeout(long to) throws TSException
   {
      // Timeout rules live in the factory; every create or set-default method that takes a timeout
      // validates through here.
      _factory.validateTimeout(to);
   }

   void validateAckMode(byte ackmode)
         throws TSException
   {
      // Only 1 and 2 pass, e.g. ackmode 0 throws EXCP007. The boolean create overloads pass 0 for
      // transacted producers and consumers without coming through here.
      if (ackmode != 1 &&
          ackmode != 2)
      {
         String[] parms = new String[] { (new Byte(ackmode)).toString() };
         throw new TSException(EXCP007, parms, "invalid message acknowledge mode {2}");
      }
   }

   public void validateSeqNumber(long seq, boolean check)
         throws TSException
   {
      // A negative sequence is rejected only when check is set, e.g. -1 with check false passes; 0
      // always passes.
      if (seq < 0 && check)
      {
         String[] parms = new String[] { (new Long(seq)).toString() };
         throw new TSException(EXCP011, parms, "invalid message sequence number {2}, must be >= 0");
      }
   }

   public void incrActivity()
   {
      // The factory count and this endpoint's count change under the same lock. _activityCount
      // starts at 1 and each call lowers it by one, e.g. two running operations take it to -1;
      // each decrActivity posts it back up by one. quiesce waits on this count.
      synchronized (_activityCount)
      {
         _factory.incrActivity();
         _activityCount.semDecrBy(1);
      }
   }

   public void decrActivity()
   {
      // Must pair with an earlier incrActivity; the factory's count is released in the same
      // synchronized block.
      synchronized (_activityCount)
      {
         _factory.decrActivity();
         _activityCount.semPost();
      }
   }

   void addProducer(IProducer producer)
   {
      // The Vector's own monitor is the same lock findProducer, isEmpty and close take.
      synchronized (_producers)
      {
         _producers.addElement(producer);
      }
   }

   void removeProducer(IProducer producer)
   {
      synchronized (_producers)
      {
         _producers.removeElement(producer);
      }
   }

   private IProducer findProducer(String id) 
   {
      IProducer p = null;

      // Linear scan by id; p is reset to null after each miss, so the result is null when nothing
      // matches. id must not be null, because id.equals is called on it.
      synchronized (_producers)
      {
         for (int i = 0; i < _producers.size(); i++)
         {
            p = (IProducer) _producers.elementAt(i);
            if (id.equals(p.getId()))
            {
               break;
            }
            p = null;
         }
         return(p);
      }
   }

   void addConsumer(IConsumer consumer)
   {
      synchronized (_consumers)
      {
         _consumers.addElement(consumer);
      }
   }

   void removeConsumer(IConsumer consumer)
   {
      synchronized (_consumers)
      {
         _consumers.removeElement(consumer);
      }
   }

   /**
    * Same scan as findProducer, over _consumers.
    */
   private IConsumer findConsumer(String id)
   {
      IConsumer c = null;

      synchronized (_consumers)
      {
         for (int i = 0; i < _consumers.size(); i++)
         {
            c = (IConsumer) _consumers.elementAt(i);
            if (id.equals(c.getId()))
            {
               break;
            }
            c = null;
         }
         return(c);
      }
   }

   public IProducer createProducer(String id, byte ackmode) 
         throws TSException
   {
      // Status first, then ack mode; the private createProducer checks status once more before
      // creating.
      checkStatus();

      validateAckMode(ackmode);

      return(createProducer(id, ackmode, false, -1, -1));
   }

   public IProducer createProducer(String id, byte ackmode, 
                                   long acktimeout,
                                   long histlife) 
         throws TSException
   {
      checkStatus();

      validateAckMode(ackmode);
      validateTimeout(acktimeout);
      validateTimeout(histlife);

      return(createProducer(id, ackmode, false, acktimeout, histlife));
   }

   public IProducer createProducer(String id, boolean transacted) 
         throws TSException
   {
      // transacted gives ack mode 0 and non-transacted gives 1, e.g. createProducer("p1", true)
      // creates with ackmode 0 and transacted true. Both timeouts are passed as -1.
      byte ack = 0;

      checkStatus();

      if (!transacted)
         ack = 1;

      return(createProducer(id, ack, transacted, -1, -1));
   }

   public IProducer createProducer(String id, boolean transacted,
                                   long acktimeout,
                                   long histlife) 
         throws TSException
   {
      byte ack = 0;

      checkStatus();

      // The timeouts are validated here; the ack mode is derived from transacted rather than
      // validated.
      validateTimeout(acktimeout);
      validateTimeout(histlife);

      if (!transacted)
         ack = 1;

      return(createProducer(id, ack, transacted, acktimeout, histlife));
   }

   /**
    * Synchronized on the endpoint, so the duplicate check and the creation run as one step against
    * every other producer or consumer create on this endpoint. producerExists looks in memory and
    * then in the persisted container, so an id that exists only on disk is also a duplicate.
    */
   private synchronized IProducer createProducer(String id, byte ackmode,
      boolean transacted, long acktimeout, long histlife)
         throws TSException
   {
      IProducer p = null;

      checkStatus();

      if (producerExists(id))
      {
         String[] parms = new String[] { id };
         throw new TSException(EXCP001, parms, "duplicate producer id {2}");
      }

      // The new producer gets the endpoint and the producer container; this method does not add it
      // to _producers.
      p = new TSProducer(this, this._epProducerContainer, id, ackmode, transacted,
                         acktimeout, histlife);

      return(p);
   }

   public IProducer getProducer(String id)
         throws TSException
   {
      IProducer p = null;

      checkStatus();

      // The in-memory producer wins; otherwise a persisted one is reopened with the three-argument
      // constructor that loadAll also uses, and each such reopen builds a new TSProducer.
      p = findProducer(id);

      if (p == null)
      {
         /* check if we know about this producer */
         if (!producerExists(id))
         {
            String[] parms = new String[] { id };
            throw new TSException(EXCP002, parms, "producer {2} not found.");
         }
         else
         {
            p = new TSProducer(this, this._epProducerContainer, id);
         }
      }

      return(p);
   }

   public IProducer[] getProducers()
         throws TSException
   {
      checkStatus();

      // Snapshot of the in-memory producers only; the array does not follow later additions or
      // removals.
      IProducer[] p = new IProducer[_producers.size()];
      _producers.copyInto(p);

      return(p);
   }

   /**
    * Unknown ids fail with EXCP002 and a producer that reports non-empty fails with EXCP003. Only
    * then is it closed and its persisted entry removed, in one transaction on _epProducerCursor.
    */
   public void deleteProducer(String id)
         throws TSException
   {
      com.wm.txn.ITransaction txn = null;

      checkStatus();

      IProducer p = findProducer(id);
      if (p == null)
      {
         if (!producerExists(id))
         {
            String[] parms = new String[] { id };
            throw new TSException(EXCP002, parms, "producer {2} not found.");
         }
         else
         {
            p = new TSProducer(this, this._epProducerContainer, id);
         }
      }

      // Emptiness is checked before the transaction starts.
      if (!p.isEmpty())
      {
         String[] parms = new String[] { id };
         throw new TSException(EXCP003, parms, "producer {2} can not deleted, it has active or pending messages.");
      }

      try
      {
         txn = this._epProducerCursor.startTXN();

         // first(id) positions the shared producer cursor on the entry and delete removes the
         // entry at that position; if the id is no longer found, nothing is closed or deleted and
         // an empty transaction commits.
         if (_epProducerCursor.first(id))
         {
            /* first close it */
            p.close();

            /* next delete the object from persistence */
            _epProducerCursor.delete();
         }

         txn.commitTXN();
         txn = null;

      }
      catch (Throwable e)
      {
         // Every failure, TSException included, is wrapped in a new TSException after the abort.
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
            txn = null;
         }
         throw new TSException(e);
      }
   }

   public boolean producerExists(String id)
         throws TSException
   {
      boolean rc = false;
      IDataSharedCursor c = null;
      com.wm.txn.ITransaction txn = null;

      checkStatus();

      // Memory first; only on a miss is the persisted container searched.
      if (findProducer(id) == null)
      {
         try
         {

            // A clone keeps the shared _epProducerCursor where it is. The clone is destroyed
            // before the commit; on failure it is destroyed and the transaction aborted.
            c = this._epProducerCursor.getCursorClone();
            txn = c.startTXN();

            if (c.first(id))
            {
               rc = true;
            }
            c.destroy();
            txn.commitTXN();

         }
         catch (Throwable e)
         {
            if (c != null)
               c.destroy();
            if (txn != null)
            {
               try
               {
                  txn.abortTXN();
               }
               catch (Exception ee)
               {
               }
            }

            throw new TSException(e);
         }
      }
      else
      {
         rc = true;
      }

      return(rc);
   }

   private void loadAll() throws TSException
   {
      // Called once from the constructor inside its transaction: every persisted producer and then
      // every consumer is reopened by id, and the new objects are not kept here. The list methods
      // call checkStatus, which passes because _status is still 1 at this point.
      String[] ids = getProducerList();

      for (int i = 0; i < ids.length; i++)
      {
         new TSProducer(this, this._epProducerContainer, ids[i]);
      }

      ids = getConsumerList();
      for (int i = 0; i < ids.length; i++)
      {
         new TSConsumer(this, this._epConsumerContainer, ids[i]);
      }

   }

   public IConsumer createConsumer(String id, byte ackmode) 
         throws TSException
   {
      checkStatus();

      validateAckMode(ackmode);

      return(createConsumer(id, ackmode, false, -1, -1));
   }

   public IConsumer createConsumer(String id, byte ackmode,
                                   long acktimeout,
                                   long histlife) 
         throws TSException
   {
      checkStatus();

      validateAckMode(ackmode);
      validateTimeout(acktimeout);
      validateTimeout(histlife);

      return(createConsumer(id, ackmode, false, acktimeout, histlife));
   }

   public IConsumer createConsumer(String id, boolean transacted) 
         throws TSException
   {
      // Same mapping as the producer overloads: transacted gives ack mode 0, otherwise 1.
      byte ack = 0;

      checkStatus();

      if (!transacted)
         ack = 1;

      return(createConsumer(id, ack, transacted, -1, -1));
   }

   public IConsumer createConsumer(String id, boolean transacted,
                                   long acktimeout,
                                   long histlife) 
         throws TSException
   {
      byte ack = 0;

      checkStatus();

      if (!transacted)
         ack = 1;

      validateTimeout(acktimeout);
      validateTimeout(histlife);

      return(createConsumer(id, ack, transacted, acktimeout, histlife));
   }

   /**
    * Mirrors the private createProducer and is synchronized on the same endpoint monitor, so
    * producer and consumer creation never run at the same time on one endpoint.
    */
   private synchronized IConsumer createConsumer(String id, byte ackmode, 
                                                 boolean transacted,
                                                 long acktimeout,
                                                 long histlife)
         throws TSException
   {
      checkStatus();

      IConsumer c = null;

      // consumerExists also searches the persisted container, so an id known only on disk is a
      // duplicate too.
      if (consumerExists(id))
      {
         String[] parms = new String[] { id };
         throw new TSException(EXCP004, parms, "duplicate consumer id {2}");
      }

      c = new TSConsumer(this, this._epConsumerContainer, id, ackmode, transacted,
                         acktimeout, histlife);

      return(c);
   }

   public IConsumer getConsumer(String id)
         throws TSException
   {
      IConsumer c = null;

      checkStatus();

      // Same lookup order as getProducer: memory, then reopen from the consumer container,
      // otherwise EXCP005.
      c = findConsumer(id);

      if (c == null)
      {
         /* check if we know about this consumer */
         if (!consumerExists(id))
         {
            String[] parms = new String[] { id };
            throw new TSException(EXCP005, parms, "consumer {2} not found.");
         }
         else
            c = new TSConsumer(this, this._epConsumerContainer, id);
      }

      return(c);
   }

   public IConsumer[] getConsumers()
         throws TSException
   {
      checkStatus();

      // Snapshot of the in-memory consumers only.
      IConsumer[] c = new IConsumer[_consumers.size()];
      _consumers.copyInto(c);

      return(c);
   }

   public void deleteConsumer(String id)
         throws TSException
   {
      com.wm.txn.ITransaction txn = null;

      checkStatus();

      // Same steps as deleteProducer, on the consumer container: not found gives EXCP005,
      // non-empty gives EXCP006.
      IConsumer c = findConsumer(id);

      if (c == null)
      {
         if (!consumerExists(id))
         {
            String[] parms = new String[] { id };
            throw new TSException(EXCP005, parms, "consumer {2} not found.");
         }
         else
            c = new TSConsumer(this, this._epConsumerContainer, id);
      }

      if (!c.isEmpty())
      {
         String[] parms = new String[] { id };
         throw new TSException(EXCP006, parms, "consumer {2} can not deleted, it has active or pending messages.");
      }

      try
      {
         txn = this._epConsumerCursor.startTXN();

         if (this._epConsumerCursor.first(id))
         {
            /* first close it */
            c.close();

            /* next delete the object from persistence */
            this._epConsumerCursor.delete();
         }

         txn.commitTXN();
         txn = null;
      }
      catch (TSException e)
      {
         // A TSException is rethrown unchanged after the abort; other failures are wrapped.
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
            txn = null;
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
            txn = null;
         }
         throw new TSException(e);
      }
   }

   public boolean consumerExists(String id)
         throws TSException
   {
      boolean rc = false;

      checkStatus();

      // The persisted check goes through getConsumerList, which reads the whole container and
      // keeps only IData-valued keys, then compares each with id; a non-IData entry with the same
      // key does not count.
      if (findConsumer(id) == null)
      {

         String[] k = getConsumerList();
         for (int i = 0; i < k.length; i++)
         {
            if (k[i].equals(id))
            {
               rc = true;
               break;
            }
         }
      }
      else
      {
         rc = true;
      }

      return(rc);
   }

   public void setDefaultProducerListener(IMessageListener l)
         throws TSException
   {
      // Listener setters refuse only a closed endpoint, and null restores the factory fallback at
      // lookup time. Handlers copy their listener when start builds them, so a listener set after
      // that does not reach an existing handler.
      checkStatus(true);

      this._defProducerListener = l;
   }

   public void setDefaultConsumerListener(IMessageListener l)
         throws TSException
   {
      checkStatus(true);

      this._defConsumerListener = l;
   }

   public void setRejectListener(IRejectedMsgListener l)
         throws TSException
   {
      checkStatus(true);

      this._rejectListener = l;
   }

   public void setExceptionListener(IExceptionListener l)
         throws TSException
   {
      checkStatus(true);

      _exceptionListener = l;
   }
   public void resetDefaultAckTimeout() 
         throws TSException
   {
      // Only a closed endpoint is refused, so defaults can be changed while stopped.
      checkStatus(true);

      com.wm.txn.ITransaction txn = null;
      IDataSharedCursor c = null;

      try
      {
         // The in-memory value is set before the write, so it stays -1 even if persisting fails;
         // getDefaultAckTimeout then defers to the factory.
         _defMsgAckTimeout = -1;

         // A clone of _epCursor runs the write in its own transaction and is destroyed before the
         // commit.
         c = this._epCursor.getCursorClone();
         txn = c.startTXN();

         setParm(c, "acktimeout", new Long(_defMsgAckTimeout));

         c.destroy();
         txn.commitTXN();
      }
      catch (TSException e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw new TSException(e);
      }

   }

   /**
    * Same pattern as resetDefaultAckTimeout, for histtimeout.
    */
   public void resetDefaultMsgHistLifetime() 
         throws TSException
   {
      checkStatus(true);
      com.wm.txn.ITransaction txn = null;
      IDataSharedCursor c = null;

      try
      {
         _defMsgHistLifetime = -1;

         c = this._epCursor.getCursorClone();
         txn = c.startTXN();

         setParm(c, "histtimeout", new Long(_defMsgHistLifetime));

         c.destroy();
         txn.commitTXN();
      }
      catch (TSException e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw new TSException(e);
      }

   }

   /**
    * Sets the endpoint flag to false, which makes getDefaultMsgSeqCheck return the factory's
    * value, and persists msgseqcheck false.
    */
   public void resetDefaultMsgSeqCheck() 
         throws TSException
   {
      checkStatus(true);

      com.wm.txn.ITransaction txn = null;
      IDataSharedCursor c = null;

      try
      {
         _defMsgSeqCheck = false;

         c = this._epCursor.getCursorClone();
         txn = c.startTXN();

         setParm(c, "msgseqcheck", new Boolean(_defMsgSeqCheck));

         c.destroy();
         txn.commitTXN();

      }
      catch (TSException e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw new TSException(e);
      }
   }

   public void setDefaultAckTimeout(long to) 
         throws TSException
   {
      checkStatus(true);

      com.wm.txn.ITransaction txn = null;
      IDataSharedCursor c = null;

      // to is in seconds and is validated by the factory before anything changes.
      validateTimeout(to);

      try
      {
         // Positive values are stored as milliseconds, e.g. 30 becomes 30000; 0 and negative
         // values are stored unchanged, and a stored -1 reads back as unset.
         _defMsgAckTimeout = to;
         /* timers are stored as milliseconds */
         if (to > 0)
            _defMsgAckTimeout *= 1000;

         c = this._epCursor.getCursorClone();
         txn = c.startTXN();

         setParm(c, "acktimeout", new Long(_defMsgAckTimeout));

         c.destroy();
         txn.commitTXN();
      }
      catch (TSException e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw new TSException(e);
      }
   }

   public void setDefaultMsgHistLifetime(long life) 
         throws TSException
   {
      checkStatus(true);

      com.wm.txn.ITransaction txn = null;
      IDataSharedCursor c = null;

      validateTimeout(life);

      try
      {
         // Same seconds-to-milliseconds rule for histtimeout, e.g. 3600 is stored as 3600000 and 0
         // stays 0.
         _defMsgHistLifetime = life;
         /* timers are stored as milliseconds */
         if (life > 0)
            _defMsgHistLifetime *= 1000;

         c = this._epCursor.getCursorClone();
         txn = c.startTXN();

         setParm(c, "histtimeout", new Long(_defMsgHistLifetime));

         c.destroy();
         txn.commitTXN();

      }
      catch (TSException e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw new TSException(e);
      }
   }

   public void setDefaultMsgSeqCheck() 
         throws TSException
   {
      checkStatus(true);

      com.wm.txn.ITransaction txn = null;
      IDataSharedCursor c = null;

      try
      {
         // Takes no argument: it only switches sequence checking on for this endpoint and persists
         // true; resetDefaultMsgSeqCheck switches it off.
         _defMsgSeqCheck = true;

         c = this._epCursor.getCursorClone();
         txn = c.startTXN();

         setParm(c, "msgseqcheck", new Boolean(_defMsgSeqCheck));

         c.destroy();
         txn.commitTXN();

      }
      catch (TSException e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw e;
      }
      catch (Throwable e)
      {
         if (c != null)
            c.destroy();
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
         }
         throw new TSException(e);
      }
   }

   public boolean isThreadPoolEnabled()
   {
      // Pool use is decided by the factory; start, _notifyRejectHandler, addException and both
      // handler run loops branch on it.
      return(_factory.isThreadPoolEnabled());
   }

   public com.wm.util.pool.PooledThread getPooledThread()
   {
      // The factory hands out the thread; invokeRejectHandler and invokeExceptHandler run their
      // handler on it.
      return(_factory.getPooledThread());
   }

   public IMessageListener getDefaultProducerListener()
   {
      // Endpoint listener first, factory default otherwise; the consumer, exception and reject
      // listeners use the same fallback.
      if (_defProducerListener == null)
         return(_factory.getDefaultProducerListener());
      else
         return(this._defProducerListener);
   }

   public IMessageListener getDefaultConsumerListener()
   {
      if (_defConsumerListener == null)
         return(_factory.getDefaultConsumerListener());
      else
         return(this._defConsumerListener);
   }

   /**
    * returns the specified exception listener otherwise returns the factory's
    * exception listener.  
    * @return IExceptionListener the current exception listener
    */
   IExceptionListener getExceptionListener()
   {
      if (_exceptionListener == null)
         return(_factory.getDefaultExceptionListener());
      else
         return(_exceptionListener);
   }

   public IMessageListener getDefaultListener()
   {
      /* the endpoint itself has no default listener */
      return(null);
   }

   public long getDefaultAckTimeout()
   {
      // Returns seconds: -1 falls back to the factory, positive milliseconds are divided by 1000,
      // e.g. 30000 gives 30, and 0 stays 0. Integer division drops any remainder, e.g. a persisted
      // 1500 reads as 1.
      if (_defMsgAckTimeout == -1)
         return(_factory.getDefaultAckTimeout());
      else
      {
         long t = _defMsgAckTimeout;
         if (t > 0)
            t /= 1000;
         return(t); /* return the time in seconds */
      }
   }

   public long getDefaultMsgHistLifetime()
   {
      // Same conversion as getDefaultAckTimeout, e.g. a stored 3600000 returns 3600 and -1 returns
      // the factory's lifetime.
      if (_defMsgHistLifetime == -1)
         return(_factory.getDefaultMsgHistLifetime());
      else
      {
         long life = _defMsgHistLifetime;
         /* timers are stored as milliseconds */
         if (life > 0)
            life /= 1000;

         return(life);
      }
   }

   public boolean getDefaultMsgSeqCheck()
   {
      // An endpoint value of true wins; false lets the factory decide, e.g. endpoint false and
      // factory true gives true.
      if (!_defMsgSeqCheck)
         return(_factory.getDefaultMsgSeqCheck());
      else
         return(_defMsgSeqCheck);
   }

   public void stop()
         throws TSException
   {
      // A closed or already stopped endpoint throws, so a second stop fails with EXCP013. Only
      // _state and _status change; handlers, producers and consumers are left running.
      checkStatus();

      _state.semReset();
      _status = 3;
   }
   /**
    * starts the endpoint together with its reject and exception handlers.
    */
   public void start()
         throws TSException
   {
      // Only a started endpoint is refused; init and stopped endpoints can start.
      if (_status == 2)
      {
         String[] parms = new String[] { "Endpoint", 
                                         this.getId() };
         throw new TSException(EXCP012, parms, "{2} {3} is already started.");
      }

      // Posting _state undoes the reset done by stop or quiesce, and it happens before checkState
      // is called below.
      _state.semPost();
      _status = 2;

      /* start of the reject listener */
      checkState();
      // Reject handling is set up only when an endpoint or factory reject listener exists, and
      // only once: a handler from an earlier start is kept with its original listener.
      if (this.getRejectListener() != null)
      {
         /* allocate a new reject handler if necessary */
         if (this._rejectMsgHandler == null)
         {
            this._rejectMsgHandler = new RejectMsgHandler(this,
                                                          this.getRejectListener());
            // Pool disabled: a daemon thread named reject: plus the id runs the handler and the
            // reject store is started. Pool enabled: the handler runs on a pooled thread now and
            // again on each _notifyRejectHandler, and invokeRejectHandler waits until the run has
            // begun.
            if (!isThreadPoolEnabled())
            {
               this._rejectThread = new Thread(this._rejectMsgHandler);
               this._rejectThread.setDaemon(true);
               String name = "reject:" + getId();
               this._rejectThread.setName(name);
               this._rejectThread.start();

               /* start the reject store */
               this._rejectStore.start(false);
            }
            else
            {
               invokeRejectHandler(this._rejectMsgHandler);
            }
         }
      }

      /* next start the exception handler */
      IExceptionListener xl = getExceptionListener();
      // The exception handler is built only when a listener is available and no handler exists
      // yet.
      if (xl != null)
      {
         /* allocate a new exception handler if necessary */
         if (this._exceptHandler == null)
         {
            try
            {
               // Each handler gets its own TxnData container backing the DataQueue. An exception
               // during this setup is caught here and start still completes.
               _exceptTxnData = com.wm.util.data.TxnData.create();
               _exceptQueue = 
                  new com.wm.driver.queue.data.DataQueue(this._exceptTxnData.getData());

               this._exceptHandler = new ExceptionHandler(xl);
               if (!isThreadPoolEnabled())
               {
                  _exceptThread = new Thread(_exceptHandler);
                  _exceptThread.setDaemon(true);
                  String name = "exception:" + getId();
                  _exceptThread.setName(name);
                  _exceptThread.start();
               }
               else
               {
                  invokeExceptHandler(this._exceptHandler);
               }

            }
            catch (Exception e)
            {
            }
         }
      }

   }

   public void startAll()
         throws TSException
   {
      // Same guard as start, checked before anything is started.
      if (_status == 2)
      {
         String[] parms = new String[] { "Endpoint", 
                                         this.getId() };
         throw new TSException(EXCP012, parms, "{2} {3} is already started.");
      }

      start();

      // Children are started after the endpoint, producers before consumers; elements are cast to
      // TSProducer and TSConsumer.
      for (int i = 0; i < this._producers.size(); i++)
      {
         TSProducer p = (TSProducer) this._producers.elementAt(i);
         p.startAll();
      }

      for (int i = 0; i < this._consumers.size(); i++)
      {
         TSConsumer c = (TSConsumer) this._consumers.elementAt(i);
         c.startAll();
      }
   }

   public void quiesce()
         throws TSException
   {
      // Fails on a closed or stopped endpoint before any state changes.
      checkStatus();

      if (this._status == 3)
         return;

      try
      {
         // Order matters: reset _state, quiesce the reject store, wait for running activity, raise
         // the count by one, then stop. On interruption TSInterruptedException EXCP009 is thrown
         // with _state already reset.
         this._state.semReset();

         /**
          * calling quiesce on the reject store will block any new reject
          * messages from being enqueued. It will also wait for any
          * pending reject handlers to finish so that we can shutdown them
          * off during a stop().
          */
         this._rejectStore.quiesce();

         /* wait for any activity to complete */
         this._activityCount.semWait();
         // stop then runs checkStatus again, which passes because _status has not changed yet, and
         // sets status 3.
         this._activityCount.semIncrBy(1);

         /* block other threads trying to do activity */
         stop();
      }
      catch (InterruptedException e)
      {
         throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
      }
   }

   public void checkState()
         throws TSException
   {
      // The factory state is checked first, then this endpoint's _state; an interruption from
      // either becomes TSInterruptedException EXCP009. close posts _state to release callers
      // waiting here.
      try
      {
         _factory.checkState();
         _state.semWait();
      }
      catch (InterruptedException e)
      {
         throw new TSInterruptedException(EXCP009, null, "thread has been interrupted");
      }

   }

   public boolean isEmpty()
         throws TSException
   {
      // Before the reject store exists, or after close nulls it, the endpoint counts as empty.
      // Otherwise the reject store decides first, then producers and, only if all are empty,
      // consumers; the first non-empty one gives false.
      boolean rc = true;

      if (this._rejectStore == null)
         return(rc);
      if (!this._rejectStore.isEmpty())
         return(false);

      synchronized (this._producers)
      {
         for (int i = 0; i < this._producers.size(); i++)
         {
            TSProducer p = (TSProducer) this._producers.elementAt(i);
            if (!p.isEmpty())
            {
               rc = false;
               break;
            }
         }
      }

      if (rc)
      {
         synchronized (this._consumers)
         {
            for (int i = 0; i < this._consumers.size(); i++)
            {
               TSConsumer c = (TSConsumer) this._consumers.elementAt(i);
               if (!c.isEmpty())
               {
                  rc = false;
                  break;
               }
            }
         }
      }

      return(rc);
   }

   public void close()
         throws TSException
   {

      // Any state except closed may close; a second close throws EXCP008.
      if (isClosed())
      {
         String[] parms = new String[] { getId(),
                                         "EndPoint" };

         throw new TSException(EXCP008, parms, "{2} {3} has been closed");
      }

      // Status 4 is set first, so checkStatus calls reached from the steps below report closed.
      // Order: reject store, reject handler, exception handler and queue, producers, consumers,
      // factory deregistration, then cursors and references.
      _status = 4;

      /* release any threads waiting on the endpoint state */
      _state.semPost();

      /* close the reject store for the endpoint */
      if (this._rejectStore != null)
      {
         this._rejectStore.close();
         this._rejectStore = null;
      }

      // A dedicated reject thread is shut down only while it is alive; shutdown resets the control
      // latch and waitControl returns after run posts it on exit.
      if (this._rejectThread != null && this._rejectThread.isAlive() &&
          this._rejectMsgHandler != null)
      {
         this._rejectMsgHandler.shutdown();
         this._rejectMsgHandler.waitControl();
         this._rejectThread = null;
      }

      // In pool mode the handler is shut down and waited for only if it is still running.
      if (this._pooledRejectThread != null && this._rejectMsgHandler != null)
      {
         if (this._rejectMsgHandler.isActive())
         {
            this._rejectMsgHandler.shutdown();
            this._rejectMsgHandler.waitControl();
         }
         this._pooledRejectThread = null;
      }

      this._rejectMsgHandler = null;

      if (this._exceptThread != null && this._exceptThread.isAlive() &&
          this._exceptHandler != null)
      {
         this._exceptHandler.shutdown();
         this._exceptHandler.waitControl();
         this._exceptThread = null;
      }
      if (this._pooledExceptThread != null && this._exceptHandler != null)
      {
         if (this._exceptHandler.isActive())
         {
            this._exceptHandler.shutdown();
            this._exceptHandler.waitControl();
         }
         this._pooledExceptThread = null;
      }

      // The queue and its TxnData are closed after the handler has stopped.
      if (this._exceptQueue != null)
      {
         this._exceptQueue.close();
      }
      this._exceptHandler = null;

      if (this._exceptTxnData != null)
      {
         this._exceptTxnData.close();
         this._exceptTxnData = null;
      }

      synchronized (_producers)
      {
         // The loop always reads element 0 and stops only when the Vector is empty, so each close
         // must take its producer out of _producers; the same holds for consumers below.
         while (_producers.size() > 0)
         {
            TSProducer p = (TSProducer) _producers.elementAt(0);
            p.close();
         }
      }

      synchronized (_consumers)
      {
         while (_consumers.size() > 0)
         {
            TSConsumer c = (TSConsumer) _consumers.elementAt(0);
            c.close();
         }
      }

      // Deregistration happens before _factory is cleared.
      _factory.removeEndpoint(this);

      _factory = null;
      _epContainer = null;
      _epProducerContainer = null;
      _epConsumerContainer = null;
      // Each cursor is destroyed only if set and its field nulled.
      if (_epCursor != null)
      {
         _epCursor.destroy();
         _epCursor = null;
      }
      if (_epProducerCursor != null)
      {
         _epProducerCursor.destroy();
         _epProducerCursor = null;
      }
      if (_epConsumerCursor != null)
      {
         _epConsumerCursor.destroy();
         _epConsumerCursor = null;
      }
      if (this._rejectCursor != null)
      {
         this._rejectCursor.destroy();
         this._rejectCursor = null;
      }
      _defProducerListener = null;
      _defConsumerListener = null;
      _exceptionListener = null;
      _state = null;
      _producers.removeAllElements();
      _consumers.removeAllElements();

   }

   public String getId()
   {
      return(_id);
   }

   public IData getProducerStore()
   {
      // Raw containers handed to producers and consumers; null after close.
      return(this._epProducerContainer);
   }

   public IData getConsumerStore()
   {
      return(this._epConsumerContainer);
   }
   /**
    * returns the ids of all producers persisted for this endpoint.
    */
   public String[] getProducerList()
         throws TSException
   {
      // Works on a clone so the shared cursor keeps its position; getList destroys the clone. Like
      // other checked operations this fails on a closed or stopped endpoint.
      IDataSharedCursor c = null;

      checkStatus();

      try
      {
         c = this._epProducerCursor.getCursorClone();
      }
      catch (com.wm.data.DataException e)
      {
         throw new TSException(e);
      }

      return(getList(c));
   }

   public String[] getConsumerList()
         throws TSException
   {
      IDataSharedCursor c = null;

      checkStatus();

      try
      {
         c = this._epConsumerCursor.getCursorClone();
      }
      catch (com.wm.data.DataException e)
      {
         throw new TSException(e);
      }

      return(getList(c));
   }
   private String[] getList(IDataSharedCursor c)
         throws TSException
   {
      Vector epids = new Vector();
      String[] ids = null;

      com.wm.txn.ITransaction txn = null;

      try
      {
         // Takes ownership of c: each key whose value is IData is collected, others are parameter
         // data and skipped, and c is destroyed before the commit. E.g. a container with entries
         // p1 and p2 plus a parameter value yields p1 and p2.
         txn = c.startTXN();

         while (c.next())
         {
            String key = c.getKey();
            Object value = c.getValue();

            if (value instanceof IData)
            {
               epids.addElement(key);
            }
            /* ignore parm data */
         }
         c.destroy();

         txn.commitTXN();
         txn = null;

         // The Vector is copied into an exact-size array, so an empty container gives a
         // zero-length array.
         ids = new String[epids.size()];
         epids.copyInto(ids);
         epids.removeAllElements();

         return(ids);
      }
      catch (Throwable e)
      {
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }
            txn = null;
         }
         throw new TSException(e);
      }
   }
   protected void finalize() throws IOException
   {
      // Closes an endpoint that was never closed when the object is finalized; any exception is
      // ignored.
      try
      {
         if (!isClosed())
            close();
      }
      catch (Exception e)
      {
      }
   }

   public void _rejectMessage(TSMessageState ms, 
                              com.wm.txn.ITransaction txn)
         throws TSException
   {
      try
      {
         // Persists the rejected message state into this endpoint's reject store under the
         // caller's transaction, keyed by its message id and sequence. A TSException passes
         // through and any other exception is wrapped.
         this._rejectStore._persist(ms.getMsgId(), ms.getMsgSequence(), ms, txn, 
                              true);
      }
      catch (TSException e)
      {
         throw e;
      }
      catch (Exception e)
      {
         throw new TSException(e);
      }
   }

   public void _notifyRejectHandler() throws TSException
   {
      // Does nothing until start has created a reject handler. Dedicated mode posts the reject
      // store's _msgLock for the handler thread; pool mode runs the handler if it is not already
      // active.
      if (this._rejectMsgHandler != null)
      {
         if (!isThreadPoolEnabled())
            this._rejectStore._msgLock.semPost();
         else
         {
            invokeRejectHandler(this._rejectMsgHandler);
         }
      }
   }

   IDataSharedCursor getRejectCursor()
   {
      return(this._rejectCursor);
   }

   public IRejectedMsgListener getRejectListener()
   {
      // Endpoint listener first, factory default otherwise; start uses this to decide whether
      // reject handling is set up.
      if (this._rejectListener == null)
         return(_factory.getDefaultRejectListener());
      else
         return(this._rejectListener);
   }

   public void addException(com.wm.data.IData data)
   {
      // Enqueues under the queue mutex in its own queue transaction, releases the mutex and posts
      // _exceptQueueLock once for the dedicated thread; in pool mode it also runs the handler if
      // it is idle. Errors go no further than this method: the transaction is aborted and the
      // mutex released.
      com.wm.txn.ITransaction txn = null;

      try
      {

         /*
          * enqueue the exception while it is safely within a mutex
          */
         /* first lock this queue */
         _exceptQueueMutex.lock();

         txn = _exceptQueue.startTXN();
         _exceptQueue.enqueue(data);
         txn.commitTXN();

         /*
          * enable access for the exception handler
          */
         _exceptQueueMutex.unlock();
         _exceptQueueLock.semPost();

         if (isThreadPoolEnabled())
         {
            invokeExceptHandler(_exceptHandler);
         }

      }
      catch (Throwable e)
      {
         if (txn != null)
         {
            try
            {
               txn.abortTXN();
            }
            catch (Exception ee)
            {
            }

         }
         _exceptQueueMutex.unlock();
      }
   }

   void invokeRejectHandler(RejectMsgHandler listener) throws TSException
   {
      // Runs only while the endpoint is started and the handler is idle; otherwise it returns
      // quietly.
      if (this._status != 2)
         return;

      /**
       * nothing to do if the handler is already running
       */
      if (listener.isActive())
         return;

      checkStatus();
      checkState();

      // setControl resets the latch before the pooled thread starts run, and waitControl returns
      // once run has set _active and posted it, so a call right after this one finds the handler
      // active.
      this._pooledRejectThread = getPooledThread();
      listener.setControl();
      this._pooledRejectThread.runTarget(listener);
      listener.waitControl();
   }
   void invokeExceptHandler(ExceptionHandler aListener)
   {

      // Same start handshake as invokeRejectHandler, without the status and state checks.
      if (this._status != 2)
         return;

      if (!aListener.isActive())
      {
         this._pooledExceptThread = getPooledThread();
         aListener.setControl();
         this._pooledExceptThread.runTarget(aListener);
         aListener.waitControl();
      }
   }

   /*
    * A notification object is a transient class not persisted in the
    * store 
    */
   public void registerNotify(Object object, INotifyListener listener)
      throws TSException
   {
      // Notification registration and events go to the factory unchanged.
      _factory.registerNotify(object, listener);
   }

   public void notifyEvent(Object object) throws TSException
   {
      _factory.notifyEvent(object);
   }

   /**
    * class performing reject logic, simulating an IMessageListener.
    * @see java.lang.Runnable
    */
   class RejectMsgHandler implements IMessageCB, Runnable
   {
      /**
       * _parent is the owning endpoint; _store is its reject store, read once in the constructor.
       */
      TSEndPoint _parent;
      IRejectedMsgListener _listener;
      TSMessageStore _store;
      /**
       * shutdown sets _done to end the run loop; _active is true from the start of run until it
       * exits.
       */
      boolean _done = false,
         _active = false;

      int _invokes = 0,
          _pendingInvokes = 0;

      /**
       * _exceptCnt counts failures within one run; run resets it to 0.
       */
      private int _exceptCnt;
      private com.wm.txn.ITransaction _txn;
      /**
       * Id of the message run last delivered; ackMessage and nackMessage act on it.
       */
      private String _msgid;
      private com.wm.util.sync.LatchedSemaphore _control = 
         new com.wm.util.sync.LatchedSemaphore(true);

      /**
       * Passed to _nextMessage and _ackMessage on every call so the store can track pending
       * deletes across messages.
       */
      private java.util.Hashtable _pendingDeletes = 
         new java.util.Hashtable();

      RejectMsgHandler(TSEndPoint parent, IRejectedMsgListener listener)
      {
         _parent = parent;
         _listener = listener;
         try
         {
            // getRejectMsgStore only returns a field, but its checked exception still has to be
            // caught here.
            this._store = (TSMessageStore) this._parent.getRejectMsgStore();
         }
         catch (TSException e)
         {
         }
      }

      com.wm.txn.ITransaction _startTXN(IDataSharedCursor c) 
            throws com.wm.txn.TransactionException
      {
         com.wm.txn.ITransaction txn;

         // Transacted store: _txn starts on first use and each later cursor joins it, so the same
         // transaction comes back every time. Non-transacted store: a fresh transaction per call,
         // and _txn is left as it is.
         synchronized (this._store._txnLock)
         {
            if (this._store._transacted)
            {
               if (this._txn == null)
                  this._txn = c.startTXN();
               else
                  this._txn.joinTXN(c);

               /* return this transaction to be used for store operations */
               txn = this._txn;
            }
            else
            {
               /* start the users transaction used on the message cursor */
               txn = c.startTXN();
            }
         }

         return(txn);
      }

      /**
       * ends the current transaction if not transacted, returns null. 
       * Will return the transaction if the messages store is transacted.
       */
      com.wm.txn.ITransaction _endTXN(com.wm.txn.ITransaction txn) 
            throws com.wm.txn.TransactionException
      {
         // Non-transacted: commit, clear _txn if it is the same object and return null.
         // Transacted: the transaction is returned still open for the next step.
         synchronized (this._store._txnLock)
         {
            if (!this._store._transacted)
            {
               txn.commitTXN();

               if (txn == this._txn)
                  this._txn = null;

               /* return null as there can be no transaction */
               txn = null;
            }
            /**
             * a transacted store keeps the transaction open
             */
         }

         return(txn);
      }

      /**
       * aborts the current transaction if not transacted, returns null.
       * Will return the transaction if the message store is transacted.
       */
      com.wm.txn.ITransaction _abortTXN(com.wm.txn.ITransaction txn) 
            throws com.wm.txn.TransactionException
      {
         // Same rule as _endTXN, aborting instead of committing; a transacted store's transaction
         // stays open.
         synchronized (this._store._txnLock)
         {
            if (!this._store._transacted)
            {
               txn.abortTXN();
               if (txn == this._txn)
                  this._txn = null;

               /* return null as there can be no transaction */
               txn = null;
            }

            /**
             * a transacted store keeps the transaction open
             */
         }
         return(txn);
      }

      /**
       * acknowledge the current message in a rejected message handler.
       */
      public void ackMessage()
            throws TSException
      {
         IDataSharedCursor msg = null;
         com.wm.txn.ITransaction txn = null;

         // Acknowledges _msgid. The transaction starts on a clone of the endpoint's reject cursor
         // and then joins a clone of the store's message state index cursor; both clones are
         // destroyed straight away.
         this._parent.checkStatus();
         this._store.checkTransState(false);

         /* 
          * locate the client state data with its current state and update it
          * if the sequencing checks out.
          */
         try
         {
            int retry = 0;
            while (true)
            {
               try
               {
                  /* 
                   * start an internal transaction at the beginning of scoping
                   * cursor, the rollup path will have to do a cursor clone
                   * and join txn from the same cursor as we started.
                   */
                  msg = this._parent.getRejectCursor().getCursorClone();
                  // For a transacted store this joins the transaction run left open while
                  // delivering, so the acknowledgement belongs to it.
                  txn = _startTXN(msg);
                  msg.destroy();

                  /* get the message cursor */
                  msg = this._store._msgStateIndexCursor.getCursorClone();
                  txn.joinTXN(msg);
                  msg.destroy();
                  msg = null;

                  /**
                    * acknowledge the message in the store and update any
                    * outstanding pending deletes.
                    */
                  this._store._ackMessage(this._msgid, txn, this._pendingDeletes);

               }
               catch (TSDeadlockException e)
               {
                  try
                  {
                     txn = _abortTXN(txn);
                  }
                  catch (Exception ee)
                  {
                  }

                  // After a deadlock the attempt is aborted and retried after 100 ms: retry takes
                  // 1, 2 and 3, and the fourth deadlock makes it 4 > 3, so the exception is
                  // rethrown after four attempts in all.
                  retry++;
                  if (retry > 3)
                     throw e;
                  else
                  {
                     synchronized (this)
                     {
                        try
                        {
                           this.wait(100);
                        }
                        catch (InterruptedException ex)
                        {
                           throw new TSInterruptedException(ex);
                        }
                     }
                     continue; /* retry */
                  }
               }

               // Commits for a non-transacted store; a transacted store keeps the transaction open
               // in _txn.
               txn = _endTXN(txn);
               break;
            }
         }
         catch (TSException e)
         {
            // On failure the cursor is destroyed and _abortTXN used, which leaves a transacted
            // store's shared transaction open.
            if (msg != null)
               msg.destroy();
            if (txn != null)
            {
               try
               {
                  txn = _abortTXN(txn);
               }
               catch (Exception ee)
               {
               }
            }
            throw e;
         }
         catch (Throwable e)
         {
            if (msg != null)
               msg.destroy();
            if (txn != null)
            {
               try
               {
                  txn = _abortTXN(txn);
               }
               catch (Exception ee)
               {
               }
            }
            throw new TSException(e);
         }
      }

      /**
       * negatively acknowledge the current message in a rejected message 
       * handler.
       */
      public void nackMessage()
            throws TSException
      {
         IDataSharedCursor msg = null;
         com.wm.txn.ITransaction txn = null;

         // Same flow as ackMessage, but it checks the store's status rather than the endpoint's
         // and calls _nackMessage without the pending deletes.
         this._store.checkStatus();
         this._store.checkTransState(false);

         try
         {
            int retry = 0;
            while (true)
            {
               try
               {
                  /* 
                   * start an internal transaction at the beginning of scoping
                   * cursor, the rollup path will have to do a cursor clone
                   * and join txn from the same cursor as we started.
                   */
                  msg = this._parent.getRejectCursor().getCursorClone();
                  txn = _startTXN(msg);
                  msg.destroy();

                  /* get the message cursor */
                  msg = this._store._msgStateIndexCursor.getCursorClone();
                  txn.joinTXN(msg);
                  msg.destroy();
                  msg = null;

                  /**
                   * negatively acknowledge the message in the store.
                   */
                  this._store._nackMessage(this._msgid, txn);

               }
               catch (TSDeadlockException e)
               {
                  txn = _abortTXN(txn);

                  retry++;
                  if (retry > 3)
                     throw e;
                  else
                  {
                     synchronized (this)
                     {
                        try
                        {
                           this.wait(100);
                        }
                        catch (InterruptedException ex)
                        {
                           throw new TSInterruptedException(ex);
                        }
                     }
                     continue; /* retry */
                  }
               }

               txn = _endTXN(txn);
               break;
            }
         }
         catch (TSException e)
         {
            if (msg != null)
               msg.destroy();
            if (txn != null)
            {
               try
               {
                  txn = _abortTXN(txn);
               }
               catch (Exception ee)
               {
               }
            }
            throw e;
         }
         catch (Throwable e)
         {
            if (msg != null)
               msg.destroy();
            if (txn != null)
            {
               try
               {
                  txn = _abortTXN(txn);
               }
               catch (Exception ee)
               {
               }
            }
            throw new TSException(e);
         }
      }

      /**
       * rejecting is not allowed from a rejected message handler; always throws.
       */
      public void rejectMessage(Object errinfo)
            throws TSException
      {
         String[] parms = new String[] { "rejectMessage()" };
         throw new TSException(EXCP010, parms, "method [{2}] is not allowed from a rejected message handler.");
      }

      /**
       * committing is not allowed from a rejected message handler; always throws.
       */
      public void commit()
            throws TSException
      {
         String[] parms = new String[] { "commit()" };
         throw new TSException(EXCP010, parms, "method [{2}] is not allowed from a rejected message handler.");
      }

      /**
       * rolling back is not allowed from a rejected message handler; always
       * throws.
       */
      public void rollback()
            throws TSException
      {
         String[] parms = new String[] { "rollback()" };
         throw new TSException(EXCP010, parms, "method [{2}] is not allowed from a rejected message handler.");
      }

      /**
       * returns the id of the owning endpoint
       */
      public String getId()
      {
         return(this._parent.getId());
      }

      /**
       * tells whether the reject store is transacted
       */
      public boolean isTransacted()
            throws TSException
      {
         this._store.checkStatus();
         return(this._store.isTransacted());
      }

      /**
       * tells whether the reject store acknowledges automatically
       */
      public boolean isAutoAcknowledge()
            throws TSException
      {
         this._store.checkStatus();
         return(this._store.isAutoAcknowledge());
      }

      /**
       * tells whether the reject store uses client acknowledgement
       */
      public boolean isClientAcknowledge()
            throws TSException
      {
         this._store.checkStatus();
         return(this._store.isClientAcknowledge());
      }

      public void run()
      {
         Object o = null;
         IData data = null;
         IDataSharedCursor msg = null;
         TSMessageState ms = null;
         com.wm.txn.ITransaction txn = null;

         // Setting _active and posting the latch lets invokeRejectHandler return once this run has
         // begun.
         this._active = true;
         this._control.semPost();

         // The failure budget starts fresh on every run.
         this._exceptCnt = 0;

         int retry = 0;
         while (!this._done)
         {
            try
            {

               // A closed endpoint skips the body and leaves the loop through the break below.
               if (!this._parent.isClosed())
               {
                  // Only a dedicated thread checks the store state here; pooled runs skip it.
                  if (!(this._parent.isThreadPoolEnabled()))
                     this._store.checkState(); 

                  /* 
                   * start an internal transaction at the beginning of scoping
                   * cursor, the rollup path will have to do a cursor clone
                   * and join txn from the same cursor as we started.
                   */
                  msg = this._parent.getRejectCursor().getCursorClone();
                  txn = _startTXN(msg);
                  msg.destroy();

                  /**
                   * get the message cursor, we join the transaction to allow
                   * it to operate on the users internal cursor.
                   */
                  msg = this._store._msgStateIndexCursor.getCursorClone();
                  txn.joinTXN(msg);
                  msg.destroy();
                  msg = null;

                  // data is a TSMessageState whose getMessage gives the inner message state; that
                  // state's getMessage gives the payload handed to the listener.
                  data = this._store._nextMessage(0, txn, this._pendingDeletes);

                  if (data != null)
                  {
                     // Saving the id lets ackMessage or nackMessage, called by the listener
                     // through this handler, find the message.
                     this._msgid = ((TSMessageState) data).getMsgId();
                     /*
                      * get the message state and the message data
                      */
                     ms = (TSMessageState) ((TSMessageState) data).getMessage();
                     o = ms.getMessage();

                     /* detach the message from its state */
                     ms.removeMessage();

                     if (!(this._parent.isThreadPoolEnabled()))
                        this._store.checkState(); 
                     
                     /* 
                      * commit unless the store is transacted
                      */
                     txn = _endTXN(txn);

                     // The listener call counts as store activity, and decrActivity runs both
                     // normally and after a listener exception, which goes to processException.
                     this._store.incrActivity();
                     try
                     {
                        this._listener.handleMessage(o, ms, this);
                     }
                     catch (Exception e)
                     {
                        this._store.processException(data, e);
                     }
                     this._store.decrActivity();

                     continue;
                  }
                  else
                  {
                     txn = _endTXN(txn);
                     // With the pool enabled an empty store ends this run, and the next
                     // _notifyRejectHandler starts another; a dedicated thread loops again.
                     if ((this._parent.isThreadPoolEnabled()) || this._done)
                        break;
                     else
                        continue;
                  }
               }

               /* the endpoint has been closed */
               break;

            }
            catch (TSInterruptedException e)
            {
               // Interruption ends the loop after destroying the cursor and aborting.
               if (msg != null)
                  msg.destroy();
               if (txn != null)
               {
                  try
                  {
                     txn = _abortTXN(txn);
                  }
                  catch (Exception ee)
                  {
                  }
               }

               /**
                * break out of the loop, the consumer may be terminating or it
                * has been interrupted.
                */
               break;

            }
            catch (TSDeadlockException e)
            {

               if (msg != null)
                  msg.destroy();
               if (txn != null)
               {
                  try
                  {
                     txn = _abortTXN(txn);
                  }
                  catch (Exception ee)
                  {
                  }
               }

               // retry is not reset after successful passes, so it counts deadlocks over the whole
               // run; the fourth sends data to processException and ends the loop.
               retry++;
               if (retry > 3)
               {
                  this._store.processException(data, e);
                  break;
               }
               else
               {
                  synchronized (this)
                  {
                     try
                     {
                        this.wait(100);
                     }
                     catch (InterruptedException ex)
                     {
                        break;
                     }
                  }
                  continue;
               }
            }
            catch (com.wm.data.DataInterruptedException e)
            {
               if (msg != null)
                  msg.destroy();
               if (txn != null)
               {
                  try
                  {
                     txn = _abortTXN(txn);
                  }
                  catch (Exception ee)
                  {
                  }
               }

               /**
                * break out of the loop, the consumer may be terminating or it
                * has been interrupted.
                */
               break;

            }
            catch (InterruptedException e)
            {
               /**
                * break out of the loop, the consumer may be shutting down or
                * it has been interrupted.
                */
               if (msg != null)
                  msg.destroy();
               if (txn != null)
               {
                  try
                  {
                     txn = _abortTXN(txn);
                  }
                  catch (Exception ee)
                  {
                  }
               }
               break;
            }
            catch (Throwable e)
            {
               if (msg != null)
                  msg.destroy();
               if (txn != null)
               {
                  try
                  {
                     txn = _abortTXN(txn);
                  }
                  catch (Exception ee)
                  {
                  }
               }

               // Checked before the increment, so counts 0 to 3 pass: four failures per run are
               // reported and the loop continues, and the fifth drops the shared transaction
               // reference and ends the run.
               if (this._exceptCnt <= 3)
               {
                  /* 
                   * process the exception, this may be sent to a dead
                   * letter queue or other destination.
                   */
                  this._exceptCnt++;
                  this._store.processException(data, new TSException(e));

                  continue;
               }

               /**
                * too many unrecoverable exceptions, stop handling until
                * the handler is started again.
                */
               this._txn = null;
               break;
            }
         }

         this._active = false;
         this._control.semPost();
      }

      void shutdown()
      {
         // Runs once. It sets _done and resets the control latch so waitControl waits for run to
         // finish.
         if (!this._done)
         {
            this._done = true;
            setControl();

            // The store's _msgLock is raised by the size of its signal count plus one and then
            // posted once more, e.g. a count of -2 gives semIncrBy(3) followed by semPost.
            int cnt = this._store._msgLock.getSignalCount();
            if (cnt < 0)
               cnt *= -1;
            this._store._msgLock.semIncrBy(cnt + 1);
            this._store._msgLock.semPost();
         }
      }

      boolean isActive()
      {
         return(this._active);
      }

      void setControl()
      {
         // Pairs with waitControl: reset before starting or stopping a run, then wait for run to
         // post.
         this._control.semReset();
      }

      void waitControl()
      {
         try
         {
            // An interruption ends the wait without an error.
            this._control.semWait();
         }
         catch (InterruptedException e)
         {
         }
      }
   }

   /**
    * runs on a thread pool or a dedicated thread. Used to process the Java
    * exceptions 
    */
   class ExceptionHandler implements Runnable
   {
      private IExceptionListener _listener;
      private boolean _done = false;
      private boolean _pendingDelivery = false;
      private com.wm.txn.ITransaction _exceptListenerTxn;

      private boolean _active;

      private com.wm.util.sync.LatchedSemaphore _control = 
         new com.wm.util.sync.LatchedSemaphore();

      public ExceptionHandler(IExceptionListener listener)
      {
         _listener = listener;
         _active = false;
      }

      /**
       * Drains the exception queue. Each item is dequeued in its own transaction under
       * _exceptQueueMutex, and its MESSAGE and EXCEPTION entries are removed. The transaction
       * commits, then the remaining data goes to the listener as an IMessageState. The loop ends
       * on shutdown, close, interruption, or an empty queue in pool mode.
       */
      public void run()
      {
         com.wm.txn.ITransaction txn = null;
         IData data = null;
         Object msg = null;
         Exception exception = null;
         IDataCursor cursor = null;

         // Setting _active and posting the latch lets invokeExceptHandler return once this run has
         // begun.
         _active = true;
         _control.semPost();

         while (!_done && !isClosed())
         {
            try
            {

               /* first lock this queue */
               _exceptQueueMutex.lock();

               txn = _exceptQueue.startTXN();
               // The mutex is released right after the dequeue; the transaction stays open until
               // the envelope has been unpacked.
               data = (IData) _exceptQueue.dequeueCommit(-1);

               /*
                * unlock the queue now, the exception listener might get
                * delayed and we could block the queue while this special
                * handler is working.
                */
               _exceptQueueMutex.unlock();

               // Empty queue: commit the empty transaction, then end if closed, return the pooled
               // thread in pool mode, or wait for addException or shutdown to post
               // _exceptQueueLock.
               if (data == null)
               {
                  txn.commitTXN();
                  txn = null;

                  if (isClosed())
                  {
                     _done = true;
                     break;
                  }
                  else if (!isClosed() && isThreadPoolEnabled())
                  {
                     break;
                  }

                  /* 
                   * wait for another exception to come in
                   */
                  try
                  {
                     _exceptQueueLock.semWait();
                     if (_done)
                        break;
                  }
                  catch (InterruptedException e)
                  {
                     _done = true;
                     break;
                  }
                  continue;
               }

               /*
                * take the message and exception out of the envelope data
                */
               cursor = data.getCursor();
               // The envelope keys are deleted from data before delivery, so the listener receives
               // data without them.
               if (cursor.first("MESSAGE"))
               {
                  msg = cursor.getValue();
                  cursor.delete();
               }
               if (cursor.first("EXCEPTION"))
               {
                  // The stored value must be an Exception; any other type raises
                  // ClassCastException, handled by the catch below.
                  exception = (Exception) cursor.getValue();
                  cursor.delete();
               }
               cursor.destroy();

               txn.commitTXN();
               txn = null;

               if (!isClosed())
               {
                  /*
                   * now deliver the exception to the listener
                   */
                  _listener.handleException((IMessageState) data, 
                                            msg, exception);

                  data = null;

               }
               else
                  break;
            }
            catch (Throwable e)
            {
               // Any failure, including one thrown by the listener after the commit, aborts a
               // still-open transaction, drops the item and frees the mutex if it is still
               // acquired; the loop then continues.
               if (txn != null)
               {
                  try
                  {
                     txn.abortTXN();
                  }
                  catch (Exception ee)
                  {
                  }
               }
               data = null;

               /* 
                * release the mutex if it is still held
                */
               if (_exceptQueueMutex.isAcquired())
                  _exceptQueueMutex.unlock();

            }
         }

         this._active = false;
         _control.semPost();
      }

      void shutdown()
      {
         // Runs once: sets _done and resets the control latch so waitControl waits for run to
         // exit.
         if (!this._done)
         {
            this._done = true;
            setControl();

            // _exceptQueueLock is raised by the size of its signal count plus one and then posted,
            // e.g. a count of -1 gives semIncrBy(2) followed by semPost.
            int cnt = _exceptQueueLock.getSignalCount();
            if (cnt < 0)
               cnt *= -1;
            _exceptQueueLock.semIncrBy(cnt + 1);
            _exceptQueueLock.semPost();
         }
      }

      boolean isActive()
      {
         return(this._active);
      }

      void setControl()
      {
         // Pairs with waitControl in invokeExceptHandler and close, as in RejectMsgHandler.
         this._control.semReset();
      }

      void waitControl()
      {
         try
         {
            this._control.semWait();
         }
         catch (InterruptedException e)
         {
         }
      }
   }
}
