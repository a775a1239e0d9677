/*
 * Keeps a tree of IData values in one database table reached over a single JDBC connection. Each
 * row holds an id, the id of its parent directory, a sequence number ordering it among its
 * siblings, a key, a kind and, for values, the DataCoder bytes; no row is inserted for the top
 * directory itself. Dir is a view on one directory id, and Cursor walks its rows by asking the
 * database for the nearest SEQ above or below the current row, inserting between neighbours by
 * halving the gap between their SEQ values. Database work is synchronized on the JDBCData
 * instance; at most one Txn is open at a time, and a change made outside it is committed at once.
 */
package com.wm.driver.data.jdbc;

import com.wm.data.DataCursorEmulator;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataHashCursor;
import com.wm.data.IDataIndexCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataTreeCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.ITransactionResource;
import com.wm.txn.TransactionException;
import com.wm.util.codec.DataCoder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Vector;

/**
 * A persistent IData kept in one table of a database reached by JDBC. Each element is a row: its
 * directory, its place in the directory, its key, and either its value (written by the binary
 * coder) or the mark of a directory of its own. The top directory has the id 0.
 * <p>
 * The settings: fsdata.jdbc.jdbcdriver, fsdata.jdbc.dburl, fsdata.jdbc.user and
 * fsdata.jdbc.password name the database; jdbcdata.table names the table (REPODATA by default),
 * which is made when it is not there.
 */
public class JDBCData
{
    private static final String BUNDLE = "com.wm.driver.data.jdbc.resources.JDBCDataExcpMsgs";
    /**
     * Message id and bundle used whenever an SQL or interrupt failure is wrapped in a
     * TransactionException or DataException.
     */
    private static final String WRAPID = "BAJ.0002.0000";

    /**
     * Values of the KIND column; a DIRECTORY row has a NULL VAL and its children name its ID as
     * PARENT.
     */
    private static final int VALUE = 0;
    private static final int DIRECTORY = 1;
    /**
     * Distance between the SEQ values of neighbours after an append, a prepend or a renumber: 2^20
     * = 1,048,576. Each insert between the same pair of rows halves their distance, so about 20
     * inserts fit in one gap before a renumber is needed.
     */
    private static final long GAP = 1L << 20;

    private Connection conn;
    private String table;
    /**
     * Next ID to hand out, counted in memory from the largest ID in the table at startup.
     */
    private long nextId;
    /**
     * The open transaction or null; threads waiting on this instance's monitor are woken when it
     * is cleared.
     */
    private Txn txn;

    private JDBCData(Connection conn, String table) throws SQLException
    {
        this.conn = conn;
        this.table = table;
        // With autocommit off, changes become durable only through Cursor.done or Txn.commitTXN.
        conn.setAutoCommit(false);
        if (!tableExists())
        {
            Statement st = conn.createStatement();
            st.execute("create table " + table + " (ID bigint not null primary key, PARENT bigint not null, "
                    + "SEQ bigint not null, KEYNAME varchar(2000), KIND smallint not null, VAL blob)");
            // The (PARENT, SEQ) index serves the ordered neighbour queries in row and renumber.
            st.execute("create index " + table + "P on " + table + " (PARENT, SEQ)");
            st.close();
            conn.commit();
        }
        Statement st = conn.createStatement();
        ResultSet rs = st.executeQuery("select max(ID) from " + table);
        // On an empty table max(ID) is NULL, getLong gives 0 and nextId becomes 1, so inserted
        // rows never take the id 0 of the top directory.
        nextId = rs.next() ? rs.getLong(1) + 1 : 1;
        if (nextId < 1)
            nextId = 1;
        rs.close();
        st.close();
        conn.commit();
    }

