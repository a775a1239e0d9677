package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageCB;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSClosedException;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSDupeMsgException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSMsgNotFoundException;
import com.wm.app.store.TSStoppedException;
import com.wm.app.store.TransientStoreFactory;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.DataInterruptedException;
import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.BasisRuntimeException;
import com.wm.util.data.ITxnDataCursor;
import com.wm.util.pool.PooledThread;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
*******************************************************************************
* A message store. Messages are written to, read from, and deleted from the
* store under message ids that are unique within the store. Each message has
* a state entry, and an index of the active messages controls the delivery
* order. Messages can be consumed synchronously or by an asynchronous
* message listener.
*******************************************************************************
*/
public class TSMessageStore implements IMessageStore {

  /**
   * The message keys below are passed with a parameter array to the exception constructors; the
   * literal text after them is the default message pattern.
   */
  private static final String EXCP001 = "BAT.0000.0013";
  private static final String EXCP002 = "BAT.0000.0014";
  private static final String EXCP003 = "BAT.0000.0015";
  private static final String EXCP004 = "BAT.0000.0017";
  private static final String EXCP005 = "BAT.0000.0018";
  private static final String EXCP006 = "BAT.0000.0019";
  private static final String EXCP007 = "BAT.0000.0020";
  private static final String EXCP008 = "BAT.0000.0024";
  private static final String EXCP009 = "BAT.0000.0026";
  private static final String EXCP010 = "BAT.0000.0027";
  private static final String EXCP011 = "BAT.0000.0032";  // DuplicatePKException
  private static final String EXCP012 = "BAT.0000.0033";  // StartException
  private static final String EXCP013 = "BAT.0000.0034";  // StoppedException

  // convenience members
  ITSCommon _parent;
  String _id;

  byte _ackmode;
  boolean _transacted = false;

  IData _container;       // current IData parameters
  IData _msgContainer;    // the real message store bins
  IData _msgStateContainer;
  IData _msgStateIndexContainer;
  IData _msgIndexContainer;

  // local copies
  long _msgAckTimeout = -1;
  long _msgHistLifetime = -1;
  boolean _msgSeqCheck = false;
  IMessageListener _msgListener;
  MessageHandler _msgHandler;

  // state machine: 1 init, 2 started, 3 stopped, 4 closed
  byte _status = 1;
  boolean _notify = false;
  boolean _autoRedelivery = false;
  /**
   * Gate for checkState(). It is posted by start and close and reset by stop and quiesce, so
   * callers block in checkState while the store is stopped.
   */
  LatchedSemaphore _state = new LatchedSemaphore();

  // Dynamic bins
  protected IDataSharedCursor _cursor;
  protected IDataSharedCursor _msgCursor;
  protected IDataSharedCursor _msgStateCursor;
  protected IDataSharedCursor _msgStateIndexCursor;
  protected IDataSharedCursor _msgIndexCursor;

  // transaction
  protected ITransaction _txn;

  // synchronization
  protected CountingSemaphore _activityCount = new CountingSemaphore(1);
  Object _txnLock = new Object();

  /**
   * Starts at 0. A dedicated handler thread waits on it for new messages, and _notifyMsgHandler
   * posts it after a change.
   */
  protected CountingSemaphore _msgLock = new CountingSemaphore(0);
  private Thread _msgThread;

  // thread pool model
  private PooledThread _pooledThread;

  /**
   * Used only when the store is transacted. Ids of acknowledged or rejected messages, mapped to
   * the status to close them with (4 or 3), are held here until commit purges them in the shared
   * transaction.
   */
  private Hashtable _pendingDeletes = new Hashtable();  // for transactions

  // variable for debugging purposes
  private boolean _debug = false;

  /**
  * Create a message store from the given data.
  * @param parent the parent container.
  * @param container the store containers.
  * @param id the store name.
  * @param txn a transaction.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public TSMessageStore(ITSCommon parent, IData container, String id, ITransaction txn)
    throws TSException {

    _parent = parent;
    _id = id;

    // The defaults are read from the fields so that any stored parameter that is missing keeps its
    // field value.
    IDataSharedCursor c = null;
    byte ack = _ackmode;
    boolean trans = _transacted;
    long ackto = _msgAckTimeout;
    long hist = _msgHistLifetime;

    try {
      c = container.getSharedCursor();
      txn.joinTXN(c);
      // A store with this id already exists in the container, so its saved settings override the
      // defaults. The store then goes through init, which writes them back.
      if (c.first(id)) {
        Object o = getParm(c,"ackmode");
        if (o != null)
          ack = ((Byte)o).byteValue();
        o = getParm(c,"transacted");
        if (o != null)
          trans = ((Boolean)o).booleanValue();
        o = getParm(c,"acktimeout");
        if (o != null) {
          ackto = ((Long)o).longValue();
        }
        o = getParm(c,"histtimeout");
        if (o != null) {
          hist = ((Long)o).longValue();
        }
        o = getParm(c,"msgseqcheck");
        if (o != null)
          _msgSeqCheck = ((Boolean)o).booleanValue();
        o = getParm(c,"autoredelivery");
        if (o != null)
          _autoRedelivery = ((Boolean)o).booleanValue();
      }
      // The lookup cursor is destroyed before init, because init opens its own cursor on the same
      // container.
      c.destroy();
      init(parent, container, id, ack, trans, ackto, hist, txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      throw e;
    } catch (Exception e) {
      if (c != null)
        c.destroy();
      throw new TSException(e);
    }
  }

  /**
  * Create a message store with the given settings.
  * @param parent the parent container.
  * @param container the store containers.
  * @param id the store name.
  * @param ackmode the acknowledgement mode.
  * @param transacted true if transacted, false otherwise.
  * @param acktimeout the acknowledgement timeout interval.
  * @param histlife the message status hist lifetime.
  * @param txn a transaction.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public TSMessageStore(ITSCommon parent, IData container, String id, byte ackmode,
      boolean transacted, long acktimeout, long histlife, ITransaction txn)
    throws TSException {
    init(parent, container, id, ackmode, transacted, acktimeout, histlife, txn);
  }

  /**
  * Copy constructor clone method.
  * @param store an existing store to clone.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public TSMessageStore(TSMessageStore store) throws TSException {

    _parent = store._parent;
    _container = store._container;
    _id = store._id;

    // local copies
    _ackmode = store._ackmode;
    _transacted = store._transacted;
    _msgAckTimeout = store._msgAckTimeout;
    _msgHistLifetime = store._msgHistLifetime;
    _msgSeqCheck = store._msgSeqCheck;
    _msgListener = store._msgListener;
    _status = store._status;
    _debug = store._debug;
    _autoRedelivery = store._autoRedelivery;

    _msgContainer = store._msgContainer;
    _msgStateContainer = store._msgStateContainer;
    _msgStateIndexContainer = store._msgStateIndexContainer;
    _msgIndexContainer = store._msgIndexContainer;

    // A clone never shares the pending transaction of the source store; its first transacted call
    // starts a new one.
    _txn = null;

    // The clone gets its own base cursors on the same bins, so closing one store does not destroy
    // the other's cursors.
    _cursor = _container.getSharedCursor();
    _msgCursor = _msgContainer.getSharedCursor();
    _msgStateCursor = _msgStateContainer.getSharedCursor();
    _msgStateIndexCursor = _msgStateIndexContainer.getSharedCursor();
    _msgIndexCursor = _msgIndexContainer.getSharedCursor();

    _msgThread = null;
    _msgHandler = null;
    // A clone of a store with a listener gets its own handler. That handler runs on a dedicated
    // thread or on a pooled thread, depending on the parent setting.
    if (_msgListener != null) {
      String name = "msg:"+_parent.getEndpoint().getId()+":"+_parent.getId()+":"+getId();
      _msgHandler = new MessageHandler(this,_msgListener);

      // thread pool model
      if (!isThreadPoolEnabled()) {
        _msgThread = new Thread(_msgHandler);
        _msgThread.setDaemon(true);
        _msgThread.setName(name);
        // The control latch is reset before the thread starts. The run() method posts it on entry,
        // so waitControl returns only once the handler is active.
        _msgHandler.setControl();

        // wait until the handler thread has started
        _msgThread.start();
        _msgHandler.waitControl();
      } else {
        invokeMsgHandler(_msgHandler);
      }
    }

    // state: Inherit from the preceding store
    if (store._state.isSignaled())
      _state.semPost();
  }

  /**
  * Create a message store from the given data.
  * @param parent the parent container.
  * @param container the store containers.
  * @param id the store name.
  * @param ackmode the acknowledgement mode.
  * @param transacted true if transacted, false otherwise.
  * @param acktimeout the acknowledgement timeout interval.
  * @param histlife the message status hist lifetime.
  * @param txn a transaction.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  private void init(ITSCommon parent, IData container, String id,
      byte ackmode, boolean transacted, long acktimeout, long histlife,
      ITransaction txn) throws TSException {

    _parent = parent;
    _id = id;

    _ackmode = ackmode;
    _transacted = transacted;

    // A value of -1 means "use the parent default". The parent default is in seconds and is stored
    // here in milliseconds; for example, 30 becomes 30000, while a negative default stays -1.
    if (acktimeout == -1) {
      long t = _parent.getDefaultAckTimeout();
      _msgAckTimeout = t < 0 ? -1 : t * 1000;
    } else
      _msgAckTimeout = acktimeout;
    // Same rule as the ack timeout: -1 takes the parent default in seconds and converts it to
    // milliseconds.
    if (histlife == -1) {
      long t = _parent.getDefaultMsgHistLifetime();
      _msgHistLifetime = t < 0 ? -1 : t * 1000;
    } else
      _msgHistLifetime = histlife;

    IData ps = container;
    IDataSharedCursor pc = ps.getSharedCursor();
    try {
      txn.joinTXN(pc);
      // The per-store container is reused if it already exists under this id; otherwise it is
      // created.
      if (pc.first(id))
        _container = (IData)pc.getValue();
      else
        _container = pc.insertDataAfter(id);

      _cursor = _container.getSharedCursor();
      pc.destroy();

      // set the parms in this configuration
      txn.joinTXN(_cursor);
      setParm(_cursor,"ackmode",new Byte(_ackmode));
      setParm(_cursor,"transacted",new Boolean(_transacted));
      setParm(_cursor,"acktimeout",new Long(_msgAckTimeout));
      setParm(_cursor,"histtimeout",new Long(_msgHistLifetime));
      setParm(_cursor,"msgseqcheck",new Boolean(_msgSeqCheck));
      setParm(_cursor,"autoredelivery",new Boolean(_autoRedelivery));

      if (_cursor.first("MessageStore"))
        _msgContainer = (IData)_cursor.getValue();
      else
        _msgContainer = _cursor.insertDataAfter("MessageStore");
      _msgCursor = _msgContainer.getSharedCursor();

      if (_cursor.first("MessageState"))
        _msgStateContainer = (IData)_cursor.getValue();
      else
        _msgStateContainer = _cursor.insertDataAfter("MessageState");
      if (_cursor.first("MessageStore"))
        _msgContainer = (IData)_cursor.getValue();
      else
        _msgContainer = _cursor.insertDataAfter("MessageStore");
      // The state index is created volatile. It is not kept across restarts, and it is rebuilt
      // from the state bin below.
      if (_cursor.first("MessageStateIndex"))
        _msgStateIndexContainer = (IData)_cursor.getValue();
      else
        _msgStateIndexContainer = ((ITxnDataCursor)_cursor).
          insertDataAfterVolatile("MessageStateIndex");
      _msgCursor = _msgContainer.getSharedCursor();
      _msgStateCursor = _msgStateContainer.getSharedCursor();
      _msgStateIndexCursor = _msgStateIndexContainer.getSharedCursor();

      // Message sequence index
      if (_cursor.first("MessageSeqIndex"))
        _msgIndexContainer = (IData)_cursor.getValue();
      else
        _msgIndexContainer = _cursor.insertDataAfter("MessageSeqIndex");
      _msgIndexCursor = _msgIndexContainer.getSharedCursor();

      // The store registers with its parent before the index is rebuilt.
      _parent.addMsgStore(this);

      // Populate the volatile index in order of insertion. Messages that
      // are still pending an acknowledgement are made active again and
      // are inserted before the nearest active message after them, or at
      // HOME if there is none.
      String msgids[] = _getMsgIds(txn,null,-1);
      IDataSharedCursor stateIdx = _msgStateIndexCursor.getCursorClone();
      txn.joinTXN(stateIdx);
      for (int i = 0; i < msgids.length; i++) {
        // Every message id is expected to have a state entry; a missing one raises
        // TSMsgNotFoundException and fails the open.
        IMessageState ms = _peekMsgState(msgids[i],txn);
        if (ms.isActive()) {
          ((ITxnDataCursor)stateIdx).insertAfterVolatile(msgids[i],null);
        }
        // A message left pending an acknowledgement is made active again with its delivery count
        // raised. It then needs an index entry, placed so that it keeps its order relative to the
        // active messages after it.
        if (ms.isPendingAck()) {
          _updateMsgState(msgids[i],1,txn,true);
          IDataSharedCursor state = _msgStateCursor.getCursorClone();
          txn.joinTXN(state);
          // The state cursor is positioned on this message so that the search for the next active
          // message starts just after it.
          state.first(msgids[i]);
          String msgid = _findNextActive(state);
          if (msgid == null) {
            stateIdx.home();
            ((ITxnDataCursor)stateIdx).insertAfterVolatile(msgids[i],null);
          } else {
            stateIdx.first(msgid);
            ((ITxnDataCursor)stateIdx).insertBeforeVolatile(msgids[i],null);
          }
          state.destroy();
        }
      }
      stateIdx.destroy();

    } catch (TSException e) {
      throw e;
    } catch (Exception e) {
      throw new TSException(e);
    } catch (Throwable e) {
      throw new TSException(e);
    }
  }

  /**
  * clone a message store.
  * @return a clone of this instance.
  * @exception CloneNotSupportedException thrown on errors.
  * @exception BasisRuntimeException thrown on errors.
  */
  public Object clone() throws CloneNotSupportedException {
    Object o = null;
    try {
      o = new TSMessageStore(this);
    } catch (TSException e) {
      throw new BasisRuntimeException(e);
    }
    return o;
  }

