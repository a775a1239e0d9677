/*
 * Gives a producer or consumer handle its shared behaviour on a transactional message store. Each
 * handle keeps its own settings in a child container, stored under its id inside the container
 * passed to the constructor, and owns a default TSMessageStore plus a vector of other opened
 * stores. Message operations all follow one pattern: clone the handle's cursor, start or join a
 * transaction through _startTXN, hand the work to the default store, retry on deadlock, then
 * finish through _endTXN. In transacted mode the shared _txn gathers that work until commit or
 * rollback. The lifecycle status codes (1 initialized, 2 started, 3 stopped, 4 closed) and the
 * _state semaphore decide when callers may proceed.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IConsumer;
import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.IMessageState;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSDeadlockException;
import com.wm.app.store.TSException;
import com.wm.app.store.TSInterruptedException;
import com.wm.app.store.TSMsgNotFoundException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.pool.PooledThread;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Subclasses supply init, both checkStatus forms, getType and getDefaultListener. Both
 * constructors call init while their setup transaction is still open, before it commits. Because a
 * Java superclass constructor runs before the subclass's field initializers, init must not rely on
 * subclass fields that are assigned in declarations.
 */
public abstract class TSCommon implements ITSCommon {

    //----------------------------------------------------------------
    // attributes
    //----------------------------------------------------------------

    private static final String EXCP001 = "BAT.0000.0027";

    private static final String EXCP002 = "BAT.0000.0022";

    /**
     * Message key for the error thrown when the batch persist arrays differ in length. Its parms
     * fill {2} with this handle's id and {3} with the parent's id.
     */
    private static final String EXCP003 = "BAT.0000.0020";

    /**
     * Message key used by start and startAll when the status is already 2 (started).
     */
    private static final String EXCP004 = "BAT.0000.0033";

    /**
     * Message key used by close when the handle was already closed (status 4).
     */
    private static final String EXCP005 = "BAT.0000.0026";

    /**
     * Id that both constructors give the default message store. findMsgStore looks up stores in
     * _msgStores by comparing their ids.
     */
    static final String DEF_MSG_STORE_ID = "DefaultMsgStore";

    static final String MSG_STORE = "MessageStore";

    static final String MSG_STATE = "MessageState";

    static final String MSG_STATEINDEX = "MessageStateIndex";

    static final String MSG_SEQINDEX = "MessageSeqIndex";

    /**
     * handle to the parent endpoint
     */
    TSEndPoint _parent;

    /**
     * id for current TSCommon (cons/prod).
     */
    String _id;

    /**
     * ack mode
     */
    byte _ackmode = 0;

    /**
     * transacted mode
     */
    boolean _transacted = false;

    /**
     * ack timeout
     */
    long _msgAckTimeout = -1;

    /**
     * msg history store entry lifetime
     */
    long _msgHistLifetime = -1;

    /**
     * container for current object
     */
    IData _container;

    /**
     * Shared cursor on this handle's own container. Operations never move it directly: each one
     * clones it, joins the clone to a transaction and destroys the clone. close destroys this
     * cursor, and the copy constructor opens a fresh one on the same container.
     */
    IDataSharedCursor _cursor;

    /**
     * Shared transction among the msgstore & msgstate
     */
    ITransaction _txn;

    /**
     * message sequence check flag
     */
    boolean _msgSeqCheck = false;

    /**
     * pointer to message store
     */
    TSMessageStore _msgStore;

    /**
     * user defined message listener
     */
    IMessageListener _msgListener;

    /**
     * semaphore used to stop/start threads
     */
    LatchedSemaphore _state = new LatchedSemaphore();

    /**
     * current status of this object
     */
    byte _status = 1;

    /**
     * vector of all currently opened message store handles for the
     * current connection.
     */
    Vector _msgStores = new Vector();

    /**
     * When true, log prints to standard output. The copy constructor copies it, so clones keep the
     * original's setting.
     */
    boolean _debug = false;

	// protected counting semaphore to track the outstanding activity
	protected CountingSemaphore _activityCount = new CountingSemaphore(1);

	protected LatchedSemaphore _msgLock = new LatchedSemaphore();

    // keep track of pending delete during a transaction
    private Hashtable _pendingDeletes = new Hashtable();

    //----------------------------------------------------------------
    // methods
    //----------------------------------------------------------------

