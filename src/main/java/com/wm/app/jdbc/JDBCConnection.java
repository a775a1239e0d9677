/*
 * Wraps one physical JDBC connection opened from the pool's URL and credentials, and tracks
 * whether the pool has lent it out, when it was last released and whether it is dirty. The pool
 * calls setInUse when lending it and setAvail when it is released; the release time stamped by
 * setAvail is what isExpired measures idle age from. The pool closes dirty connections instead of
 * taking them back. Each Connection method forwards to the wrapped connection under this object's
 * monitor, so calls on one wrapper run one at a time, and commit also times Derby commits.
 */
package com.wm.app.jdbc;

import com.merant.SlExtensionInterface;
import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.util.BasisSQLException;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/*
 * JDBCConnection
 *
 */
public class JDBCConnection implements Connection
{
  /*
   * Members
   */
  public  static final int AVAIL = 1;
  public  static final int INUSE = 2;
  private static final String MERANT_OEM = "webMethods";
  /**
   * Holds AVAIL or INUSE; after construction only setInUse and setAvail change it.
   */
  private int _state = AVAIL;
  /**
   * Release time in milliseconds; zero means in use or never released, and isExpired treats zero
   * as not expired, so connections opened by the pool constructor never expire before their first
   * release.
   */
  private long _lastUsed = 0;
  private JDBCConnectionPool _pool = null;
  private Connection _connection = null;
  /**
   * Once set it is never cleared; releaseConnection in the pool then removes and closes this
   * connection.
   */
  private boolean _dirtyConnection = false;
  /**
   * Maps a caller's handle to a cached statement; Hashtable throws NullPointerException on a null
   * handle or statement.
   */
  private Hashtable _stmts = new Hashtable();
  // A Derby connection whose commit takes longer than this many milliseconds
  // is marked dirty so that the pool drops it on release.
  // Set by watt.server.jdbc.derby.commitTolerance, default 150ms.
  private long _derbyCommitTolerance;

  /*
   * Constructor
   */
  public JDBCConnection(JDBCConnectionPool pool) throws SQLException
  {
    _pool = pool;
    // The driver must already be loaded, which the pool constructor does through loadDriver; an
    // SQLException here propagates and no wrapper is created.
    _connection = DriverManager.getConnection(pool.getUrl(),
                                              pool.getUserid(),
                                              pool.getPassword());
    // Ensures at most one of the two extension calls takes effect: setOemId runs only when the
    // embedded-connection unlock did not.
    boolean unlocked = false;
    // Unlock the DataDirect driver features for the OEM id
    try {
      // The instanceof test itself needs the extension class, so a missing class surfaces as
      // NoClassDefFoundError and is swallowed, leaving the connection usable without the
      // extension.
      if( _connection instanceof ExtEmbeddedConnection ) {
        ((ExtEmbeddedConnection)_connection).unlock( MERANT_OEM );
        unlocked = true;
      }
    } catch( NoClassDefFoundError xNCDF ) {
      // ignore if ExtEmbeddedConnection interface is not available
    }

    try {
      if( !unlocked && _connection instanceof SlExtensionInterface ) {
        ((SlExtensionInterface)_connection).setOemId( MERANT_OEM );
      }
    } catch( NoClassDefFoundError xNCDF ) {
      // ignore if generic merant interface is not available
    }

    // A new connection starts available with no release time; when the pool creates one on demand
    // it calls setInUse straight away.
    _state = AVAIL;
    _lastUsed = 0;
    // Both branches set the mode explicitly, so every new connection starts in the pool's
    // configured mode whatever the driver's default, which getAvailConnection relies on when
    // matching a requested auto-commit mode.
    if (_pool.isAutoCommit())
      _connection.setAutoCommit(true);
    else
      _connection.setAutoCommit(false);

    // An isolation level of -1 in the function config means unset, leaving the driver default.
    if (_pool.isIsolationLevelSet())
      _connection.setTransactionIsolation(_pool.getIsolationLevel());
    // Long.getLong returns 150 when the property is missing or not a number; it is read once per
    // connection, so a changed value affects only connections created afterwards.
    _derbyCommitTolerance = Long.getLong("watt.server.jdbc.derby.commitTolerance", 150);
  }

  public synchronized boolean isDirty()
  {
    return _dirtyConnection;
  }

  /**
   * Package-private; called by commit after a slow Derby commit and by the pool's close for
   * connections still in use.
   */
  synchronized void setDirtyConnection()
  {
    _dirtyConnection = true;
  }

  /*
   * isAvail
   */
  public boolean isAvail()
  {
    // True from construction or setAvail until the next setInUse.
    return _state == AVAIL;
  }

  /*
   * setInUse
   */
  public synchronized void setInUse()
  {
    // Clearing the release time means a lent connection can never be reported expired.
    _state = INUSE;
    _lastUsed = 0;
  }

