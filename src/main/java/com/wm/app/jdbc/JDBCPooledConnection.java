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
    private IJDBCConnPool _pool;
    private Connection _conn;
    private boolean _closed = false;

    public JDBCPooledConnection(IJDBCConnPool pool) throws SQLException
    {
        _pool = pool;
        _conn = pool.getConnection();
    }

    private Connection conn() throws SQLException
    {
        if (_closed)
            throw new SQLException("Connection is closed");
        return _conn;
    }

    public synchronized void close() throws SQLException
    {
        if (!_closed)
        {
            _closed = true;
            _pool.releaseConnection(_conn);
        }
    }

    public synchronized boolean isClosed() throws SQLException
    {
        return _closed || _conn.isClosed();
    }

    public <T> T unwrap(Class<T> iface) throws SQLException
    {
        return conn().unwrap(iface);
    }

    public boolean isWrapperFor(Class<?> iface) throws SQLException
    {
        return conn().isWrapperFor(iface);
    }

    public void abort(java.util.concurrent.Executor a0) throws SQLException
    {
        conn().abort(a0);
    }

    public void clearWarnings() throws SQLException
    {
        conn().clearWarnings();
    }

    public void commit() throws SQLException
    {
        conn().commit();
    }

    public Array createArrayOf(String a0, Object[] a1) throws SQLException
    {
        return conn().createArrayOf(a0, a1);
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

    public Statement createStatement(int a0, int a1) throws SQLException
    {
        return conn().createStatement(a0, a1);
    }

    public Statement createStatement(int a0, int a1, int a2) throws SQLException
    {
        return conn().createStatement(a0, a1, a2);
    }

    public Statement createStatement() throws SQLException
    {
        return conn().createStatement();
    }

    public Struct createStruct(String a0, Object[] a1) throws SQLException
    {
        return conn().createStruct(a0, a1);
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

    public String getClientInfo(String a0) throws SQLException
    {
        return conn().getClientInfo(a0);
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

    public boolean isValid(int a0) throws SQLException
    {
        return conn().isValid(a0);
    }

    public String nativeSQL(String a0) throws SQLException
    {
        return conn().nativeSQL(a0);
    }

    public CallableStatement prepareCall(String a0) throws SQLException
    {
        return conn().prepareCall(a0);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2) throws SQLException
    {
        return conn().prepareCall(a0, a1, a2);
    }

    public CallableStatement prepareCall(String a0, int a1, int a2, int a3) throws SQLException
    {
        return conn().prepareCall(a0, a1, a2, a3);
    }

    public PreparedStatement prepareStatement(String a0, String[] a1) throws SQLException
    {
        return conn().prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int[] a1) throws SQLException
    {
        return conn().prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0, int a1) throws SQLException
    {
        return conn().prepareStatement(a0, a1);
    }

    public PreparedStatement prepareStatement(String a0) throws SQLException
    {
        return conn().prepareStatement(a0);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2, int a3) throws SQLException
    {
        return conn().prepareStatement(a0, a1, a2, a3);
    }

    public PreparedStatement prepareStatement(String a0, int a1, int a2) throws SQLException
    {
        return conn().prepareStatement(a0, a1, a2);
    }

    public void releaseSavepoint(Savepoint a0) throws SQLException
    {
        conn().releaseSavepoint(a0);
    }

    public void rollback() throws SQLException
    {
        conn().rollback();
    }

    public void rollback(Savepoint a0) throws SQLException
    {
        conn().rollback(a0);
    }

    public void setAutoCommit(boolean a0) throws SQLException
    {
        conn().setAutoCommit(a0);
    }

    public void setCatalog(String a0) throws SQLException
    {
        conn().setCatalog(a0);
    }

    public void setClientInfo(Properties a0) throws SQLClientInfoException
    {
        _conn.setClientInfo(a0);
    }

    public void setClientInfo(String a0, String a1) throws SQLClientInfoException
    {
        _conn.setClientInfo(a0, a1);
    }

    public void setHoldability(int a0) throws SQLException
    {
        conn().setHoldability(a0);
    }

    public void setNetworkTimeout(java.util.concurrent.Executor a0, int a1) throws SQLException
    {
        conn().setNetworkTimeout(a0, a1);
    }

    public void setReadOnly(boolean a0) throws SQLException
    {
        conn().setReadOnly(a0);
    }

    public Savepoint setSavepoint() throws SQLException
    {
        return conn().setSavepoint();
    }

    public Savepoint setSavepoint(String a0) throws SQLException
    {
        return conn().setSavepoint(a0);
    }

    public void setSchema(String a0) throws SQLException
    {
        conn().setSchema(a0);
    }

    public void setTransactionIsolation(int a0) throws SQLException
    {
        conn().setTransactionIsolation(a0);
    }

    public void setTypeMap(Map a0) throws SQLException
    {
        conn().setTypeMap(a0);
    }
}
