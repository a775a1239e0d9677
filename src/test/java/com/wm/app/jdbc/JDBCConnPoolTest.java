/*
 * Exercises JDBCConnPoolMgr against pool definitions kept in an in-memory repository. setUp writes
 * a Derby driver, a pool capped at one connection and a function named ISInternal through
 * JDBCConnPoolAdmin, links them and commits. Each test then calls startPool, which opens the same
 * directory again and follows function to pool alias to driver alias before creating and starting
 * the pools. The tests share the manager field, and tearDown closes it. The cap of one connection
 * is what makes reuse, waiting and replacement visible to the assertions.
 */
package com.wm.app.jdbc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Pools defined through the administration (kept in the repository) and made by the manager hand
 * out real Derby connections; exhaustion and waiting, a broken connection, the statement cache and
 * reinit are checked beside it.
 */
public class JDBCConnPoolTest
{
    /** A repository directory in memory: the last version of each entry, and subdirectories. */
    static class MemDir implements IRepoDirectory, IRepository
    {
        /**
         * Each key maps to its versions, oldest first, and the last element is the current value;
         * the LinkedHashMap keeps keys in insertion order for getAllEntryKeys and keys.
         */
        final Map<String, List<Object>> entries = new LinkedHashMap<String, List<Object>>();

        public IRepoDirectory getRootDirectory() { return this; }
        public void commit() { }
        public void rollback() { }
        public boolean containsKey(String key) { return entries.containsKey(key); }
        /**
         * The child directory is stored as an ordinary entry, so getDirectory finds it again
         * through get and a cast.
         */
        public IRepoDirectory createDirectory(String key) { MemDir d = new MemDir(); insert(key, d); return d; }
        public IRepoDirectory getDirectory(String key) throws RepositoryException { return (IRepoDirectory) get(key); }
        public Object get(String key) throws RepositoryException
        {
            List<Object> v = entries.get(key);
            // A missing key raises RepositoryNoEntryException instead of returning null.
            if (v == null)
                throw new RepositoryNoEntryException("BAR.0000.0000", new String[] { key }, "no entry {2}");
            return v.get(v.size() - 1);
        }
        /**
         * Insert starts a new version list for the key and drops any versions stored before.
         */
        public void insert(String key, Object value) { entries.put(key, new ArrayList<Object>()); entries.get(key).add(value); }
        /**
         * Update appends a version for a known key and falls back to insert for a new one; put
         * goes through here too.
         */
        public void update(String key, Object value) { if (!entries.containsKey(key)) insert(key, value); else entries.get(key).add(value); }
        public void delete(String key) { entries.remove(key); }
        /**
         * At least one version is kept: when only one is left, nothing is removed.
         */
        public void deleteOldestVersion(String key) { if (entries.get(key).size() > 1) entries.get(key).remove(0); }
        public String[] getAllEntryKeys() { return entries.keySet().toArray(new String[0]); }
        public Object[] getAllEntryElements() throws RepositoryException
        {
            String[] k = getAllEntryKeys();
            Object[] o = new Object[k.length];
            for (int i = 0; i < k.length; i++)
                o[i] = get(k[i]);
            return o;
        }
        public void destroy() { }
        // the rest of the repository interfaces, not used by the pools
        public IRepoDirectory logon(String url, com.wm.app.repov4.ISecurityCredentials c) { throw new UnsupportedOperationException(); }
        public void logoff() { }
        public void checkSession() { }
        public void registerEventListener(String k, int a, com.wm.app.repov4.IRepoEventListener h) { throw new UnsupportedOperationException(); }
        public void unregisterEventListener(String k, int a, com.wm.app.repov4.IRepoEventListener h) { throw new UnsupportedOperationException(); }
        public com.wm.app.repov4.server.IRepoServerAdmin getRepoServerAdmin() { throw new UnsupportedOperationException(); }
        public void put(String key, Object value) { update(key, value); }
        public void rename(String o, String n) { throw new UnsupportedOperationException(); }
        public IRepoDirectory createDirectories(String key) { throw new UnsupportedOperationException(); }
        public com.wm.data.IData createData(String key) { throw new UnsupportedOperationException(); }
        public com.wm.app.repov4.IRepoQueue createQueue(String key) { throw new UnsupportedOperationException(); }
        public void createLink(String l, String t) { throw new UnsupportedOperationException(); }
        public void deleteLink(String key) { throw new UnsupportedOperationException(); }
        public boolean isLink(String key) { return false; }
        public com.wm.app.repov4.IRepoQueue getQueue(String key) { throw new UnsupportedOperationException(); }
        public Object getValueReference(String key) throws RepositoryException { return get(key); }
        public java.util.Enumeration keys() { return java.util.Collections.enumeration(entries.keySet()); }
        public java.util.Enumeration elements() { throw new UnsupportedOperationException(); }
        public Object incrementVersion(String key) { throw new UnsupportedOperationException(); }
        /**
         * Versions count from 1, so the number of stored versions is also the number of the
         * current one.
         */
        public int getVersion(String key) { return entries.get(key).size(); }
        public int getCurrentVersion(String key) { return entries.get(key).size(); }
        public int getOldestVersion(String key) { return 1; }
        /**
         * Version v is stored at index v - 1; for example, version 1 is the oldest, at index 0.
         */
        public Object getAsVersion(String key, int v) { return entries.get(key).get(v - 1); }
        /**
         * Relative versions count back from the latest: with three versions stored, 0 gives index
         * 2 and -1 gives index 1.
         */
        public Object getAsRelativeVersion(String key, int v) { List<Object> l = entries.get(key); return l.get(l.size() - 1 + v); }
        public boolean testAndSet(String key, String t, String s) { throw new UnsupportedOperationException(); }
        public java.io.OutputStream createRepoOutputStream(String key) { throw new UnsupportedOperationException(); }
        public java.io.OutputStream getRepoOutputStream(String key) { throw new UnsupportedOperationException(); }
        public java.io.InputStream getRepoInputStream(String key) { throw new UnsupportedOperationException(); }
    }