  /**
  * get a parm.
  * @param cursor the store cursor.
  * @param key the param's key.
  * @return the parm.
  */
  public Object getParm(IDataSharedCursor cursor, String key)
    throws TSException {
    return _parent.getParm(cursor,key);
  }

  /**
  * set a parm.
  * @param cursor the store cursor.
  * @param key the key for the parm.
  * @param value the parm.
  */
  public void setParm(IDataSharedCursor cursor, String key, Object value)
    throws TSException {
    _parent.setParm(cursor,key,value);
  }

  /**
  * returns true if auto redelivery of rolled back messages is enabled.
  * @return true if auto redelivery of rolled back messages is enabled.
  */
  boolean isAutoRedeliveryEnabled() {
    return _autoRedelivery;
  }

  /**
  * returns true if the message store is started.
  * @return true if started.
  * @exception TSException thrown on errors.
  */
  public boolean isStarted() throws TSException {
    return (_status == 2);
  }

  /**
  * returns the state of the message store.
  * @return true if initialized and not yet started.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public boolean isInit() throws TSException {
    return (_status == 1);
  }

  /**
  * returns the state of the message store.
  * @return true if startable.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public boolean isStartable() throws TSException {
    return _parent.isStartable(isStopped() || isInit());
  }

  /**
  * utility method to get the consumer.
  * @return the consumer endpoint.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public IConsumer getConsumer() throws TSException {
    IConsumer consumer = null;
    if (_parent instanceof IConsumer)
      consumer = (IConsumer)_parent;
    return consumer;
  }

  /**
  * utility method to get the endpoint.
  * @return the consumer endpoint.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public IEndPoint getEndpoint() throws TSException {
    return _parent.getEndpoint();
  }

  /**
  * utility method to get the factory.
  * @return the factory endpoint.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public ITSFactory getFactory() throws TSException {
    return _parent.getFactory();
  }

  /**
  * disable auto redelivery of rolled back messages.
  */
  public void disableAutoRedelivery() throws TSException {
    _autoRedelivery = false;
  }

  /**
  * enable auto redelivery of rolled back messages.
  */
  public void enableAutoRedelivery() throws TSException {
    _autoRedelivery = true;
  }

  /**
  * print a debug message
  * @param msg the debug message.
  */
  void log(String msg) {
    // Debug output goes to standard out and only appears when _debug is set; nothing in this class
    // sets it except the copy constructor.
    if (_debug)
      System.out.println((Thread.currentThread()).getName()+": "+msg);
  }

  /**
  * delegator method.
  */
  void validateSeqNumber(long seq, boolean check) throws TSException {
    _parent.validateSeqNumber(seq,check);
  }

  /**
  * delegator to the parent's reject handler.
  */
  void _notifyRejectHandler() throws TSException {
    _parent._notifyRejectHandler();
  }

  /**
  * message signaller method.
  */
  void _notifyMsgHandler() throws TSException {
    // A registered notify listener is told once. The flag is cleared, so later calls only wake the
    // handler.
    if (_notify) {
      _parent.notifyEvent(this);
      _notify = false;
    }
    if (_msgHandler != null) {

      // thread pool model
      if (!isThreadPoolEnabled())
        _msgLock.semPost();
      else {

        // re-validate handler
        invokeMsgHandler(_msgHandler);
      }
    }
  }

  /**
  * validate the store status.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void checkStatus() throws TSException {
    checkStatus(false);
  }

  /**
  * validate the store status.
  * @param chkcloseonly true will bypass the stop check and only check
  *        the close condition, false checks stop as well.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void checkStatus(boolean chkcloseonly) throws TSException {
    // Closed is checked first, so a closed store always reports "closed" even though its status is
    // no longer 3.
    if (isClosed()) {
      String parms[] = {getId(),"Message Store"};
      throw new TSClosedException(EXCP009,parms,
        "{2} {3} has been closed");
    }
    // With chkcloseonly set, a stopped store still accepts the call. The persist, setter and
    // listener methods use this, so messages can be stored while consumption is stopped.
    if (!chkcloseonly && isStopped()) {
      String parms[] = {getId(),"Message Store"};
      throw new TSStoppedException(EXCP013,parms,
        "{2} {3} has been stopped");
    }
  }

  /**
  * returns the transacted state of the message store.
  * @return the transacted state of the store.
  */
  public boolean isTransacted() {
    return _transacted;
  }

  /**
  * validate the state of the container.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void checkState() throws TSException {
    _parent.checkState();
    try {
      // Blocks while the store is stopped, until start or close posts the gate.
      _state.semWait();
    } catch (InterruptedException e){
      throw new TSInterruptedException(EXCP010,null,
        "thread has been interrupted");
    }
  }

  /**
  * returns true if auto acknowledge mode is active.
  * @return true if auto ack.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public boolean isAutoAcknowledge() throws TSException {
    // Ack mode 1 acknowledges on delivery; see _getMessage and _nextMessage.
    return (_ackmode == 1);
  }

  /**
  * returns true if client acknowledge mode is active.
  * @return true if client ack.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public boolean isClientAcknowledge() throws TSException {
    return (_ackmode == 2);
  }

  /**
  * returns the acknowledgement mode of the store.
  * @return the ack mode.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public byte getAckMode() throws TSException {
    return _ackmode;
  }

  /**
  * increment activity count.
  */
  void incrActivity() {
    // The parent count and this store's count change together under one lock, so quiesce never
    // sees one without the other.
    synchronized(_activityCount) {
      _parent.incrActivity();
      _activityCount.semDecrBy(1);
    }
  }

  /**
  * decrement activity count.
  */
  void decrActivity() {
    synchronized(_activityCount) {
      _parent.decrActivity();
      _activityCount.semPost();
    }
  }

