/*
 * Stores encoded IData values in a JDBC table keyed by context and key, and coordinates access to
 * them through a distributed lock manager. init must run first, because it sets the connection
 * pool, lock manager, lock sweeper and row ID cache that the other methods read from static
 * fields. Data methods shorten contexts longer than 225 characters before binding them to SQL,
 * while lock targets are built separately from the same context and key. select takes a key lock
 * that stays held when a row is found, and update, delete or unlock release it. Locking a key also
 * stacks a shared lock on its context.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.caching.IWmCache;
import com.talrero.sc.caching.WmCacheFactory;
import com.talrero.sc.distributedlocking.Lock;
import com.talrero.sc.distributedlocking.LockManager;
import com.talrero.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BServMsgBundle;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

/**
 * Stores IData values in IS_DATASTORE, addressed by a caller's context and key, and encoded as
 * bytes in the VALUE column. Reads and writes take distributed locks per context and per
 * context-key pair. A row ID cache maps the unshortened context and key, joined by a NUL
 * character (so "a"/"bc" and "ab"/"c" differ), to DATASTORE_ID, so later calls can look rows up
 * by ID.
 */
public class DataStore {
    
    /**
     * DataStore stores IData objects in the IS_DATASTORE table and retrieves them later by a
     * client-provided context and key. The IData is kept as an encoded byte-array in the VALUE column.
     * The insertion time is recorded in the CTRL_INSERT_DT column and the update time in CTRL_UPDATE_DT.
     * Access to contexts and keys is guarded by distributed locks.
     */
    
    private static boolean _debug = true;
    
    /**
     * Alias passed to JDBCConnectionManager, both for the pool in init and for the connection in
     * createDistributedLockingTables.
     */
    static final String DATASTORE_FN_ALIAS = "ISInternal";

    /**
     * Application name under which getCache creates the row ID cache, whether that cache is local
     * or distributed.
     */
    private static final String CACHE_APP_NM = "com.wm.app.b2b.server.DataStore";
    private static final String STORE_ID_CACHE = "Contexts+Keys to DataStore IDs";
    
    /**
     * Prefix of every holder name built by getLockHolder; for example, thread 42 with no session
     * gives _DataStore_42.
     */
    private static final String LOCKHOLDER_PREFIX = "_DataStore_";
    
    /**
     * Selector for getLockTarget: 0 builds a context target and 1 builds a context-and-key target.
     * getCacheKey also tests for 0.
     */
    private static final int TARGETTYPE_CTX = 0;
    private static final int TARGETTYPE_KEY = 1;
    /**
     * Longest context stored as is in STORAGE_CONTEXT; data methods map longer contexts through
     * shortenLongString before any SQL bind. Key lock targets also shorten the context at this
     * length.
     */
    private static final int MAX_CTX_LENGTH = 225;
    /**
     * Upper bound for a lock target string, applied as the last step in getLockTarget.
     */
    private static final int MAX_TARGET_LENGTH = 255;
    
    /**
     * Flag values for unlockContext: an implicit release leaves an exclusive context lock in
     * place, while an explicit one may release it.
     */
    private static final boolean IMPLICIT = true;
    private static final boolean EXPLICIT = false;
    
    private static final ResourceBundle _bundle = new B2BServMsgBundle();

    /**
     * Set by init. When null, the lock methods return without locking and isContextLockExclusive
     * reports false, so deleteContext then throws.
     */
    protected static LockManager _lockMgr;
    /**
     * Background sweeper thread. It is created on the first start, reactivated by lock when found
     * inactive, and cancelled and interrupted by shutdown.
     */
    protected static LockSweeper _lockSweeper = null;
    private static IJDBCConnPool _connPool = null;
    /**
     * Maps the context, a NUL and the key to the row's DATASTORE_ID. keyExists and select fill it,
     * delete removes single entries and deleteContext removes a whole context. It is used without
     * a null check, so init must have completed.
     */
    private static IWmCache _rowIds = null;

