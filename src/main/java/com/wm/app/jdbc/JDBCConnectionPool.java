package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.BasisSQLException;
import com.wm.util.sync.LatchedSemaphore;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

/*
** JDBCConnectionPool
**
*/
public class JDBCConnectionPool implements IJDBCConnPool, Serializable {
  /*
  ** Members
  */
  private JDBCConnPoolMgr _poolMgr = null;

  private JDBCDriverConfig _driverCfg = null;
  private JDBCConnPoolConfig _poolCfg = null;
  private JDBCFunctionConfig _funcCfg = null;

  private int _availConns = 0;
  private Vector _connections = new Vector();
  private Vector _expiredConnections = new Vector();

  private LatchedSemaphore _latch = new LatchedSemaphore();
  private LatchedSemaphore _state = new LatchedSemaphore();

  private int _dbVendor = -1;
  private static final long serialVersionUID = 1L;

  public JDBCConnectionPool(JDBCDriverConfig driverCfg,
                            JDBCConnPoolConfig poolCfg,
                            JDBCFunctionConfig funcCfg,
                            JDBCConnPoolMgr poolMgr)
    throws SQLException
  {
    _poolMgr = poolMgr;
    _driverCfg = driverCfg;
    _poolCfg =  poolCfg;
    _funcCfg = funcCfg;

    _driverCfg.loadDriver();

    /*
     * Open the minimum number of connections up front,
     * except for the CentralUsers pool
     */
    if ( !"CentralUsers".equals(funcCfg.getName()) &&
                   poolCfg.getMinConn() > 0 ) {
      for( int i=0; i<_poolCfg.getMinConn(); i++ )
        _connections.addElement(new JDBCConnection(this));

      _availConns = _poolCfg.getMinConn();
    }

    // The pool starts stopped, and checkState blocks callers until start() is called.
    stop(); // default is stop
  }

  /*
  ** Check necessary states
  */
  private void checkState() {
    // This blocks until the pool is started; an exception from the wait is swallowed, and the
    // caller goes on.
    try {
      _state.semWait();
    }
    catch ( Exception e ) {
    }
  }

  /*
  ** start
  */
  public void start() {
    _state.semPost();
  }

  /*
  ** stop
  */
  public void stop() {
    _state.semReset();
  }

  /*
  ** Methods
  */
  public String getPoolName() {
    return _poolCfg.getName();
  }

  public String getUserid() {
    return _poolCfg.getUserid();
  }

  public boolean isAutoCommit() {
    return _funcCfg.isAutoCommit();
  }

  public boolean isStmtCacheEnabled() {  
    return _funcCfg.isStmtCacheEnabled();
  }

  public int getIsolationLevel() {
    return _funcCfg.getIsolationLevel();
  }

  public boolean isIsolationLevelSet() {
    return (_funcCfg.getIsolationLevel() != -1) ? true : false;
  }


  public String getPassword() {
    return _poolCfg.getPassword();
  }

  public int getMaxConnections() {
    return _poolCfg.getMaxConn();
  }

  public void setMaxConnections(int m) {
    _poolCfg.setMaxConn(m);
  }

  public void setMinConnections(int m) {
    _poolCfg.setMinConn(m);
  }

  public int getMinConnections() {
    return _poolCfg.getMinConn();
  }

  public int getIdleTimeout() {
    return _poolCfg.getIdleTimeout();
  }

  public String getDriverClass() {
    return _driverCfg.getDriverClass();
  }

  public String getUrl() {
    return _poolCfg.getURL();
  }

  public int size() {
    return _connections.size();
  }

  public int avail() {
    return _availConns;
  }

  public void setIdleTimeout(int t) {
    _poolCfg.setIdleTimeout(t);
  }

  public Connection getConnection() throws SQLException {
    return getConnection(0);
  }

  /*
  ** Get a available connection, or create a new one if no avaliable
  */
  public Connection getConnection(int time) throws SQLException {
	return getConnection(time, null);
  }
  