  /**
  * validate the message id.
  * @param id the message id.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void validateMessageId(String id) throws TSException {
    // Null and empty ids are both rejected before any cursor is opened.
    if (id == null || (id != null && id.length() == 0)) {
      String parms[] = {id};
      throw new TSException(EXCP008,parms,"message id can not be null, {2}");
    }
  }

  /**
  * log a message in the store.
  * @param msgid the message id.
  * @param seq msg sequence number, or 0.
  * @param message the message.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void persist(String msgid, long seq, Object message)
    throws TSException {
    _persist(msgid,seq,message,true);
  }

  /**
  * log a message in the store.
  * @param msgid the message id.
  * @param seq msg sequence number, or 0.
  * @param message the message.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void persistVolatile(String msgid, long seq, Object message)
    throws TSException {
    _persist(msgid,seq,message,false);
  }

  /**
  * log a message in the store.
  * @param msgid the message id.
  * @param seq the message sequence #.
  * @param message the message.
  * @param persist true if data to be persisted, false otherwise.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  private void _persist(String msgid, long seq, Object message, boolean persist)
    throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    // Only closed is checked: persisting is allowed while the store is stopped.
    checkStatus(true);
    // The sequence is checked here and again in the inner _persist, so a bad number fails before a
    // transaction is started.
    validateSeqNumber(seq, getMsgSeqCheck());

    try {
      int retry = 0;
      while (true) {
        try {
          // Starting the transaction on a clone of the message cursor and then joining a clone of
          // the index cursor enrolls both bins. The clones are only needed to enroll, so they are
          // destroyed at once.
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          _persist(msgid,seq,message,txn,persist);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      // For a non-transacted store this commits; for a transacted store the work waits for
      // commit().
      txn = _endTXN(txn);

      // Listeners are woken only after the commit, so they can see the new message.
      _notifyMsgHandler();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * log messages in the store with a txn.
  * @param msgid the array message ids.
  * @param seq an array of message sequence numbers.
  * @param message an array of messages.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void _persist(String msgid[], long seq[], Object message[], ITransaction txn,
      boolean persist) throws TSException {

    // Assumes every array is at least as long as msgid; a shorter one throws
    // ArrayIndexOutOfBoundsException, which callers wrap in TSException.
    for (int i = 0; i < msgid.length; i++)
      _persist(msgid[i],seq[i],message[i],txn,persist);
  }

  /**
  * log a message in the store with a txn.
  * @param msgid the message id.
  * @param seq the message sequence number.
  * @param message the message.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void _persist(String msgid, long seq, Object message, ITransaction txn, boolean persist)
    throws TSException {
    _persist(msgid,seq,message,txn,false,persist);
  }

  /**
  * log a message in the store with a txn and return a reference to the data.
  * @param msgid the message id.
  * @param seq the message sequence number.
  * @param message the message.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  Object _persistRef(String msgid, long seq, Object message, ITransaction txn, boolean persist)
    throws TSException {
    return _persist(msgid,seq,message,txn,true,persist);
  }

  /**
  * log a message in the store with a txn.
  * @param msgid the message id.
  * @param seq the message seq number.
  * @param message the message.
  * @param ref if true, the object is returned, otherwise null may be returned.
  * @param persist if true then message is persisted, otherwise it is
  * inserted as volatile.
  * @return the reference to the inserted data, is not null if ref is true.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  Object _persist(String msgid, long seq, Object message, ITransaction txn,
      boolean ref, boolean persist) throws TSException {

    // Non-null on return only when ref is true or sequence checking is on.
    Object o = null;
    IDataSharedCursor msg = null;
    IDataSharedCursor state = null;
    IDataSharedCursor index = null;
    IDataSharedCursor stateIdx = null;

    validateMessageId(msgid);
    validateSeqNumber(seq, getMsgSeqCheck());

    try {
      msg = _msgCursor.getCursorClone();
      state = _msgStateCursor.getCursorClone();
      stateIdx = _msgStateIndexCursor.getCursorClone();
      index = _msgIndexCursor.getCursorClone();
      txn.joinTXN(msg);
      txn.joinTXN(state);
      txn.joinTXN(stateIdx);

      // Test for duplicate PK
      stateIdx.last();
      // An id that still has a state entry, including a closed one kept for history, counts as a
      // duplicate.
      if (state.first(msgid)) {
        String parms[] = {_id,_parent.getId()};
        throw new TSDupeMsgException(EXCP011,parms,
          "duplicate message for store id {2} in parent container id {3}");
      }
      msg.last();

      // With sequence checking, the message value is also reachable from the sequence index under
      // the decimal sequence string, for example "42", which _purgeMessage removes by the same
      // key.
      if (msgSeqCheckEnabled()) {
        checkMsgSequence(msgid, seq, state, txn);
        // The sequence index joins the transaction only when it is used.
        txn.joinTXN(index);
        if (persist)
          msg.insertAfter(msgid,message);
        else
          ((ITxnDataCursor)msg).insertAfterVolatile(msgid,message);
        o = msg.getValueReference();
        index.last();
        index.insertAfter(new Long(seq).toString(),o);
      } else
        if (persist)
          msg.insertAfter(msgid,message);
        else
          ((ITxnDataCursor)msg).insertAfterVolatile(msgid,message);

      // add the message state and the index entry
      TSMessageState ms = new TSMessageState(msgid,seq);
      state.last();
      // The state entry is persistent or volatile like the message, but the index entry is always
      // volatile, since init rebuilds it.
      if (persist) {
        state.insertAfter(msgid,ms);
        ((ITxnDataCursor)stateIdx).insertAfterVolatile(msgid,null);
      }
      else {
        ((ITxnDataCursor)state).insertAfterVolatile(msgid,ms);
        ((ITxnDataCursor)stateIdx).insertAfterVolatile(msgid,null);
      }
      // Without sequence checking, the reference is taken only on request.
      if (ref && o == null)
        o = msg.getValueReference();

      msg.destroy();
      state.destroy();
      stateIdx.destroy();
      index.destroy();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (index != null)
        index.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (index != null)
        index.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (index != null)
        index.destroy();
      throw new TSException(e);
    }
    return o;
  }

  /**
  * Check the message sequence against the last message in the store
  * before insertion.
  * @param msgid the message id.
  * @param seq the message sequence number.
  * @param state the message state cursor.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  private void checkMsgSequence(String msgid, long seq, IDataSharedCursor state, ITransaction txn)
    throws TSException {

    try {
      String seqkey = new Long(seq).toString();
      // Only the last state entry is compared, so sequence numbers must strictly increase. For
      // example, with last sequence 10, a message with sequence 10 or 5 is rejected, and 11 is
      // accepted.
      if (state.last()) {
        TSMessageState ms2 = (TSMessageState)state.getValue();
        long snum = ms2.getMsgSequence();
        if (snum >= seq) {
          // The reported "last seq" is the stored number minus one.
          String lseq = new Long(snum-1).toString();
          String parms[] = {seqkey,lseq,msgid,_id,_parent.getId()};
          throw new TSDupeMsgException(EXCP006,parms,
            "out of sequence message seq {2}, last seq {3} id {4} in store id {5} in parent container id {6}");
        }
      }
    } catch (TSException e) {
      throw e;
    } catch (DataDeadlockException e) {
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      throw new TSException(e);
    }
  }

  /**
  * log messages in the store. This method uses a boolean array to specify
  * if the associated array elements are to be volatile. True indicates
  * persistence, false indicates volatility.
  * @param msgid the message id.
  * @param seq the seq number.
  * @param msg an array of messages.
  * @param type an array of booleans that specify persistence.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void persist(String msgid[], long seq[], Object msg[], boolean type[])
    throws TSException {

    IDataSharedCursor cursor = null;
    ITransaction txn = null;
    checkStatus(true);

    // The lengths are compared pairwise, so the call is rejected when any of the three
    // comparisons differ.
    if (msgid.length != seq.length || seq.length != msg.length ||
      msg.length != type.length) {
      String parms[] = {_id,_parent.getId()};
      throw new TSMsgNotFoundException(EXCP007,parms,
        "argument arrays must be same length, message store id {2} for parent container id {3}");
    }

    try {
      int retry = 0;
      while (true) {
        try {
          cursor = _msgCursor.getCursorClone();
          txn = _startTXN(cursor);
          cursor.destroy();
          cursor = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(cursor);
          cursor.destroy();
          cursor = null;

          // The loop runs to type.length, and all messages go into one transaction, so a failure
          // on any element aborts all of them in a non-transacted store.
          for (int i = 0; i < type.length; i++)
            _persist(msgid[i],seq[i],msg[i],txn,type[i]);

          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);

      _notifyMsgHandler();
    } catch (TSException e) {
      if (cursor != null)
        cursor.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (cursor != null)
        cursor.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * log messages in the store.
  * @param msgid the array message ids.
  * @param seq an array of message sequence numbers.
  * @param message an array of messages.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void persist(String msgid[], long seq[], Object message[])
    throws TSException {
    _persist(msgid,seq,message,true);
  }

  /**
  * log messages in the store.
  * @param msgid the array message ids.
  * @param seq an array of message sequence numbers.
  * @param message an array of messages.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void persistVolatile(String msgid[], long seq[], Object message[])
    throws TSException {
    _persist(msgid,seq,message,false);
  }

  /**
  * log messages in the store.
  * @param msgid the message ids.
  * @param seq the message sequence numbers.
  * @param message the messages.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  private void _persist(String msgid[], long seq[], Object message[], boolean persist)
    throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus(true);

    // As in the four-array form, the call is rejected when either comparison differs.
    if (msgid.length != seq.length || seq.length != message.length) {
      String parms[] = {_id,_parent.getId()};
      throw new TSMsgNotFoundException(EXCP007,parms,
        "argument arrays must be same length, message store id {2} for parent container id {3}");
    }

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          _persist(msgid,seq,message,txn,persist);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);

      _notifyMsgHandler();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * acknowledge the message with the corresponding id.
  * @param id the message id to acknowledge.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void ackMessage(String id) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    // Not allowed on a transacted store; there, acknowledgement goes through the listener callback
    // or happens on delivery.
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;
          // A transacted store only records the id in _pendingDeletes here. The purge happens in
          // commit().
          _ackMessage(id,txn,_pendingDeletes);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * _ackMessage following a transaction.
  * @param id the message id.
  * @param txn the transaction.
  * @param deletes a container into which pending deletes are added when
  *        the store is transacted. Deletion occurs after commit is called.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void _ackMessage(String id, ITransaction txn, Hashtable deletes)
    throws TSException {

    validateMessageId(id);

    // status 4: acknowledged
    if (_transacted)
      deletes.put(id,new Integer(4));
    else
      _purgeMessage(id,4,txn);
  }

  /**
  * ack an array of messages with the corresponding ids. Upon
  * successful return, the messages have been deleted.
  * @param id the message ids to acknowledge.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void ackMessage(String id[]) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;
          for (int i = 0; i < id.length; i++)
            _ackMessage(id[i],txn,_pendingDeletes);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * nack a message with the corresponding id.
  * @param id the message id to nack.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void nackMessage(String id) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;
          _nackMessage(id,txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);

      _notifyMsgHandler();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * _nack a message with the corresponding id.
  * @param id the message id to nack.
  * @param txn the transaction to bind.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void _nackMessage(String id, ITransaction txn) throws TSException {

    IDataSharedCursor state = null;
    IDataSharedCursor stateIdx = null;

    validateMessageId(id);

    try {
      state = _msgStateCursor.getCursorClone();
      stateIdx = _msgStateIndexCursor.getCursorClone();
      txn.joinTXN(state);
      txn.joinTXN(stateIdx);

      // The index is touched first so that it is locked in this transaction before the state is
      // updated, the same order _purgeMessage uses.
      stateIdx.first();
      // A nack counts as a redelivery: the state becomes active (1) and the delivery count is
      // raised.
      _updateMsgState(id,1,txn,true);

      // Put the message back into the state index at the location of the
      // next active message, or at HOME if there is none.
      state.first(id);
      String msgid = _findNextActive(state);
      if (msgid == null) {
        stateIdx.home();
        ((ITxnDataCursor)stateIdx).insertAfterVolatile(id,null);
      } else {
        stateIdx.first(msgid);
        ((ITxnDataCursor)stateIdx).insertBeforeVolatile(id,null);
      }

      state.destroy();
      stateIdx.destroy();
    } catch (TSException e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new TSException(e);
    }
  }

  /**
  * nack an array of messages with the corresponding ids. Upon
  * successful return, the messages are active again.
  * @param id the message ids to nack.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void nackMessage(String id[]) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          for (int i = 0; i < id.length; i++)
            _nackMessage(id[i],txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);

      _notifyMsgHandler();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * reject a message to the error sink.
  * @param id the id of the message.
  * @param errinfo the last error that occurred with the message.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  public void rejectMessage(String id, Object errinfo) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    // Unlike the array form, transaction state is not checked, so a transacted store can reject
    // single messages; the purge then waits for commit().
    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          _rejectMessage(id,errinfo,txn,_pendingDeletes);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);

      // The reject handler is told after the commit so that it sees the rejected message in the
      // parent's sink.
      _notifyRejectHandler();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * store messages in the auxiliary error sink.
  * @param id the ids of the messages.
  * @param errinfo the last errors that occurred with the messages.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void rejectMessage(String id[], Object errinfo[]) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          for (int i = 0; i < id.length; i++)
            _rejectMessage(id[i],errinfo[i],txn,_pendingDeletes);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);

      _parent._notifyRejectHandler();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * get an array of Object (of size maxmsg) from the message store. If no
  * messages are available, then the size of the array will be zero.
  * @param maxmsg the maximum number of messages to return.
  * @return the array of Object.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public Object[] getMessages(int maxmsg) throws TSException {
    Object data = null;
    Object o[] = null;
    IDataSharedCursor msg = null;
    ITransaction txn = null;

    Vector msgs = new Vector();
    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          // Messages are taken one at a time inside a single transaction. For example, with maxmsg
          // 5 and 2 available messages, a two-element array is returned; a maxmsg of 0 or less
          // gives an empty array. Each attempt starts from an empty list.
          msgs.removeAllElements();
          for (int i = 0; i < maxmsg; i++) {
            data = _getMessage(txn,_pendingDeletes);
            if (data == null)
              break;
            else
              msgs.addElement(data);
          }

          o = new Object[msgs.size()];
          if (o.length > 0) {
            msgs.copyInto(o);
            msgs.removeAllElements();
          }
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return o;
  }

  /**
  * obtain the next available message from the store. If no next message
  * exists then null is returned.
  * @return the data or null if no next messge is present.
  * @param txn the transaction.
  * @param deletes a container into which pending deletes are added when
  *        the store is transacted. Deletion occurs after commit is called.
  * @exception com.wm.app.store.TSException thrown on errors.
  * @exception InterruptedException thrown on errors.
  */
  Object _getMessage(ITransaction txn, Hashtable deletes)
    throws TSException, InterruptedException {

    TSMessageState ms = null;
    Object o = null;
    String msgid = null;
    IDataSharedCursor msg = null;
    IDataSharedCursor state = null;
    IDataSharedCursor stateIdx = null;

    try {
      // A store closed during the loop returns null instead of throwing.
      if (isClosed())
        return null;

      stateIdx = _msgStateIndexCursor.getCursorClone();
      txn.joinTXN(stateIdx);
      // The index holds only active messages; an empty index means no message is available.
      if (!stateIdx.first()) {
        stateIdx.destroy();
        return null;
      }
      msgid = stateIdx.getKey();

      // The entry is removed from the index first, so concurrent readers in other transactions
      // cannot take the same message.
      stateIdx.delete();
      stateIdx.home();

      state = _msgStateCursor.getCursorClone();
      txn.joinTXN(state);
      if (state.first(msgid)) {
        ms = (TSMessageState)state.getValue();
      }
      // An index entry whose state is missing or no longer active yields null, which ends the
      // getMessages loop even if later messages exist.
      if (ms == null || !ms.isActive()) {
        state.destroy();
        stateIdx.destroy();
        return null;
      }

      // status 2: pending acknowledgement
      ms.setStatus(2,_transacted);
      ms.setTimeLastDelivery();
      state.setValue(ms);
      state.home();

      msg = _msgCursor.getCursorClone();
      txn.joinTXN(msg);
      if (msg.first(msgid)) {
        o = msg.getValue();
        msg.home();
      }

      // transacted and auto acknowledge stores acknowledge on delivery;
      // transacted stores delete the message on commit
      if ((_transacted && msgid != null) ||
        (_ackmode == 1 && msgid != null))
        _ackMessage(msgid,txn,deletes);
      if (isClosed())
        return null;

      msg.destroy();
      state.destroy();
      stateIdx.destroy();

    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new TSDeadlockException(e);
    } catch (DataInterruptedException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new InterruptedException(e.getMessage());
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new TSException(e);
    }
    return o;
  }

