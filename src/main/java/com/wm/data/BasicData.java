/*
 * Stores key/value pairs in an insertion-ordered doubly linked list and exposes them through
 * cursors that each remember the node they stand on. Deleting a node unlinks it but leaves its own
 * prev/next links and marks it removed. A cursor still parked on it can therefore step to the
 * nearest live neighbour through List.after and List.before. Every read or change of the list
 * locks the List object itself, so BasicData objects sharing one list also share that lock. Tree
 * cursors go down into nested IData values by stacking cursors, and each operation is forwarded to
 * the innermost one.
 */
package com.wm.data;

import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

import java.io.Serializable;
import java.util.Stack;

/**
 * The in-memory IData: a doubly linked list of key/value elements. Keys may repeat and keep their
 * order. Any number of cursors may stand on the same data; a cursor holds its element, so changes
 * made through one cursor do not move another.
 */
public class BasicData implements IData, Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Bundle named in the shared cursor's transaction error.
     */
    private static final String BUNDLE = "com.wm.data.resources.DataExcpMsgs";

    /**
     * The elements; two BasicData objects may share one list (see the protected constructor).
     */
    protected List list;

    public BasicData()
    {
        list = new List();
    }

    /**
     * Makes a BasicData that shares the elements of another: a change through either one is seen
     * by both.
     */
    protected BasicData(BasicData shared)
    {
        // Only the List reference is copied; since every cursor locks on that List, both objects
        // also share one lock.
        list = shared.list;
    }

    public static IData create()
    {
        return new BasicData();
    }

    /**
     * Makes the IData that insertDataBefore/After put in; subclasses make one of their own kind.
     */
    protected IData newData()
    {
        return new BasicData();
    }

    public IDataCursor getCursor()
    {
        // Each call returns a fresh Cursor at the home position (pos null), before the first
        // element; the index, hash and tree cursors are the same class.
        return new Cursor();
    }

    public IDataSharedCursor getSharedCursor()
    {
        // Wraps a fresh Cursor, so each shared cursor also starts at home.
        return new SharedCursor(new Cursor());
    }

    public IDataIndexCursor getIndexCursor()
    {
        return new Cursor();
    }

    public IDataTreeCursor getTreeCursor()
    {
        return new Cursor();
    }

    public IDataHashCursor getHashCursor()
    {
        return new Cursor();
    }

    /**
     * The number of elements.
     */
    public int size()
    {
        // Locked so the count is not read in the middle of an insert or delete through a cursor.
        synchronized (list)
        {
            return list.size;
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("{");
        synchronized (list)
        {
            for (Node n = list.head; n != null; n = n.next)
            {
                if (n != list.head)
                    sb.append(", ");
                sb.append(n.key).append('=');
                Object v = n.value;
                // Arrays are expanded one level, e.g. {a=1, b=[x, y]}, and a value that is this
                // very object prints as (this) instead of recursing.
                if (v instanceof Object[])
                {
                    Object[] a = (Object[]) v;
                    sb.append('[');
                    for (int i = 0; i < a.length; i++)
                        sb.append(i == 0 ? "" : ", ").append(a[i]);
                    sb.append(']');
                }
                else
                    sb.append(v == this ? "(this)" : String.valueOf(v));
            }
        }
        return sb.append('}').toString();
    }

    //-----------------------------------------------------------------------
    // The element list

    protected static final class Node implements Serializable
    {
        private static final long serialVersionUID = 1L;

        String key;
        Object value;
        Node prev;
        Node next;
        /**
         * Set when the node is unlinked; its prev/next are left as they were so a cursor still on
         * it can find its way back into the list.
         */
        boolean removed;

        Node(String key, Object value)
        {
            this.key = key;
            this.value = value;
        }
    }

    protected static final class List implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * head and tail are null exactly when the list is empty; size counts only linked nodes.
         */
        Node head;
        Node tail;
        int size;

        /**
         * Links n directly after pos, or at the head when pos is null: with A,B, insertAfter(null,
         * X) gives X,A,B and insertAfter(B, X) gives A,B,X with X as the new tail.
         */
        void insertAfter(Node pos, Node n)
        {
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
            size++;
        }

        /**
         * Relinks n's neighbours to each other, so links between live nodes never point at removed
         * ones, while n keeps its stale prev/next.
         */
        void remove(Node n)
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
            size--;
        }

        /**
         * The node after n, passing over nodes removed since n was left.
         */
        Node after(Node n)
        {
            // A null n stands for the home position, so the first element follows it.
            if (n == null)
                return head;
            Node x = n.next;
            // E.g. a cursor stays on B in A,B,C,D while another cursor deletes B and then C:
            // B.next is still C, C is removed, C.next is D, so the walk ends on D.
            while (x != null && x.removed)
                x = x.next;
            return x;
        }

        Node before(Node n)
        {
            // From home the previous element is the last one, so previous() at home moves to the
            // tail.
            if (n == null)
                return tail;
            Node x = n.prev;
            while (x != null && x.removed)
                x = x.prev;
            return x;
        }
    }

    private static boolean keyEquals(String a, String b)
    {
        // Null keys match only null keys.
        return a == null ? b == null : a.equals(b);
    }

    //-----------------------------------------------------------------------
    // Cursors

    /**
     * The cursor; it is also the index, hash and tree cursor. A tree cursor that went down into a
     * child keeps the cursors of the levels above it.
     */
    protected class Cursor implements IDataIndexCursor, IDataHashCursor, IDataTreeCursor
    {
        /**
         * Null means home; pos may point at a node another cursor has since removed, and the
         * methods check removed before using it.
         */
        protected Node pos;
        private boolean destroyed;
        private Object lastError;
        /**
         * up holds the cursors of the levels above child; a null entry stands for this top-level
         * cursor, whose own position stays in pos.
         */
        private Stack up;
        private IDataCursor child;

        protected Cursor()
        {
        }

        private List l()
        {
            return list;
        }

        public void setErrorMode(int mode)
        {
        }

        public Object getLastError()
        {
            return lastError;
        }

        public boolean hasErrors()
        {
            return lastError != null;
        }

        public void home()
        {
            // Once the cursor has gone down, each operation is passed to the innermost cursor
            // until up() returns.
            if (child != null)
            {
                child.home();
                return;
            }
            pos = null;
        }

        public String getKey()
        {
            if (child != null)
                return child.getKey();
            synchronized (l())
            {
                // A removed node reads as no element, the same as home.
                return pos == null || pos.removed ? null : pos.key;
            }
        }

        public void setKey(String key)
        {
            if (child != null)
            {
                child.setKey(key);
                return;
            }
            synchronized (l())
            {
                if (pos != null && !pos.removed)
                    pos.key = key;
            }
        }

        public Object getValue()
        {
            if (child != null)
                return child.getValue();
            synchronized (l())
            {
                return pos == null || pos.removed ? null : pos.value;
            }
        }

        public void setValue(Object value)
        {
            if (child != null)
            {
                child.setValue(value);
                return;
            }
            synchronized (l())
            {
                if (pos != null && !pos.removed)
                    pos.value = value;
            }
        }

        public boolean delete()
        {
            if (child != null)
                return child.delete();
            List l = l();
            synchronized (l)
            {
                // Nothing to delete at home or on a node already removed.
                if (pos == null || pos.removed)
                    return false;
                // Neighbours are found before unlinking, skipping nodes other cursors removed.
                Node prev = l.before(pos);
                Node next = l.after(pos);
                l.remove(pos);
                // The result tells whether the cursor now stands on the following element.
                // Deleting B from A,B,C leaves it on C and returns true; deleting C leaves it on B
                // and returns false; deleting the only element leaves it at home and returns
                // false.
                if (next != null)
                {
                    pos = next;
                    return true;
                }
                pos = prev;
                return false;
            }
        }

        public void insertBefore(String key, Object value)
        {
            if (child != null)
            {
                child.insertBefore(key, value);
                return;
            }
            List l = l();
            synchronized (l)
            {
                Node n = new Node(key, value);
                // Picks the node n must precede: the head at home, the next live node when pos was
                // removed, else pos itself.
                Node at = pos == null ? l.head : pos.removed ? l.after(pos) : pos;
                // n goes after that node's live predecessor. If there is no such node, n goes at
                // the head from home (also when the list is empty), or after the tail from a
                // removed last node; so at home insertBefore adds at the front.
                l.insertAfter(at != null ? l.before(at) : pos == null ? null : l.tail, n);
                // The cursor moves onto the new element, so inserting x, y, z this way at home
                // gives z,y,x.
                pos = n;
            }
        }

        public void insertAfter(String key, Object value)
        {
            if (child != null)
            {
                child.insertAfter(key, value);
                return;
            }
            List l = l();
            synchronized (l)
            {
                Node n = new Node(key, value);
                Node at = pos;
                // At home insertAfter appends at the end, unlike insertBefore; on a removed node
                // it goes after the nearest live predecessor, or at the head if there is none.
                if (at == null)
                    at = l.tail;
                else if (at.removed)
                    at = l.before(at);
                l.insertAfter(at, n);
                // The cursor moves onto the new element, so repeated calls keep their order:
                // x,y,z.
                pos = n;
            }
        }

        public IData insertDataBefore(String key)
        {
            IData d = newData();
            insertBefore(key, d);
            // The same object that was stored as the value, so the caller fills the nested data in
            // place.
            return d;
        }

        public IData insertDataAfter(String key)
        {
            IData d = newData();
            insertAfter(key, d);
            return d;
        }

        public boolean next()
        {
            if (child != null)
                return child.next();
            List l = l();
            synchronized (l)
            {
                Node n = l.after(pos);
                // At the end the cursor stays where it is.
                if (n == null)
                    return false;
                pos = n;
                return true;
            }
        }

        public boolean next(String key)
        {
            if (child != null)
                return child.next(key);
            List l = l();
            synchronized (l)
            {
                // The scan starts after the cursor and then follows raw next links, which works
                // because after() returns a live node and links between live nodes skip removed
                // ones; a miss leaves the cursor unmoved.
                for (Node n = l.after(pos); n != null; n = n.next)
                    if (keyEquals(n.key, key))
                    {
                        pos = n;
                        return true;
                    }
                return false;
            }
        }

        public boolean previous()
        {
            if (child != null)
                return child.previous();
            List l = l();
            synchronized (l)
            {
                Node n = l.before(pos);
                if (n == null)
                    return false;
                pos = n;
                return true;
            }
        }

        public boolean previous(String key)
        {
            if (child != null)
                return child.previous(key);
            List l = l();
            synchronized (l)
            {
                for (Node n = l.before(pos); n != null; n = n.prev)
                    if (keyEquals(n.key, key))
                    {
                        pos = n;
                        return true;
                    }
                return false;
            }
        }

        public boolean first()
        {
            if (child != null)
                return child.first();
            List l = l();
            synchronized (l)
            {
                if (l.head == null)
                    return false;
                pos = l.head;
                return true;
            }
        }

        public boolean first(String key)
        {
            if (child != null)
                return child.first(key);
            List l = l();
            synchronized (l)
            {
                // Searches from the start whatever the cursor's position; the hash cursor's seek
                // uses this too.
                for (Node n = l.head; n != null; n = n.next)
                    if (keyEquals(n.key, key))
                    {
                        pos = n;
                        return true;
                    }
                return false;
            }
        }

        public boolean last()
        {
            if (child != null)
                return child.last();
            List l = l();
            synchronized (l)
            {
                if (l.tail == null)
                    return false;
                pos = l.tail;
                return true;
            }
        }

        public boolean last(String key)
        {
            if (child != null)
                return child.last(key);
            List l = l();
            synchronized (l)
            {
                for (Node n = l.tail; n != null; n = n.prev)
                    if (keyEquals(n.key, key))
                    {
                        pos = n;
                        return true;
                    }
                return false;
            }
        }

        public boolean hasMoreData()
        {
            if (child != null)
                return child.hasMoreData();
            List l = l();
            synchronized (l)
            {
                // True when a live element follows; at home this means the list is not empty.
                return l.after(pos) != null;
            }
        }

        public void destroy()
        {
            if (child != null)
                child.destroy();
            child = null;
            up = null;
            pos = null;
            destroyed = true;
        }

        public IDataCursor getCursorClone()
        {
            Cursor c = new Cursor();
            // The clone stands on the same node and, if gone down, holds clones of the nested
            // cursor and of each stacked cursor in the same order, so moving one does not move the
            // other.
            c.pos = pos;
            if (child != null)
            {
                c.child = child.getCursorClone();
                c.up = new Stack();
                for (int i = 0; i < up.size(); i++)
                {
                    IDataCursor u = (IDataCursor) up.get(i);
                    c.up.push(u == null ? null : u.getCursorClone());
                }
            }
            return c;
        }

        // IDataIndexCursor

        public boolean seek(int index)
        {
            // If the nested cursor is not an index cursor, the seek acts on this level's list
            // instead.
            if (child instanceof IDataIndexCursor)
                return ((IDataIndexCursor) child).seek(index);
            List l = l();
            synchronized (l)
            {
                // index is zero-based: seek(0) is the head and seek(size-1) the tail; out of range
                // returns false and leaves the cursor.
                if (index < 0 || index >= l.size)
                    return false;
                Node n = l.head;
                // Walks from the head, so the cost grows with index.
                for (int i = 0; i < index; i++)
                    n = n.next;
                pos = n;
                return true;
            }
        }

        public int count()
        {
            if (child instanceof IDataIndexCursor)
                return ((IDataIndexCursor) child).count();
            // Counts through the enclosing BasicData, which takes the list lock.
            return size();
        }

        // IDataHashCursor

        public boolean seek(String key)
        {
            return first(key);
        }

        // IDataTreeCursor

        /**
         * Moves into the IData value at the cursor, to its home position.
         */
        public boolean down()
        {
            // getValue already goes to the innermost cursor, so down from a nested level goes one
            // level deeper.
            Object v = getValue();
            if (!(v instanceof IData))
                return false;
            if (up == null)
                up = new Stack();
            // E.g. on key a whose value is D1, down pushes null (this level) and child becomes a
            // cursor on D1 at home; a second down pushes that cursor and opens one on its current
            // value.
            up.push(child);
            child = ((IData) v).getTreeCursor();
            return true;
        }

        /**
         * Moves back out to the element whose value the cursor went down into.
         */
        public boolean up()
        {
            if (up == null || up.isEmpty())
                return false;
            // The innermost cursor is destroyed and the one above becomes current; popping null
            // returns to this level, where pos is unchanged since the first down.
            child.destroy();
            child = (IDataCursor) up.pop();
            return true;
        }
    }

    /**
     * A shared cursor on in-memory data: the operations of a plain cursor; it takes part in no
     * transaction.
     */
    protected class SharedCursor implements IDataSharedCursor
    {
        private IDataCursor c;

        protected SharedCursor(IDataCursor c)
        {
            this.c = c;
        }

        public ITransaction startTXN() throws TransactionException
        {
            // In-memory data has no transactions, so starting one always fails.
            throw new TransactionException("BAD.0001.0001", BUNDLE, (String[]) null,
                    "Transactions are not supported on in-memory data");
        }

        public boolean isTXNSupported()
        {
            return false;
        }

        /**
         * Joining and the commit and abort callbacks do nothing, matching isTXNSupported returning
         * false.
         */
        public void txnJoin(ITransaction txn)
        {
        }

        public void txnCommitted()
        {
        }

        public void txnAborted()
        {
        }

        public void home()
        {
            c.home();
        }

        public String getKey()
        {
            return c.getKey();
        }

        public void setKey(String key)
        {
            c.setKey(key);
        }

        public Object getValue()
        {
            return c.getValue();
        }

        public Object getValueReference()
        {
            // Same as getValue, which returns the stored object itself, so the reference and the
            // value are one object.
            return c.getValue();
        }

        public void setValue(Object value)
        {
            c.setValue(value);
        }

        public boolean delete()
        {
            return c.delete();
        }

        public void insertBefore(String key, Object value)
        {
            c.insertBefore(key, value);
        }

        public void insertAfter(String key, Object value)
        {
            c.insertAfter(key, value);
        }

        public IData insertDataBefore(String key)
        {
            return c.insertDataBefore(key);
        }

        public IData insertDataAfter(String key)
        {
            return c.insertDataAfter(key);
        }

        public boolean next()
        {
            return c.next();
        }

        public boolean next(String key)
        {
            return c.next(key);
        }

        public boolean previous()
        {
            return c.previous();
        }

        public boolean previous(String key)
        {
            return c.previous(key);
        }

        public boolean first()
        {
            return c.first();
        }

        public boolean first(String key)
        {
            return c.first(key);
        }

        public boolean last()
        {
            return c.last();
        }

        public boolean last(String key)
        {
            return c.last(key);
        }

        public boolean hasMoreData()
        {
            return c.hasMoreData();
        }

        public void destroy()
        {
            c.destroy();
        }

        public IDataSharedCursor getCursorClone()
        {
            // Wraps a clone of the inner cursor, so the two shared cursors move independently.
            return new SharedCursor(c.getCursorClone());
        }
    }
}