  /*
   * setAvail
   */
  public synchronized void setAvail()
  {
    _state = AVAIL;
    // Starts the idle clock that isExpired and the pool's expiry sweep use.
    _lastUsed = System.currentTimeMillis();
  }

  /*
   * isExpired returns true if this connection is expired,
   * otherwise returns false
   */
  public synchronized boolean isExpired(int expireTime)
  {
    // Example: released at t=1000 with expireTime 60000, a check at t=61000 gives a duration of
    // 60000, which meets the >= test and returns true; at t=60999 it returns false.
    if( _lastUsed != 0 )
    {
      long _dur = System.currentTimeMillis() - _lastUsed;

      if( isAvail() && _dur >= expireTime )
        return true;
    }

    return false;
  }

  public synchronized void close() throws SQLException
  {
    // Only closes the physical connection; the state, release time and dirty flag are left as they
    // are.
    _connection.close();
  }

  public synchronized void commit() throws SQLException
  {
	// Only the commit call is timed; if commit throws, the connection is not marked dirty.
	long beforeCommit = System.currentTimeMillis();
    _connection.commit();
    long timeTaken = System.currentTimeMillis() - beforeCommit;
    // Example with the default tolerance of 150: a 200 ms commit on a connection whose class name
    // starts with org.apache.derby marks it dirty, a 150 ms one does not because the test is
    // strictly greater, and other drivers are never marked however long they take.
    if (timeTaken > _derbyCommitTolerance && _connection.getClass().getName().startsWith("org.apache.derby"))
    {
    	// a slow Derby commit marks the connection for removal from the pool
		this.setDirtyConnection();
    }
  }
  
  public synchronized void rollback() throws SQLException
  {
    _connection.rollback();
  }

  public synchronized void clearWarnings() throws SQLException
  {
    _connection.clearWarnings();
  }

  public synchronized void addCacheStatement(String handle, Statement stmt) 
                           throws SQLException
  {
    // All three cache methods throw the same BasisSQLException, carrying the pool name, when
    // statement caching is off; put silently replaces any statement already under the handle.
    if (_pool.isStmtCacheEnabled())
      _stmts.put(handle, stmt);
    else
      throw new BasisSQLException("BAJ.0001.0002","com.wm.app.jdbc.resources.JDBCMgrExcpMsgs",
                                  new String[]{_pool.getPoolName()});
  }

  public synchronized void removeCacheStatement(String handle) throws SQLException
  {
    if (_pool.isStmtCacheEnabled())
      _stmts.remove(handle);
    else
      throw new BasisSQLException("BAJ.0001.0002","com.wm.app.jdbc.resources.JDBCMgrExcpMsgs",
                                  new String[]{_pool.getPoolName()});
  }

  public synchronized Statement getCacheStatement(String handle) throws SQLException 
  {
    // Returns null for a handle that was never cached or has been removed.
    if (_pool.isStmtCacheEnabled())
      return (Statement) _stmts.get(handle);
    else
      throw new BasisSQLException("BAJ.0001.0002","com.wm.app.jdbc.resources.JDBCMgrExcpMsgs",
                                  new String[]{_pool.getPoolName()});
  }

  public synchronized Statement createStatement()  throws SQLException 
  {
    return _connection.createStatement();
  }

  public synchronized PreparedStatement prepareStatement(String sql) 
         throws SQLException
  {
    return _connection.prepareStatement(sql);
  }

  public synchronized CallableStatement prepareCall(String sql) 
         throws SQLException
  {
    return _connection.prepareCall(sql);
  }

  public synchronized String nativeSQL(String sql) throws SQLException 
  {
    return _connection.nativeSQL(sql);
  }

  public synchronized void setAutoCommit(boolean autoCommit) 
                            throws SQLException
  {
      // Changes only this connection and is not reset on release, so a released connection keeps
      // the mode and getAvailConnection can match later requests against it.
      _connection.setAutoCommit(autoCommit);
  }

  public synchronized boolean getAutoCommit() throws SQLException
  {
    return _connection.getAutoCommit();
  }

  public synchronized boolean isClosed() throws SQLException
  {
    return _connection.isClosed();
  }

  public synchronized DatabaseMetaData getMetaData() throws SQLException
  {
    return _connection.getMetaData();
  }

  public synchronized void setReadOnly(boolean readOnly) throws SQLException
  {
    _connection.setReadOnly(readOnly);
  }

  public synchronized boolean isReadOnly() throws SQLException
  {
    return _connection.isReadOnly();
  }

  public synchronized void setCatalog(String catalog) throws SQLException
  {
    _connection.setCatalog(catalog);
  }

  public synchronized String getCatalog() throws SQLException
  {
    return _connection.getCatalog();
  }