  public Connection getConnection(int time, Boolean autoCommit) throws SQLException {
    Connection conn = null;
    int waitTime = time;

    // Both manager checks run before the state wait, so they happen even while the pool is
    // stopped.
    _poolMgr.checkTimeoutMgr();
    _poolMgr.checkExpiredConnectionCloseMgr();
    checkState();

    for (;;) {
      if ((conn = getAvailConnection(autoCommit)) != null)
        return conn;

      try {
        // A time of 0 makes one wait and then a retry; a positive time also waits once and then,
        // if still empty, returns null on the next pass. A negative time returns null at once.
        if (waitTime >= 0) {
          _latch.semWait(waitTime);
          if (waitTime > 0) // retry for one time only
            waitTime =-1;
        }
        else // waitTime < 0: no waiting
          return conn; // never get one, null will be returned
      }
      catch (InterruptedException e) {
        throw new BasisSQLException(e);
      }
    }
  }

  /*
  ** Release a connecton from the pool
  */
  public void releaseConnection(Connection conn) {
    checkState();

    // dirty connections are dropped instead of returned to the pool
    if (((JDBCConnection)conn).isDirty())
    {
      removeConnection(conn);
      return;
    }

    synchronized (_connections) {
      if (_connections.contains(conn)) {
        // ignore duplicated release request
        if (((JDBCConnection)conn).isAvail())
          return;

        ((JDBCConnection)conn).setAvail();

        try {
          conn.clearWarnings();
        }
        /*
         *  A connection that fails here is dropped from the pool.
         */
        catch (SQLException e) {
          removeConnection(conn);
          _latch.semPost(); // in case getAvailConnection() waiting
          return;
        }
        _availConns++;
      }

      // The post runs even for a connection that no longer belongs to the pool, so waiting callers
      // get another try.
      _latch.semPost(); // in case getAvailConnection() waiting
    } // synchronized _connections
  }

  /*
  ** Remove the connection from the pool
  */
  public void removeConnection(Connection conn) {
    synchronized (_connections) {
      if (_connections.contains(conn)) {
        _connections.removeElement(conn);
      }

      // Removing a connection frees a slot under the maximum, so a waiting caller can create a new
      // one.
      _latch.semPost(); // in case getAvailConnection() waiting
    } // synchronized _connections

    try {
      // The close happens outside the lock, so a slow driver close does not block other pool
      // users.
      conn.close();
    }
    /*
     *  This close will throw an exception
     *  if the connection has an error which can be ignored.
     */
    catch (SQLException e) {
    }
  }

  /*
  ** Get an available connection in the pool or
  ** create a new one if no available connection and
  ** the pool size has not reached the max number.
  */
  private Connection getAvailConnection(Boolean autoCommit) throws SQLException
  {
    Connection entry = null;
	Connection candidateEntry = null;

    synchronized (_connections) {
      // The wait latch is reset while _connections is locked, so a release that follows can still
      // wake the waiter.
      if (_availConns == 0 && _connections.size() >= getMaxConnections()) {
        _latch.semReset(); // allow releaseConnection(), so next time can
        // be waked up in time
        return null;
      }

      if (_availConns == 0) {
        entry = new JDBCConnection(this);
        _connections.addElement(entry);

        ((JDBCConnection)entry).setInUse();
        return entry;
      }
      
      for ( int i = 0; i < _connections.size(); i++ ) {
        entry = (Connection)_connections.elementAt(i);

        if (((JDBCConnection)entry).isAvail()) {
        	candidateEntry = entry;
        	// if autoCommit is specified, try to find a connection in the pool using that mode
        	if(autoCommit==null || entry.getAutoCommit()==autoCommit || i >= _connections.size()-1) {
            ((JDBCConnection)entry).setInUse();

            if (_availConns > 0)
              _availConns--; // in case of zero-based

            return entry;
        	}
        }
      }
      
      // available connection found, but of opposite autocommit mode
      if(candidateEntry != null) {
        ((JDBCConnection)candidateEntry).setInUse();

        if (_availConns > 0)
          _availConns--; // in case of zero-based

        return candidateEntry;
      }

      _latch.semReset();
      return null;
    }
  }

  public void close() throws SQLException {
    close(false, false);
  }

  public void close(boolean reinit) throws SQLException {
    close(reinit, false);
  }