    /**
     * Order matters: the pool check comes first, so a missing pool aborts init before the lock
     * manager, sweeper or cache exist. The debug flag is replaced by the pub.storage.debug system
     * property, which counts as false when unset.
     */
    public static void init() throws Exception {
        // initialize debugging
        String debug = System.getProperty("pub.storage.debug", "false");
        _debug = Boolean.parseBoolean(debug);

        // get connection pool
        _connPool = JDBCConnectionManager.getConnPool(DATASTORE_FN_ALIAS);
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 48, null);
            throw new IllegalStateException(msg);
        }

        // instantiate lock manager
        _lockMgr = LockManager.defaultInstance();
        
        // start lock sweeper
        startLockSweeper();

        // Created last; its name becomes cluster-specific when the server is cluster aware.
        _rowIds = getCache(STORE_ID_CACHE);
    }

    /**
     * Either resource may be absent if init stopped early, hence the separate null checks.
     */
    public static void shutdown() throws Exception {
        if (_lockSweeper != null) {
            _lockSweeper.cancel();
            _lockSweeper.interrupt();
        }
        if (_rowIds != null) {
            _rowIds.release();
        }
    }

    /**
     * Deletes every row of the context under an exclusive context lock and returns the number of
     * rows removed. If the lock is not held exclusively after locking, it throws before touching
     * the table. The context lock is released in finally only when this call took it, so a lock
     * this holder already had stays held; a shared one, promoted for the delete, is given back as
     * a shared lock.
     */
    public static int deleteContext(String context, int wait) throws Exception {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object)context });
            throw new IllegalStateException(msg);
        }

        // The holder is computed once, so the locking, the exclusivity check and the release in
        // finally all name the same holder.
        String holder = getLockHolder();
        boolean gotCtxLock = false;
        boolean hadSharedCtxLock = false;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {

            // The database holds the possibly shortened name, but lock targets and row ID cache
            // keys below use the original context.
            String internalNm = context;
            // Uses > rather than >=, so a context of exactly 225 characters is stored unchanged.
            if (context.length() > MAX_CTX_LENGTH) {
                internalNm = shortenLongString(context, MAX_CTX_LENGTH);
                if (_debug)
                    System.out.println("* mapped name: "+internalNm);
            }
            
            // lock the context, noting a shared lock of this holder that gets promoted
            Lock ownLock = _lockMgr == null ? null : getExistingLock(holder, getLockTarget(TARGETTYPE_CTX, context, null));
            // lockContext promotes an existing shared lock in place and then returns false, so
            // this flag is the only record that a shared lock must be given back in finally.
            hadSharedCtxLock = ownLock != null && ownLock.getType() == LockType.SHARED;
            // Example outcomes: with no prior lock, a new exclusive lock is taken and gotCtxLock
            // is true. A prior exclusive lock is reused and gives false. A prior shared lock is
            // promoted and also gives false.
            gotCtxLock = lockContext(LockType.EXCLUSIVE, context, holder, wait);
            // Checked after locking because lockContext can return without an exclusive lock, for
            // instance when the lock manager is absent. The throw happens before any connection is
            // opened.
            if (!isContextLockExclusive(context, holder)) {
                // unable to lock the context
                String msg = JournalLogger.getString(_bundle, 14, 56, new Object[] { (Object)context });
                throw new IllegalStateException(msg);
            }
            
            if (_debug)
                System.out.println("* deleteContext proceeding to delete");
            
            // delete rows using STORAGE_CONTEXT (the context is already locked exclusively by this holder)
            conn = _connPool.getConnection();
            // Matches on the stored name, so the shortened form computed above is what gets bound.
            stmt = conn.prepareStatement("DELETE FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
            stmt.setString(1, internalNm);
            int rows = stmt.executeUpdate();
            if (_debug)
                System.out.println("* deleted "+rows+" rows ");
            
            // delete the IDs from the row ID cache by context
            Set keys = _rowIds.getKeys();
            Iterator iter = keys.iterator();
            while(iter.hasNext()) {
                String key = (String)iter.next();
                if (key.startsWith(context+'\0')) {
                    _rowIds.remove(key);
                }
            }
            
            // rows is 0 when the context had no rows; the cache is scanned in that case too.
            return rows;
            
        } finally {
            
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);
            
            if (_debug)
                System.out.println("* deleteContext in finally block");
                
            // release the lock on the context
            if (gotCtxLock) { 
                // only release the context lock if this call took it
                unlockContext(context, holder, EXPLICIT);
            } else if (hadSharedCtxLock) {
                // the holder's shared lock was promoted: a shared lock takes its place
                _lockMgr.acquireLock(LockType.SHARED, getLockTarget(TARGETTYPE_CTX, context, null), holder, wait);
                // Releases at most one context lock, the first one listed for this holder.
                unlockContext(context, holder, EXPLICIT);
            }
        }
    }


    /**
     * Returns each STORAGE_CONTEXT value as stored, so long contexts come back in their shortened
     * form. It takes no locks and returns null rather than an empty array when the table has no
     * rows.
     */
    public static String[] getContexts() throws SQLException {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        ArrayList<String> contexts = new ArrayList();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement("SELECT UNIQUE STORAGE_CONTEXT FROM IS_DATASTORE");
            stmt.execute();
            rs = stmt.getResultSet();

            while (rs.next()) {
                contexts.add(rs.getString(1));
            }

            if (contexts.size() > 0) {
                String[] c = new String[0];
                return contexts.toArray(c);
            } else {
                return null;
            }
        } finally {
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);
        }
    }

    /**
     * Counts rows under the stored name, so true means at least one key exists in the context.
     * Neither a lock nor the row ID cache is consulted.
     */
    public static boolean contextExists(String context) throws SQLException {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }
        
        int count = 0;
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement("SELECT COUNT(*) FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
            stmt.setString(1, internalNm);
            stmt.execute();
            rs = stmt.getResultSet();

            if (rs.next()) {
                count = rs.getInt(1);
            }

            if (count > 0) {
                return true;
            } else {
                return false;
            }
        } finally {
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);
        }
    }


    /**
     * Lists the keys of one context in the order the database returns them, without locking. It
     * returns null when the context has no rows.
     */
    public static String[] getKeys(String context) throws SQLException {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }
        
        ArrayList<String> keys = new ArrayList();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement("SELECT STORAGE_KEY FROM IS_DATASTORE WHERE STORAGE_CONTEXT=?");
            stmt.setString(1, internalNm);
            stmt.execute();
            rs = stmt.getResultSet();

            while (rs.next()) {
                keys.add(rs.getString(1));
            }

            if (keys.size() > 0) {
                String[] s = new String[0];
                return keys.toArray(s);
            } else {
                return null;
            }
        } finally {
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);
        }
    }

    /**
     * Answers from the row ID cache when it can. Otherwise it queries the table and caches the
     * DATASTORE_ID it finds, so that later select, update and delete calls can address the row by
     * ID. No lock is taken.
     */
    public static boolean keyExists(String context, String key) throws SQLException {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        if (key == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) key });
            throw new IllegalStateException(msg);
        }

        // The cache key uses the original context, so this check needs no shortening.
        if (_rowIds.contains(context + '\0' + key)) {
            return true;
        }
        
        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }
        
        boolean rc = false;
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;
        
        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement("SELECT DATASTORE_ID FROM IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?");
            stmt.setString(1, internalNm);
            stmt.setString(2, key);
            stmt.execute();
            rs = stmt.getResultSet();

            if (rs.next()) {
                // Only the first matching row's ID is cached.
                _rowIds.put(context+'\0'+key, rs.getInt(1));
                rc = true;
            }
            
            return rc;
        } finally {
            if (rs != null)
                rs.close();
            
            if (stmt != null)
                stmt.close();
            
            if (conn != null)
                _connPool.releaseConnection(conn);
        }
    }

    /**
     * Locks the key with the given type before reading, and keeps that lock when a row is found;
     * the caller must release it later through update, delete or unlock. When no row exists or the
     * query throws, the lock is released before returning null or rethrowing.
     */
    public static IData select(String context, String key, LockType type, int wait) throws Exception {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        if (key == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) key });
            throw new IllegalStateException(msg);
        }
        
        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }
        
        String sql = null;
        // A cached ID from an earlier keyExists or select lets the query match on DATASTORE_ID
        // instead of on the context and key pair.
        Integer id = (Integer)_rowIds.get(context+'\0'+key);
        if (id == null) {
            // look up row by storage context and storage key
            sql = "SELECT DATASTORE_ID,VALUE FROM IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
            if (_debug)
                System.out.println("* select is using STORAGE_CONTEXT and STORAGE_KEY");
        } else { 
            // look up row by cached DATASTORE_ID
            sql = "SELECT DATASTORE_ID,VALUE FROM IS_DATASTORE WHERE DATASTORE_ID=?";
            if (_debug)
                System.out.println("* select is using ISDATASTORE_ID of "+id);
        }

        // nested lock on this context-key
        lock(type, context, key, wait);

        // The lock is taken after the SQL is chosen but before a connection is opened, so the row
        // is read under the lock, and a failed lock leaves no connection to release.
        Connection conn = null;
        ResultSet rs = null;
        PreparedStatement stmt = null;

        try {
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);

            if (id == null) {
                stmt.setString(1, internalNm);
                stmt.setString(2, key);
            } else {
                // With vendor code 4 the ID is bound as an int; with any other vendor it is bound
                // as its decimal string.
                if (_connPool.getDBVendor() == 4) {
                    stmt.setInt(1, id.intValue());
                } else {
                    stmt.setString(1, id.toString());
                }
            }
            
            stmt.execute();
            rs = stmt.getResultSet();

            if (rs.next()) {
                // The ID is cached only on the context-and-key path, because on the ID path it
                // came from the cache already.
                int rowID = rs.getInt(1);
                if (id == null) {
                    _rowIds.put(context+'\0'+key, rowID);
                }
                byte[] bytes = rs.getBytes(2);
                // A null or empty VALUE falls through to return an empty IData, and the key lock
                // stays held.
                if (bytes != null && bytes.length != 0) {
                    IDataBinCoder coder = new IDataBinCoder();
                    IData idata = coder.decodeFromBytes(bytes);
                    return idata;
                }
            } else {
                // if no row found, then decrement the lock count
                unlock(context, key);
                return null;
            }
        } catch (Exception e) {
            unlock(context, key);
            throw e;
        } finally {
            if (rs != null)
                rs.close();
            if (stmt != null)
                stmt.close();
            if (conn != null)
                _connPool.releaseConnection(conn);
        }

        // Reached only when a row was found but its VALUE was null or empty.
        return IDataFactory.create();
    }

    /**
     * Adds a new row without locking and without updating the row ID cache; keyExists or select
     * caches the ID later. Encoding happens before a connection is taken, so an encoding failure
     * opens nothing.
     */
    public static void insert(String context, String key, IData value) throws SQLException, IOException {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        if (key == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) key });
            throw new IllegalStateException(msg);
        }

        IDataBinCoder coder = new IDataBinCoder();
        byte[] bytes = coder.encodeToBytes(value);
        
        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }
        
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            // insert row
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement("INSERT INTO IS_DATASTORE (STORAGE_CONTEXT,STORAGE_KEY,VALUE,CTRL_INSERT_DT) VALUES(?,?,?,?)");
            stmt.setString(1, internalNm);
            stmt.setString(2, key);
            stmt.setBytes(3, bytes);
            // CTRL_INSERT_DT comes from this server's clock, not from the database's.
            stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis()));
            // An SQL failure, such as a constraint violation, propagates as SQLException after
            // finally closes the statement and returns the connection.
            int rows = stmt.executeUpdate();
            if (_debug)
                System.out.println("* inserted "+rows+" rows ");
            
        } finally {
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);
        }
    }


    /**
     * Replaces VALUE under an exclusive key lock and stamps CTRL_UPDATE_DT; a null value stores
     * SQL NULL. Key locks and one implicit context lock are released in finally, and this includes
     * a lock left held by an earlier select on the same key.
     */
    public static void update(String context, String key, IData value, int wait) throws Exception {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        if (key == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) key });
            throw new IllegalStateException(msg);
        }

        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }
        
        byte[] bytes = null;
        // Encoding happens before locking, so an unencodable value fails without taking any lock.
        if (value != null) {
            IDataBinCoder coder = new IDataBinCoder();
            bytes = coder.encodeToBytes(value);
        }
        
        // look up cached row ID for this storage context and storage key
        Integer id = (Integer)_rowIds.get(context+'\0'+key);
        String sql = null;
        if (id == null) {
            sql = "UPDATE IS_DATASTORE SET VALUE=?,CTRL_UPDATE_DT=? WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
            if (_debug)
                System.out.println("* update is using STORAGE_CONTEXT and STORAGE_KEY");
        } else {
            sql = "UPDATE IS_DATASTORE SET VALUE=?,CTRL_UPDATE_DT=? WHERE DATASTORE_ID=?";
            if (_debug)
                System.out.println("* update is using DATASTORE_ID of "+id);
        }

        // nested lock on this context-key
        lock(LockType.EXCLUSIVE, context, key, wait);

        // Locking happens before this try, so a failed lock skips the unlock in finally. lock
        // itself drops any context lock it took when the key lock fails.
        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            // update value for existing row
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql.toString());
            // Types.BINARY is the SQL type given when VALUE is set to NULL.
            if (bytes == null)
                stmt.setNull(1, Types.BINARY);
            else
                stmt.setBytes(1, bytes);
            
            // update timestamp
            stmt.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            
            // where clause
            if (id == null) {
                stmt.setString(3, internalNm); // storage_context
                stmt.setString(4, key); // storage_key
            } else {
                // With a cached ID, the context and key are not bound at all.
                stmt.setInt(3, id.intValue()); // data store id
            }
            
            // rows is only logged; a count of 0, meaning no row matched, is not reported to the
            // caller.
            int rows = stmt.executeUpdate();
            if (_debug)
                System.out.println("* updated "+rows+" row(s)");
        } finally {
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);

            // Runs even when the update throws, so the key lock taken above does not outlive this
            // call.
            unlock(context, key);
        }
    }


    /**
     * Removes one row under an exclusive key lock, addressing it by cached ID when one exists. The
     * lock is released in finally, so delete also ends a lock left held by select.
     */
    public static void delete(String context, String key, int wait) throws Exception {
        if (_connPool == null) {
            String msg = JournalLogger.getString(_bundle, 14, 47, null);
            throw new IllegalStateException(msg);
        }
        
        if (context == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) context });
            throw new IllegalStateException(msg);
        }
        
        if (key == null) {
            String msg = JournalLogger.getString(_bundle, 14, 50, new Object[] { (Object) key });
            throw new IllegalStateException(msg);
        }
        
        String internalNm = context; 
        if (context.length() > MAX_CTX_LENGTH) {
            internalNm = shortenLongString(context, MAX_CTX_LENGTH);
            if (_debug)
                System.out.println("* mapped name: "+internalNm);
        }

        // look up cached row ID for this storage context and storage key
        Integer id = (Integer)_rowIds.get(context+'\0'+key);
        String sql = null;
        if (id == null) {
            sql = "DELETE FROM  IS_DATASTORE WHERE STORAGE_CONTEXT=? AND STORAGE_KEY=?";
        } else {
            // The cache entry is dropped here, before locking and before the DELETE runs, so even
            // a failed delete leaves the pair uncached, and later calls fall back to the
            // context-and-key query.
            sql = "DELETE FROM  IS_DATASTORE WHERE DATASTORE_ID=?";
            // id will no longer exist for this context/key pair
            _rowIds.remove(context+'\0'+key);
        }

        // nested lock on this context-key
        lock(LockType.EXCLUSIVE, context, key, wait);

        Connection conn = null;
        PreparedStatement stmt = null;
        
        try {
            // delete row
            conn = _connPool.getConnection();
            stmt = conn.prepareStatement(sql);
            if (id == null) {
                stmt.setString(1, internalNm);
                stmt.setString(2, key);
            } else {
                stmt.setInt(1, id.intValue());
            }
            // rows is only logged, so deleting a missing key returns normally.
            int rows = stmt.executeUpdate();
            if (_debug)
                System.out.println("* deleted "+rows+" rows ");
        } finally {
            if (stmt != null)
                stmt.close();

            if (conn != null)
                _connPool.releaseConnection(conn);

            unlock(context, key);
        }
    }


    /**
     * Without a key, locks the context itself with the requested type. With a key, it stacks a
     * shared context lock and then obtains the key lock. A key lock the holder already has is
     * reused when it suffices, or promoted from shared to exclusive; in those reuse cases the
     * newly stacked context lock is released again, so reusing a key lock adds no context lock.
     */
    public static void lock(LockType type, String context, String key, int wait) 
        throws Exception
    {
        if (_lockMgr == null) {
            return;
        }
        
        boolean gotNewCtxLock = false;
        String holder = getLockHolder();
        
        // An empty key counts as no key, matching the test in unlock.
        if (key == null || key.length() == 0) {
            // lock the context
            lockContext(type, context, holder, wait);
            return;
        }
        
        // get lock on context
        gotNewCtxLock = lockContext(LockType.SHARED, context, holder, wait); 
 
        // now getting lock on target-key
        String target = getLockTarget(TARGETTYPE_KEY, context, key);
        if (_debug)
           System.out.println("* acquiring lock: type="+type.getAbbrev()+", target="+target+", holder="+holder+", wait="+wait);

        // now it's time to get the lock on the target-key
        try {
            // lock the target-key
            Lock lock = getExistingLock(holder, target);
            // A new key lock is requested only when this holder has none on the key target. A null
            // from acquireLock becomes an IllegalStateException, and the catch below answers it by
            // dropping the new context lock.
            if (lock == null) {
                lock = _lockMgr.acquireLock(type, target, holder, wait);
                if (lock != null) {
                    if (_debug && lock != null) {
                        System.out.println("* acquired "+lock.getType()
                            +" lock "+lock.getTargetId()+" for "+holder);
                    }
                } else {
                    if (_debug)
                        System.out.println("* Can't aquire "+type+" lock on "+target+" for "+holder);
                    String msg = JournalLogger.getString(_bundle, 14, 51, null);
                    throw new IllegalStateException(msg);
                }
            } else {
                if (_debug)
                    System.out.println("* lock found:  id="+lock.getLockId()
                        +", type="+lock.getType()+", target="+lock.getTargetId());
                // A shared request is satisfied by any lock the holder already has on the key,
                // whether shared or exclusive.
                if (type == LockType.SHARED) {
                    // allow use of this shared or exclusive lock
                    // but, decrement the context lock if we got one
                    if (_debug)
                        System.out.println("* shared lock found for requested target & holder");
                    if (gotNewCtxLock) {
                        unlockContext(context, holder, IMPLICIT);
                    }
                } else if (lock.getType().equals(LockType.EXCLUSIVE)) {
                    // allow use of this exclusive lock
                    // but, decrement the context lock if we got one
                    if (_debug)
                        System.out.println("* exclusive lock found for requested target & holder");
                    if (gotNewCtxLock) {
                        unlockContext(context, holder, IMPLICIT);
                    }
                } else {
                    // promote shared to exclusive lock
                    if (_debug)
                        System.out.println("* existing lock needs to be promoted");
                    // Promotion gets the same wait value as acquisition. A null result aborts the
                    // call after the catch drops the new context lock.
                    Lock promotedLock = _lockMgr.promoteLock(lock, wait);
                    if (promotedLock == null) {
                        String msg = JournalLogger.getString(_bundle, 14, 55, null);
                        throw new IllegalStateException(msg);
                    }
                    
                    if (gotNewCtxLock)
                        unlockContext(context, holder, IMPLICIT);
                }
            }
        }
        catch (Exception e) {
            // Only context locks taken by this call are undone. A failure inside lockContext
            // happens before the try, so it is not caught here.
            if (key != null && key.length() > 0 && gotNewCtxLock) 
                unlockContext(context, holder, IMPLICIT);
            throw e;
        } finally { 
            // make sure there isn't a LockSweeper task already waiting
            if (_lockSweeper == null || !_lockSweeper.isActive()) {
                // start the timer task
                startLockSweeper();
            }

        }
    }


    /**
     * Returns true only when this call added a lock for the holder: either a first lock, or one
     * more shared lock stacked on an existing shared one. Reusing an exclusive lock or promoting a
     * shared one returns false. Callers use the result to decide whether to undo the lock.
     */
    private static boolean lockContext(LockType type, String context, String holder, int wait) throws Exception {
        if (_lockMgr == null) {
            return false;
        }
        boolean gotNewLock = false;
        
        String target = getLockTarget(TARGETTYPE_CTX, context, null);
        Lock lock = getExistingLock(holder, target);
        if (lock == null){
            lock = _lockMgr.acquireLock(type, target, holder, wait);
            gotNewLock = true;
            // gotNewLock is set before this check, but the null case throws, so a failed acquire
            // never returns true.
            if (lock == null) {
                if (_debug)
                    System.out.println("* Can't aquire "+type+" context lock on "+target+" for "+holder);
                String msg = JournalLogger.getString(_bundle, 14, 51, null);
                throw new IllegalStateException(msg);
            } else { 
                if (_debug && lock != null) {
                    System.out.println("* acquired "+lock.getType()
                        +" context lock "+lock.getTargetId()+" for "+holder);
                }
            }
        } else {
            if (_debug)
                System.out.println("* context lock found:  id="+lock.getLockId()
                    +", type="+lock.getType()+", target="+lock.getTargetId());
            if (type == LockType.SHARED) {
                // allow use of this exclusive or shared lock  
                if (lock.getType().equals(LockType.EXCLUSIVE)) {
                    if (_debug)
                        System.out.println("* exclusive context lock found for requested target & holder.");
                } else {
                    // get another shared lock
                    if (_debug)
                        System.out.println("* shared context lock found for requested target & holder. getting another.");
                    // Stacking another shared lock gives each shared user its own lock, which a
                    // later implicit unlockContext can release.
                    _lockMgr.acquireLock(type, target, holder, wait);
                    gotNewLock = true;
                }
            } else if (lock.getType().equals(LockType.EXCLUSIVE)) {
                // allow use of this exclusive lock  
                if (_debug)
                    System.out.println("* exclusive context lock found for requested target & holder");
            } else {
                // promote shared to exclusive lock
                if (_debug)
                    System.out.println("* existing context lock needs to be promoted");
                // deleteContext checks the outcome of this promotion through
                // isContextLockExclusive.
                _lockMgr.promoteLock(lock, wait);
            }
        }
        
        return gotNewLock;
    }

    /**
     * Looks only at the first lock listed for this holder on the context target. It returns false
     * when there is none or when the lock manager is absent.
     */
    private static boolean isContextLockExclusive(String context, String holder) throws Exception 
    {
        if (_lockMgr == null) {
            return false;
        }
        
        String target = getLockTarget(TARGETTYPE_CTX, context, null);
        Lock lock = getExistingLock(holder, target);
        
        if (lock == null) {
            return false;
        } else {
            if (lock.getType().equals(LockType.EXCLUSIVE)) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * With a key, releases every lock this holder has on the key target, then one context lock
     * unless that lock is exclusive. Without a key, it releases one context lock of either type.
     * One call balances one successful lock call, because lock leaves at most one new context lock
     * per key lock it acquires.
     */
    public static void unlock(String context, String key) 
        throws Exception
    {
        if (_lockMgr == null) {
            return;
        }
        String holder = getLockHolder();
        int count = 0;
        if (key != null && key.length() != 0) { 
            String target = getLockTarget(TARGETTYPE_KEY, context, key);
            // count is only logged.
            count = _lockMgr.releaseLocksByHolder(holder, target);
            if (_debug)
                System.out.println("* unlock released "+count+" locks on "+target+" for holder "+holder);
            unlockContext(context, holder, IMPLICIT);
        } else {
            unlockContext(context, holder, EXPLICIT);
        }
    }


    /**
     * Considers only the first lock listed for the holder on the context target, and releases at
     * most that one. An implicit call stops without releasing when that lock is exclusive, which
     * keeps a context locked exclusively across key-level unlocks.
     */
    private static void unlockContext(String context, String holder, boolean implicit) throws Exception {
        if (_lockMgr == null) {
            return;
        }
        String target = getLockTarget(TARGETTYPE_CTX, context, null);
        Lock[] locks = _lockMgr.listLocksForTargetAndHolder(target, holder);

        for (Lock lock : locks)
        {
            if (implicit && lock.getType() == LockType.EXCLUSIVE) {
                // do not implicitly release an exclusive context lock
                break;
            }
            _lockMgr.releaseLock(lock);
            if (_debug)
                System.out.println("* unlockContext released lock on "+target+" for holder "+holder);
            break;
        }
    }


    /**
     * A null or empty holder lists every lock. It returns null when the lock manager is absent or
     * no lock matches.
     */
    public static IData[] listLocksByHolder(String holder) throws ServiceException {
        if (_lockMgr == null) {
            return null;
        }
        
        Lock[] locks = null;
        if (holder == null || holder.length() == 0) {
            locks = _lockMgr.listLocks();
        } else {
            locks = _lockMgr.listLocksByHolder(holder);
        }
        
        if (locks == null || locks.length == 0) 
            return null;
        
        return formatLockList(locks);
    }

    
    /**
     * Targets are the strings built by getLockTarget, so a long context must be given in its
     * shortened form. A null or empty target lists every lock.
     */
    public static IData[] listLocksForTarget(String target) throws ServiceException {
        if (_lockMgr == null) {
            return null;
        }
        
        Lock[] locks = null;
        if (target == null || target.length() == 0) {
            locks = _lockMgr.listLocks();
        } else {
            locks = _lockMgr.listLocksForTarget(target);
        }

        if (locks == null || locks.length == 0)
            return null;
        
        return formatLockList(locks);
    }

    /**
     * Turns each lock into an IData with id, target, holder, type, count and time, writing the
     * type as SHARE or EXCLUSIVE. An empty array yields null rather than an empty result.
     */
    private static IData[] formatLockList(Lock[] locks) {
        int size = 0;
        ArrayList<IData> list = new ArrayList();
        for (int i=0; i < locks.length; i++) {
            IData idata = IDataFactory.create();
            IDataCursor cur = idata.getCursor();
            cur.insertAfter("id", locks[i].getLockId());
            cur.insertAfter("target", locks[i].getTargetId());
            cur.insertAfter("holder", locks[i].getLockHolder());
            cur.insertAfter("type", locks[i].getType() == LockType.SHARED ? "SHARE" : "EXCLUSIVE");
            cur.insertAfter("count", locks[i].getShareCount());
            cur.insertAfter("time", locks[i].getLockTime());
            cur.destroy();
            list.add(idata);
        }
        IData[] result = null;
        size = list.size();
        if (size > 0) {
            result = list.toArray(new IData[size]);
        }
        return result;
    }


    /**
     * Releases all of the holder's locks on every target and returns how many were released. It
     * returns 0 when there is no lock manager or when the holder is null or empty.
     */
    public static int releaseLocksByHolder(String holder) 
    {
        if (_lockMgr != null && holder != null && holder.length() > 0) {
            return _lockMgr.releaseLocksByHolder(holder);
        }
        return 0;
    }


    /**
     * Looks the ID up first, so the result tells whether such a lock existed. It returns false for
     * a null ID, an unknown ID or a missing lock manager.
     */
    public static boolean releaseLockById(String id) 
    {
        boolean released = false;
        if (_lockMgr != null && id != null) {
            Lock lock = _lockMgr.lookupLock(id);
            if (lock != null) {
                _lockMgr.releaseLock(id);
                released = true;
            }
        }
        return released;
    }

    /**
     * In a cluster, the cache is created as a distributed cache under a cluster-specific name;
     * otherwise it is local to this server.
     */
    private static IWmCache getCache(String name) throws ServiceException {
        IWmCache cache = null;
        String cacheName = name;
        if (ClusterManager.isClusterAware()) {
            cacheName = ClusterManager.getCacheNameForCluster(cacheName);
            cache = WmCacheFactory.createDistributedCache(CACHE_APP_NM, cacheName);
        }
        else {
            cache = WmCacheFactory.createLocalCache(CACHE_APP_NM, cacheName);
        }
        
        return cache;
    }
    
    /**
     * Returns a shortened name by keeping maxLength minus 16 characters of longString,
     * then appending an underscore and the hash code of longString. If longString
     * contains fewer than maxLength characters, the original longString is returned.
     *
     * @param longString
     * @param maxLength
     * @return the shortened string
     */
    private static String shortenLongString(String longString, int maxLength) {
        // A string of exactly maxLength characters is shortened here; getLockTarget calls this
        // directly, while the data methods test length > 225 themselves.
        if (longString.length() < maxLength)
            return longString;
        
        // Example: 300 characters with maxLength 225 keeps the first 209, then adds '_' and a hash
        // of at most 11 characters (a minus sign and ten digits), for at most 221 characters.
        int cutoff = maxLength - 16;
        StringBuffer shortString = new StringBuffer();
        shortString.append(longString.substring(0, cutoff));
        shortString.append('_');
        shortString.append(Integer.toString(longString.hashCode()));
        
        return shortString.toString();
    }

    /**
     * Calls from one session share a holder name, so their locks count as one holder's. Without a
     * session, each thread is its own holder. The watt.server.storage.lock.restriction system
     * property is read on every call.
     */
    private static final String getLockHolder() {
        String lockHolder = null;
        Session ssn = InvokeState.getCurrentSession();
        if (ssn != null)
            lockHolder = ssn.getSessionID();
        else {
            lockHolder =  Long.toString(Thread.currentThread().getId());
        }
        StringBuffer sb = new StringBuffer(LOCKHOLDER_PREFIX);
        sb.append(lockHolder);
        // optionally cap holder length at 60 characters
        boolean limitHolderLength = Boolean.getBoolean("watt.server.storage.lock.restriction");
        // Truncation keeps the 11-character prefix and the first 49 characters of the session or
        // thread ID.
        if (limitHolderLength && sb.length() > 60)
            sb.setLength(60);
        
        return sb.toString();
    }
    

    /**
     * Returns the lock target for the specified context and target type. For a target type of
     * 0 (context-only), the context is shortened to 255 characters. For a target type of 1 (key),
     * the context shortened to 225 characters is followed by an underscore and the key, and the
     * result is shortened to 255 characters.
     *
     * @param type
     * @param context
     * @param key
     * @return the lock target
     */
    private static final String getLockTarget(int type, String context, String key) {
        String target = null;
        
        // Rejects an empty context as well as null, so every call that locks fails on an empty
        // context.
        if (context == null || context.length() == 0) {
            throw new IllegalArgumentException("context cannot be null");
        }
        
        if (type == TARGETTYPE_CTX) {
            // context-only target
            target = shortenLongString(context, MAX_TARGET_LENGTH);
        } else {
            // context and key target
            StringBuffer target2 = new StringBuffer();
            // Example: context "orders" and key "42" give "orders_42". A 300-character context is
            // first reduced to its shortened form of at most 221 characters, and the whole target
            // is shortened again if it reaches 255.
            target2.append(shortenLongString(context, MAX_CTX_LENGTH));
            target2.append('_');
            target2.append(key);
            target = shortenLongString(target2.toString(), MAX_TARGET_LENGTH);
        }
        
        return target;
    }
    
    /**
     * Builds the context, then for type 0 a ':' and the context again, then '_' and the key if
     * there is one, then '_' and the holder. Type 1 with context "c", key "k" and holder "h" gives
     * "c_k_h"; type 0 with no key gives "c:c_h".
     */
    private static final String getCacheKey(int targetType, String context, String key, String holder) {
        StringBuffer cacheKey = new StringBuffer(context);
        if (targetType == TARGETTYPE_CTX) {
            cacheKey.append(':');
            cacheKey.append(context);
        }
        if (key != null && key.length() > 0) {
            cacheKey.append('_');
            cacheKey.append(key);
        }
        cacheKey.append('_');
        cacheKey.append(holder);
        
        return cacheKey.toString();
    }
    

    /**
     * Returns the first lock listed for this holder on the target, or null. The caller must have
     * checked that the lock manager exists.
     */
    private static Lock getExistingLock(String holder, String target) {
        if (holder == null || target == null) {
            throw new IllegalArgumentException("Both holder and target must be supplied.");
        }
        Lock[] locks = _lockMgr.listLocksForTargetAndHolder(target, holder);
        if (locks.length > 0) {
            // already have a lock, don't need to get another one
            if (_debug)
                System.out.println("* found lock on "+target+" for "+holder);
            return locks[0];
        } else {
            if (_debug)
                System.out.println("* no lock found on "+target+" for "+holder);
            return null;
        }
    }
    
    /**
     * Works apart from init: it takes its own connection through the same alias and initializes
     * the lock manager's tables on it. SQL errors are logged rather than thrown, and failures
     * while releasing the connection are ignored.
     */
    public static void createDistributedLockingTables() {
        Connection conn = null;
        try {
            // initialize Derby tables for distributed locking
            conn = JDBCConnectionManager.getConnection(DATASTORE_FN_ALIAS);
            if (conn != null)
                LockManager.initDerbyTables(conn);
        } catch (SQLException sqle) {
            JournalLogger.logError(2, 14, new Object[] { sqle.getLocalizedMessage() });
        } finally {
            try { if (conn != null) JDBCConnectionManager.releaseConnection(DATASTORE_FN_ALIAS, conn); } catch (Exception e) {}
        }
    }
    
    /**
     * Creates and starts the sweeper thread once; later calls only reactivate it when it reports
     * inactive, so the class keeps a single sweeper instance.
     */
    private static void startLockSweeper() {
        // instantiate or reactivate lock sweeper
        if (_lockSweeper == null) {
            _lockSweeper = new LockSweeper();
            _lockSweeper.start();
        } else if (!_lockSweeper.isActive()) {
            _lockSweeper.activate();
        }
    }

}
