/*
 * Cursors change a Node's in-memory Entries only after begin has taken the write lock through
 * acquire. Each change is recorded in the acting Txn as an undo Op and, for non-volatile elements
 * of stored directories, as a redo Op holding the element's position in the backing directory.
 * Commit replays the redo list in order through BaseCursor in writeBase; abort or expiry replays
 * the undo list newest first. The monitor lock guards owner and the waits, and the TxnData monitor
 * guards the entries and the lists. expireLocked takes the TxnData monitor inside lock, and no
 * method here takes lock while holding the TxnData monitor.
 */
package com.wm.util.data;

import com.wm.data.DataCursorEmulator;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.DataNoActiveTxnException;
import com.wm.data.IData;
import com.wm.data.IDataAdmin;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.SimpleReferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Transactions over an IData. TxnData keeps the data in memory, read from the backing IData one
 * directory at a time as it is first used, and gives shared cursors that take part in
 * transactions. A transaction writes under the one write lock of the TxnData: other writers wait
 * for its end, a transaction begun on the thread that holds the lock runs inside the one holding
 * it (its changes reach the backing IData when that one commits, its abort undoes its own), one
 * begun on another thread that writes on the thread holding the lock gets a deadlock error,
 * and a transaction older than the longest logical unit of work is rolled back so that the others
 * can go on. On commit the changes are written to the backing IData, inside one transaction of its
 * own when it has them; on abort they are undone in memory. Volatile elements are kept in memory
 * only.
 */
public class TxnData
{
    static final String BUNDLE = "com.wm.util.data.resources.DataExcpMsgs";

    /**
     * The id of the deadlock error of a commit; the transaction was rolled back.
     */
    public static final String DEADLOCK = "BAC.0004.0008";
    private static final String NOTXN = "BAC.0004.0009";
    private static final String WRAPID = "BAC.0004.0000";

    /**
     * Op types. An undo Op of a type reverses that change, and a redo Op repeats it on the backing
     * IData.
     */
    private static final int INSERT = 1;
    private static final int DELETE = 2;
    private static final int SETVALUE = 3;
    private static final int SETKEY = 4;

    /**
     * A Node over the whole backing IData, or an empty, already loaded Node when there is no base.
     */
    private Node root;
    /**
     * Without a base no redo Op is ever recorded, so commit writes nothing.
     */
    private boolean hasBase;
    private int maxLUW = 0;
    private boolean encodeCache = true;
    private boolean closed = false;

    private final Object lock = new Object();
    /**
     * The transaction holding the write lock, or null; read and changed only under lock.
     */
    private Txn owner = null;

    private TxnData(IData base)
    {
        hasBase = base != null;
        root = new Node(base, hasBase);
    }

    /**
     * Transactions over data kept in memory only.
     */
    public static TxnData create()
    {
        return new TxnData(null);
    }

    /**
     * Transactions over the given IData.
     */
    public static TxnData create(IData base)
    {
        return new TxnData(base);
    }

    public IData getData()
    {
        return root;
    }

    /**
     * The longest a transaction may hold the write lock while another waits, in seconds (0 for
     * no limit).
     */
    public void setMaxLUWDuration(int seconds)
    {
        maxLUW = seconds;
    }

    /**
     * With the encode cache, an IData value is read as a copy of the one kept, the way a store
     * hands out what it decodes; without it, the kept IData itself is returned.
     */
    public void disableEncodeCache()
    {
        encodeCache = false;
    }

    /**
     * Rolls back the transaction in progress and drops what is kept in memory.
     */
    public void close()
    {
        Txn t;
        synchronized (lock)
        {
            // Read under lock but expired outside it; expire takes lock again itself and clears
            // owner only if it is still t.
            t = owner;
        }
        if (t != null)
            t.expire();
        synchronized (this)
        {
            // Once closed, every entries() call throws, so Nodes and cursors still held fail on
            // their next use.
            closed = true;
            root.entries = null;
            root.loaded = false;
        }
    }

    //-----------------------------------------------------------------------
    // The write lock