  // Closes the available connections and marks those in use as dirty.
  // When test is true the pool is left stopped and stays registered
  // with the pool manager.
  public void close(boolean reinit, boolean test) throws SQLException {
    synchronized (_connections) {
      // stop() makes later getConnection and releaseConnection calls block until start() is called
      // again.
      stop();  // no allow to get connection any more

      for (int i = 0; i < _connections.size(); i++) {
        Connection entry = (Connection)_connections.elementAt(i);
        if (((JDBCConnection)entry).isAvail()) {
          try {
            entry.close();
          }
          catch (SQLException e) {
          }
          if (_availConns > 0)
            _availConns--; // in case of zero-based
        }
        else
          ((JDBCConnection)entry).setDirtyConnection();
      }

      _connections.removeAllElements();

      // With test true, the pool stays stopped and registered; with reinit, it stays registered
      // and is started again.
      if (!test) {
        if (!reinit)
          _poolMgr.removeConnPool(_funcCfg.getName());

        start();
      }
    } // synchronized _connections
  }

  public synchronized void addCacheStatement(String handle, 
                              Connection conn, Statement stmt)
                              throws SQLException
  {
    ((JDBCConnection)conn).addCacheStatement(handle, stmt);
  }

  public synchronized void removeCacheStatement(String handle, 
                                                Connection conn)
                                                throws SQLException
  {
    ((JDBCConnection)conn).removeCacheStatement(handle);
  }

  public synchronized Statement getCacheStatement(String handle, 
                                                  Connection conn)
                                                  throws SQLException
  {
    return (((JDBCConnection)conn).getCacheStatement(handle));
  }

  /*
  ** Move the expired connections above the minimum pool size
  ** to the expired list.
  */
  public void checkExpiredConnection() {
    synchronized (_connections) {
      int min = getMinConnections();
      // Expiry only ever trims the pool down to the minimum size, and the size is checked again on
      // each pass as entries are removed.
      if (_connections.size() > min) {
        for (int i = 0; i < _connections.size(); i++) {
          if (_connections.size() > min) {
            JDBCConnection entry = (JDBCConnection)_connections.elementAt(i);
            if( entry.isExpired(getIdleTimeout()) ) {
              _connections.removeElementAt(i);
              // The index steps back after a removal so the element that shifted into this slot is
              // checked too.
              i--;
              if (_availConns > 0)
                _availConns--; // in case of zero-based
              // Expired entries are closed later in closeExpiredConnection, outside the
              // _connections lock.
              _expiredConnections.addElement(entry);
            }
          }
        }
      }
    }
  }

  /*
  ** Close the connections previously moved to the expired list.
  */
  public void closeExpiredConnection() {
    // The list is read without a lock, so it relies on being called from one thread at a time.
    for (int i = 0; i < _expiredConnections.size(); i++) {
      JDBCConnection entry = (JDBCConnection)_expiredConnections.elementAt(i);
      try {
        entry.close();
      }
      catch (SQLException e) {
      }
      _expiredConnections.removeElementAt(i);
      i--;
    }
  }

  public void reinitPool() throws SQLException {
    close(true);
  }

  public int getDBVendor() {
    return _dbVendor;
  }

  // vendor codes: 0 Derby, 1 Oracle, 2 Microsoft SQL Server, 3 DB2, 4 Sybase
  void setDBVendor() throws SQLException
  {
    String dbName = "";
    Connection conn = null;

    try
    {
      // This can block until the pool is started.
      conn = getConnection();

      if(conn != null) {
        dbName =  (conn.getMetaData().getDatabaseProductName()).toUpperCase();

        if(dbName.indexOf("ORACLE") >= 0)
           _dbVendor = 1;
        else if(dbName.indexOf("MICROSOFT SQL SERVER") >= 0)
           _dbVendor = 2;
        else if(dbName.indexOf("SQL SERVER")  >= 0
           || dbName.indexOf("ADAPTIVE SERVER")  >= 0 )
           _dbVendor = 4;
        else if(dbName.indexOf("DB2") >= 0)
           _dbVendor = 3;
        else if(dbName.indexOf("DERBY") >= 0)
           _dbVendor = 0;

      }
    } finally {
      if (conn != null)
        releaseConnection(conn);
    }
   }
} // JDBCConnectionPool
