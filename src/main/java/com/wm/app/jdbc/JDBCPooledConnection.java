/*
 * Wraps one connection borrowed from an IJDBCConnPool and passes JDBC calls through to it. The
 * constructor takes the connection from the pool. close hands it back with releaseConnection and
 * marks this wrapper closed, after which every call made through conn() throws. The borrowed
 * connection itself is never closed by this class, so it stays open for the pool.
 */
package com.wm.app.jdbc;

import com.wm.jdbc.IJDBCConnPool;

import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.NClob;
import java.sql.PreparedStatement;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.util.Map;
import java.util.Properties;

/**
 * A connection taken from a pool for a data source user: every call goes to the pooled connection,
 * and close gives it back to the pool instead of closing it.
 */
public class JDBCPooledConnection implements Connection
{
    /**
     * The pool the connection came from, and the pool it goes back to on close.
     */
    private IJDBCConnPool _pool;
    /**
     * The borrowed connection, set once in the constructor and never cleared.
     */
    private Connection _conn;
    /**
     * Set by the first close and never reset, so a wrapper lends out its connection only once.
     */
    private boolean _closed = false;

    public JDBCPooledConnection(IJDBCConnPool pool) throws SQLException
    {
        _pool = pool;
        // If the pool fails to supply a connection, its exception leaves the constructor, so no
        // wrapper exists without a connection.
        _conn = pool.getConnection();
    }

    private Connection conn() throws SQLException
    {
        // Almost every delegating method goes through here, so a call made after close fails with
        // this message instead of reaching a connection that is back in the pool.
        if (_closed)
            throw new SQLException("Connection is closed");
        return _conn;
    }

    public synchronized void close() throws SQLException
    {
        // Only the first close releases the connection; later calls do nothing, so the connection
        // is never given back twice.
        if (!_closed)
        {
            // The flag is set before the release, so even if releaseConnection throws, this
            // wrapper still counts as closed.
            _closed = true;
            _pool.releaseConnection(_conn);
        }
    }

    public synchronized boolean isClosed() throws SQLException
    {
        // Reports closed either after close, or when the underlying connection has closed on its
        // own.
        return _closed || _conn.isClosed();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        // Unwrapping works on the pooled connection, so a caller can reach the driver's own types
        // through it.
        return conn().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return conn().isWrapperFor(iface);
    }

    public void abort(java.util.concurrent.Executor executor) throws SQLException
    {
        // abort goes to the pooled connection itself, not to the pool.
        conn().abort(executor);
    }

    public void clearWarnings() throws SQLException
    {
        conn().clearWarnings();
    }

    public void commit() throws SQLException
    {
        // commit and rollback act on the pooled connection's current transaction.
        conn().commit();
    }

    public Array createArrayOf(String typeName, Object[] elements) throws SQLException
    {
        return conn().createArrayOf(typeName, elements);
    }

    public Blob createBlob() throws SQLException
    {
        return conn().createBlob();
    }

    public Clob createClob() throws SQLException
    {
        return conn().createClob();
    }

    public NClob createNClob() throws SQLException
    {
        return conn().createNClob();
    }

    public SQLXML createSQLXML() throws SQLException
    {
        return conn().createSQLXML();
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return conn().createStatement(resultSetType, resultSetConcurrency);
    }

    public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return conn().createStatement(resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public Statement createStatement() throws SQLException
    {
        return conn().createStatement();
    }

    public Struct createStruct(String typeName, Object[] attributes) throws SQLException
    {
        return conn().createStruct(typeName, attributes);
    }

    public boolean getAutoCommit() throws SQLException
    {
        return conn().getAutoCommit();
    }

    public String getCatalog() throws SQLException
    {
        return conn().getCatalog();
    }

    public Properties getClientInfo() throws SQLException
    {
        return conn().getClientInfo();
    }

    public String getClientInfo(String name) throws SQLException
    {
        return conn().getClientInfo(name);
    }

    public int getHoldability() throws SQLException
    {
        return conn().getHoldability();
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        return conn().getMetaData();
    }

    public int getNetworkTimeout() throws SQLException
    {
        return conn().getNetworkTimeout();
    }

    public String getSchema() throws SQLException
    {
        return conn().getSchema();
    }

    public int getTransactionIsolation() throws SQLException
    {
        return conn().getTransactionIsolation();
    }

    public Map getTypeMap() throws SQLException
    {
        return conn().getTypeMap();
    }

    public SQLWarning getWarnings() throws SQLException
    {
        return conn().getWarnings();
    }

    public boolean isReadOnly() throws SQLException
    {
        return conn().isReadOnly();
    }

    public boolean isValid(int timeout) throws SQLException
    {
        return conn().isValid(timeout);
    }

    public String nativeSQL(String sql) throws SQLException
    {
        return conn().nativeSQL(sql);
    }

    public CallableStatement prepareCall(String sql) throws SQLException
    {
        return conn().prepareCall(sql);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return conn().prepareCall(sql, resultSetType, resultSetConcurrency);
    }

    public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return conn().prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
    {
        return conn().prepareStatement(sql, columnNames);
    }

    public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
    {
        return conn().prepareStatement(sql, columnIndexes);
    }

    public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
    {
        return conn().prepareStatement(sql, autoGeneratedKeys);
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        return conn().prepareStatement(sql);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
    {
        return conn().prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability);
    }

    public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
    {
        return conn().prepareStatement(sql, resultSetType, resultSetConcurrency);
    }

    public void releaseSavepoint(Savepoint savepoint) throws SQLException
    {
        conn().releaseSavepoint(savepoint);
    }

    public void rollback() throws SQLException
    {
        conn().rollback();
    }

    public void rollback(Savepoint savepoint) throws SQLException
    {
        conn().rollback(savepoint);
    }

    public void setAutoCommit(boolean autoCommit) throws SQLException
    {
        // Session settings such as auto-commit, catalog, isolation and read-only are changed on
        // the pooled connection itself, and this class's close does not restore them.
        conn().setAutoCommit(autoCommit);
    }

    public void setCatalog(String catalog) throws SQLException
    {
        conn().setCatalog(catalog);
    }

    public void setClientInfo(Properties properties) throws SQLClientInfoException
    {
        // This signature may throw only SQLClientInfoException, so it calls _conn directly instead
        // of conn(), whose SQLException it could not declare.
        _conn.setClientInfo(properties);
    }

    public void setClientInfo(String name, String value) throws SQLClientInfoException
    {
        _conn.setClientInfo(name, value);
    }

    public void setHoldability(int holdability) throws SQLException
    {
        conn().setHoldability(holdability);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor executor, int milliseconds) throws SQLException
    {
        conn().setNetworkTimeout(executor, milliseconds);
    }

    public void setReadOnly(boolean readOnly) throws SQLException
    {
        conn().setReadOnly(readOnly);
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return conn().setSavepoint();
    }

    public Savepoint setSavepoint(String name) throws SQLException
    {
        return conn().setSavepoint(name);
    }

    public void setSchema(String schema) throws SQLException
    {
        conn().setSchema(schema);
    }

    public void setTransactionIsolation(int level) throws SQLException
    {
        conn().setTransactionIsolation(level);
    }

    public void setTypeMap(Map map) throws SQLException
    {
        // Like the other setters, this changes the pooled connection itself rather than any state
        // kept in the wrapper.
        conn().setTypeMap(map);
    }
}