    /**
     * One MemDir serves as both the repository and its root directory.
     */
    private MemDir repo = new MemDir();
    private JDBCConnPoolMgr mgr;

    @Before
    public void setUp() throws Exception
    {
        // The definitions go into the JDBC subdirectory, which startPool later opens again by
        // name.
        JDBCConnPoolAdmin admin = new JDBCConnPoolAdmin(repo, repo.createDirectory("JDBC"));
        IJDBCDriverConfig d = admin.createDriverConfig();
        d.setName("Derby");
        d.setDriverClass("org.apache.derby.jdbc.EmbeddedDriver");
        admin.addDriverConfig(d);
        IJDBCConnPoolConfig p = admin.createConnPoolConfig();
        p.setName("derbyPool");
        // An in-memory Derby database, created on the first connection, so nothing is written to
        // disk.
        p.setURL("jdbc:derby:memory:pooltest;create=true");
        // With a minimum of 0 no connection exists until one is requested, and with a maximum of 1
        // a second request must wait for the first to be released.
        p.setMinConn(0);
        p.setMaxConn(1);
        p.setIdleTimeout(60000);
        admin.addConnPoolConfig(p);
        admin.associateConnPool(p, d);
        IJDBCFunctionConfig f = admin.createFunctionConfig();
        f.setName("ISInternal");
        f.setAutoCommit(true);
        f.setStmtCache(true);
        f.setIsolationLevel(-1);
        admin.addFunctionConfig(f);
        admin.associateFunction(f, p);
        // The commit comes before the manager is built, so the definitions are complete when
        // startPool reads them back.
        admin.commit();
        mgr = new JDBCConnPoolMgr();
    }

    @After
    public void tearDown() throws Exception
    {
        mgr.close();
    }

    /** Reads the definitions back from the repository, as the server start does, and makes the pool. */
    private IJDBCConnPool startPool() throws Exception
    {
        JDBCConnPoolAdmin admin = new JDBCConnPoolAdmin(repo, repo.getDirectory("JDBC"));
        IJDBCFunctionConfig f = admin.getFunctionConfig("ISInternal");
        // The pool is reached through the alias that associateFunction recorded, and the driver
        // through the alias that associateConnPool recorded.
        IJDBCConnPoolConfig p = admin.getConnPoolConfig(f.getConnPoolAlias());
        IJDBCDriverConfig d = admin.getDriverConfig(p.getDriverAlias());
        assertTrue(admin.hasFunctionAssociated(p));
        // createConnPool is called twice on the same three configs, once with true and once with
        // false; the tests then use only the pool fetched under the function name ISInternal.
        mgr.createConnPool(d, p, f, true);
        mgr.createConnPool(d, p, f, false);
        // start runs after the pools are created and before any connection is requested.
        mgr.start();
        return mgr.getConnPool("ISInternal");
    }