    public TSCommon(TSEndPoint endpoint, IData container, String id)
            throws TSException {
        // Opens or creates this handle's container, loads its saved settings, builds the default
        // store and writes the final settings back, all in one transaction. init runs inside that
        // transaction, and the transaction is committed only after init returns, so a failure
        // anywhere rolls all of this back.
        ITransaction txn = null;
        IDataSharedCursor cc = null;

        _parent = endpoint; // save handle to endpoint
        _id = id; // set my id
        Object o = null;

        try {
            // Takes a cursor on the parent container. It starts the transaction and is used to
            // find or insert this handle's child entry under _id.
            cc = container.getSharedCursor();

            _txn = cc.startTXN(); // start transaction

            // Reopening an existing id reuses the stored child container, so the settings saved
            // earlier are read back below. A new id gets a fresh child entry with no settings, and
            // every field then keeps its initial value.
            if (cc.first(_id)) // if exists get it
                _container = (IData) cc.getValue();
            else {
                _container = cc.insertDataAfter(_id);

            }

            // The container cursor is no longer needed once the child is found. From here on the
            // handle works through its own shared cursor and a clone of it joined to the same
            // transaction.
            _cursor = _container.getSharedCursor();
            cc.destroy(); // destroy container cursor

            cc = _cursor.getCursorClone(); // clone cursor

            _txn.joinTXN(cc); // now join txn with clone
            // Each setting is read only if present. A missing key leaves the field at its initial
            // value: ackmode 0, not transacted, timeouts -1, and sequence check off.
            o = getParm(cc, "ackmode");

            if (o != null)
                _ackmode = ((Byte) o).byteValue();
            o = getParm(cc, "transacted");

            if (o != null)
                _transacted = ((Boolean) o).booleanValue();
            o = getParm(cc, "acktimeout");

            if (o != null)
                _msgAckTimeout = ((Long) o).longValue();
            o = getParm(cc, "histtimeout");

            if (o != null)
                _msgHistLifetime = ((Long) o).longValue();
            o = getParm(cc, "msgseqcheck");

            if (o != null)
                _msgSeqCheck = ((Boolean) o).booleanValue();

            // The store is built with the same open transaction, so its setup commits or aborts
            // together with this handle's.
            _msgStore = new TSMessageStore(this, _container,
                    DEF_MSG_STORE_ID, _txn); // create msg store
            // Keeps the default store out of _msgStores. startAll, rollback, quiesce and close
            // deal with the default store separately from the stores in that vector.
            removeMsgStore(_msgStore);

            // fall back to the endpoint defaults when timeouts are unset
            if (_msgAckTimeout == -1) {
                // The endpoint default is in seconds and stored values are in milliseconds. For
                // example, a default of 30 becomes 30000, while any negative default collapses to
                // -1. A value already loaded from the container is not multiplied again, because
                // it was saved in milliseconds.
                long t = _parent.getDefaultAckTimeout();

                _msgAckTimeout = (t < 0) ? -1 : (t * 1000);
            }
            if (_msgHistLifetime == -1) {
                long t = _parent.getDefaultMsgHistLifetime();

                _msgHistLifetime = (t < 0) ? -1 : (t * 1000);
            }
            // save off pertinent parameters
            setParm(cc, "ackmode", new Byte(_ackmode));
            // Writes back every setting, including a fallback default. So a handle first opened
            // with an endpoint default of 30 seconds keeps 30000 on later opens, even if the
            // endpoint default changes.
            setParm(cc, "transacted", new Boolean(_transacted));
            setParm(cc, "acktimeout", new Long(_msgAckTimeout));
            setParm(cc, "histtimeout", new Long(_msgHistLifetime));
            setParm(cc, "msgseqcheck", new Boolean(_msgSeqCheck));
            // The clone is destroyed before init and commit. The catch blocks destroy cc again if
            // the failure happened before this point.
            cc.destroy(); // destroy container clone

            init(_txn); // initialize any special attributes.
            _txn.commitTXN(); // commit txn
            _txn = null;

        } // end try
        catch (TSException e) {

            // On failure the cursor is released and the transaction aborted. Errors from the abort
            // itself are swallowed so the original exception is the one that propagates, and
            // non-TSException failures are wrapped in a TSException.
            if (cc != null)
                cc.destroy();
            if (_txn != null) // and now abort if any
                                // problems
                try {
                    _txn.abortTXN();
                } catch (Exception ee) {
                }
            _txn = null;
            throw (e); // and rethrow exception
        } catch (Throwable e) {

            if (cc != null)
                cc.destroy();
            if (_txn != null)
                try {
                    _txn.abortTXN();
                } catch (Exception ee) {
                }

            _txn = null;
            throw new TSException(e);
        }
    }

    /**
     * Same flow as the first constructor, except that the explicit arguments replace whatever
     * settings were stored under this id. The store is also built with those arguments instead of
     * reading its own.
     */
    public TSCommon(TSEndPoint endpoint, IData container, String id,
            byte ackmode, boolean transacted, long acktimeout, long histlife)
            throws TSException {
        IDataSharedCursor cc = null;

        try {
            _parent = endpoint; // save handle to endpoint
            _id = id; // set my id
            cc = container.getSharedCursor();
            _txn = cc.startTXN(); // start transaction

            if (cc.first(_id)) // if exists get it
                _container = (IData) cc.getValue();
            else {
                _container = cc.insertDataAfter(_id);

            }
            cc.destroy();

            _cursor = _container.getSharedCursor(); // create a shared
            // cursor
            cc = _cursor.getCursorClone(); // clone cursor
            _txn.joinTXN(cc); // now join txn

            // The timeouts are taken as given, with no seconds-to-milliseconds conversion, and
            // handed to the store before the -1 fallback below is applied.
            _ackmode = ackmode;
            _transacted = transacted;
            _msgAckTimeout = acktimeout;
            _msgHistLifetime = histlife;

            _msgStore = new TSMessageStore(this, _container,
                    DEF_MSG_STORE_ID, _ackmode, _transacted, _msgAckTimeout,
                    _msgHistLifetime, _txn); // create msg store
            removeMsgStore(_msgStore);

            // fall back to the endpoint defaults when timeouts are unset
            if (_msgAckTimeout == -1) {
                long t = _parent.getDefaultAckTimeout();

                _msgAckTimeout = (t < 0) ? -1 : (t * 1000);
            }
            if (_msgHistLifetime == -1) {
                long t = _parent.getDefaultMsgHistLifetime();

                _msgHistLifetime = (t < 0) ? -1 : (t * 1000);
            }
            // save off pertinent parameters
            setParm(cc, "ackmode", new Byte(_ackmode));
            setParm(cc, "transacted", new Boolean(_transacted));
            setParm(cc, "acktimeout", new Long(_msgAckTimeout));
            setParm(cc, "histtimeout", new Long(_msgHistLifetime));
            // No argument sets _msgSeqCheck, so this constructor saves the field's initial value,
            // false.
            setParm(cc, "msgseqcheck", new Boolean(_msgSeqCheck));
            cc.destroy(); // destroy container clone

            init(_txn);
            _txn.commitTXN(); // commit txn
            _txn = null;

        } // end try
        catch (TSException e) {

            if (cc != null)
                cc.destroy();
            if (_txn != null) // and now abort if any
                                // problems
                try {
                    _txn.abortTXN();
                } catch (Exception ee) {
                }
            _txn = null;
            throw (e); // and rethrow exception
        } catch (Throwable e) {

            if (cc != null)
                cc.destroy();
            if (_txn != null)
                try {
                    _txn.abortTXN();
                } catch (Exception ee) {
                }

            _txn = null;
            throw new TSException(e);
        }
    }