    /**
     * Connects to the database the settings name, making the table when needed.
     */
    public static JDBCData create(Properties prop) throws SQLException
    {
        String driver = prop.getProperty("fsdata.jdbc.jdbcdriver");
        String url = prop.getProperty("fsdata.jdbc.dburl");
        if (url == null || url.trim().length() == 0)
            throw new SQLException("missing 'fsdata.jdbc.dburl' config parm");
        // The driver class is optional; loading it by name lets the driver register itself with
        // DriverManager.
        if (driver != null && driver.trim().length() > 0)
        {
            try
            {
                Class.forName(driver.trim());
            }
            catch (ClassNotFoundException e)
            {
                throw new SQLException("JDBC driver not found: " + driver);
            }
        }
        // Only the user and password settings are passed as connection properties.
        Properties cp = new Properties();
        if (prop.getProperty("fsdata.jdbc.user") != null)
            cp.setProperty("user", prop.getProperty("fsdata.jdbc.user"));
        if (prop.getProperty("fsdata.jdbc.password") != null)
            cp.setProperty("password", prop.getProperty("fsdata.jdbc.password"));
        Connection c = DriverManager.getConnection(url.trim(), cp);
        // The table name is trimmed and then joined into every SQL statement as it is.
        return new JDBCData(c, prop.getProperty("jdbcdata.table", "REPODATA").trim());
    }

    private boolean tableExists() throws SQLException
    {
        DatabaseMetaData md = conn.getMetaData();
        // Tried as given, in upper case and in lower case, since databases may keep unquoted names
        // in either case.
        String[] names = { table, table.toUpperCase(), table.toLowerCase() };
        for (int i = 0; i < names.length; i++)
        {
            ResultSet rs = md.getTables(null, null, names[i], new String[] { "TABLE" });
            boolean found = rs.next();
            rs.close();
            if (found)
                return true;
        }
        return false;
    }

    /**
     * Each call returns a new view on the top directory, id 0.
     */
    public IData getData()
    {
        return new Dir(0L);
    }

    public synchronized void close() throws SQLException
    {
        // Work not yet committed is rolled back before the connection closes.
        conn.rollback();
        conn.close();
    }

    //-----------------------------------------------------------------------
    // Rows

    private static final class Row
    {
        /**
         * A snapshot of a row without its VAL; seq is the SEQ at reading time and is refreshed
         * only by reload.
         */
        long id;
        long seq;
        String key;
        int kind;

        Row(long id, long seq, String key, int kind)
        {
            this.id = id;
            this.seq = seq;
            this.key = key;
            this.kind = kind;
        }
    }

    /**
     * Runs one select for the where clause, binding args to its placeholders in order, and returns
     * the first row by SEQ in the given direction or null; "asc" gives the nearest row above,
     * "desc" the nearest below.
     */
    private Row row(String where, Object[] args, String order) throws SQLException
    {
        PreparedStatement ps = conn.prepareStatement("select ID, SEQ, KEYNAME, KIND from " + table + " where "
                + where + " order by SEQ " + order);
        for (int i = 0; i < args.length; i++)
            ps.setObject(i + 1, args[i]);
        ps.setMaxRows(1);
        ResultSet rs = ps.executeQuery();
        Row r = rs.next() ? new Row(rs.getLong(1), rs.getLong(2), rs.getString(3), rs.getInt(4)) : null;
        rs.close();
        ps.close();
        return r;
    }

    /**
     * Nearest row of the directory after pos, optionally with the given key; with pos null it is
     * the first row, e.g. after(5, null, "a") finds the first "a" in directory 5.
     */
    private Row after(long dir, Row pos, String key) throws SQLException
    {
        String w = "PARENT = ?" + (pos != null ? " and SEQ > ?" : "") + (key != null ? " and KEYNAME = ?" : "");
        return row(w, args(dir, pos, key), "asc");
    }

    private Row before(long dir, Row pos, String key) throws SQLException
    {
        String w = "PARENT = ?" + (pos != null ? " and SEQ < ?" : "") + (key != null ? " and KEYNAME = ?" : "");
        return row(w, args(dir, pos, key), "desc");
    }

    /**
     * Order matches the placeholders built in after and before: PARENT, then SEQ when pos is
     * given, then KEYNAME when key is given.
     */
    private static Object[] args(long dir, Row pos, String key)
    {
        Vector v = new Vector();
        v.addElement(new Long(dir));
        if (pos != null)
            v.addElement(new Long(pos.seq));
        if (key != null)
            v.addElement(key);
        return v.toArray();
    }