  public synchronized void setTransactionIsolation(int level) 
                           throws SQLException
  {
    _connection.setTransactionIsolation(level);
  }

  public synchronized int getTransactionIsolation() throws SQLException 
  {
    return _connection.getTransactionIsolation();
  }

  public synchronized SQLWarning getWarnings() throws SQLException 
  {
    return _connection.getWarnings();
  }

  public synchronized Statement createStatement(int resultSetType, 
                                                int resultSetConcurrency)
                                                throws SQLException 
  {
    return _connection.createStatement(resultSetType, resultSetConcurrency);
  }

  public synchronized PreparedStatement prepareStatement(String sql, 
                                                         int resultSetType, 
                                                         int resultSetConcurrency)
                                                         throws SQLException
  {
    return _connection.prepareStatement(sql, resultSetType, resultSetConcurrency);
  }

  public synchronized CallableStatement prepareCall(String sql, 
                                                    int resultSetType, 
                                                    int resultSetConcurrency) 
                                                    throws SQLException
  {
    return _connection.prepareCall(sql, resultSetType, resultSetConcurrency);
  }

  public synchronized Map getTypeMap() throws SQLException
  {
    return _connection.getTypeMap();
  }

  public synchronized void setTypeMap(Map map) throws SQLException
  {
    _connection.setTypeMap(map);
  }

  public synchronized PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException {
    return _connection.prepareStatement(sql, columnNames);
  }

  public synchronized PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException {
    return _connection.prepareStatement(sql, columnIndexes);
  }

  public synchronized PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException {
    return _connection.prepareStatement(sql, autoGeneratedKeys);
  }

  public synchronized PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return _connection.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public synchronized Savepoint setSavepoint() throws SQLException {
    return _connection.setSavepoint();
  }

  public synchronized Savepoint setSavepoint(String name) throws SQLException {
    return _connection.setSavepoint(name);
  }

  public synchronized void releaseSavepoint(Savepoint savepoint) throws SQLException {
    _connection.releaseSavepoint(savepoint);
  }

  public synchronized Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return _connection.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    
  }

  public synchronized void rollback(Savepoint savepoint) throws SQLException {
    _connection.rollback(savepoint);
  }

  public synchronized void setHoldability(int holdability) throws SQLException {
    _connection.setHoldability(holdability);
  }

  public synchronized int getHoldability() throws SQLException {
    return _connection.getHoldability();
  }

  public synchronized CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException {
    return _connection.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
  }

  public synchronized Clob createClob() throws SQLException {
    return _connection.createClob();
  }

  public synchronized Blob createBlob() throws SQLException {
    return _connection.createBlob();
  }

  public synchronized NClob createNClob() throws SQLException {
    return _connection.createNClob();
  }

  public synchronized SQLXML createSQLXML() throws SQLException {
    return _connection.createSQLXML();
  }

  /**
   * Forwarded as is; the pool's release path checks health only through clearWarnings, not through
   * this method.
   */
  public synchronized boolean isValid(int timeout) throws SQLException {
    return _connection.isValid(timeout);
  }

  public synchronized void setClientInfo(String name, String value) throws SQLClientInfoException {
    _connection.setClientInfo(name, value);
  }

  public synchronized void setClientInfo(Properties properties) throws SQLClientInfoException {
    _connection.setClientInfo(properties);
  }

  public synchronized String getClientInfo(String name) throws SQLException {
    return _connection.getClientInfo(name);
  }

  public synchronized Properties getClientInfo() throws SQLException {
    return _connection.getClientInfo();
  }

  public synchronized Array createArrayOf(String typeName, Object[] elements) throws SQLException {
    return _connection.createArrayOf(typeName, elements);
  }

  public synchronized Struct createStruct(String typeName, Object[] attributes) throws SQLException {
    return _connection.createStruct(typeName, attributes);
  }

  public synchronized void setSchema(String schema) throws SQLException {
    _connection.setSchema(schema);
  }

  public synchronized String getSchema() throws SQLException {
    return _connection.getSchema();
  }

  public synchronized void abort(Executor executor) throws SQLException {
    _connection.abort(executor);
  }

  public synchronized void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException {
    _connection.setNetworkTimeout(executor, milliseconds);
  }

  public synchronized int getNetworkTimeout() throws SQLException {
    return _connection.getNetworkTimeout();
  }

  /**
   * Unwrapping and isWrapperFor both ask the wrapped connection, so they report on the driver's
   * classes, not on this wrapper.
   */
  public synchronized <T> T unwrap(Class<T> iface) throws SQLException {
    return _connection.unwrap(iface);
  }

  public synchronized boolean isWrapperFor(Class<?> iface) throws SQLException {
    return _connection.isWrapperFor(iface);
  }

}