    /**
     * copy constructor used to construct a clone.
     */
    public TSCommon(TSCommon common) throws TSException {
        // Builds a second handle over the same container and settings. It gets its own cursor, has
        // no open transaction, and holds clones of every message store. Any failure while cloning
        // the stores is wrapped in a TSException.
        _parent = common._parent; // reuse parent pointer
        _id = common._id;
        _ackmode = common._ackmode;
        _transacted = common._transacted;
        _msgAckTimeout = common._msgAckTimeout;
        _msgHistLifetime = common._msgHistLifetime;
        _container = common._container;
        // The container is shared with the original, but the cursor is new, so closing one handle
        // destroys only that handle's own cursor.
        _cursor = _container.getSharedCursor();
        _txn = null;
        _msgSeqCheck = common._msgSeqCheck;
        _msgListener = common._msgListener;
        _status = common._status;
        _debug = common._debug;

        // if original endpoint was not stopped
        // this endpoint should start soon
        if (common._state.isSignaled())
            _state.semPost();

        try {
            // The default store and each opened store are cloned one by one. The new vector keeps
            // the same order as the original's.
            _msgStore = (TSMessageStore) common._msgStore.clone();

            int size = common._msgStores.size();

            for (int i = 0; i < size; i++) {
                TSMessageStore ms = (TSMessageStore) common._msgStores
                        .elementAt(i);

                _msgStores.addElement(ms.clone());
            }
        } catch (Exception e) {
            throw new TSException(e);
        }
    }

    /**
     * method called from the constructor to perform subclass specific
     * initialization.
     */
    protected abstract void init(ITransaction txn) throws TSException;

    /**
     * debug function to print out thread name followed by the string passed as
     * an argument.
     */
    void log(String msg) {

        // Output is prefixed with the calling thread's name, so interleaved messages from pooled
        // threads can be told apart.
        if (_debug)
            System.out.println(Thread.currentThread().getName() + ": " + msg);
    }

    /**
     * get a parameter from the current container object.
     */
    public Object getParm(IDataSharedCursor cursor, String key)
            throws TSException {

        // Settings are read and written through the parent endpoint, using the cursor the caller
        // already joined to a transaction. The read or write therefore belongs to that caller's
        // transaction.
        return (_parent.getParm(cursor, key));
    }

    /**
     * set a parameter in the current container object.
     */
    public void setParm(IDataSharedCursor cursor, String key, Object value)
            throws TSException {

        _parent.setParm(cursor, key, value);
    }

    /**
     * disable auto redelivery of messages.
     */
    public void disableAutoRedelivery() throws TSException {

        // Both redelivery switches act on the default store only, not on the other stores in
        // _msgStores.
        _msgStore.disableAutoRedelivery();
    }

    /**
     * enable auto redelivery of messages.
     */
    public void enableAutoRedelivery() throws TSException {

        _msgStore.enableAutoRedelivery();
    }

    /**
     * return true if started flag is set
     */
    public boolean isStarted() throws TSException {

        // Status codes used throughout: 1 initialized (set at construction), 2 started, 3 stopped
        // or quiesced, and 4 closed.
        return (_status == 2);
    }

    /**
     * ask the parent whether this stopped or initialized object is startable
     */
    public boolean isStartable() throws TSException {

        // Passes the parent whether this handle is currently stopped or initialized, and lets the
        // parent decide.
        return (_parent.isStartable(isStopped() || isInit()));
    }

    /**
     * ask the parent whether this object is startable, combined with the
     * passed flag
     */
    public boolean isStartable(boolean startable) throws TSException {

        // Asks the parent using whether this handle is started, and returns true only if the
        // parent agrees and the caller's flag is also true.
        return (_parent.isStartable(isStarted()) && startable);
    }

    /**
     * return the endpoint of the parent
     */
    public IEndPoint getEndpoint() throws TSException {

        return (_parent.getEndpoint());
    }

    /**
     * return the consumer of the default message store
     */
    public IConsumer getConsumer() throws TSException {

        return (_msgStore.getConsumer());
    }

    /**
     * return the factory of the parent
     */
    public ITSFactory getFactory() throws TSException {

        return (_parent.getFactory());
    }

    /**
     * return true if stopped flag is set
     */
    public boolean isStopped() throws TSException {

        return (_status == 3);
    }

    /**
     * return true if initialized flag is set
     */
    public boolean isInit() throws TSException {

        return (_status == 1);
    }

    /**
     * purge a the message from the message store.
     */
    public void purgeMessage(String msgid) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        // Status is checked before any cursor or transaction is opened, so a rejected call leaves
        // nothing to clean up.
        checkStatus();