    /**
     * Rereads a row by ID so its seq is current after renumber; null stays null.
     */
    private Row reload(Row r) throws SQLException
    {
        return r == null ? null : row("ID = ?", new Object[] { new Long(r.id) }, "asc");
    }

    /**
     * A directory row gives a new Dir view on its id; a value row's bytes are read and decoded,
     * and a NULL VAL or missing row gives null.
     */
    private Object value(Row r) throws Exception
    {
        if (r.kind == DIRECTORY)
            return new Dir(r.id);
        PreparedStatement ps = conn.prepareStatement("select VAL from " + table + " where ID = ?");
        ps.setLong(1, r.id);
        ResultSet rs = ps.executeQuery();
        byte[] b = rs.next() ? rs.getBytes(1) : null;
        rs.close();
        ps.close();
        return b == null ? null : DataCoder.decode(b);
    }

    /**
     * Inserts a row next to the position (at the end or the start when there is none), renumbering
     * the directory when there is no room between two rows.
     */
    private Row insert(long dir, Row pos, boolean before, String key, Object value, int kind) throws Exception
    {
        Row prev;
        Row next;
        // With no position the new row goes after the last row, or before the first row when
        // before is set.
        if (pos == null)
        {
            prev = before ? null : before(dir, null, null);
            next = before ? after(dir, null, null) : null;
        }
        else if (before)
        {
            prev = before(dir, pos, null);
            next = pos;
        }
        else
        {
            prev = pos;
            next = after(dir, pos, null);
        }
        long seq;
        // SEQ examples with GAP 1,048,576: an empty directory gives 0; only prev at 2,097,152
        // gives 3,145,728; only next at 0 gives -1,048,576; prev 0 and next 1,048,576 give
        // 524,288.
        if (prev == null && next == null)
            seq = 0;
        else if (prev == null)
            seq = next.seq - GAP;
        else if (next == null)
            seq = prev.seq + GAP;
        else if (next.seq - prev.seq > 1)
            seq = prev.seq + (next.seq - prev.seq) / 2;
        else
        {
            // Neighbours whose SEQ values differ by 1 leave no room: renumber spaces the directory
            // GAP apart, and the retry uses pos reread with its new SEQ, so it finds room.
            renumber(dir);
            return insert(dir, reload(pos), before, key, value, kind);
        }
        long id = nextId++;
        PreparedStatement ps = conn.prepareStatement("insert into " + table
                + " (ID, PARENT, SEQ, KEYNAME, KIND, VAL) values (?, ?, ?, ?, ?, ?)");
        ps.setLong(1, id);
        ps.setLong(2, dir);
        ps.setLong(3, seq);
        ps.setString(4, key);
        ps.setInt(5, kind);
        // Directory rows and null values get a NULL VAL.
        if (kind == VALUE && value != null)
            ps.setBytes(6, DataCoder.encode(value));
        else
            ps.setNull(6, java.sql.Types.BLOB);
        ps.executeUpdate();
        ps.close();
        return new Row(id, seq, key, kind);
    }

    private void renumber(long dir) throws SQLException
    {
        // Rows are read in SEQ order and given 0, GAP, 2*GAP and so on, which keeps their order.
        PreparedStatement q = conn.prepareStatement("select ID from " + table + " where PARENT = ? order by SEQ");
        q.setLong(1, dir);
        ResultSet rs = q.executeQuery();
        Vector ids = new Vector();
        while (rs.next())
            ids.addElement(new Long(rs.getLong(1)));
        rs.close();
        q.close();
        PreparedStatement u = conn.prepareStatement("update " + table + " set SEQ = ? where ID = ?");
        for (int i = 0; i < ids.size(); i++)
        {
            u.setLong(1, i * GAP);
            u.setLong(2, ((Long) ids.elementAt(i)).longValue());
            u.executeUpdate();
        }
        u.close();
    }