    @Test
    public void poolHandsOutConnectionsAndCachesStatements() throws Exception
    {
        IJDBCConnPool pool = startPool();
        // Because the minimum is 0, this first request makes the pool's only connection.
        Connection c = mgr.getConnection("ISInternal");
        c.createStatement().executeUpdate("CREATE TABLE T1 (ID INT)");
        PreparedStatement ps = c.prepareStatement("INSERT INTO T1 VALUES (?)");
        // The statement is cached under "ins" for connection c, so it is found again only when
        // that same connection is handed out.
        mgr.addCacheStatement("ISInternal", "ins", c, ps);
        mgr.releaseConnection("ISInternal", c);
        // After the release the pool holds one connection, and that connection is free.
        assertEquals(1, pool.size());
        assertEquals(1, pool.avail());

        Connection c2 = mgr.getConnection("ISInternal");
        // With a maximum of 1, the only free connection is handed out again, which is why it is
        // the same object.
        assertSame(c, c2);
        PreparedStatement cached = (PreparedStatement) mgr.getCacheStatement("ISInternal", "ins", c2);
        assertSame(ps, cached);
        cached.setInt(1, 42);
        cached.executeUpdate();
        ResultSet rs = c2.createStatement().executeQuery("SELECT ID FROM T1");
        assertTrue(rs.next());
        assertEquals(42, rs.getInt(1));
        mgr.releaseConnection("ISInternal", c2);

        // reinit drops the connections; the next one is new
        mgr.reinitPool("ISInternal");
        // After reinit the pool holds no connections.
        assertEquals(0, pool.size());
        Connection c3 = mgr.getConnection("ISInternal");
        assertTrue(c3 != c);
        // The new connection has no cached statements, so a statement must be prepared again after
        // a reinit.
        assertNull(((JDBCConnection) c3).getCacheStatement("ins"));
        mgr.releaseConnection("ISInternal", c3);
    }

    @Test
    public void poolErrorsNameTheAliasInWords() throws Exception
    {
        startPool();
        try
        {
            mgr.releaseConnection("nosuch", null);
            // This AssertionError is not an SQLException, so it escapes the catch and fails the
            // test if the release did not throw.
            throw new AssertionError("released to a pool that is not there");
        }
        catch (SQLException e)
        {
            assertEquals("No connection pool has the alias nosuch", e.getMessage());
        }
        JDBCConnPoolAdmin admin = new JDBCConnPoolAdmin(repo, repo.getDirectory("JDBC"));
        try
        {
            // A config read back under an existing name is refused when added again.
            admin.addConnPoolConfig(admin.getConnPoolConfig("derbyPool"));
            throw new AssertionError("the same pool added twice");
        }
        catch (SQLException e)
        {
            assertEquals("Connection Pool derbyPool already exists", e.getMessage());
        }
    }

    @Test
    public void exhaustedPoolWaitsForARelease() throws Exception
    {
        startPool();
        final Connection c1 = mgr.getConnection("ISInternal");
        long t0 = System.currentTimeMillis();
        // max 1 connection: nothing comes within the time
        assertNull(mgr.getConnection("ISInternal", 200));
        // The 200 ms timeout is checked against a lower bound of 150 ms, which leaves room for
        // timer granularity while still showing that the call waited instead of returning at once.
        assertTrue(System.currentTimeMillis() - t0 >= 150);
        // The helper thread releases c1 after 300 ms, while the main thread is already blocked in
        // the next request.
        new Thread()
        {
            public void run()
            {
                try
                {
                    Thread.sleep(300);
                    mgr.releaseConnection("ISInternal", c1);
                }
                catch (Exception e)
                {
                }
            }
        }.start();
        // The generous timeout leaves time for the release, and the waiting request gets the
        // released connection itself.
        Connection c2 = mgr.getConnection("ISInternal", 10000);
        assertSame(c1, c2);
        mgr.releaseConnection("ISInternal", c2);
    }

    @Test
    public void brokenConnectionIsTakenOut() throws Exception
    {
        IJDBCConnPool pool = startPool();
        Connection c1 = mgr.getConnection("ISInternal");
        // the database connection under it goes away
        c1.close();
        // Releasing a closed connection makes the pool drop it instead of keeping it, so the size
        // falls to 0.
        mgr.releaseConnection("ISInternal", c1);
        assertEquals(0, pool.size());
        // The pool is empty, so a new connection is made, and the VALUES 1 query shows that it
        // works.
        Connection c2 = mgr.getConnection("ISInternal");
        assertTrue(c2 != c1);
        assertTrue(c2.createStatement().executeQuery("VALUES 1").next());
        mgr.releaseConnection("ISInternal", c2);
        // The new connection is kept on release, so the size is back to 1.
        assertEquals(1, pool.size());
    }
}