    private void acquire(Txn t) throws DataException
    {
        synchronized (lock)
        {
            // Waits while another top-level transaction holds the lock. A nested transaction
            // (outer set) never waits, and the owner taking the lock again passes straight
            // through.
            while (owner != null && owner != t && t.outer == null)
            {
                // This thread is the owner's thread, so waiting here would never end: t nests in
                // owner when it was also made on this thread, otherwise it fails with a deadlock.
                // For example, owner made on A and t made on A and writing on A nests; t made on B
                // but writing on A throws.
                if (owner.thread == Thread.currentThread())
                {
                    if (t.thread != owner.thread)
                        throw new DataDeadlockException(DEADLOCK, BUNDLE);
                    t.outer = owner;
                    // The marks are the owner's list sizes now, so an abort of t undoes only what
                    // was recorded after this point.
                    t.undoMark = owner.undo.size();
                    t.redoMark = owner.redo.size();
                    break;
                }
                // Waits in slices of at most a second so the owner's age is checked again; with
                // maxLUW, up to the moment it expires. For example, with maxLUW 5 and an owner
                // that started 4.7 s ago, it waits 300 ms, then expires the owner and loops.
                long wait = 1000L;
                if (maxLUW > 0)
                {
                    long left = owner.start + maxLUW * 1000L - System.currentTimeMillis();
                    if (left <= 0)
                    {
                        // owner is cleared before expiring it, so waiters woken by expireLocked
                        // find the lock free; the old transaction is undone and marked dead.
                        Txn old = owner;
                        owner = null;
                        old.expireLocked();
                        continue;
                    }
                    wait = Math.min(wait, left);
                }
                try
                {
                    lock.wait(wait);
                }
                catch (InterruptedException e)
                {
                    throw new DataDeadlockException(DEADLOCK, BUNDLE, e);
                }
            }
            // A dead transaction cannot take the lock again, and a nested one is valid only while
            // its outer is alive and still the owner.
            if (t.dead || t.outer != null && (t.outer.dead || owner != t.outer))
                throw new DataNoActiveTxnException(NOTXN, BUNDLE);
            // Nested transactions never become owner. start is reset here, so the age limit counts
            // from when the lock was taken, not from when the Txn was made.
            if (owner == null)
            {
                owner = t;
                t.start = System.currentTimeMillis();
            }
        }
    }

    private void release(Txn t)
    {
        synchronized (lock)
        {
            // Only the owner gives up the lock; notifyAll still wakes the waiters so they check
            // again.
            if (owner == t)
                owner = null;
            lock.notifyAll();
        }
    }

    //-----------------------------------------------------------------------
    // Values

    private Object readValue(Entry e)
    {
        // A Node is handed out itself, so changes through it stay inside transactions. With the
        // cache on, any other IData is copied by a BinaryCodec round trip, so changing the result
        // leaves the kept value as it was.
        Object v = e.value;
        if (encodeCache && v instanceof IData && !(v instanceof Node))
            return copy(v);
        return v;
    }