    /**
     * Deletes a row and, for a directory, everything under it.
     */
    private void delete(long id) throws SQLException
    {
        deleteChildren(id);
        PreparedStatement ps = conn.prepareStatement("delete from " + table + " where ID = ?");
        ps.setLong(1, id);
        ps.executeUpdate();
        ps.close();
    }

    /**
     * Collects the subdirectory ids and closes the query before recursing, deletes their contents
     * depth first, then removes every row whose PARENT is id, values and subdirectory rows alike.
     */
    private void deleteChildren(long id) throws SQLException
    {
        PreparedStatement q = conn.prepareStatement("select ID from " + table + " where PARENT = ? and KIND = ?");
        q.setLong(1, id);
        q.setInt(2, DIRECTORY);
        ResultSet rs = q.executeQuery();
        Vector dirs = new Vector();
        while (rs.next())
            dirs.addElement(new Long(rs.getLong(1)));
        rs.close();
        q.close();
        for (int i = 0; i < dirs.size(); i++)
            deleteChildren(((Long) dirs.elementAt(i)).longValue());
        PreparedStatement d = conn.prepareStatement("delete from " + table + " where PARENT = ?");
        d.setLong(1, id);
        d.executeUpdate();
        d.close();
    }

    //-----------------------------------------------------------------------
    // Transactions

    /**
     * The work of a transaction is the connection's, committed or rolled back at its end; work
     * outside a transaction is committed at once.
     */
    final class Txn implements ITransaction
    {
        /**
         * Cursors joined to this transaction; each is told of commit or abort in end.
         */
        private Vector resources = new Vector();

        public void joinTXN(ITransactionResource res) throws TransactionException
        {
            // A resource is listed once, but txnJoin is called on every join.
            if (!resources.contains(res))
                resources.addElement(res);
            res.txnJoin(this);
        }