        try {
            while (true) {
                try {
                    // The handle's container cursor starts (or, in transacted mode, joins) the
                    // transaction, and the store's state index cursor is joined to it. The clones
                    // are destroyed at once because the transaction is what the store uses
                    // afterwards.
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // The value 5 is passed to the store as the status for the purge. commit
                    // passes the status that was recorded in _pendingDeletes in this same
                    // position.
                    _msgStore._purgeMessage(msgid, 5, txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    // Deadlock retry: attempts 1 to 3 each pause up to 100 ms, and the fourth
                    // failure (retry becomes 4) is rethrown, so there are at most four attempts.
                    // In transacted mode the first deadlock is rethrown at once.
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            // Outside transacted mode this commits and returns null. In transacted mode the
            // transaction stays open until commit or rollback.
            txn = _endTXN(txn);
        } catch (TSException e) {

            // After an error, any cursor not yet destroyed is released. The transaction goes
            // through _abortTXN, which in transacted mode keeps the shared transaction open
            // instead of aborting it.
            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * purge the set of messages within the passed id array from
     * the message store.
     */
    public void purgeMessage(String[] msgid) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;

                    // All ids are purged in one transaction, so a deadlock on any of them restarts
                    // the whole batch from the first id.
                    for (int i = 0; i < msgid.length; i++)
                        _msgStore._purgeMessage(msgid[i], 5, txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * called by message store to reject the passed message state object; the
     * call is forwarded to the parent.
     */
    public void _rejectMessage(TSMessageState ms, ITransaction txn)
            throws TSException {

        // Reject handling belongs to the parent. The call passes the caller's transaction so that
        // the rejection is part of the same unit of work.
        _parent._rejectMessage(ms, txn); // forward call to parent
    }

    /**
     * forwarded method to notify the reject handler of the parent.
     */
    public void _notifyRejectHandler() throws TSException {

        _parent._notifyRejectHandler();
    }

    /**
     * add a message store handle to this object.
     */
    public void addMsgStore(TSMessageStore store) {

        // Access to the vector is synchronized on the vector itself, the same lock that
        // findMsgStore, quiesce and close hold while they walk it.
        synchronized (_msgStores) {
            _msgStores.addElement(store); // store the handle
        }
    }

    /**
     * remove a message store from this object.
     */
    public void removeMsgStore(TSMessageStore store) {

        synchronized (_msgStores) {
            _msgStores.removeElement(store); // remove the handle
        }
    }

    /**
     * find an opened message store by its id.
     */
    TSMessageStore findMsgStore(String id) {
        // Linear search by id that returns the first matching store, or null. For example, with
        // stores "A" and "B", asking for "B" breaks on the second element, and asking for "C" ends
        // with p reset to null.
        TSMessageStore p = null;

        synchronized (_msgStores) {

            for (int i = 0; i < _msgStores.size(); i++) {
                p = (TSMessageStore) _msgStores.elementAt(i);

                if (id.equals(p.getId()))
                    break;

                p = null;
            }

            return (p);
        }
    }

    /**
     * Validate timeout value
     */
    public void validateTimeout(long to) throws TSException {

        // Validation rules for timeouts and sequence numbers belong to the parent; these methods
        // only forward to it.
        _parent.validateTimeout(to);
    }

    /**
     * Validate seq number value
     */
    public void validateSeqNumber(long seq, boolean check) throws TSException {

        _parent.validateSeqNumber(seq, check);
    }

    /**
     * validate the acknowledge mode.
     */
    void validateAckMode(byte ackmode) throws TSException {

        _parent.validateAckMode(ackmode);
    }

    public boolean isThreadPoolEnabled() throws TSException {
        // Status is checked before the parent is asked, so a handle in a disallowed state throws
        // instead of answering.
        checkStatus();

        return (_parent.isThreadPoolEnabled());
    }

    /**
     * returns the pooled thread of the parent.
     */
    public PooledThread getPooledThread() {

        return (_parent.getPooledThread());
    }

    public TSMessageStore getRejectMsgStore() throws TSException {

        return ((TSMessageStore) _parent.getRejectMsgStore());
    }

    IDataSharedCursor getRejectCursor() {

        return (_parent.getRejectCursor());
    }

    public boolean isTransacted() throws TSException {
        checkStatus();

        return (_transacted);
    }

    public boolean isAutoAcknowledge() throws TSException {
        checkStatus();

        // Ack mode 1 is auto-acknowledge and 2 is client-acknowledge. The default 0, used when
        // nothing is stored, matches neither.
        return (_ackmode == 1);
    }

    public boolean isClientAcknowledge() throws TSException {
        checkStatus();

        return (_ackmode == 2);
    }

    abstract void checkStatus() throws TSException;

    abstract void checkStatus(boolean update) throws TSException;

    public abstract String getType();

    /**
     * increment outstanding activity for this TSCommon and its parent.
     */
    public void incrActivity() {
    	// The parent's counter and this handle's _activityCount move together under one lock. Each
    	// incrActivity lowers _activityCount by one and each decrActivity posts it back, so the
    	// calls must come in matched pairs for quiesce's wait on this count to end.
    	synchronized(_activityCount) {
    		_parent.incrActivity();
    		_activityCount.semDecrBy(1);
    	}
    }

    /**
     * decrement outstanding activity for this TSCommon and its parent.
     */
    public void decrActivity() {
    	synchronized(_activityCount) {
    		_parent.decrActivity();
    		_activityCount.semPost();
    	}
    }

    //-----------------------------------------------------------
    // interface methods
    //-----------------------------------------------------------

    /**
     * interface method
     */
    public void persist(String msgid, long seq, Object msg) throws TSException {

        // Both forms share _persist. The flag is true for persist and false for persistVolatile,
        // and is passed to the store unchanged.
        _persist(msgid, seq, msg, true);
    }

    /**
     * interface method
     */
    public void persistVolatile(String msgid, long seq, Object msg)
            throws TSException {

        _persist(msgid, seq, msg, false);
    }

    /**
     * internal utility method
     */
    private void _persist(String msgid, long seq, Object msg, boolean persist)
            throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        // The sequence number is validated before any transaction starts, against the default
        // store's current sequence-check setting, so a bad number fails without touching the
        // store.
        checkStatus(true);
        validateSeqNumber(seq, _msgStore.getMsgSeqCheck());
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // Within one attempt the store writes the message under the given transaction.
                    // A deadlock throws away this attempt's work through _abortTXN before the
                    // retry.
                    _msgStore._persist(msgid, seq, msg, txn, persist);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);

            // The message handler is notified only after _endTXN. Outside transacted mode that
            // means the message is committed before listeners are woken.
            _msgStore._notifyMsgHandler();
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void persist(String[] msgid, long[] seq, Object[] msg, boolean[] type)
            throws TSException {

        // Goes straight to the default store's public persist, so unlike the other batch forms it
        // has no retry loop, status check or transaction handling here.
        _msgStore.persist(msgid, seq, msg, type);
    }

    /**
     * interface method
     */
    public void persist(String[] msgid, long[] seq, Object[] msg)
            throws TSException {

        _persist(msgid, seq, msg, true);
    }

    /**
     * interface method
     */
    public void persistVolatile(String[] msgid, long[] seq, Object[] msg)
            throws TSException {

        _persist(msgid, seq, msg, false);
    }

    /**
     * internal utility method
     */
    private void _persist(String[] msgid, long[] seq, Object[] msg,
            boolean persist) throws TSException {

        // All three arrays must be the same length, or the call fails before any transaction. For
        // example, lengths 2, 2 and 3 throw, while 2, 2 and 2 go ahead. This form does not call
        // validateSeqNumber.
        if ((msgid.length != seq.length) || (seq.length != msg.length)) {
            String[] parms = { _id, _parent.getId() };

            throw new TSMsgNotFoundException(EXCP003, parms,
                    "argument arrays must be same length, "
                            + "message store id {2} for parent container id {3}");
        }
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus(true);
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    _msgStore._persist(msgid, seq, msg, txn, persist);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);

            _msgStore._notifyMsgHandler();
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void ackMessage(String id) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        // The store's transaction state is checked with false before any work. commit and rollback
        // make the same check with true.
        _msgStore.checkTransState(false);
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    // The ack records, in _pendingDeletes, messages whose deletion commit must
                    // carry out. The map is shared across calls on this handle until commit or
                    // rollback clears it.
                    _msgStore._ackMessage(id, txn, _pendingDeletes);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void ackMessage(String[] id) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        _msgStore.checkTransState(false);
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;

                    for (int i = 0; i < id.length; i++)
                        _msgStore._ackMessage(id[i], txn, _pendingDeletes);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void nackMessage(String id) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        _msgStore.checkTransState(false);
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // A nack gets no _pendingDeletes map. After the transaction ends the message
                    // handler is notified, so the nacked message can be handed out again.
                    _msgStore._nackMessage(id, txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);

            _msgStore._notifyMsgHandler();
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void nackMessage(String[] id) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        _msgStore.checkTransState(false);
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;

                    for (int i = 0; i < id.length; i++)
                        _msgStore._nackMessage(id[i], txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);

            _msgStore._notifyMsgHandler();
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void rejectMessage(String id, Object errinfo) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // The rejection runs under the same transaction as the other steps. The reject
                    // handler is notified only after _endTXN has committed or kept that
                    // transaction.
                    _msgStore._rejectMessage(id, errinfo, txn, _pendingDeletes);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
            _notifyRejectHandler();
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void rejectMessage(String id[], Object errinfo[]) throws TSException {
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;

                    for (int i = 0; i < id.length; i++)
                        _msgStore._rejectMessage(id[i], errinfo[i], txn,
                                _pendingDeletes);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
            _notifyRejectHandler();
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public Object[] getMessages(int maxmsg) throws TSException {
        Object data = null, o[] = null;
        IDataSharedCursor msg = null;
        ITransaction txn = null;
        Vector msgs = new Vector();
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    msg = _cursor.getCursorClone();
                    txn = _startTXN(msg);
                    msg.destroy();
                    // The message cursor variable is reused for both clones, and each is destroyed
                    // right after it is joined.
                    msg = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(msg);
                    msg.destroy();
                    msg = null;

                    // At most maxmsg messages are taken, with fewer when the store runs dry. If
                    // maxmsg is 0 or less the result is an empty array, never null. Each attempt
                    // starts from an empty list, so entries from an aborted attempt are dropped.
                    msgs.removeAllElements();
                    for (int i = 0; i < maxmsg; i++) {
                        // Each message taken may add an entry to _pendingDeletes. Since this map
                        // is not rolled back when an attempt aborts, entries from a failed attempt
                        // stay in it until commit or rollback clears it.
                        data = _msgStore._getMessage(txn, _pendingDeletes);

                        if (data == null)
                            break;

                        msgs.addElement(data);
                    }

                    // The array is sized to the messages actually taken. For example, maxmsg 10
                    // with 3 available gives a length-3 array, and with none available a length-0
                    // array.
                    o = new Object[msgs.size()];

                    if (o.length > 0) {
                        msgs.copyInto(o);
                        msgs.removeAllElements();
                    }
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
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
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (msg != null)
                msg.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (o);
    }

    /**
     * interface method
     */
    public Object nextMessage() throws TSException {

        // Forwards a wait time of 0. Its meaning is decided by the store's _nextMessage.
        return (nextMessage(0));
    }

    /**
     * interface method
     */
    public Object nextMessage(long time) throws TSException {
        IData data = null;
        Object o = null;
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = _msgStore._msgStateIndexCursor.getCursorClone();
                    txn.joinTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    data = _msgStore._nextMessage(time, txn, _pendingDeletes);

                    // The store returns a message state, and only the message object inside it
                    // goes to the caller. If the store returns nothing, the result is null.
                    if (data != null)
                        o = ((TSMessageState) data).getMessage();
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (o);
    }

    /**
     * interface method
     */
    public Object peekMessage(String id) throws TSException {
        Object o = null;
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // Peeks join only the container cursor, not the state index cursor, and pass
                    // no _pendingDeletes map, so a peek records nothing for commit to delete.
                    o = _msgStore._peekMessage(id, txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (o);
    }

    /**
     * interface method
     */
    public Object[] peekMessage(String[] id) throws TSException {
        // The result has one slot per id, in the same order. Any slot holds whatever the store's
        // _peekMessage returned for that id.
        Object o[] = new Object[id.length];
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;

                    for (int i = 0; i < id.length; i++)
                        o[i] = _msgStore._peekMessage(id[i], txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (o);
    }

    /**
     * interface method
     */
    public IMessageState peekMsgState(String id) throws TSException {
        IMessageState ms = null;
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    ms = _msgStore._peekMsgState(id, txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (ms);
    }

    /**
     * interface method
     */
    public IMessageState[] peekMsgState(String[] id) throws TSException {
        // Same layout as the batch peekMessage: slot i holds the state for id[i].
        IMessageState[] ms = new IMessageState[id.length];
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;

                    for (int i = 0; i < id.length; i++)
                        ms[i] = _msgStore._peekMsgState(id[i], txn);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (ms);
    }

    /**
     * interface method
     */
    public String[] getMsgIds() throws TSException {

        // The no-argument and limit-only forms pass a null start id and, where needed, -1,
        // unchanged to the store's _getMsgIds.
        return (getMsgIds(null, -1));
    }

    /**
     * interface method
     */
    public String[] getMsgIds(int limit) throws TSException {

        return (getMsgIds(null, limit));
    }

    /**
     * interface method
     */
    public String[] getMsgIds(String id, int limit) throws TSException {
        String enumvar[] = null;
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // The cursor is set to null before the store call, so the catch blocks only
                    // have a transaction to release.
                    enumvar = _msgStore._getMsgIds(txn, id, limit);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (enumvar);
    }

    /**
     * interface method
     */
    public String[] getMsgStateIds() throws TSException {

        return (getMsgStateIds(null, -1));
    }

    /**
     * interface method
     */
    public String[] getMsgStateIds(int limit) throws TSException {

        return (getMsgStateIds(null, limit));
    }

    /**
     * interface method
     */
    public String[] getMsgStateIds(String id, int limit) throws TSException {
        String enumvar[] = null;
        IDataSharedCursor cursor = null;
        ITransaction txn = null;
        int retry = 0;

        checkStatus();
        try {
            while (true) {
                try {
                    cursor = _cursor.getCursorClone();
                    txn = _startTXN(cursor);
                    cursor.destroy();
                    cursor = null;
                    // Same pattern as getMsgIds, but lists the ids held by the message state
                    // store.
                    enumvar = _msgStore._getMsgStateIds(txn, id, limit);
                    break;
                } catch (TSDeadlockException e) {
                    txn = _abortTXN(txn);
                    if (++retry > 3
                            || _transacted)
                        throw e;
                    else
                        synchronized (this) {
                            try {
                                wait(100L);
                            } catch (InterruptedException ex) {
                                throw new TSInterruptedException(ex);
                            }
                        }
                }
            }

            txn = _endTXN(txn);
        } catch (TSException e) {

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }

        return (enumvar);
    }

    public void commit() throws TSException {
        IDataSharedCursor cursor = null;

        checkStatus();
        _msgStore.checkTransState(true);
        try {
            // The whole commit holds the default store's transaction lock, the same lock
            // _startTXN, _endTXN and _abortTXN take, so no other operation can join or end _txn
            // while it is committed.
            synchronized (_msgStore._txnLock) {
                if (_txn != null) {
                    // purge the messages pending deletion
                    Enumeration enumvar = _pendingDeletes.keys();
                    while (enumvar.hasMoreElements()) {
                        String msgid = (String) enumvar.nextElement();
                        // Each pending entry maps a message id to the Integer status that the
                        // store's ack, reject or get call recorded for it. The status is passed
                        // back to the purge unchanged.
                        int status = ((Integer) _pendingDeletes.get(msgid)).intValue();
                        int retry = 0;
                        while (true) {
                            try {
                                _msgStore._purgeMessage(msgid, status, _txn);
                                break;
                            } catch (TSDeadlockException e) {
                                // Unlike the operation loops, a deadlock here does not abort _txn
                                // before retrying, because the purges must land in the same shared
                                // transaction. In transacted mode the first deadlock is rethrown.
                                if (++retry > 3 || _transacted)
                                    throw e;
                                else
                                    synchronized (this) {
                                        try {
                                            wait(100L);
                                        } catch (InterruptedException ex) {
                                            throw new TSInterruptedException(ex);
                                        }
                                    }
                            }
                        }
                    }

                    // Commits the shared transaction, including every operation joined to it since
                    // the last commit or rollback, and the purges above.
                    _txn.commitTXN(); // commit shared transaction
                    _txn = null;

                }
                // Wakes any thread waiting on the transaction lock, whether or not there was a
                // transaction to commit.
                _msgStore._txnLock.notifyAll();
            } // now process any messages

            // The pending map is cleared and the handlers are notified only after the lock is
            // released, so listeners woken here can start new work at once.
            _pendingDeletes.clear();
            _msgStore._notifyMsgHandler();
            _notifyRejectHandler();
        } // end try
        catch (TSException e) {

            if (cursor != null)
                cursor.destroy();
            // On failure the shared transaction is aborted and the pending map cleared, so a
            // failed commit leaves no half-applied deletions queued for the next one.
            if (_txn != null) {
                try {
                    _txn.abortTXN();
                    _txn = null;
                } catch (Exception ee) {
                }
            }
            synchronized (_msgStore._txnLock) {
                _msgStore._txnLock.notifyAll();
            }
            _pendingDeletes.clear();

            throw e;
        } catch (Throwable e) {

            if (cursor != null)
                cursor.destroy();
            if (_txn != null) {
                try {
                    _txn.abortTXN();
                    _txn = null;
                } catch (Exception ee) {
                }
            }
            synchronized (_msgStore._txnLock) {
                _msgStore._txnLock.notifyAll();
            }
            _pendingDeletes.clear();

            throw new TSException(e);
        }
    }

    public void rollback() throws TSException {

        checkStatus();
        _msgStore.checkTransState(true);
        try {

            synchronized (_msgStore._txnLock) {
                // Aborting the shared transaction undoes every operation joined to it. The stores
                // must then reconcile their in-memory active messages with what was rolled back.
                if (_txn != null) {
                    _txn.abortTXN();
                    _txn = null;
                }

                // Each opened store is reconciled and notified first, then the default store,
                // which is kept out of _msgStores.
                int size = _msgStores.size();

                for (int i = 0; i < size; i++) {
                    TSMessageStore ms = ((TSMessageStore) _msgStores
                            .elementAt(i));

                    ms._reconActiveMsgs();
                    ms._txnLock.notifyAll();
                }
                _msgStore._reconActiveMsgs();
                _msgStore._txnLock.notifyAll();
                _pendingDeletes.clear();
            }
        } // end try
        catch (Throwable e) {

            if (_txn != null) {
                try {
                    _txn.abortTXN();
                } catch (Exception ee) {
                }
            }
            _txn = null;
            _pendingDeletes.clear();

            throw new TSException(e);
        }
    }

    /**
     * start a database transaction; in transacted mode the shared transaction
     * is started or joined.
     */
    ITransaction _startTXN(IDataSharedCursor c) throws TransactionException {

        // In transacted mode the first operation starts _txn and later ones join their cursors to
        // it. Otherwise each call gets its own transaction from the passed cursor.
        synchronized (_msgStore._txnLock) {

            if (_transacted) {

                if (_txn == null)
                    _txn = c.startTXN();
                else
                    _txn.joinTXN(c);

                return (_txn);
            } else
                return (c.startTXN());
        }
    }

    /**
     * call this method to finish a transacted database operation if the session
     * is in a transaction. If not in a transaction end the database
     * transaction.
     */
    ITransaction _endTXN(ITransaction txn) throws TransactionException {

        synchronized (_msgStore._txnLock) {

            // Uses the default store's _transacted flag rather than this handle's. When the store
            // is transacted the transaction is returned unchanged, so the catch blocks and commit
            // still see it.
            if (!_msgStore._transacted) {
                txn.commitTXN();

                // If the finished transaction was the shared one, the field is cleared so the next
                // _startTXN begins a new one.
                if (txn == _txn)
                    _txn = null;

                txn = null;
            }

            return (txn);
        }
    }

    /**
     * call this method to abort a database operation. If the session is in a
     * transaction the transaction is kept, otherwise the database transaction
     * is aborted.
     */
    ITransaction _abortTXN(ITransaction txn) throws TransactionException {

        synchronized (_msgStore._txnLock) {

            // Mirrors _endTXN. Outside transacted mode the transaction is aborted and null is
            // returned. In transacted mode nothing is aborted here, and the caller gets the
            // transaction back.
            if (!_msgStore._transacted) {
                txn.abortTXN();

                if (txn == _txn)
                    _txn = null;

                txn = null;
            }

            return (txn);
        }
    }

    /**
     * interface method
     */
    public void setListener(IMessageListener l) throws TSException {

        checkStatus(true);
        // Only the listener field changes. Nothing is persisted, and a clone made earlier keeps
        // the listener it copied.
        _msgListener = l;
    }

    /**
     * interface method
     */
    public void setAckTimeout(long to) throws TSException {

        checkStatus(true);

        ITransaction txn = null;
        IDataSharedCursor c = null;

        validateTimeout(to); // validate timeout

        try {
            // Seconds are stored as milliseconds, but only positive values are scaled. For
            // example, 5 becomes 5000, 0 stays 0, and a negative value is stored as is.
            _msgAckTimeout = to;

            if (to > 0)
                _msgAckTimeout *= 1000;

            c = _cursor.getCursorClone();
            txn = _startTXN(c); // start container txn
            // The new value is saved in the handle's container under the same key the constructors
            // read, so a later reopen of this id picks it up.
            setParm(c, "acktimeout", new Long(_msgAckTimeout));
            c.destroy();
            txn = _endTXN(txn);
        } catch (TSException e) {

            if (c != null)
                c.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (c != null)
                c.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void setMsgSeqCheck() throws TSException {

        checkStatus(true);

        ITransaction txn = null;
        IDataSharedCursor c = null;

        try {
            // Turns the check on for this handle and saves it. Only resetMsgSeqCheck turns it back
            // off.
            _msgSeqCheck = true;
            c = _cursor.getCursorClone();
            txn = _startTXN(c); // start container txn
            setParm(c, "msgseqcheck", new Boolean(_msgSeqCheck));
            c.destroy();
            txn = _endTXN(txn);
        } catch (TSException e) {

            if (c != null)
                c.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (c != null)
                c.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void setMsgHistLifetime(long life) throws TSException {

        checkStatus(true);

        ITransaction txn = null;
        IDataSharedCursor c = null;

        validateTimeout(life); // validate timeout value

        try {
            // Same scaling as setAckTimeout. For example, 60 becomes 60000, and non-positive
            // values are stored unscaled.
            _msgHistLifetime = life;

            if (life > 0)
                _msgHistLifetime *= 1000;

            c = _cursor.getCursorClone();
            txn = _startTXN(c); // start container txn
            setParm(c, "histtimeout", new Long(_msgHistLifetime));
            c.destroy();
            txn = _endTXN(txn); // end container txn
        } catch (TSException e) {

            if (c != null)
                c.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (c != null)
                c.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public abstract IMessageListener getDefaultListener();

    public long getDefaultAckTimeout() {
        // -1 means no own setting, so the parent's default in seconds is returned. Otherwise the
        // stored milliseconds are converted back to seconds, for example 30000 becomes 30 and 0
        // stays 0.
        if (_msgAckTimeout == -1)
            return (_parent.getDefaultAckTimeout());
        else {
            long t = _msgAckTimeout;

            if (t > 0)
                t /= 1000;

            return (t);
        }
    }

    public long getDefaultMsgHistLifetime() {
        if (_msgHistLifetime == -1)
            return (_parent.getDefaultMsgHistLifetime());
        else {
            long life = _msgHistLifetime;

            // Same conversion as getDefaultAckTimeout. For example, 120000 gives 120, and -1
            // defers to the parent.
            if (life > 0)
                life /= 1000;

            return (life);
        }
    }

    public boolean getDefaultMsgSeqCheck() {

        // A true setting on this handle wins. When it is false, the parent's default decides.
        if (!_msgSeqCheck)
            return (_parent.getDefaultMsgSeqCheck());
        else
            return (_msgSeqCheck);
    }

    public void stop() throws TSException {
        checkStatus();

        // Resetting _state makes later checkState callers wait until start posts it again. The
        // default store is stopped too, but the stores in _msgStores are left as they are.
        _state.semReset();

        if (_msgStore != null)
            _msgStore.stop();

        _status = 3;
    }

    public void waitForStart() throws TSException {

        _msgStore.waitForStart();
    }

    public void start() throws TSException {

        // A second start is rejected instead of posting _state twice.
        if (_status == 2) {
            String parms[] = { "Producer/Consumer", getId() };

            throw new TSException(EXCP004, parms,
                    "{2} {3} is already started.");
        }
        // _state is posted before checkState runs, so checkState's own wait on _state does not
        // block this thread. The parent's checkState still can.
        _state.semPost();

        _status = 2;
        checkState();

        // Only the default store is started here. startAll also starts the stores in _msgStores.
        if (_msgStore != null)
            _msgStore.start();
    }

    /**
     * add the exception to the queue of the parent.
     */
    public void addException(IData data) {
        // Exceptions are queued on the parent, not kept per handle.
        _parent.addException(data);
    }

    public void startAll() throws TSException {

        if (_status == 2) {
            String parms[] = { "Producer/Consumer", getId() };

            throw new TSException(EXCP004, parms,
                    "{2} {3} is already started.");
        }
        // Starts this handle and its default store, then each opened store. The default store is
        // skipped in the loop so it is not started twice.
        start();

        for (int i = 0; i < _msgStores.size(); i++) {
            TSMessageStore ms = (TSMessageStore) _msgStores.elementAt(i);

            if (ms != _msgStore)
                ms.start();
        }
    }

    /**
     * destroy this object, closing all its message stores.
     */
    public void close() throws TSException {

        // A second close fails with EXCP005 rather than repeating the teardown.
        if (isClosed()) {
            String parms[] = { "", "Producer/Consumer" };

            throw new TSException(EXCP005, parms,
                    "{2} {3} has been closed");
        }
        // Status moves to 4 and _state is posted, so threads blocked in checkState wake up instead
        // of waiting on a closed handle.
        _status = 4;
        _state.semPost(); // signal no longer stopped

        // Any shared transaction still open is aborted, discarding work that was never committed.
        // Errors from the abort are ignored.
        if (_txn != null) {
            try {
                _txn.abortTXN(); // abort active transaction
            } catch (Exception ee) {
            }
            _txn = null;

        }

        if (_msgStore != null) { // close the default message
            // store
            _msgStore.close();
            _msgStore = null;

        }
        // The loop keeps closing element 0 until the vector is empty, so it ends only as each
        // closed store leaves the vector.
        synchronized (_msgStores) {
            // now close all message store opened via this connection id
            while (_msgStores.size() > 0) {
                TSMessageStore ms = (TSMessageStore) _msgStores.elementAt(0);

                ms.close(); // close message store
            }
        }
        // clear out all data structures
        _parent = null; // clear out references
        // The parent, container, cursor, listener and _state are dropped after the stores are
        // closed. Methods that use them are not meant to be called after close.
        _container = null;

        if (_cursor != null) {
            _cursor.destroy();
            _cursor = null;

        }
        _msgListener = null;
        _state = null;
    }

    /**
     * returns true if the tsCommand handle has been destroyed, else false.
     */
    public boolean isClosed() throws TSException {

        // Closed is status 4, the value close sets.
        return (_status == 4);
    }

    /**
     * quiesce all message stores; this thread waits until the outstanding
     * activity is finished to return.
     */
    public void quiesce() throws TSException {

        checkStatus();

        // A handle that is already stopped (status 3) returns at once without waiting.
        if (_status == 3)
            return;

        try {
            // New arrivals are held at _state before the stores are quiesced, so no fresh work
            // starts while the outstanding work drains.
            _state.semReset();

            _msgStore.quiesce(); // quiesce default message store

            synchronized (_msgStores) {

                for (int i = 0; i < _msgStores.size(); i++) {
                    TSMessageStore ms = (TSMessageStore) _msgStores.elementAt(i);

                    ms.quiesce(); // quiesce message store
                }
            } // end synchronized block

            // Waits on the activity count that incrActivity and decrActivity move, then adds one
            // back, leaving the count as it was before the wait.
            _activityCount.semWait();
            _activityCount.semIncrBy(1);
            // Quiesce ends in the stopped status, so start can run again afterwards.
            _status = 3;
        } // end try
        catch (InterruptedException e) {
            throw new TSInterruptedException(EXCP001, null,
                    "thread has been interrupted");
        }
    }

    /**
     * check the state of the parent and wait until this object is started.
     */
    public void checkState() throws TSException {

        try {
            // The parent's state is checked first, then this handle's. A thread returns only after
            // both have let it through. An interrupt is reported with EXCP001.
            _parent.checkState();
            _state.semWait();
        } catch (InterruptedException e) {
            throw new TSInterruptedException(EXCP001, null,
                    "thread has been interrupted");
        }
    }

    /**
     * interface method
     */
    public boolean isEmpty() throws TSException {
        boolean rc = true;

        checkStatus();

        // After close the default store is null, and the handle then reports empty, unless
        // checkStatus has already thrown.
        if (_msgStore == null)
            return (rc);

        if (_msgStore != null)
            rc = _msgStore.isEmpty();
        return (rc);
    }

    /**
     * interface method
     */
    public String getId() {

        return (_id);
    }

    /**
     * interface method
     */
    public void resetAckTimeout() throws TSException {

        checkStatus(true);

        ITransaction txn = null;
        IDataSharedCursor c = null;

        try {
            // The store is reset first, then -1 is saved, which means no own value, so later reads
            // fall back to the parent's default.
            _msgStore.resetAckTimeout();
            _msgAckTimeout = -1; // signal reset to system default
            c = _cursor.getCursorClone();
            txn = _startTXN(c);
            setParm(c, "acktimeout", new Long(_msgAckTimeout));
            c.destroy();
            txn = _endTXN(txn);
        } // end try
        catch (TSException e) {

            if (c != null)
                c.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (c != null)
                c.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void resetMsgSeqCheck() throws TSException {

        checkStatus(true);

        ITransaction txn = null;
        IDataSharedCursor c = null;

        try {
            // Resets the store, then saves false, so getDefaultMsgSeqCheck defers to the parent
            // again.
            _msgStore.resetMsgSeqCheck();
            _msgSeqCheck = false; // signal reset to system default
            c = _cursor.getCursorClone();
            txn = _startTXN(c);
            setParm(c, "msgseqcheck", new Boolean(_msgSeqCheck));
            c.destroy();
            txn = _endTXN(txn);
        } // end try
        catch (TSException e) {

            if (c != null)
                c.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (c != null)
                c.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public void resetMsgHistLifetime() throws TSException {

        checkStatus(true);

        ITransaction txn = null;
        IDataSharedCursor c = null;

        try {
            // Resets the store, then saves -1, which getDefaultMsgHistLifetime treats as deferring
            // to the parent.
            _msgStore.resetMsgHistLifetime();
            _msgHistLifetime = -1; // signal reset to system default
            c = _cursor.getCursorClone();
            txn = _startTXN(c);
            setParm(c, "histtimeout", new Long(_msgHistLifetime));
            c.destroy();
            txn = _endTXN(txn);
        } // end try
        catch (TSException e) {

            if (c != null)
                c.destroy();

            if (txn != null) {
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            }

            throw e;
        } catch (Throwable e) {

            if (c != null)
                c.destroy();

            if (txn != null)
                try {
                    txn = _abortTXN(txn);
                } catch (Exception ee) {
                }

            throw new TSException(e);
        }
    }

    /**
     * interface method
     */
    public int getMsgStoreSize() throws TSException {

        checkStatus(true);

        // Both size queries report the default store only.
        return (_msgStore.getMsgStoreSize());
    }

    public int getMsgStateSize() throws TSException {

        checkStatus(true);

        return (_msgStore.getMsgStateSize());
    }

    /**
     * interface method
     */
    public void registerNotify(Object object, INotifyListener listener)
            throws TSException {

        checkStatus(true);

        // Registering with an object goes to the parent, while the listener-only form registers on
        // the default store.
        _parent.registerNotify(object, listener);
    }

    public void registerNotify(INotifyListener listener) throws TSException {

        checkStatus(true);

        _msgStore.registerNotify(listener);
    }

    public void notifyEvent(Object object) throws TSException {

        checkStatus(true);

        // Events are raised through the parent after checkStatus(true), like registerNotify.
        _parent.notifyEvent(object);
    }

} // end of TSCommon
