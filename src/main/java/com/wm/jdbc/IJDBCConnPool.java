package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A pool of connections to one database: connections are handed out (waiting up to a time when all are in use) and given back, broken ones are taken out, and each connection may keep a cache of statements.
 */
public interface IJDBCConnPool
{
    public void start();

    public void stop();

    public String getPoolName();

    public String getUserid();

    public boolean isAutoCommit();

    public boolean isStmtCacheEnabled();

    public int getIsolationLevel();

    public boolean isIsolationLevelSet();

    public String getPassword();

    public int getMaxConnections();

    public void setMaxConnections(int m);

    public void setMinConnections(int m);

    public int getMinConnections();

    public int getIdleTimeout();

    public String getDriverClass();

    public String getUrl();

    public int size();

    public int avail();

    public void setIdleTimeout(int t);

    /**
     * Each connection handed out goes back through releaseConnection, or removeConnection when
     * broken, so the pool keeps its count.
     */
    public Connection getConnection() throws SQLException;

    /**
     * time bounds the wait when every connection is in use.
     */
    public Connection getConnection(int time) throws SQLException;

    public Connection getConnection(int time, Boolean autoCommit) throws SQLException;

    public void releaseConnection(Connection conn) throws SQLException;

    public void removeConnection(Connection conn) throws SQLException;

    public void close() throws SQLException;

    public void close(boolean reinit) throws SQLException;

    public void close(boolean reinit, boolean test) throws SQLException;

    /**
     * Statements are cached by handle within one connection, so one handle may name different
     * statements on different connections.
     */
    public void addCacheStatement(String handle, Connection conn, Statement stmt) throws SQLException;

    public void removeCacheStatement(String handle, Connection conn) throws SQLException;

    public Statement getCacheStatement(String handle, Connection conn) throws SQLException;

    public void reinitPool() throws SQLException;

    public int getDBVendor();
}