  /**
  * obtain the next available message from the store. If no next message
  * exists then a synchronizer causes the thread to wait indefinitely.
  * @return the data from the store.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public Object nextMessage() throws TSException {
    // A wait of 0 blocks until a message arrives, unless the thread pool model is on.
    return nextMessage(0);
  }

  /**
  * obtain the next available message from the store. If no next message
  * exists then a negative value will not wait at all and will return null.
  * A value of 0 will wait indefinitely. A value greater than 0 provides
  * the millisecond wait duration.
  * @param time the amount of time to wait (in milliseconds).
  * @return the data or null if no next messge is present.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public Object nextMessage(long time) throws TSException {
    IData data = null;
    Object o = null;
    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          // _nextMessage returns the state entry with the message attached; only the message goes
          // to the caller.
          data = _nextMessage(time,txn,_pendingDeletes);
          if (data != null)
            o = ((TSMessageState)data).getMessage();
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return o;
  }

  /**
  * obtain the next available message from the store. If no next message
  * exists then a negative value will not wait at all and will return null.
  * A value of 0 will wait indefinitely. A value greater than 0 provides
  * the millisecond wait duration.
  * @param time the amount of time to wait (in milliseconds).
  * @param txn the transaction.
  * @param deletes a container into which pending deletes are added when
  *        the store is transacted. Deletion occurs after commit is called.
  * @return the data or null if no next messge is present.
  * @exception com.wm.app.store.TSException thrown on errors.
  * @exception InterruptedException thrown on errors.
  */
  IData _nextMessage(long time, ITransaction txn, Hashtable deletes)
    throws TSException, InterruptedException {

    TSMessageState ms = null;
    Object o = null;
    String msgid = null;
    IDataSharedCursor msg = null;
    IDataSharedCursor state = null;
    IDataSharedCursor stateRead = null;
    ITransaction stateReadTxn = null;
    IDataSharedCursor stateIdx = null;

    // This copy of time is never used in the loop; the wait is handled in findActiveMessage.
    long wait = time;

    try {
      do {
        try {
          if (isClosed())
            return null;

          // The id comes out of the index in a separate transaction that is already committed. If
          // the rest of this read fails on a deadlock, the id is put back by reinsertMsgIdx so
          // that it is not lost.
          msgid = findActiveMessage(time);
          if (msgid == null || isClosed())
            return null;

          // The state is read in a short transaction of its own, so that it does not hold locks in
          // the caller's transaction while waiting.
          stateRead = _msgStateCursor.getCursorClone();
          stateReadTxn = stateRead.startTXN();
          if (stateRead.first(msgid)) {
            ms = (TSMessageState)stateRead.getValue();
          }
          stateReadTxn.commitTXN();
          stateRead.destroy();

          if (ms != null) {
            stateIdx = _msgStateIndexCursor.getCursorClone();
            txn.joinTXN(stateIdx);
            stateIdx.first();
            state = _msgStateCursor.getCursorClone();
            txn.joinTXN(state);
            // A state that is no longer active is still returned with its message, without
            // changing the status.
            if (ms.isActive()) {
              ms.setStatus(2,_transacted);
              ms.setTimeLastDelivery();
              state.first(msgid);
              state.setValue(ms);
              state.home();
            }

            msg = _msgCursor.getCursorClone();
            txn.joinTXN(msg);
            if (msg.first(msgid)) {
              o = msg.getValue();
              msg.home();
            } else
              ms = null;  // invalid, try again.
          }
        } catch (DataDeadlockException e) {
          ms = null;
          try {
            reinsertMsgIdx(msgid);
          } catch (Exception ee) {}
          throw e;
        }
      } while (ms == null);

      // transacted and auto acknowledge stores acknowledge on delivery;
      // transacted stores delete the message on commit
      if ((_transacted && msgid != null) ||
        (_ackmode == 1 && msgid != null))
        _ackMessage(msgid,txn,deletes);
      if (isClosed())
        return null;

      // The returned state carries the message. The handler removes it again before passing the
      // state to the listener.
      ms.setMessage(o);
      msg.destroy();
      state.destroy();
      stateIdx.destroy();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new TSDeadlockException(e);
    } catch (DataInterruptedException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new InterruptedException(e.getMessage());
    } catch (InterruptedException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw e;
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      throw new TSException(e);
    }
    return ms;
  }