    private static Object copy(Object v)
    {
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            BinaryCodec bc = new BinaryCodec();
            bc.encode(v, bos, new SimpleReferenceManager());
            return bc.decode(new ByteArrayInputStream(bos.toByteArray()), new SimpleReferenceManager());
        }
        catch (Exception e)
        {
            // A value the codec cannot round-trip is returned as kept, without a copy.
            return v;
        }
    }

    /**
     * Whether a value of the backing IData is a directory of it, kept as a directory here.
     */
    private static boolean isStored(Object v)
    {
        // A backing value counts as a directory only when it is an IData whose shared cursor
        // supports transactions; an implementation lacking isTXNSupported (AbstractMethodError)
        // counts as a plain value.
        if (!(v instanceof IData))
            return false;
        IDataSharedCursor c = ((IData) v).getSharedCursor();
        try
        {
            return c.isTXNSupported();
        }
        catch (AbstractMethodError e)
        {
            return false;
        }
        finally
        {
            c.destroy();
        }
    }

    //-----------------------------------------------------------------------
    // Elements and directories

    static final class Entry
    {
        String key;
        Object value;
        /**
         * vol marks an element kept in memory only; it never gets a redo Op.
         */
        boolean vol;
        Entry prev;
        Entry next;
        /**
         * Set by remove. A removed Entry keeps its prev and next, so a cursor standing on it can
         * still step to live neighbours, and undo can link it back in.
         */
        boolean removed;

        Entry(String key, Object value, boolean vol)
        {
            this.key = key;
            this.value = value;
            this.vol = vol;
        }
    }

    static final class Entries
    {
        /**
         * head and tail are both null when the list is empty.
         */
        Entry head;
        Entry tail;

        /**
         * Links n after pos, or at the head when pos is null; on the list a,b, insertAfter(a, n)
         * gives a,n,b and insertAfter(null, n) gives n,a,b.
         */
        void insertAfter(Entry pos, Entry n)
        {
            n.removed = false;
            n.prev = pos;
            n.next = pos == null ? head : pos.next;
            if (n.prev != null)
                n.prev.next = n;
            else
                head = n;
            if (n.next != null)
                n.next.prev = n;
            else
                tail = n;
        }

        void remove(Entry n)
        {
            if (n.prev != null)
                n.prev.next = n.next;
            else
                head = n.next;
            if (n.next != null)
                n.next.prev = n.prev;
            else
                tail = n.prev;
            n.removed = true;
        }

        Entry after(Entry n)
        {
            // null stands for home, so after(null) is the first element; from a removed Entry the
            // old next links are followed past removed ones to the first live one.
            if (n == null)
                return head;
            Entry x = n.next;
            while (x != null && x.removed)
                x = x.next;
            return x;
        }

        Entry before(Entry n)
        {
            if (n == null)
                return tail;
            Entry x = n.prev;
            while (x != null && x.removed)
                x = x.prev;
            return x;
        }
    }

    /**
     * A directory: its elements in memory and, for the stored ones, the directory of the backing
     * IData it mirrors (set on commit for a directory made in the transaction).
     */
    final class Node implements IData, IDataAdmin
    {
        IData base;
        boolean stored;
        Entries entries;
        boolean loaded;

        Node(IData base, boolean stored)
        {
            this.base = base;
            this.stored = stored;
            // A Node without a base starts loaded and empty; a stored one reads its elements from
            // base on first use.
            if (base == null)
            {
                entries = new Entries();
                loaded = true;
            }
        }

        Entries entries() throws DataException
        {
            if (closed)
                throw new DataException("BAC.0004.0010", BUNDLE);
            // Elements are read once, in order, and each nested directory becomes a Node that
            // loads only when it is reached in turn.
            if (!loaded)
            {
                Entries es = new Entries();
                IDataSharedCursor c = base.getSharedCursor();
                try
                {
                    Entry last = null;
                    while (c.next())
                    {
                        Object v = c.getValue();
                        // Stored directories are wrapped so that their elements also take part in
                        // transactions; other values, IData or not, are kept as they are.
                        if (isStored(v))
                            v = new Node((IData) v, true);
                        Entry e = new Entry(c.getKey(), v, false);
                        es.insertAfter(last, e);
                        last = e;
                    }
                }
                finally
                {
                    c.destroy();
                }
                entries = es;
                loaded = true;
            }
            return entries;
        }

        /**
         * The position of an element among the elements that reach the backing IData.
         */
        int baseIndex(Entry e)
        {
            // Counts the non-volatile elements before e, which gives e's index in the backing
            // directory; for a, v (volatile), b, c the index of c is 2. Removed entries are
            // unlinked and not counted, so the index holds for the moment the change is made, in
            // the order the redo Ops are replayed.
            int i = 0;
            for (Entry x = entries.head; x != null && x != e; x = x.next)
                if (!x.vol)
                    i++;
            return i;
        }

        /**
         * The number of elements of this directory.
         */
        public int size() throws DataException
        {
            synchronized (TxnData.this)
            {
                int n = 0;
                // Volatile elements are counted too.
                for (Entry e = entries().head; e != null; e = e.next)
                    n++;
                return n;
            }
        }

        public IDataCursor getCursor()
        {
            // A plain cursor is a shared cursor wrapped by DataCursorEmulator; index, tree and
            // hash cursors are not offered and come back null.
            return DataCursorEmulator.create(new Cursor(this));
        }

        public IDataSharedCursor getSharedCursor()
        {
            return new Cursor(this);
        }

        public IDataIndexCursor getIndexCursor()
        {
            return null;
        }

        public IDataTreeCursor getTreeCursor()
        {
            return null;
        }

        public IDataHashCursor getHashCursor()
        {
            return null;
        }

        public String toString()
        {
            StringBuffer sb = new StringBuffer("{");
            synchronized (TxnData.this)
            {
                try
                {
                    Entries es = entries();
                    for (Entry e = es.head; e != null; e = e.next)
                    {
                        if (e != es.head)
                            sb.append(", ");
                        sb.append(e.key).append('=').append(e.value);
                    }
                }
                catch (DataException e)
                {
                    sb.append(e.getMessage());
                }
            }
            return sb.append('}').toString();
        }
    }

    //-----------------------------------------------------------------------
    // Transactions

    private static final class Op
    {
        /**
         * An undo Op keeps what to restore: the old key or value, or the Entry after which a
         * deleted Entry stood. A redo Op keeps the index in the backing directory and the new key
         * or value.
         */
        int type;
        Node node;
        Entry entry;
        int index;
        String key;
        Object value;
        Entry after;

        Op(int type, Node node, Entry entry)
        {
            this.type = type;
            this.node = node;
            this.entry = entry;
        }
    }

    /**
     * A transaction of this TxnData. The resources that joined it are told how it ended.
     */
    final class Txn implements ITransaction
    {
        /**
         * The thread the Txn was made on, which acquire compares with the owner's thread to allow
         * nesting.
         */
        Thread thread = Thread.currentThread();
        long start = System.currentTimeMillis();
        /**
         * volatile since expire may set it from another thread while this transaction's thread
         * reads it.
         */
        volatile boolean dead = false;
        /**
         * Set by acquire when this Txn nests in the owner; from then on its changes go into
         * outer's lists.
         */
        Txn outer;
        int undoMark;
        int redoMark;
        private Vector resources = new Vector();
        private ArrayList undo = new ArrayList();
        private ArrayList redo = new ArrayList();

        TxnData outer()
        {
            return TxnData.this;
        }

        public void joinTXN(ITransactionResource res) throws TransactionException
        {
            if (dead)
                throw new TransactionException(DEADLOCK, BUNDLE);
            // Each resource is kept once and told the outcome at the end; txnJoin binds a Cursor
            // to this Txn.
            if (!resources.contains(res))
                resources.addElement(res);
            res.txnJoin(this);
        }

        public boolean commitTXN() throws TransactionException
        {
            // An expired transaction has already been undone, so commit only tells the resources
            // it aborted and reports the deadlock.
            if (dead)
            {
                notifyResources(false);
                throw new TransactionException(DEADLOCK, BUNDLE, (String[]) null,
                        "The transaction was rolled back after it held the data too long");
            }
            // A nested commit writes nothing; its changes stay in outer's lists and reach the
            // backing IData, or are undone, with outer.
            if (outer != null)
            {
                if (outer.dead)
                {
                    notifyResources(false);
                    throw new TransactionException(DEADLOCK, BUNDLE);
                }
                notifyResources(true);
                return true;
            }
            try
            {
                // Inside the monitor no expire can interleave, as expireLocked needs it too, so
                // dead is checked again here and the redo list is written whole or undone.
                synchronized (TxnData.this)
                {
                    if (dead)
                        throw new TransactionException(DEADLOCK, BUNDLE, (String[]) null,
                                "The transaction was rolled back after it held the data too long");
                    if (redo.size() > 0)
                        writeBase(redo);
                    // Clearing undo after the backing write makes the in-memory changes final.
                    undo.clear();
                    redo.clear();
                }
            }
            catch (Exception e)
            {
                // A failed backing write puts memory back to its state before the transaction;
                // writeBase has already aborted the backing transaction when there was one.
                synchronized (TxnData.this)
                {
                    rollback();
                }
                release(this);
                notifyResources(false);
                if (e instanceof TransactionException)
                    throw (TransactionException) e;
                throw new TransactionException(WRAPID, BUNDLE, e);
            }
            release(this);
            notifyResources(true);
            return true;
        }

        public void abortTXN() throws TransactionException
        {
            // A nested abort undoes only what was recorded after its marks and leaves outer's
            // earlier changes; if outer has expired, all of them were already undone.
            if (outer != null)
            {
                synchronized (TxnData.this)
                {
                    if (!outer.dead)
                        outer.rollback(undoMark, redoMark);
                }
            }
            else if (!dead)
            {
                // A dead transaction was undone and lost the lock when it expired, so only a live
                // one rolls back and releases here.
                synchronized (TxnData.this)
                {
                    rollback();
                }
                release(this);
            }
            notifyResources(false);
        }

        void record(Op undoOp, Op redoOp)
        {
            // Recording into the outer's lists keeps a single sequence that rollback and the marks
            // work on. A change that never reaches the backing IData has a null redo Op, but its
            // undo is always kept.
            if (outer != null)
            {
                outer.record(undoOp, redoOp);
                return;
            }
            undo.add(undoOp);
            if (redoOp != null)
                redo.add(redoOp);
        }

        void rollback()
        {
            rollback(0, 0);
        }

        /**
         * Undoes the changes of this transaction past the given counts, newest first.
         */
        void rollback(int undoCount, int redoCount)
        {
            // With marks 3 and 1 and lists of 5 undo and 2 redo Ops, undo Ops 4 and 3 are
            // reversed, newest first, and redo Op 1 is dropped.
            while (undo.size() > undoCount)
            {
                Op u = (Op) undo.remove(undo.size() - 1);
                switch (u.type)
                {
                    case INSERT:
                        u.node.entries.remove(u.entry);
                        break;
                    case DELETE:
                        // The Entry goes back after the live neighbour it had when it was deleted;
                        // undoing newest first puts that neighbour back before it.
                        u.node.entries.insertAfter(u.after, u.entry);
                        break;
                    case SETVALUE:
                        u.entry.value = u.value;
                        break;
                    case SETKEY:
                        u.entry.key = u.key;
                        break;
                }
            }
            while (redo.size() > redoCount)
                redo.remove(redo.size() - 1);
        }

        /**
         * Rolls back a transaction that held the lock too long; its next use fails.
         */
        void expire()
        {
            synchronized (lock)
            {
                // Clears owner only if it is still this one; acquire may already have handed the
                // lock on.
                if (owner == this)
                    owner = null;
                expireLocked();
            }
        }

        void expireLocked()
        {
            synchronized (TxnData.this)
            {
                rollback();
                dead = true;
            }
            // Callers hold lock, as notifyAll needs; waiters in acquire wake and find the lock
            // free.
            lock.notifyAll();
        }

        private void notifyResources(boolean committed) throws TransactionException
        {
            // Each resource is told once and then dropped; the list is emptied before the
            // callbacks run.
            Object[] rs = resources.toArray();
            resources.removeAllElements();
            for (int i = 0; i < rs.length; i++)
            {
                if (committed)
                    ((ITransactionResource) rs[i]).txnCommitted();
                else
                    ((ITransactionResource) rs[i]).txnAborted();
            }
        }

        public String toString()
        {
            return "TxnData.Txn(" + thread.getName() + (dead ? ", rolled back" : "") + ")";
        }
    }

    /**
     * Writes the changes to the backing IData, in one of its transactions when it has them.
     */
    private void writeBase(ArrayList ops) throws Exception
    {
        // One BaseCursor for each Node, reused across the Ops on that directory so that a later
        // position needs only forward steps.
        Hashtable cursors = new Hashtable();
        ITransaction btx = null;
        boolean ok = false;
        try
        {
            // Only the root is asked whether the backing IData has transactions; each directory
            // cursor then joins that one transaction.
            IDataSharedCursor rc = root.base.getSharedCursor();
            if (rc.isTXNSupported())
                btx = rc.startTXN();
            rc.destroy();
            for (int i = 0; i < ops.size(); i++)
            {
                Op op = (Op) ops.get(i);
                BaseCursor bc = (BaseCursor) cursors.get(op.node);
                if (bc == null)
                {
                    bc = new BaseCursor(op.node.base.getSharedCursor());
                    if (btx != null)
                        btx.joinTXN(bc.c);
                    cursors.put(op.node, bc);
                }
                if (op.type == DELETE || op.type == SETVALUE)
                {
                    // a deleted or replaced element must have no other cursor standing under it
                    Object[] cs = cursors.values().toArray();
                    for (int j = 0; j < cs.length; j++)
                        if (cs[j] != bc)
                            ((BaseCursor) cs[j]).release();
                }
                bc.apply(op);
            }
            // ok decides in finally whether the backing transaction commits or aborts; the cursors
            // are destroyed first in both cases.
            ok = true;
        }
        finally
        {
            Object[] cs = cursors.values().toArray();
            for (int i = 0; i < cs.length; i++)
                ((BaseCursor) cs[i]).c.destroy();
            if (btx != null)
            {
                if (ok)
                    btx.commitTXN();
                else
                {
                    try
                    {
                        // An abort failure is swallowed so the original error reaches commitTXN,
                        // which then undoes memory.
                        btx.abortTXN();
                    }
                    catch (Exception e)
                    {
                    }
                }
            }
        }
    }

    /**
     * A cursor on a directory of the backing IData that knows the position it stands at.
     */
    private static final class BaseCursor
    {
        IDataSharedCursor c;
        /**
         * The index the cursor stands on, -1 for home.
         */
        int at = -1;

        BaseCursor(IDataSharedCursor c)
        {
            this.c = c;
        }

        void release() throws DataException
        {
            c.home();
            at = -1;
        }

        void moveTo(int i) throws DataException
        {
            // Steps forward from the current position, or from home when the target lies behind.
            // From 2 to 5 takes 3 next calls; from 5 to 1 goes home and takes 2. It throws when
            // the directory has fewer than i+1 elements.
            if (at < 0 || i < at)
            {
                c.home();
                at = -1;
            }
            while (at < i)
            {
                if (!c.next())
                    throw new DataException("BAC.0004.0011", BUNDLE, new String[] { Integer.toString(i) });
                at++;
            }
        }

        void apply(Op op) throws DataException
        {
            switch (op.type)
            {
                case INSERT:
                {
                    Object v = op.value;
                    // A Node with no base was made in the transaction, so an empty directory is
                    // created in the backing IData and bound to the Node; later Ops on its
                    // elements reach it through op.node.base. A Node with a base is written as
                    // that backing directory.
                    boolean dir = v instanceof Node && ((Node) v).base == null;
                    if (v instanceof Node && !dir)
                        v = ((Node) v).base;
                    // Index 0 inserts before the first element from home, and index k inserts
                    // after element k-1; either way the cursor then stands on the new element at
                    // k.
                    if (op.index == 0)
                    {
                        c.home();
                        if (dir)
                            ((Node) op.value).base = c.insertDataBefore(op.key);
                        else
                            c.insertBefore(op.key, v);
                    }
                    else
                    {
                        moveTo(op.index - 1);
                        if (dir)
                            ((Node) op.value).base = c.insertDataAfter(op.key);
                        else
                            c.insertAfter(op.key, v);
                    }
                    at = op.index;
                    break;
                }
                case DELETE:
                    moveTo(op.index);
                    if (!c.delete())
                        at = op.index - 1;
                    break;
                case SETVALUE:
                {
                    moveTo(op.index);
                    Object v = op.value;
                    // A Node value is written as its backing directory.
                    if (v instanceof Node)
                        v = ((Node) v).base;
                    c.setValue(v);
                    break;
                }
                case SETKEY:
                    moveTo(op.index);
                    c.setKey(op.key);
                    break;
            }
        }
    }

    //-----------------------------------------------------------------------
    // The shared cursor

    final class Cursor implements IDataSharedCursor, ITxnDataCursor
    {
        private Node node;
        /**
         * The current Entry, null for home; it may be a removed Entry, from which next and
         * previous still reach the live neighbours.
         */
        private Entry pos;
        /**
         * The joined transaction, or null, in which case each change commits on its own.
         */
        private Txn txn;

        Cursor(Node node)
        {
            this.node = node;
        }

        public ITransaction startTXN() throws TransactionException
        {
            // The new Txn is made on this thread, which acquire later uses to decide on nesting.
            Txn t = new Txn();
            t.joinTXN(this);
            return t;
        }

        public boolean isTXNSupported()
        {
            return true;
        }

        public void txnJoin(ITransaction t) throws TransactionException
        {
            if (!(t instanceof Txn) || ((Txn) t).outer() != TxnData.this)
                throw new TransactionException("BAC.0004.0012", BUNDLE);
            // A cursor belongs to one transaction at a time until it is told that transaction
            // ended.
            if (txn != null && txn != t)
                throw new TransactionException("BAC.0004.0013", BUNDLE);
            txn = (Txn) t;
        }

        public void txnCommitted()
        {
            txn = null;
        }

        public void txnAborted()
        {
            txn = null;
            synchronized (TxnData.this)
            {
                // The undo may have unlinked the Entry under the cursor, and the cursor then goes
                // home.
                if (pos != null && pos.removed)
                    pos = null;
            }
        }

        private Entries entries() throws DataException
        {
            if (node == null)
                throw new DataException("BAC.0004.0014", BUNDLE);
            // An expired transaction makes every later use of its cursors fail, reads included.
            if (txn != null && txn.dead)
                throw new DataNoActiveTxnException(NOTXN, BUNDLE);
            return node.entries();
        }

        private Entry cur() throws DataException
        {
            // Called only for its checks.
            entries();
            return pos;
        }

        /**
         * Moves home; on a destroyed cursor it does nothing.
         */
        public void home() throws DataException
        {
            pos = null;
        }

        public String getKey() throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry e = cur();
                return e == null ? null : e.key;
            }
        }

        public Object getValue() throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry e = cur();
                // getValue may return a copy (see readValue), while getValueReference returns the
                // kept object itself.
                return e == null ? null : readValue(e);
            }
        }

        public Object getValueReference() throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry e = cur();
                return e == null ? null : e.value;
            }
        }

        public boolean next() throws DataException
        {
            synchronized (TxnData.this)
            {
                // From home, next goes to the first element.
                Entry n = entries().after(pos);
                if (n == null)
                    return false;
                pos = n;
                return true;
            }
        }

        public boolean next(String key) throws DataException
        {
            synchronized (TxnData.this)
            {
                Entries es = entries();
                for (Entry n = es.after(pos); n != null; n = es.after(n))
                {
                    // Keys are compared with Objects.compare, so a null key matches only null.
                    if (Objects.compare(n.key, key))
                    {
                        pos = n;
                        return true;
                    }
                }
                return false;
            }
        }

        public boolean previous() throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry n = entries().before(pos);
                if (n == null)
                    return false;
                pos = n;
                return true;
            }
        }

        public boolean previous(String key) throws DataException
        {
            synchronized (TxnData.this)
            {
                Entries es = entries();
                for (Entry n = es.before(pos); n != null; n = es.before(n))
                {
                    if (Objects.compare(n.key, key))
                    {
                        pos = n;
                        return true;
                    }
                }
                return false;
            }
        }

        public boolean first() throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry n = entries().head;
                if (n == null)
                    return false;
                pos = n;
                return true;
            }
        }

        public boolean first(String key) throws DataException
        {
            synchronized (TxnData.this)
            {
                // The search starts from home but the position is left as it was when nothing
                // matches; last(key) does the same backwards.
                Entry save = pos;
                pos = null;
                if (next(key))
                    return true;
                pos = save;
                return false;
            }
        }

        public boolean last() throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry n = entries().tail;
                if (n == null)
                    return false;
                pos = n;
                return true;
            }
        }

        public boolean last(String key) throws DataException
        {
            synchronized (TxnData.this)
            {
                Entry save = pos;
                pos = null;
                if (previous(key))
                    return true;
                pos = save;
                return false;
            }
        }

        public boolean hasMoreData() throws DataException
        {
            synchronized (TxnData.this)
            {
                return entries().after(pos) != null;
            }
        }

        public void destroy()
        {
            node = null;
            pos = null;
        }

        public IDataSharedCursor getCursorClone() throws DataException
        {
            Cursor c = new Cursor(node);
            synchronized (TxnData.this)
            {
                entries();
                // The clone starts on the same Entry and joins the same transaction, so its
                // changes commit or abort with this cursor's.
                c.pos = pos;
            }
            if (txn != null)
            {
                try
                {
                    txn.joinTXN(c);
                }
                catch (TransactionException e)
                {
                    throw new DataException(WRAPID, BUNDLE, e);
                }
            }
            return c;
        }

        //---------------------------------------------------------------
        // Changes

        /**
         * Takes the write lock for the cursor's transaction, or for a transaction of its own that
         * ends with the change (returned, to be committed).
         */
        private Txn begin() throws DataException
        {
            // Checks run before locking. Without a joined transaction, a new Txn holds the lock
            // for this one change; with one, acquire returns at once when it already owns the
            // lock.
            entries();
            Txn t = txn;
            Txn own = null;
            if (t == null)
                t = own = new Txn();
            acquire(t);
            // Only an own Txn is returned, so end and fail act on it and leave a joined
            // transaction to its holder.
            return own;
        }

        private void end(Txn own) throws DataException
        {
            if (own != null)
            {
                try
                {
                    own.commitTXN();
                }
                catch (TransactionException e)
                {
                    throw new DataException(WRAPID, BUNDLE, e);
                }
            }
        }

        private void fail(Txn own)
        {
            if (own != null)
            {
                try
                {
                    own.abortTXN();
                }
                catch (TransactionException e)
                {
                }
            }
        }

        private Txn active(Txn own)
        {
            return own != null ? own : txn;
        }

        private Entry insert(String key, Object value, boolean before, boolean vol) throws DataException
        {
            Txn own = begin();
            try
            {
                Entry e;
                synchronized (TxnData.this)
                {
                    Entries es = entries();
                    Entry after;
                    // At home, before inserts at the head and after at the tail; on a removed
                    // Entry, the new one goes after its nearest live predecessor; otherwise just
                    // before or after pos. For a,b with pos on b, insertBefore gives a,n,b.
                    if (pos == null)
                        after = before ? null : es.tail;
                    else if (pos.removed)
                        after = es.before(pos);
                    else
                        after = before ? pos.prev : pos;
                    e = new Entry(key, value, vol);
                    es.insertAfter(after, e);
                    Op u = new Op(INSERT, node, e);
                    Op r = null;
                    // Only non-volatile elements of stored directories get a redo Op; its index is
                    // taken after the insert, so replaying the redo list in order repeats each
                    // position.
                    if (hasBase && node.stored && !vol)
                    {
                        r = new Op(INSERT, node, e);
                        r.index = node.baseIndex(e);
                        r.key = key;
                        // The redo keeps the value as given, a Node included; apply writes the
                        // Node's base, or creates a directory when it has none.
                        r.value = value;
                    }
                    active(own).record(u, r);
                    pos = e;
                }
                // An own Txn commits right after the change. If that commit fails it has already
                // undone the change, and fail then finds nothing left to undo.
                end(own);
                return e;
            }
            catch (DataException ex)
            {
                fail(own);
                throw ex;
            }
        }

        public void insertBefore(String key, Object value) throws DataException
        {
            insert(key, value, true, false);
        }

        public void insertAfter(String key, Object value) throws DataException
        {
            insert(key, value, false, false);
        }

        public IData insertDataBefore(String key) throws DataException
        {
            // The new directory is stored when its parent is, so its elements reach the backing
            // IData too.
            Node n = new Node(null, node != null && node.stored);
            insert(key, n, true, false);
            return n;
        }

        public IData insertDataAfter(String key) throws DataException
        {
            Node n = new Node(null, node != null && node.stored);
            insert(key, n, false, false);
            return n;
        }

        public void insertBeforeVolatile(String key, Object value) throws DataException
        {
            insert(key, value, true, true);
        }

        public void insertAfterVolatile(String key, Object value) throws DataException
        {
            insert(key, value, false, true);
        }

        public IData insertDataBeforeVolatile(String key) throws DataException
        {
            // A volatile directory is not stored, so nothing inside it reaches the backing IData
            // either.
            Node n = new Node(null, false);
            insert(key, n, true, true);
            return n;
        }

        public IData insertDataAfterVolatile(String key) throws DataException
        {
            Node n = new Node(null, false);
            insert(key, n, false, true);
            return n;
        }

        public void setKey(String key) throws DataException
        {
            change(SETKEY, key, null);
        }

        public void setValue(Object value) throws DataException
        {
            change(SETVALUE, null, value);
        }

        private void change(int type, String key, Object value) throws DataException
        {
            Txn own = begin();
            try
            {
                synchronized (TxnData.this)
                {
                    Entry e = cur();
                    // Only a live element under the cursor can be changed; at home, or on a
                    // deleted one, the call fails.
                    if (e == null || e.removed)
                        throw new DataException("BAC.0004.0015", BUNDLE);
                    Op u = new Op(type, node, e);
                    Op r = null;
                    if (hasBase && node.stored && !e.vol)
                    {
                        r = new Op(type, node, e);
                        r.index = node.baseIndex(e);
                        r.key = key;
                        r.value = value;
                    }
                    // The old key or value goes into the undo Op before the Entry changes.
                    if (type == SETKEY)
                    {
                        u.key = e.key;
                        e.key = key;
                    }
                    else
                    {
                        u.value = e.value;
                        e.value = value;
                    }
                    active(own).record(u, r);
                }
                end(own);
            }
            catch (DataException ex)
            {
                fail(own);
                throw ex;
            }
        }

        public boolean delete() throws DataException
        {
            Txn own = begin();
            try
            {
                boolean more;
                synchronized (TxnData.this)
                {
                    Entries es = entries();
                    Entry e = pos;
                    if (e == null || e.removed)
                        throw new DataException("BAC.0004.0015", BUNDLE);
                    Op u = new Op(DELETE, node, e);
                    // The undo remembers the live element before e, after which rollback links the
                    // Entry back in.
                    u.after = es.before(e);
                    Op r = null;
                    if (hasBase && node.stored && !e.vol)
                    {
                        r = new Op(DELETE, node, e);
                        // The index is taken before the Entry is unlinked, while it still counts.
                        r.index = node.baseIndex(e);
                    }
                    Entry next = es.after(e);
                    es.remove(e);
                    active(own).record(u, r);
                    // The cursor moves to the next element and the call returns true; at the end
                    // it moves back to the element before (home when there is none) and returns
                    // false.
                    if (next != null)
                    {
                        pos = next;
                        more = true;
                    }
                    else
                    {
                        pos = u.after;
                        more = false;
                    }
                }
                end(own);
                return more;
            }
            catch (DataException ex)
            {
                fail(own);
                throw ex;
            }
        }
    }
}
