/*
 * Declares a server-wide registry of pools, each named by a String alias. createConnPool builds a
 * pool from a driver, pool and function definition, with a flag to test it. Connections are
 * borrowed by alias, optionally with an int time argument. They are then handed back or removed,
 * and statements are cached per alias, handle and connection.
 */
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.Statement;

/**
 * The pools of the server, one per function alias: made from a driver, a pool and a function definition, and reached by the alias.
 */
public interface IJDBCConnPoolMgr
{
    public void createConnPool(IJDBCDriverConfig driverSetting, IJDBCConnPoolConfig poolSetting, IJDBCFunctionConfig functionSetting, boolean test) throws java.sql.SQLException;

    public void removeConnPool(String alias) throws java.sql.SQLException;

    public void removeAllConnPools() throws java.sql.SQLException;

    /**
     * start and stop declare no exception, unlike close and the reinit methods.
     */
    public void start();

    public void stop();

    /**
     * Declares the broad Exception, where the other lookups declare SQLException.
     */
    public IJDBCConnPool getConnPool(String alias) throws Exception;

    public Connection getConnection(String alias) throws java.sql.SQLException;

    public Connection getConnection(String alias, int time) throws java.sql.SQLException;

    public void releaseConnection(String alias, Connection conn) throws java.sql.SQLException;

    public void removeConnection(String alias, Connection conn) throws java.sql.SQLException;

    /**
     * The cache key has three parts (alias, handle and connection), so the same handle can name
     * different statements on different connections.
     */
    public void addCacheStatement(String alias, String handle, Connection conn, Statement stmt) throws java.sql.SQLException;

    public Statement getCacheStatement(String alias, String handle, Connection conn) throws java.sql.SQLException;

    public void removeCacheStatement(String alias, String handle, Connection conn) throws java.sql.SQLException;

    public void close() throws java.sql.SQLException;

    public void reinitAllPools() throws java.sql.SQLException;

    public void reinitPool(String alias) throws java.sql.SQLException;
}
