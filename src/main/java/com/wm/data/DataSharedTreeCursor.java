package com.wm.data;

import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

import java.util.Stack;
import java.util.StringTokenizer;

/**
 * A shared cursor that also moves through a tree of IData: down into the IData value at its
 * position and up again, or along a path of keys. The cursor operations work on the level it
 * stands in.
 */
public class DataSharedTreeCursor implements IDataSharedCursor
{
    private IData root;
    private IDataSharedCursor cur;
    /**
     * parents and names always have the same size: entry i holds the cursor of an upper level and
     * the key of the element it went down into.
     */
    private Stack parents = new Stack();
    private Stack names = new Stack();

    private DataSharedTreeCursor(IData root, IDataSharedCursor cur)
    {
        this.root = root;
        this.cur = cur;
    }

    public static DataSharedTreeCursor create(IData data)
    {
        return new DataSharedTreeCursor(data, data.getSharedCursor());
    }

    /**
     * Moves into the IData value at the position, to its home; false when the value is no IData.
     */
    public boolean down() throws DataException
    {
        Object v = cur.getValue();
        if (!(v instanceof IData))
            return false;
        // The parent cursor is kept on the element it went down into, so up returns to that
        // element.
        names.push(cur.getKey());
        parents.push(cur);
        cur = ((IData) v).getSharedCursor();
        return true;
    }

    /**
     * Moves out to the element that holds the current level; false at the top.
     */
    public boolean up()
    {
        if (parents.empty())
            return false;
        // The cursor of the level being left is destroyed and cannot be used again.
        cur.destroy();
        cur = (IDataSharedCursor) parents.pop();
        names.pop();
        return true;
    }

    /**
     * Moves into the level a path names: "/" starts at the top, ".." goes up, and any other part
     * goes into the first element with that key. On failure the cursor stays where it was.
     */
    public boolean navigate(String path) throws DataException
    {
        // The path is walked on a clone, so a failing part leaves this cursor where it was. A null
        // path throws NullPointerException.
        DataSharedTreeCursor c = (DataSharedTreeCursor) getCursorClone();
        if (path.startsWith("/"))
            while (c.up())
                ;
        // StringTokenizer skips empty parts, so "a//b" reads as "a/b". From /a, "../b" leads to
        // /b, and "/" alone leads to the top.
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreTokens())
        {
            String part = st.nextToken();
            if (part.equals("."))
                continue;
            if (part.equals(".."))
            {
                if (!c.up())
                {
                    c.destroy();
                    return false;
                }
                continue;
            }
            // Each part needs an element with that key whose value is an IData; of several
            // elements with the same key, the first is taken.
            if (!c.cur.first(part) || !c.down())
            {
                c.destroy();
                return false;
            }
        }
        c.cur.home();
        // destroy runs first because it empties this cursor's own stacks; only then are the
        // clone's cursors and stacks taken over.
        destroy();
        root = c.root;
        cur = c.cur;
        parents = c.parents;
        names = c.names;
        return true;
    }

    /**
     * The keys that lead to the current level, as "/a/b" ("/" at the top).
     */
    public String getPath()
    {
        if (names.empty())
            return "/";
        StringBuffer sb = new StringBuffer();
        // After going down at "a" and then "b" this gives "/a/b"; a null key is written as "null".
        for (int i = 0; i < names.size(); i++)
            sb.append('/').append(names.elementAt(i));
        return sb.toString();
    }

    /**
     * The transaction calls reach only the cursor of the current level.
     */
    public ITransaction startTXN() throws TransactionException
    {
        return cur.startTXN();
    }

    public boolean isTXNSupported()
    {
        return cur.isTXNSupported();
    }

    public void txnJoin(ITransaction txn) throws TransactionException
    {
        cur.txnJoin(txn);
    }

    public void txnCommitted() throws TransactionException
    {
        cur.txnCommitted();
    }

    public void txnAborted() throws TransactionException
    {
        cur.txnAborted();
    }

    public void home() throws DataException
    {
        cur.home();
    }

    public String getKey() throws DataException
    {
        return cur.getKey();
    }

    public void setKey(String key) throws DataException
    {
        cur.setKey(key);
    }

    public Object getValue() throws DataException
    {
        return cur.getValue();
    }

    public Object getValueReference() throws DataException
    {
        return cur.getValueReference();
    }

    public void setValue(Object value) throws DataException
    {
        cur.setValue(value);
    }

    public boolean delete() throws DataException
    {
        return cur.delete();
    }

    public void insertBefore(String key, Object value) throws DataException
    {
        cur.insertBefore(key, value);
    }

    public void insertAfter(String key, Object value) throws DataException
    {
        cur.insertAfter(key, value);
    }

    public IData insertDataBefore(String key) throws DataException
    {
        return cur.insertDataBefore(key);
    }

    public IData insertDataAfter(String key) throws DataException
    {
        return cur.insertDataAfter(key);
    }

    public boolean next() throws DataException
    {
        return cur.next();
    }

    public boolean next(String key) throws DataException
    {
        return cur.next(key);
    }

    public boolean previous() throws DataException
    {
        return cur.previous();
    }

    public boolean previous(String key) throws DataException
    {
        return cur.previous(key);
    }

    public boolean first() throws DataException
    {
        return cur.first();
    }

    public boolean first(String key) throws DataException
    {
        return cur.first(key);
    }

    public boolean last() throws DataException
    {
        return cur.last();
    }

    public boolean last(String key) throws DataException
    {
        return cur.last(key);
    }

    public boolean hasMoreData() throws DataException
    {
        return cur.hasMoreData();
    }

    public void destroy()
    {
        if (cur != null)
            cur.destroy();
        while (!parents.empty())
            ((IDataSharedCursor) parents.pop()).destroy();
        names.clear();
        cur = null;
    }

    /**
     * A cursor at the same position, with the same levels above it.
     */
    public IDataSharedCursor getCursorClone() throws DataException
    {
        DataSharedTreeCursor c = new DataSharedTreeCursor(root, cur.getCursorClone());
        // The parents are cloned from the bottom up, so the clone's stacks keep the same order as
        // this cursor's.
        for (int i = 0; i < parents.size(); i++)
        {
            c.parents.push(((IDataSharedCursor) parents.elementAt(i)).getCursorClone());
            c.names.push(names.elementAt(i));
        }
        return c;
    }
}