  /**
  * insert back into index if bad. Forward insert, as next message may have been deleted
  */
  private void reinsertMsgIdx(String id) throws TSException {

    IDataSharedCursor state = null;
    IDataSharedCursor stateIdx = null;
    ITransaction txn = null;

    try {
      state = _msgStateCursor.getCursorClone();
      stateIdx = _msgStateIndexCursor.getCursorClone();
      txn = state.startTXN();
      txn.joinTXN(stateIdx);
      state.first(id);
      String msgid = _findNextActive(state);
      if (msgid == null) {
        stateIdx.home();
        ((ITxnDataCursor)stateIdx).insertAfterVolatile(id,null);
      } else {
        stateIdx.first(msgid);
        ((ITxnDataCursor)stateIdx).insertBeforeVolatile(id,null);
      }
      state.destroy();
      stateIdx.destroy();
      txn.commitTXN();
    } catch (TSException e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee){}
      }
      throw e;
    } catch (Throwable e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee){}
      }
      throw new TSException(e);
    }
  }

  /**
  * take the first message id off the state index, waiting for one as
  * specified by time (negative: no wait, 0: indefinitely, positive:
  * milliseconds).
  */
  private String findActiveMessage(long time) throws TSException,
    InterruptedException {

    String msgid = null;
    IDataSharedCursor stateIdx = null;
    long wait = time;

    ITransaction txn = null;

    try {
      if (isClosed())
        return null;

      stateIdx = _msgStateIndexCursor.getCursorClone();
      // Loops until an id is taken or the wait rules end it. The index transaction is committed
      // each time it is found empty, so producers are not blocked while this thread waits.
      while (msgid == null) {
        txn = stateIdx.startTXN();
        try {
          if (stateIdx.first())
            msgid = stateIdx.getKey();
          // The entry is deleted; continue then leaves the loop with msgid set, and the still-open
          // transaction is committed below.
          if (msgid != null) {
            stateIdx.delete();
            stateIdx.home();
            continue;
          }
          txn.commitTXN();
          txn = null;
          stateIdx.home();
          // A negative wait means one look only.
          if (wait < 0)
            break;
          if (wait == 0) {
            if (isClosed())
              break;

            // thread pool model
            if (_parent.isThreadPoolEnabled())
              break;
            // A wait of 0 blocks until a post, then loops to look again, as often as needed.
            _msgLock.semWait();
          }
          if (wait <= 0)
            continue;
          if (isClosed())
            break;

          // thread pool model
          if (_parent.isThreadPoolEnabled())
            break;
          // A positive wait blocks once for up to that many milliseconds. After that, wait is set
          // to -1, so the next pass is a final look without waiting.
          _msgLock.semWait((int)wait);
          wait = -1;
          continue;
        } catch (DataDeadlockException e) {
          // A deadlock is reported to the caller, whose retry loop starts again with a fresh
          // transaction.
          msgid = null;
          if (txn != null) {
            try {
              txn.abortTXN();
            } catch (Exception ee) {}
            txn = null;
          }
          if (stateIdx != null)
            stateIdx.destroy();
          throw new TSDeadlockException(e);
        } catch (Throwable e) {
          msgid = null;
          if (txn != null) {
            try {
              txn.abortTXN();
            } catch (Exception ee) {}
            txn = null;
          }
          if (stateIdx != null)
            stateIdx.destroy();
          throw new TSException(e);
        }
      }
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        txn.commitTXN();
        txn = null;
      }
    } catch (TSException e) {
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {}
        txn = null;
      }
      throw e;
    } catch (DataInterruptedException e) {
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {}
        txn = null;
      }
      throw new InterruptedException(e.getMessage());
    } catch (Throwable e) {
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {}
        txn = null;
      }
      throw new TSException(e);
    }
    return msgid;
  }

  /**
  * peek a message (a non-destructive read).
  * @param id the id of the message to get.
  * @return the message.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public Object peekMessage(String id) throws TSException {
    Object o = null;
    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = null;

          o = _peekMessage(id,txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return o;
  }

  /**
  * peek a message (a non-destructive read) within the given transaction.
  * @param id the id of the message to get.
  * @param txn the transaction.
  * @return the message.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  Object _peekMessage(String id, ITransaction txn)
    throws TSException {

    Object o = null;
    IDataSharedCursor msg = null;

    validateMessageId(id);
    try {
      msg = _msgCursor.getCursorClone();
      txn.joinTXN(msg);
      // A missing message throws rather than returning null, so callers can tell "not found" from
      // a stored null.
      if (!msg.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }
      o = msg.getValue();
      msg.destroy();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      throw new TSException(e);
    }
    return o;
  }

  /**
  * peek an array of messages (a non-destructive read).
  * @param id an array of ids of the messages to get.
  * @return an array of messages.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public Object[] peekMessage(String[] id) throws TSException {
    IDataSharedCursor msg = null;
    Object o[] = new Object[id.length];
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = null;
          // One missing id fails the whole array call.
          for (int i = 0; i < id.length; i++)
            o[i] = _peekMessage(id[i],txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return o;
  }

  /**
  * peek a message state (a non-destructive read).
  * @param id the id of the message to get.
  * @return the message state.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public IMessageState peekMsgState(String id) throws TSException {

    IMessageState ms = null;
    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = null;

          ms = _peekMsgState(id,txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return ms;
  }

  /**
  * peek a message state (a non-destructive read) within the given transaction.
  * @param id the id of the message to get.
  * @param txn the transaction.
  * @return the message state.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  IMessageState _peekMsgState(String id, ITransaction txn)
    throws TSException {

    TSMessageState ms = null;
    IDataSharedCursor state = null;

    validateMessageId(id);
    try {
      state = _msgStateCursor.getCursorClone();
      txn.joinTXN(state);
      // Closed messages keep their state entry until their history lifetime passes, so their
      // states can still be read.
      if (!state.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }
      ms = (TSMessageState)state.getValue();
      state.destroy();
    } catch (TSException e) {
      if (state != null)
        state.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (state != null)
        state.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (state != null)
        state.destroy();
      throw new TSException(e);
    }
    return ms;
  }

  /**
  * peek an array of messages states (a non-destructive read).
  * @param id an array of ids of the messages to peek.
  * @return an array of message states.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public IMessageState[] peekMsgState(String[] id) throws TSException {
    IDataSharedCursor msg = null;
    IMessageState ms[] = new IMessageState[id.length];
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = null;
          for (int i = 0; i < id.length; i++)
            ms[i] = _peekMsgState(id[i],txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return ms;
  }

  /**
  * get the message ids for the store.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public String[] getMsgIds() throws TSException {
    return getMsgIds(null,-1);
  }

  /**
  * get the message ids for the store with restricted size.
  * @param limit the max number of ids to return.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public String[] getMsgIds(int limit) throws TSException {
    return getMsgIds(null,limit);
  }

  /**
  * get the message ids for the store with restricted size and
  * skipto opt start id.
  * @param skiptoid the skip-to id to start the search.
  * @param limit the max number of ids to return.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public String[] getMsgIds(String skiptoid, int limit) throws TSException {

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = null;

          // The transaction is ended before returning, because the return skips the code after the
          // loop.
          String ids[] = _getMsgIds(txn,skiptoid,limit);
          txn = _endTXN(txn);

          return ids;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }
    } catch (TSException e) {
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * get the message ids for the store.
  * @param txn a transaction.
  * @param skiptoid the skip-to id to start the search.
  * @param limit the max number of ids to return.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  String[] _getMsgIds(ITransaction txn, String skiptoid, int limit)
    throws TSException {

    String ids[] = null;
    Vector mids = new Vector();
    IDataSharedCursor msg = null;
    int idcnt = 0;

    try {
      msg = _msgCursor.getCursorClone();
      txn.joinTXN(msg);
      // The cursor is placed on skiptoid and next() moves past it, so the result starts after that
      // id. With no skiptoid, next() starts at the first entry.
      if (skiptoid != null)
        msg.first(skiptoid);
      while (msg.next()) {
        mids.addElement(msg.getKey());
        // The count is compared after each id is added, using its old value. For example, limit 2
        // returns up to 4 ids; a limit of 0 or less returns all of them.
        if (limit > 0 && idcnt++ > limit)
          break;
      }
      msg.destroy();
      ids = new String[mids.size()];
      mids.copyInto(ids);
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      throw new TSException(e);
    }
    return ids;
  }

  /**
  * get the message state ids for the store.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public String[] getMsgStateIds() throws TSException {
    return getMsgStateIds(null,-1);
  }

  /**
  * get the message state ids for the store with restricted size.
  * @param limit the max number of ids to return.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public String[] getMsgStateIds(int limit) throws TSException {
    return getMsgStateIds(null,limit);
  }

  /**
  * get the message state ids for the store.
  * @param skiptoid the skip-to id to start the search.
  * @param limit the max number of ids to return.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public String[] getMsgStateIds(String skiptoid, int limit) throws TSException {

    IDataSharedCursor state = null;
    ITransaction txn = null;

    checkStatus();

    try {
      int retry = 0;
      while (true) {
        try {
          state = _msgStateCursor.getCursorClone();
          txn = _startTXN(state);
          state.destroy();
          state = null;

          // Same paging rules as _getMsgIds: the result starts after skiptoid, and limit 2 yields
          // up to 4 ids.
          String ids[] = _getMsgStateIds(txn,skiptoid,limit);
          txn = _endTXN(txn);

          return ids;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }
    } catch (TSException e) {
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * get the message state ids for the store.
  * @param txn the caller's transaction.
  * @param skiptoid the skip-to id to start the search.
  * @param limit the max number of ids to return.
  * @return the message ids.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  String[] _getMsgStateIds(ITransaction txn, String skiptoid, int limit)
    throws TSException {

    String ids[] = null;
    Vector mids = new Vector();
    IDataSharedCursor state = null;
    int idcnt = 0;

    try {
      state = _msgStateCursor.getCursorClone();
      txn.joinTXN(state);
      if (skiptoid != null)
        state.first(skiptoid);
      while (state.next()) {
        mids.addElement(state.getKey());
        if (limit > 0 && idcnt++ > limit)
          break;
      }
      state.destroy();
      ids = new String[mids.size()];
      mids.copyInto(ids);
    } catch (DataDeadlockException e) {
      if (state != null)
        state.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (state != null)
        state.destroy();
      throw new TSException(e);
    }
    return ids;
  }

  /**
  * Commit the pending read/writes.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void commit() throws TSException {

    String msgid;
    int status;

    checkStatus();
    // Only transacted stores have a transaction that outlives a call.
    checkTransState(true);

    try {
      synchronized (_txnLock) {
        if (_txn != null) {

          // Commit the pending deletes
          Enumeration enumvar = _pendingDeletes.keys();
          while (enumvar.hasMoreElements()) {
            msgid = (String)enumvar.nextElement();
            status = ((Integer)_pendingDeletes.get(msgid)).intValue();
            _purgeMessage(msgid,status,_txn);
          }
          _txn.commitTXN();
          _txn = null;
        }

        // Woken under the lock so that any thread waiting on _txnLock sees the cleared
        // transaction.
        _txnLock.notifyAll();
      }
      _pendingDeletes.clear();

      // The handler is woken after the commit because nacked or redelivered messages may now be
      // visible.
      _notifyMsgHandler();

      // invoke for pending reject messages
      _notifyRejectHandler();
    } catch (TSException e) {
      // On failure, the shared transaction is aborted and the pending deletes are dropped, so the
      // messages stay in the store.
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception ee) {}
        _txn = null;
      }
      synchronized (_txnLock) {
        _txnLock.notifyAll();
      }
      _pendingDeletes.clear();
      throw e;
    } catch (Throwable e) {
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception ee) {}
        _txn = null;
      }
      synchronized (_txnLock) {
        _txnLock.notifyAll();
      }
      _pendingDeletes.clear();
      throw new TSException(e);
    }
  }

  /**
  * Rollback the pending reads/writes.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void rollback() throws TSException {

    checkStatus();
    checkTransState(true);

    try {
      synchronized (_txnLock) {
        if (_txn != null) {
          // Aborting does not restore the volatile index entries that reads removed, so they are
          // rebuilt from the state bin below.
          _txn.abortTXN();
          _txn = null;
        }

        // re-index the active messages whose index entries were lost
        _reconActiveMsgs();

        _txnLock.notifyAll();
        _pendingDeletes.clear();
      }
    } catch (Throwable e) {
      if (_txn != null) {
        try {
          _txn.abortTXN();
        } catch (Exception ee) {}
      }
      _txn = null;

      synchronized (_txnLock) {
        _txnLock.notifyAll();
      }

      _pendingDeletes.clear();
      throw new TSException(e);
    }
  }

  /**
  * reconcile the valid active messages. Every active message in the state
  * bin gets an entry in the state index.
  */
  void _reconActiveMsgs() throws TSException {

    IDataSharedCursor state = null;
    IDataSharedCursor stateIdx = null;
    ITransaction txn = null;

    try {
      state = _msgStateCursor.getCursorClone();
      stateIdx = _msgStateIndexCursor.getCursorClone();
      txn = state.startTXN();
      txn.joinTXN(stateIdx);
      // The index cursor is placed at its first entry before the scan. Missing entries are put at
      // the front, ahead of messages never delivered.
      stateIdx.first();

      // Scans every state entry in one new transaction. Only active messages with no index entry
      // get one.
      while (state.next()) {
        TSMessageState ms = (TSMessageState)state.getValue();
        if (ms.isActive() &&
          !stateIdx.first(ms.getMsgId())) {
          stateIdx.first();
          ((ITxnDataCursor)stateIdx).insertBeforeVolatile(ms.getMsgId(),null);
        }
      }

      state.destroy();
      stateIdx.destroy();
      txn.commitTXN();
      txn = null;

    } catch (Throwable e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {}
        txn = null;
      }
      throw new TSException(e);
    }
  }

  /**
  * define the store asynchronous driver.
  * @param l the message listener to assign.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void setListener(IMessageListener l) throws TSException {
    checkStatus(true);
    // The new listener takes effect at the next start() that creates a handler.
    _msgListener = l;
  }

  /**
  * reset the acknowledge timeout value to the default.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void resetAckTimeout() throws TSException {

    checkStatus(true);

    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      // -1 means "use the parent default", and it is stored as such.
      _msgAckTimeout = -(1);
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c,"acktimeout",new Long(_msgAckTimeout));
      c.destroy();

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * reset the message sequence check to the default.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void resetMsgSeqCheck() throws TSException {

    checkStatus(true);

    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _msgSeqCheck = false;
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c,"msgseqcheck",new Boolean(_msgSeqCheck));
      c.destroy();

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * reset the message history lifetime to the default.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void resetMsgHistLifetime() throws TSException {

    checkStatus(true);

    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      // -1 means "use the parent default", and it is stored as such.
      _msgHistLifetime = -(1);
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c,"histtimeout",new Long(_msgHistLifetime));
      c.destroy();

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * set the acknowledge timeout value for this instance.
  * @param to the timeout value (in seconds).
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void setAckTimeout(long to) throws TSException {

    checkStatus(true);

    ITransaction txn = null;
    IDataSharedCursor c = null;

    // The value is in seconds and kept in milliseconds. For example, 30 is stored as 30000; zero
    // and negative values are stored unchanged.
    _parent.validateTimeout(to);
    try {
      _msgAckTimeout = to;
      if (to > 0)
        _msgAckTimeout *= 1000;
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c,"acktimeout",new Long(_msgAckTimeout));
      c.destroy();

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * enable the msgSeqCheck.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void setMsgSeqCheck() throws TSException {

    checkStatus(true);

    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _msgSeqCheck = true;
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c,"msgseqcheck",new Boolean(_msgSeqCheck));
      c.destroy();

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * set the lifetime of the message state history for this instance.
  * @param life the lifetime of a message (in seconds).
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void setMsgHistLifetime(long life) throws TSException {

    checkStatus(true);

    ITransaction txn = null;
    IDataSharedCursor c = null;

    // The value is in seconds and kept in milliseconds. For example, 600 is stored as 600000; zero
    // and negative values are stored unchanged.
    _parent.validateTimeout(life);

    try {
      _msgHistLifetime = life;
      if (life > 0)
        _msgHistLifetime *= 1000;
      c = _cursor.getCursorClone();
      txn = _startTXN(c);
      setParm(c,"histtimeout",new Long(_msgHistLifetime));
      c.destroy();

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (c != null)
        c.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * returns the state for async and sync endpoint consumption
  * @return true if thread pool enabled.
  */
  public boolean isThreadPoolEnabled() throws TSException {
    // Throws if the store is closed, even though this only reads a parent setting.
    checkStatus(true);
    return _parent.isThreadPoolEnabled();
  }

  /**
  * gets a thread from the pool.
  * @return the thread.
  */
  public PooledThread getPooledThread() {
    return _parent.getPooledThread();
  }

  /**
  * returns the store id.
  * @return the store id.
  */
  public String getId() {
    return _id;
  }

  /**
  * returns the state of the message sequence.
  * @return true if check is enabled.
  */
  private boolean msgSeqCheckEnabled() {
    return getMsgSeqCheck();
  }

  /**
  * get the message listener registered with this instance.
  * @return the message listener.
  */
  IMessageListener getListener() {
    if (_msgListener == null)
      return _parent.getDefaultListener();
    else
      return _msgListener;
  }

  /**
  * get the acknowledge timeout value.
  * @return the timeout.
  */
  public long getAckTimeout() {
    long t = _msgAckTimeout;
    // Converts milliseconds back to seconds. For example, 30000 gives 30, and -1 stays -1.
    if (t > 0)
      t /= 1000;
    return t;
  }

  /**
  * get the message history lifetime value.
  * @return the lifetime.
  */
  public long getMsgHistLifetime() {
    long life = _msgHistLifetime;
    if (life > 0)
      life /= 1000;
    return life;
  }

  /**
  * get the message sequence state.
  * @return true if message sequence is set.
  */
  public boolean getMsgSeqCheck() {
    // The store setting can only turn checking on. When it is off, the parent default decides.
    if (!_msgSeqCheck)
      return _parent.getDefaultMsgSeqCheck();
    else
      return _msgSeqCheck;
  }

  /**
  * Check for any messages in the container.
  * @return true if there are no messages available.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public boolean isEmpty() throws TSException {
    boolean rc = true;

    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();

    try {
      msg = _msgCursor.getCursorClone();
      txn = _startTXN(msg);
      msg.destroy();

      rc = _isEmpty(txn);
      txn = _endTXN(txn);
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
    return rc;
  }

  /**
  * Check for any messages in the container.
  * @param txn a transaction.
  * @return true if there are no messages available.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public boolean _isEmpty(ITransaction txn)
    throws TSException {

    boolean rc = true;
    IDataSharedCursor msg = null;

    // Also checks status when called on its own with an outside transaction.
    checkStatus();

    try {
      msg = _msgCursor.getCursorClone();
      txn.joinTXN(msg);
      rc = !msg.first();
      msg.destroy();
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      throw new TSException(e);
    }
    return rc;
  }

  /**
  * stop a message store.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void stop() throws TSException {
    checkStatus();
    // The gate is reset before the status changes, so handlers block in checkState at their next
    // call.
    _state.semReset();
    _status = 3;
  }

  /**
  * after a stop, call this method to await the start.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void waitForStart() throws TSException {
    try {
      // An interrupt ends the wait silently.
      _state.semWait();
    } catch (InterruptedException e) {}
  }

  /**
  * start a message store.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void start() throws TSException {
    start(true);
  }

  /**
  * start a message store.
  * @param enableThreads if true, async threads are activated, otherwise
  * they must be manually activated.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void start(boolean enableThreads) throws TSException {
    String name = "msg:"+_parent.getEndpoint().getId()+":"+_parent.getId()+":"+getId();
    // Starting twice is an error, but starting from init or stopped is allowed; the parent decides
    // through isStartable.
    if (_status == 2) {
      String parms[] = {"Message Store",name};
      throw new TSException(EXCP012,parms,
        "{2} {3} is already started.");
    }
    // The gate is opened before checkState, which would otherwise block this thread. The parent
    // gate must also be open.
    _state.semPost();
    _status = 2;
    checkState();

    // thread pool model
    if (enableThreads) {

      IMessageListener ml = getListener();
      // A new handler is made only when there is none or the old one has finished, so repeated
      // start/stop cycles never run two handlers at once.
      if (ml != null && (_msgHandler == null ||
          (_msgHandler != null && !_msgHandler.isActive()))) {
        _msgHandler = new MessageHandler(this,ml);

        // thread pool model
        if (!isThreadPoolEnabled()) {
          _msgThread = new Thread(_msgHandler);
          _msgThread.setDaemon(true);
          _msgThread.setName(name);
          _msgHandler.setControl();

          // wait until the handler thread has started
          _msgThread.start();
          _msgHandler.waitControl();
        } else {
          invokeMsgHandler(_msgHandler);
        }
      }
    }
    // defer to the factory to dispatch
    ((TransientStoreFactory)(_parent.getFactory())).registerTimeout(this);
  }

  /**
  * close a message store.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void close() throws TSException  {

    if (isClosed()) {
      String parms[] = {getId(),"Message Store"};
      throw new TSException(EXCP009,parms,
        "{2} {3} has been closed");
    }
    // Status 4 is set before the gate is posted, so threads woken from checkState see the store as
    // closed.
    _status = 4;
    _state.semPost();

    // abort any pending transaction
    if (_txn != null) {
      try {
        _txn.abortTXN();
      } catch (Exception ee) {}
      _txn = null;
    }

    // defer to the factory to dispatch
    ((TransientStoreFactory)(_parent.getFactory())).unregisterTimeout(this);
    // The handler thread is stopped and waited for before the cursors it uses are destroyed.
    if (_msgThread != null && _msgThread.isAlive() &&
        _msgHandler != null && _msgHandler.isActive()) {
      _msgHandler.shutdown();
      _msgHandler.waitControl();
      _msgThread = null;
    }

    // thread pool model: wait for an active handler to complete
    if (_pooledThread != null && _msgHandler != null && _msgHandler.isActive()) {
      if (_msgHandler.isActive()) {
        _msgHandler.shutdown();
        _msgHandler.waitControl();
      }
      _pooledThread = null;
    }
    _msgHandler = null;
    _container = null;
    _msgContainer = null;
    _msgStateContainer = null;
    // The state index container is cleared after its cursor is destroyed, further down.
    _msgIndexContainer = null;
    if (_cursor != null) {
      _cursor.destroy();
      _cursor = null;
    }
    if (_msgCursor != null) {
      _msgCursor.destroy();
      _msgCursor = null;
    }
    if (_msgStateCursor != null) {
      _msgStateCursor.destroy();
      _msgStateCursor = null;
    }
    if (_msgIndexCursor != null) {
      _msgIndexCursor.destroy();
      _msgIndexCursor = null;
    }
    if (_msgStateIndexCursor != null) {
      _msgStateIndexCursor.destroy();
      _msgStateIndexCursor = null;
    }
    _msgStateIndexContainer = null;
    // The parent reference is dropped last. After this, most methods fail on _parent rather than
    // reaching the closed checks.
    _parent.removeMsgStore(this);
    _parent = null;
  }

  /**
  * returns the state of the message store.
  * @return true if closed.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public boolean isClosed() throws TSException {
    return (_status == 4);
  }

  /**
  * returns the state of the message store.
  * @return true if stopped.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public boolean isStopped() throws TSException {
    return (_status == 3);
  }

  /**
  * This is a shutdown operation that will wait until all access to
  * the message store has been expired before allowing the shutdown
  * to occur.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void quiesce() throws TSException {

    checkStatus();
    // Quiescing a store that is already stopped does nothing. Note that checkStatus above already
    // throws for a stopped store.
    if (_status == 3)
      return;

    try {
      // New handler calls are blocked first. semWait then waits until no listener call holds an
      // activity unit, and the unit is given back before stopping.
      _state.semReset();
      _activityCount.semWait();
      _activityCount.semIncrBy(1);
      stop();
    } catch (InterruptedException e){
      throw new TSInterruptedException(EXCP010,null,
        "thread has been interrupted");
    }
  }

  /**
  * purge a message from the store.
  * @param msgid the msg id to purge.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void purgeMessage(String msgid) throws TSException {
    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;
          // Status 5 closes the message without triggering auto redelivery, which only follows
          // status 4.
          _purgeMessage(msgid,5,txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * purge an array of messages from the store.
  * @param msgid the msg ids to purge.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  public void purgeMessage(String msgid[]) throws TSException {
    IDataSharedCursor msg = null;
    ITransaction txn = null;

    checkStatus();
    checkTransState(false);

    try {
      int retry = 0;
      while (true) {
        try {
          msg = _msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;
          for (int i = 0; i < msgid.length; i++)
            _purgeMessage(msgid[i],5,txn);
          break;
        } catch (TSDeadlockException e) {
          txn = _abortTXN(txn);
          retry++;
          if (retry <= 3 && !_transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                throw new TSInterruptedException(ex);
              }
              continue;
            }
          } else {
            throw e;
          }
        }
      }

      txn = _endTXN(txn);
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw e;
    } catch (Throwable e) {
      if (msg != null)
        msg.destroy();
      if (txn != null) {
        try {
          txn = _abortTXN(txn);
        } catch (Exception ee) {}
      }
      throw new TSException(e);
    }
  }

  /**
  * purge a message from the store.
  * @param id the id of the message.
  * @param status the new status to set when closing the message.
  * @param txn a transaction.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  void _purgeMessage(String id, int status, ITransaction txn)
    throws TSException {

    IDataSharedCursor msg = null;
    IDataSharedCursor state = null;
    IDataSharedCursor stateIdx = null;
    IDataSharedCursor index = null;
    TSMessageState ms = null;

    try {
      stateIdx = _msgStateIndexCursor.getCursorClone();
      txn.joinTXN(stateIdx);
      // The index is enrolled in the transaction before the state update, the same lock order
      // _nackMessage uses.
      stateIdx.first();
      _updateMsgState(id,status,txn,false);

      msg = _msgCursor.getCursorClone();
      state = _msgStateCursor.getCursorClone();
      index = _msgIndexCursor.getCursorClone();
      txn.joinTXN(msg);
      txn.joinTXN(state);

      // used for the redelivery
      state.first();

      if (!msg.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }
      // The message is deleted before its state is checked, so a missing state fails the call and
      // the delete is undone by the caller's abort.
      msg.delete();
      if (!state.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }

      ms = (TSMessageState)state.getValue();
      // An active message being purged directly still has an index entry, which must go so that it
      // is not delivered.
      if (stateIdx.first(id)) {
        stateIdx.delete();
        stateIdx.home();
      }

      // Removes the sequence index entry keyed by the decimal sequence, as inserted by the inner
      // _persist.
      if (msgSeqCheckEnabled()) {
        txn.joinTXN(index);
        if (index.first(new Long(ms.getMsgSequence()).toString())) {
          index.delete();
        }
      }

      // On acknowledgement, walk backwards from this message and make the
      // messages still pending an acknowledgement active again.
      if (isAutoRedeliveryEnabled() &&
          status == 4) {

        // Recover the messages only in the state index
        stateIdx.first();
        // The walk starts from the purged message's position and goes toward older entries.
        while (state.previous()) {
          ms = (TSMessageState)state.getValue();
          if (ms.isPendingAck()) {
            ms.setStatus(1,_transacted);
            state.setValue(ms);

            Object msref = state.getValueReference();
            ((ITxnDataCursor)stateIdx).insertBeforeVolatile(ms.getMsgId(),msref);
          }
        }
      }

      // without a history lifetime the state entry is deleted right away
      if (getMsgHistLifetime() <= 0) {
        state.home();
        _deleteMsgHist(id,txn);
      }

      msg.destroy();
      state.destroy();
      stateIdx.destroy();
      index.destroy();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (index != null)
        index.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (index != null)
        index.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (index != null)
        index.destroy();
      throw new TSException(e);
    }
  }

  /**
  * Store a message in the auxiliary sink.
  * @param id the id of the message.
  * @param error the last error that occurred with the message.
  * @param txn the transaction.
  * @param deletes a container into which pending deletes are added when
  *        the store is transacted. Deletion occurs after commit is called.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  void _rejectMessage(String id, Object error, ITransaction txn, Hashtable deletes)
    throws TSException {

    IDataSharedCursor msg = null;
    IDataSharedCursor state = null;
    TSMessageState ms = null;
    Object o = null;

    validateMessageId(id);
    try {
      msg = _msgCursor.getCursorClone();
      state = _msgStateCursor.getCursorClone();
      txn.joinTXN(msg);
      txn.joinTXN(state);
      if (!state.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }

      ms = (TSMessageState)state.getValue();
      // The reject details are added to the message state, which is then handed to the parent's
      // sink along with the message.
      IDataCursor c = ms.getCursor();

      if (msg.first(id)) {
        o = msg.getValue();
        ms.setMessage(o);
      }
      msg.home();

      c.insertAfter("TYPE",_parent.getType());
      c.insertAfter("STORE_ID",_id);
      c.insertAfter("CONTAINER_ID",_parent.getId());
      c.insertAfter("ENDPOINT_ID",_parent.getEndpoint().getId());
      c.insertAfter("ERRORINFO",error);
      c.destroy();
      // The parent sink receives the state within the same transaction, so aborting undoes the
      // reject as well.
      _parent._rejectMessage(ms,txn);

      // status 3: rejected
      if (_transacted)
        deletes.put(id,new Integer(3));
      else {
        state.home();
        _purgeMessage(id,3,txn);
      }

      msg.destroy();
      state.destroy();
    } catch (TSException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (msg != null)
        msg.destroy();
      if (state != null)
        state.destroy();
      throw new TSException(e);
    }
  }

  /**
  * Set the message state with a valid id.
  * @param id the id of the message.
  * @param status the new status to set.
  * @param txn the transaction.
  * @param redelivery if true, the delivery count is incremented,
  *        otherwise it remains constant.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  void _updateMsgState(String id,
      int status, ITransaction txn, boolean redelivery)
    throws TSException {

    IDataSharedCursor state = null;

    try {
      state = _msgStateCursor.getCursorClone();
      txn.joinTXN(state);
      if (!state.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }

      TSMessageState ms = (TSMessageState)state.getValue();
      // The status goes through the state's own setter, which also takes the transacted flag.
      ms.setStatus(status,_transacted);

      // count the redeliveries
      if (redelivery)
        ms.incrDeliveryCount();
      // The ack/nack time is stamped for every status except pending acknowledgement.
      if (!ms.isPendingAck())
        ms.setTimeAckNack();
      // The modified state is written back; changing the object alone would not be saved to the
      // bin.
      state.setValue(ms);
      state.destroy();
    } catch (TSException e) {
      if (state != null)
        state.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (state != null)
        state.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (state != null)
        state.destroy();
      throw new TSException(e);
    }
  }

  /**
  * Delete a message state history from the sink.
  * @param id the id of the message.
  * @param txn the transaction.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  void _deleteMsgHist(String id, ITransaction txn)
    throws TSException {

    IDataSharedCursor state = null;

    try {
      state = _msgStateCursor.getCursorClone();
      txn.joinTXN(state);
      if (!state.first(id)) {
        String parms[] = {id,_id,_parent.getId()};
        throw new TSMsgNotFoundException(EXCP005,parms,
          "message id {2} not found in message store id {3} for parent container id {4}");
      }

      // This removes the state for good, so the id can be persisted again afterwards.
      state.delete();
      state.destroy();
    } catch (TSException e) {
      if (state != null)
        state.destroy();
      throw e;
    } catch (DataDeadlockException e) {
      if (state != null)
        state.destroy();
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      if (state != null)
        state.destroy();
      throw new TSException(e);
    }
  }

  /**
  * find the next active message in the state bin after the current
  * position of the state cursor.
  * <p>
  * Note that the context must be within a valid txn.
  *
  * @param state the state cursor.
  * @return the id of the active message, or null if there is none.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  private String _findNextActive(IDataSharedCursor state)
    throws TSException {

    String msgid = null;

    try {
      do {
        if (!state.next())
          break;
        TSMessageState ms = (TSMessageState)state.getValue();
        if (ms.isActive()) {
          msgid = ms.getMsgId();
          break;
        }
      } while (true);
    } catch (DataDeadlockException e) {
      throw new TSDeadlockException(e);
    } catch (Exception e) {
      throw new TSException(e);
    }
    return msgid;
  }

  /**
  * start a transaction on behalf of the method.
  * @param c the data cursor.
  * @return the handle to the current transaction.
  * @exception com.wm.txn.TransactionException thrown on errors.
  */
  ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {

    // For a transacted store, one transaction is shared by every call until commit() or
    // rollback(), so all the work becomes visible together.
    synchronized (_txnLock) {
      if (_transacted) {
        if (_txn == null)
          _txn = c.startTXN();
        else
          _txn.joinTXN(c);
        return _txn;
      } else
        return c.startTXN();
    }
  }

  /**
  * end a transaction on behalf of the method.
  * @param txn the transaction to end.
  * @return the handle to the current transaction.
  * @exception com.wm.txn.TransactionException thrown on errors.
  */
  ITransaction _endTXN(ITransaction txn) throws TransactionException {

    synchronized (_txnLock) {
      // A non-transacted call commits its own transaction here. For a transacted store this does
      // nothing, and the shared transaction stays open.
      if (!_transacted) {
        txn.commitTXN();
        if (txn == _txn)
          _txn = null;
        return null;
      }
      return txn;
    }
  }

  /**
  * abort a transaction on behalf of the method.
  * @param txn the transaction to end.
  * @return the handle to the current transaction.
  * @exception com.wm.txn.TransactionException thrown on errors.
  */
  ITransaction _abortTXN(ITransaction txn) throws TransactionException {

    synchronized (_txnLock) {
      // For a transacted store, the shared transaction is not aborted here; it is only dropped by
      // rollback(), commit() or close().
      if (!_transacted) {
        txn.abortTXN();
        if (txn == _txn)
          _txn = null;
        return null;
      }
      return txn;
    }
  }

  /**
  * Verify that the method is allowed for the transacted state of the
  * store: if mustBeTrans is true, the store must be transacted, otherwise
  * it must not be transacted.
  * @param mustBeTrans true if the store must be transacted.
  * @exception com.wm.app.store.TSException thrown on errors
  */
  void checkTransState(boolean mustBeTrans) throws TSException {

    if (mustBeTrans && !_transacted) {
      String parms[] = {_id,_parent.getId()};
      throw new TSException(EXCP002,parms,
        "transactions not enabled for message store id {2} for parent container id {3}");
    }
    if (!mustBeTrans && _transacted) {
      String parms[] = {_id,_parent.getId()};
      throw new TSException(EXCP003,parms,
        "method disabled because transactions are enabled for message store id {2} for parent container id {3}");
    }
  }

  /**
  * add an exception record to the factory store for logging.
  * @param data the exception.
  */
  void addException(IData data) {
    if (_parent != null)
      _parent.addException(data);
  }

  /**
  * Housekeeping: redelivers messages whose acknowledgement timed out and
  * deletes expired message state history.
  * @param id the id to start the scan after.
  * @param limit the number of messages to scan at a time.
  * @return the id to continue with, always null.
  */
  public String ageMessageStore(String id, int limit) {

    ITransaction txn = null;
    IMessageState ms = null;
    // One timestamp for the whole scan, so every message is measured against the same time.
    long current = System.currentTimeMillis();
    IDataSharedCursor state = null;
    IDataSharedCursor stateIdx = null;
    final int MAX_DELETES = 50;
    int delcnt = 0;
    String retnId = null;

    try {
      if (isClosed())
        return null;
      // The getters return seconds and are converted back to milliseconds. For example, an ack
      // timeout of 30 gives 30000, and a disabled -1 gives -1000, which skips the timeout check.
      long to = getAckTimeout() * 1000;
      long life = getMsgHistLifetime() * 1000;

      // disconnected read of state
      state = _msgStateCursor.getCursorClone();
      stateIdx = _msgStateIndexCursor.getCursorClone();
      txn = state.startTXN();
      txn.joinTXN(stateIdx);
      stateIdx.first();
      // The ids are read in a short transaction that is committed at once. Each message is then
      // checked in the transaction below.
      String msids[] = _getMsgStateIds(txn,id,limit);
      txn.commitTXN();
      txn = null;

      if (msids.length == 0)
        return null;
      for (int i = 0; i < msids.length; i++) {
        if (txn == null) {
          txn = state.startTXN();
          txn.joinTXN(stateIdx);
          stateIdx.first();
        }
        ms = null;
        try {
          // An entry removed since the id list was read is skipped.
          ms = _peekMsgState(msids[i],txn);
        } catch (TSMsgNotFoundException e) {}
        if (ms != null) {

          // Check for ack timeouts
          if (to > 0) {
            long dur = current - ms.getTimeLastDelivery();
            // A message pending an ack for longer than the timeout is made active again with its
            // delivery count raised. For example, with a 30000 ms timeout, a message delivered
            // 31000 ms ago is redelivered.
            if (ms.isPendingAck() && dur > to) {

              // Make the message active again and put it back into the
              // state index before the next active message.
              _updateMsgState(msids[i],1,txn,true);
              state.first(msids[i]);
              String msgid = _findNextActive(state);
              if (msgid == null) {
                stateIdx.home();
                ((ITxnDataCursor)stateIdx).insertAfterVolatile(msids[i],null);
              } else {
                stateIdx.first(msgid);
                ((ITxnDataCursor)stateIdx).insertBeforeVolatile(msids[i],null);
              }
              stateIdx.home();
              state.home();
            }
          }

          // Check for hist lifetime elapse
          long dur = current - ms.getTimePersisted();
          // Only closed entries are deleted, once older than the lifetime from when they were
          // persisted. Note that life is negative when unset, which makes every closed entry old
          // enough.
          if (dur > life && !ms.isPendingAck() && !ms.isActive()) {
            _deleteMsgHist(msids[i],txn);
            delcnt++;
          }

          // Stop at the first message that is pending or active.
          if (ms.isPendingAck() || ms.isActive()) {
            retnId = null;
            break;
          }
        }
        // The work is committed and the scan ends after more than 50 deletes (that is, at 51), so
        // one transaction does not lock too much of the bin.
        if (delcnt > MAX_DELETES) {

          // Our contiguous reading stops here
          txn.commitTXN();
          txn = null;
          delcnt = 0;
          break;
        }
      }

      state.destroy();
      stateIdx.destroy();
      if (txn != null) {
        txn.commitTXN();
        txn = null;
      }
    } catch (Throwable e) {
      if (state != null)
        state.destroy();
      if (stateIdx != null)
        stateIdx.destroy();
      if (txn != null) {
        try {
          txn.abortTXN();
        } catch (Exception ee) {}
        txn = null;
      }
    }
    // Always null, so each pass scans from the first state entry.
    return retnId;
  }

  /**
  * object finalization.
  */
  protected void finalize() throws IOException {
    try {
      if (!isClosed())
        close();
    } catch (Exception e) {}
  }

  /**
  * run the message handler on a pooled thread if the store is started
  * and the handler is not active.
  * @param listener the message handler.
  * @exception com.wm.app.store.TSException thrown on errors.
  */
  void invokeMsgHandler(MessageHandler listener) throws TSException {
    // Runs only when started and the handler is idle. The latch makes the caller wait until the
    // pooled thread has entered run().
    if (_status == 2 && !listener.isActive()) {
      checkStatus();
      checkState();
      _pooledThread = getPooledThread();
      listener.setControl();
      _pooledThread.runTarget(listener);
      listener.waitControl();
    }
  }

  /**
  * record an exception with the store details for logging.
  * @param data the message state, or null.
  * @param e the exception.
  */
  void processException(IData data, Exception e) {
    try {
      IDataCursor c = null;
      if (data != null)
        c = data.getCursor();
      else {
        // With no message state, a blank one is made to carry the exception details.
        data = new TSMessageState();
        c = data.getCursor();
      }
      c.insertAfter("EXCEPTION",e);
      c.insertAfter("TYPE",_parent.getType());
      c.insertAfter("STORE_ID",_id);
      c.insertAfter("CONTAINER_ID",_parent.getId());
      c.insertAfter("ENDPOINT_ID",_parent.getEndpoint().getId());
      c.destroy();
      // A closed store no longer records exceptions.
      if (!isClosed())
        addException(data);
    } catch (Exception ee) {}
  }

  /**
  * get the size of the message bin.
  * @return the size, or -1 if not available.
  */
  public int getMsgStoreSize() throws TSException {
    int sz = -1;
    try {
      if (_msgContainer != null && _msgContainer instanceof IDataAdmin)
        sz = ((IDataAdmin)_msgContainer).size();
    } catch (DataException e) {}
    return sz;
  }

  /**
  * get the size of the message state bin.
  * @return the size, or -1 if not available.
  */
  public int getMsgStateSize() throws TSException {
    int sz = -1;
    try {
      if (_msgStateContainer != null && _msgStateContainer instanceof IDataAdmin)
        sz = ((IDataAdmin)_msgStateContainer).size();
    } catch (DataException e) {}
    return sz;
  }

  /**
  * register a listener to be notified of new messages.
  * @param listener the notify listener.
  */
  public void registerNotify(INotifyListener listener) throws TSException {
    // Only the next _notifyMsgHandler calls the parent. The flag is then cleared, so one
    // registration gives one event.
    _notify = true;
    _parent.registerNotify(this,listener);
  }

  /**
  ***************************************************************************
  * MessageHandler thread class.
  ***************************************************************************
  */
  class MessageHandler implements IMessageCB, Runnable {

    private TSMessageStore _parent;
    private IMessageListener _listener;
    private boolean _done = false;
    private boolean _active = false;
    private int _exceptCnt;
    /**
     * Created already posted. setControl resets it before each start or shutdown, and run() posts
     * it on entry and exit.
     */
    private LatchedSemaphore _control = new LatchedSemaphore(true);

    /**
     * The handler's own shared transaction for a transacted store, kept apart from the store's, so
     * listener work commits through the callback's commit().
     */
    private ITransaction _txn;
    private String _msgid;

    /**
     * Pending deletes made by this handler's deliveries and callbacks. They are purged in the
     * callback's commit().
     */
    private Hashtable _pendingDeletes = new Hashtable();

    // constructor
    public MessageHandler(TSMessageStore parent, IMessageListener listener) {
      _parent = parent;
      _listener = listener;
    }

    // transaction local to this handler
    ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {

      synchronized(_parent._txnLock) {
        if (_parent._transacted) {
          if (_txn == null)
            _txn = c.startTXN();
          else
            _txn.joinTXN(c);
          return _txn;
        } else
          return c.startTXN();
      }
    }

    ITransaction _endTXN(ITransaction txn) throws TransactionException {

      synchronized(_parent._txnLock) {
        if (!_parent._transacted) {
          txn.commitTXN();
          if (txn == _txn)
            _txn = null;
          return null;
        }
        return txn;
      }
    }

    ITransaction _abortTXN(ITransaction txn) throws TransactionException {

      synchronized(_parent._txnLock) {
        if (!_parent._transacted) {
          txn.abortTXN();
          if (txn == _txn)
            _txn = null;
          return null;
        }
        return txn;
      }
    }

    // callbacks
    public void ackMessage() throws TSException {
      IDataSharedCursor msg = null;
      ITransaction txn = null;

      _parent.checkStatus();
      _parent.checkTransState(false);

      try {
        int retry = 0;
        while (true) {
          try {
            msg = _parent._msgCursor.getCursorClone();
            txn = _startTXN(msg);
            msg.destroy();
            msg = _parent._msgStateIndexCursor.getCursorClone();
            txn.joinTXN(msg);
            msg.destroy();
            msg = null;
            // Acknowledges the message currently handed to the listener. _msgid is cleared once
            // handleMessage returns.
            _parent._ackMessage(_msgid,txn,_pendingDeletes);
            break;
          } catch (TSDeadlockException e) {
            txn = _abortTXN(txn);
            retry++;
            if (retry <= 3 && !TSMessageStore.this._transacted) {
              synchronized (this) {
                try {
                  wait(100);
                } catch (InterruptedException ex) {
                  throw new TSInterruptedException(ex);
                }
                continue;
              }
            } else {
              throw e;
            }
          }
        }

        txn = _endTXN(txn);
      } catch (TSException e) {
        if (msg != null)
          msg.destroy();
        if (txn != null) {
          try {
            txn = _abortTXN(txn);
          } catch (Exception ee) {}
        }
        throw e;
      } catch (Throwable e) {
        if (msg != null)
          msg.destroy();
        if (txn != null) {
          try {
            txn = _abortTXN(txn);
          } catch (Exception ee) {}
        }
        throw new TSException(e);
      }
    }

    public void nackMessage() throws TSException {
      IDataSharedCursor msg = null;
      ITransaction txn = null;

      _parent.checkStatus();
      _parent.checkTransState(false);

      try {
        int retry = 0;
        while (true) {
          try {
            msg = _parent._msgCursor.getCursorClone();
            txn = _startTXN(msg);
            msg.destroy();
            msg = _parent._msgStateIndexCursor.getCursorClone();
            txn.joinTXN(msg);
            msg.destroy();
            msg = null;
            // The nacked message becomes active again, and the handler is woken to deliver it.
            _parent._nackMessage(_msgid,txn);
            break;
          } catch (TSDeadlockException e) {
            txn = _abortTXN(txn);
            retry++;
            if (retry <= 3 && !TSMessageStore.this._transacted) {
              synchronized (this) {
                try {
                  wait(100);
                } catch (InterruptedException ex) {
                  throw new TSInterruptedException(ex);
                }
                continue;
              }
            } else {
              throw e;
            }
          }
        }

        txn = _endTXN(txn);

        _parent._notifyMsgHandler();
      } catch (TSException e) {
        if (msg != null)
          msg.destroy();
        if (txn != null) {
          try {
            txn = _abortTXN(txn);
          } catch (Exception ee) {}
        }
        throw e;
      } catch (Throwable e) {
        if (msg != null)
          msg.destroy();
        if (txn != null) {
          try {
            txn = _abortTXN(txn);
          } catch (Exception ee) {}
        }
        throw new TSException(e);
      }
    }

    public void rejectMessage(Object errinfo) throws TSException {
      IDataSharedCursor msg = null;
      ITransaction txn = null;

      _parent.checkStatus();

      try {
        int retry = 0;
        while (true) {
          try {
            msg = _parent._msgCursor.getCursorClone();
            txn = _startTXN(msg);
            msg.destroy();
            msg = _parent._msgStateIndexCursor.getCursorClone();
            txn.joinTXN(msg);
            msg.destroy();
            msg = null;
            _parent._rejectMessage(_msgid,errinfo,txn,_pendingDeletes);
            break;
          } catch (TSDeadlockException e) {
            txn = _abortTXN(txn);
            retry++;
            if (retry <= 3 && !TSMessageStore.this._transacted) {
              synchronized (this) {
                try {
                  wait(100);
                } catch (InterruptedException ex) {
                  throw new TSInterruptedException(ex);
                }
                continue;
              }
            } else {
              throw e;
            }
          }
        }

        txn = _endTXN(txn);

        _parent._notifyRejectHandler();
      } catch (TSException e) {
        if (msg != null)
          msg.destroy();
        if (txn != null) {
          try {
            txn = _abortTXN(txn);
          } catch (Exception ee) {}
        }
        throw e;
      } catch (Throwable e) {
        if (msg != null)
          msg.destroy();
        if (txn != null) {
          try {
            txn = _abortTXN(txn);
          } catch (Exception ee) {}
        }
        throw new TSException(e);
      }
    }

    public void commit() throws TSException {

      String msgid;
      int status;

      _parent.checkStatus();
      _parent.checkTransState(true);

      try {
        synchronized(_parent._txnLock) {
          if (_txn != null) {

            // Commit the pending deletes
            Enumeration enumvar = _pendingDeletes.keys();
            while (enumvar.hasMoreElements()) {
              msgid = (String)enumvar.nextElement();
              status = ((Integer)_pendingDeletes.get(msgid)).intValue();
              // Purges the deferred messages in the handler's transaction before committing it.
              _parent._purgeMessage(msgid,status,_txn);
            }
            _txn.commitTXN();
            _txn = null;
          }

          _parent._txnLock.notifyAll();
        }
        _pendingDeletes.clear();

        // invoke for pending reject messages
        _parent._notifyRejectHandler();
      } catch (TSException e) {
        if (_txn != null) {
          try {
            _txn.abortTXN();
          } catch (Exception ee) {}
          _txn = null;
        }

        _pendingDeletes.clear();
        throw e;
      } catch (Throwable e) {
        if (_txn != null) {
          try {
            _txn.abortTXN();
          } catch (Exception ee) {}
          _txn = null;
        }

        _pendingDeletes.clear();
        throw new TSException(e);
      }
    }

    public void rollback() throws TSException {

      _parent.checkStatus();
      _parent.checkTransState(true);

      try {
        synchronized(_parent._txnLock) {
          if (_txn != null) {
            _txn.abortTXN();
            _txn = null;
          }

          _parent._txnLock.notifyAll();
        }
        _pendingDeletes.clear();

      } catch (Throwable e) {
        if (_txn != null) {
          try {
            _txn.abortTXN();
          } catch (Exception ee) {}
        }
        _txn = null;

        synchronized(_parent._txnLock) {
          _parent._txnLock.notifyAll();
        }
        // The failure path clears the store's pending deletes as well; the normal path above
        // clears only the handler's own.
        _parent._pendingDeletes.clear();
        throw new TSException(e);
      }
    }

    public String getId() {
      return _parent.getId();
    }

    public boolean isTransacted() throws TSException {
      _parent.checkStatus();
      return _parent.isTransacted();
    }

    public boolean isAutoAcknowledge() throws TSException {
      _parent.checkStatus();
      return _parent.isAutoAcknowledge();
    }

    public boolean isClientAcknowledge() throws TSException {
      _parent.checkStatus();
      return _parent.isClientAcknowledge();
    }

    // handler
    public void run() {

      Object o = null;
      IData data = null;
      IDataSharedCursor msg = null;
      ITransaction txn = null;
      // Marked active before posting, so a caller returning from waitControl sees isActive() true.
      _active = true;
      _control.semPost();
      _exceptCnt = 0;

      int retry = 0;
      while (!_done) {
        try {
          if (_parent.isClosed())
            break;

          // thread pool model
          if (!_parent.isThreadPoolEnabled()) {

            // Dedicated thread model: blocks here while the store is stopped. After waking, it
            // re-checks _done, since shutdown may have posted it.
            _parent.checkState();
            if (_done)
              break;
          }

          msg = _parent._msgCursor.getCursorClone();
          txn = _startTXN(msg);
          msg.destroy();
          msg = _parent._msgStateIndexCursor.getCursorClone();
          txn.joinTXN(msg);
          msg.destroy();
          msg = null;

          // thread pool model: do not wait for a message
          if (!_parent.isThreadPoolEnabled())
            data = _parent._nextMessage(0,txn,_pendingDeletes);
          else
            data = _parent._nextMessage(-1,txn,_pendingDeletes);

          if (data != null) {
            _msgid = ((TSMessageState)data).getMsgId();
            o = ((TSMessageState)data).getMessage();

            // the listener gets the message separately from its state
            ((TSMessageState)data).removeMessage();
            // A non-transacted delivery is committed before the listener runs. Its ack or nack
            // then happens in a new transaction through the callbacks.
            if (txn != null)
              txn = _endTXN(txn);

            // Another wait on the gate, so a stop between taking and handling the message holds
            // the listener call until restart.
            _parent.checkState();
            if (!_done) {
              // The activity unit is held for the whole listener call, so quiesce waits for it.
              _parent.incrActivity();
              try {
                _listener.handleMessage(o,(IMessageState)data,this);
                _msgid = null;
              } catch (Exception e) {
                // A listener exception is recorded with the message state and does not end the
                // loop.
                _parent.processException(data,e);
              }

              // Back to the loop for the next message. In the pool model it exits once the store
              // is empty.
              if (!_parent.isClosed()) {
                _parent.decrActivity();
                continue;
              }

              // the store was closed: abort the transaction
              if (_parent._transacted && txn != null) {
                try {
                  txn = _abortTXN(txn);
                } catch (Exception e) {}
              }
            }
          } else {

            // terminate with a nominal commit
            if (txn != null)
              txn = _endTXN(txn);

            // thread pool model
            if (!_parent.isThreadPoolEnabled() && !_done)
              continue;
          }
        } catch (TSInterruptedException e) {
          if (msg != null)
            msg.destroy();
          if (txn != null) {
            try {
              txn = _abortTXN(txn);
            } catch (Exception ee) {}
          }
          // An interrupt ends the handler without recording an error.
          _done = true;
        } catch (TSDeadlockException e) {
          if (msg != null)
            msg.destroy();
          if (txn != null) {
            try {
              txn = _abortTXN(txn);
            } catch (Exception ee) {}
          }
          retry++;
          // Same deadlock retry as the store methods: 3 retries 100 ms apart, and only for a
          // non-transacted store. The counter is never reset, so the limit covers the life of the
          // handler.
          if (retry <= 3 && !TSMessageStore.this._transacted) {
            synchronized (this) {
              try {
                wait(100);
              } catch (InterruptedException ex) {
                break;
              }
              continue;
            }
          }

          // after the retries, record the error
          _parent.processException(data,e);
          break;
        } catch (DataInterruptedException e) {
          if (msg != null)
            msg.destroy();
          if (txn != null) {
            try {
              txn = _abortTXN(txn);
            } catch (Exception ee) {}
          }
          _done = true;
        } catch (InterruptedException e) {
          if (msg != null)
            msg.destroy();
          if (txn != null) {
            try {
              txn = _abortTXN(txn);
            } catch (Exception ee) {}
          }
          _done = true;
        } catch (Throwable e) {
          if (msg != null)
            msg.destroy();
          if (txn != null) {
            try {
              txn = _abortTXN(txn);
            } catch (Exception ee) {}
          }
          // record the error and go on, up to a few times
          if (_exceptCnt <= 3 && _parent._status != 3) {
            _exceptCnt++;

            _parent.processException(data,new TSException(e));
            continue;
          } else
            _txn = null;
        }
        break;
      }
      // Posting on exit releases close() or shutdown callers waiting in waitControl.
      _active = false;
      _control.semPost();
    }

    // helper methods
    void shutdown() {
      if (!_done) {
        _done = true;
        setControl();
        // The semaphore may be far below zero. Raising it by the absolute count plus one, then
        // posting, makes its count positive, so a thread blocked in findActiveMessage wakes up and
        // sees _done.
        int cnt = TSMessageStore.this._msgLock.getSignalCount();
        if (cnt < 0)
          cnt *= -1;
        TSMessageStore.this._msgLock.semIncrBy(cnt + 1);
        TSMessageStore.this._msgLock.semPost();
      }
    }

    boolean isActive() {
      return _active;
    }

    void setControl() {
      // Resets the latch so that the next waitControl blocks until run() posts on entry or exit.
      _control.semReset();
    }

    void waitControl() {
      try {
        // An interrupt ends the wait silently.
        _control.semWait();
      } catch (InterruptedException e) {}
    }
  }
}