        public boolean commitTXN() throws TransactionException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    // On a failed commit the work is rolled back, rollback errors are dropped, and
                    // the joined resources are told it aborted before the error is thrown.
                    conn.commit();
                }
                catch (SQLException e)
                {
                    try
                    {
                        conn.rollback();
                    }
                    catch (SQLException e2)
                    {
                    }
                    end(false);
                    throw new TransactionException(WRAPID, BUNDLE, e);
                }
                end(true);
            }
            return true;
        }

        public void abortTXN() throws TransactionException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e)
                {
                    throw new TransactionException(WRAPID, BUNDLE, e);
                }
                finally
                {
                    // end runs even when rollback fails, so the transaction slot is freed either
                    // way.
                    end(false);
                }
            }
        }

        private void end(boolean committed) throws TransactionException
        {
            // Only the current transaction frees the slot. notifyAll is legal here because both
            // callers hold the monitor, and it wakes cursors waiting in startTXN and awaitOwnTxn.
            if (txn == this)
                txn = null;
            JDBCData.this.notifyAll();
            // The list is copied and cleared before the callbacks, so each resource is told once.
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
    }

    //-----------------------------------------------------------------------
    // Directories and cursors

    final class Dir implements IData
    {
        final long id;

        Dir(long id)
        {
            this.id = id;
        }

        public IDataSharedCursor getSharedCursor()
        {
            return new Cursor(this);
        }

        /**
         * The plain cursor wraps a shared cursor through DataCursorEmulator.
         */
        public IDataCursor getCursor()
        {
            return DataCursorEmulator.create(getSharedCursor());
        }

        /**
         * Index, tree and hash cursors are not provided and come back as null.
         */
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
            return "JDBCData.Dir(" + id + ")";
        }
    }

    final class Cursor implements IDataSharedCursor
    {
        private Dir dir;
        /**
         * pos null means the cursor stands before the first row; moves that find nothing leave pos
         * as it was.
         */
        private Row pos;
        /**
         * The transaction this cursor joined, null outside one; it decides whether changes commit
         * at once.
         */
        private Txn ctxn;

        Cursor(Dir dir)
        {
            this.dir = dir;
        }

        public ITransaction startTXN() throws TransactionException
        {
            synchronized (JDBCData.this)
            {
                // Waits until no other transaction is open; the wait releases the monitor so the
                // owner can commit or abort.
                while (txn != null)
                {
                    try
                    {
                        JDBCData.this.wait();
                    }
                    catch (InterruptedException e)
                    {
                        throw new TransactionException(WRAPID, BUNDLE, e);
                    }
                }
                txn = new Txn();
            }
            // Joining sets ctxn through txnJoin, so this cursor's changes stay uncommitted until
            // the transaction ends.
            txn.joinTXN(this);
            return txn;
        }

        public boolean isTXNSupported()
        {
            return true;
        }

        public void txnJoin(ITransaction t)
        {
            ctxn = (Txn) t;
        }

        public void txnCommitted()
        {
            ctxn = null;
        }

        public void txnAborted()
        {
            ctxn = null;
        }

        /**
         * A DataException passes through unchanged; any other failure is wrapped with WRAPID.
         */
        private DataException error(Exception e)
        {
            return e instanceof DataException ? (DataException) e : new DataException(WRAPID, BUNDLE, e);
        }

        /**
         * Ends a change: outside a transaction it is committed at once.
         */
        private void done() throws SQLException
        {
            if (ctxn == null)
                conn.commit();
        }

        private void fail()
        {
            // Inside a transaction a failed step is not rolled back here; the transaction's commit
            // or abort settles the whole.
            if (ctxn == null)
            {
                try
                {
                    conn.rollback();
                }
                catch (SQLException e)
                {
                }
            }
        }

        /**
         * Called with the monitor held; changes wait while a transaction this cursor has not
         * joined is open. Reads such as getValue and next do not wait.
         */
        private void awaitOwnTxn() throws DataException
        {
            while (txn != null && txn != ctxn)
            {
                try
                {
                    JDBCData.this.wait();
                }
                catch (InterruptedException e)
                {
                    throw new DataException(WRAPID, BUNDLE, e);
                }
            }
        }

        private boolean move(Row r)
        {
            if (r == null)
                return false;
            pos = r;
            return true;
        }

        public void home()
        {
            pos = null;
        }

        public String getKey()
        {
            return pos == null ? null : pos.key;
        }

        public void setKey(String key) throws DataException
        {
            synchronized (JDBCData.this)
            {
                awaitOwnTxn();
                try
                {
                    // Thrown inside the try so it passes through fail and then through error
                    // unchanged.
                    if (pos == null)
                        throw new DataException("BAJ.0004.0001", BUNDLE, "No element at the cursor");
                    PreparedStatement ps = conn.prepareStatement("update " + table + " set KEYNAME = ? where ID = ?");
                    ps.setString(1, key);
                    ps.setLong(2, pos.id);
                    ps.executeUpdate();
                    ps.close();
                    // The cached key is changed only after the update ran, so getKey stays in step
                    // with the row.
                    pos.key = key;
                    done();
                }
                catch (Exception e)
                {
                    fail();
                    throw error(e);
                }
            }
        }

        public Object getValue() throws DataException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    return pos == null ? null : value(pos);
                }
                catch (Exception e)
                {
                    throw error(e);
                }
            }
        }

        public Object getValueReference() throws DataException
        {
            return getValue();
        }

        public void setValue(Object value) throws DataException
        {
            synchronized (JDBCData.this)
            {
                awaitOwnTxn();
                try
                {
                    if (pos == null)
                        throw new DataException("BAJ.0004.0001", BUNDLE, "No element at the cursor");
                    // A directory turned into a value loses its whole subtree; its own row is kept
                    // and becomes a VALUE row.
                    if (pos.kind == DIRECTORY)
                        deleteChildren(pos.id);
                    PreparedStatement ps = conn.prepareStatement("update " + table
                            + " set KIND = ?, VAL = ? where ID = ?");
                    ps.setInt(1, VALUE);
                    if (value != null)
                        ps.setBytes(2, DataCoder.encode(value));
                    else
                        ps.setNull(2, java.sql.Types.BLOB);
                    ps.setLong(3, pos.id);
                    ps.executeUpdate();
                    ps.close();
                    pos.kind = VALUE;
                    done();
                }
                catch (Exception e)
                {
                    fail();
                    throw error(e);
                }
            }
        }

        public boolean delete() throws DataException
        {
            synchronized (JDBCData.this)
            {
                awaitOwnTxn();
                try
                {
                    if (pos == null)
                        throw new DataException("BAJ.0004.0001", BUNDLE, "No element at the cursor");
                    // Both neighbours are found before the delete; the cursor then stands on the
                    // next row, or on the previous one when there is none, and the result tells
                    // whether a next row existed. Deleting the only row leaves pos null, as if at
                    // home.
                    Row next = after(dir.id, pos, null);
                    Row prev = before(dir.id, pos, null);
                    JDBCData.this.delete(pos.id);
                    done();
                    pos = next != null ? next : prev;
                    return next != null;
                }
                catch (Exception e)
                {
                    fail();
                    throw error(e);
                }
            }
        }

        private Row insert(String key, Object value, boolean before, int kind) throws DataException
        {
            synchronized (JDBCData.this)
            {
                awaitOwnTxn();
                try
                {
                    Row r = JDBCData.this.insert(dir.id, pos, before, key, value, kind);
                    done();
                    // The new row becomes the cursor's position.
                    pos = r;
                    return r;
                }
                catch (Exception e)
                {
                    fail();
                    throw error(e);
                }
            }
        }

        public void insertBefore(String key, Object value) throws DataException
        {
            insert(key, value, true, VALUE);
        }

        public void insertAfter(String key, Object value) throws DataException
        {
            insert(key, value, false, VALUE);
        }

        public IData insertDataBefore(String key) throws DataException
        {
            // Returns a view on the new directory row, whose children will name its id as PARENT.
            return new Dir(insert(key, null, true, DIRECTORY).id);
        }

        public IData insertDataAfter(String key) throws DataException
        {
            return new Dir(insert(key, null, false, DIRECTORY).id);
        }

        public boolean next() throws DataException
        {
            return next(null);
        }

        public boolean next(String key) throws DataException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    // From home pos is null, so next finds the first row, with the key when one is
                    // given.
                    return move(after(dir.id, pos, key));
                }
                catch (SQLException e)
                {
                    throw error(e);
                }
            }
        }

        public boolean previous() throws DataException
        {
            return previous(null);
        }

        public boolean previous(String key) throws DataException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    return move(before(dir.id, pos, key));
                }
                catch (SQLException e)
                {
                    throw error(e);
                }
            }
        }

        public boolean first() throws DataException
        {
            return first(null);
        }

        public boolean first(String key) throws DataException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    // first and last ignore pos and search the whole directory.
                    return move(after(dir.id, null, key));
                }
                catch (SQLException e)
                {
                    throw error(e);
                }
            }
        }

        public boolean last() throws DataException
        {
            return last(null);
        }

        public boolean last(String key) throws DataException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    return move(before(dir.id, null, key));
                }
                catch (SQLException e)
                {
                    throw error(e);
                }
            }
        }

        public boolean hasMoreData() throws DataException
        {
            synchronized (JDBCData.this)
            {
                try
                {
                    // Looks ahead without moving the cursor.
                    return after(dir.id, pos, null) != null;
                }
                catch (SQLException e)
                {
                    throw error(e);
                }
            }
        }

        public void destroy()
        {
            pos = null;
        }

        public IDataSharedCursor getCursorClone()
        {
            Cursor c = new Cursor(dir);
            // The clone shares the same Row object, so a key or kind change made through one
            // cursor shows in the other's cached row.
            c.pos = pos;
            synchronized (JDBCData.this)
            {
                c.ctxn = ctxn;
                // A clone made inside a transaction is listed as its resource, so it is told when
                // the transaction ends.
                if (ctxn != null)
                    ctxn.resources.addElement(c);
            }
            return c;
        }
    }
}
