/*
 * Declares the administration contract for three kinds of definitions: functions, connection pools
 * and drivers. Each kind has a create method, add, update and delete methods, and lookups by alias
 * or of all entries. Two association pairs link a function to a pool and a pool to a driver, and
 * can remove or query those links. The lookups and changes all declare SQLException, as do commit
 * and rollback. The create methods and the password-manager accessors declare no exception.
 */
package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.passman.PasswordManager;

import java.sql.SQLException;

/**
 * Keeps the driver, pool and function alias definitions, and which function uses which pool and which pool which driver, in the repository.
 */
public interface IJDBCConnPoolAdmin
{
    /**
     * Sets the PasswordManager that the admin object holds; getPasswordManager gives it back.
     */
    public void setPasswordManager(PasswordManager inPwMgr);

    public PasswordManager getPasswordManager();

    public String[] getAllFunctionAliases() throws SQLException;

    public String[] getAllDriverAliases() throws SQLException;

    /**
     * Pool aliases come back as IData, while function and driver aliases come back as String
     * arrays.
     */
    public IData getAllConnPoolAliases() throws SQLException;

    /**
     * Takes both ends of the link, the function and the pool, rather than an alias.
     */
    public void removeConnPoolAssociation(IJDBCFunctionConfig fconfig, IJDBCConnPoolConfig pconfig) throws SQLException;

    public void removeDriverAssociation(IJDBCConnPoolConfig pconfig, IJDBCDriverConfig dconfig) throws SQLException;

    public String[] getAssocFunctionAliases(IJDBCConnPoolConfig pconfig) throws SQLException;

    /**
     * Returns IData, like getAllConnPoolAliases, where getAssocFunctionAliases returns a String
     * array.
     */
    public IData getAssocConnPoolAliases(IJDBCDriverConfig dconfig) throws SQLException;

    public boolean hasFunctionAssociated(IJDBCConnPoolConfig pconfig) throws SQLException;

    public boolean hasConnPoolAssociated(IJDBCDriverConfig dconfig) throws SQLException;

    /**
     * Declares no SQLException, unlike addFunctionConfig, which takes an object of the type this
     * returns.
     */
    public IJDBCFunctionConfig createFunctionConfig();

    public void addFunctionConfig(IJDBCFunctionConfig config) throws SQLException;

    public void deleteFunctionConfig(IJDBCFunctionConfig config) throws SQLException;

    public void updateFunctionConfig(IJDBCFunctionConfig config) throws SQLException;

    public IJDBCConnPoolConfig createConnPoolConfig();

    public void addConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;

    /**
     * Declared apart from deleteConnPoolConfig, and takes the same argument type.
     */
    public void deleteConnPoolConfigVersion(IJDBCConnPoolConfig config) throws SQLException;

    public void deleteConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;

    public void updateConnPoolConfig(IJDBCConnPoolConfig config) throws SQLException;

    public IJDBCDriverConfig createDriverConfig();

    public void addDriverConfig(IJDBCDriverConfig config) throws SQLException;

    public void deleteDriverConfig(IJDBCDriverConfig config) throws SQLException;

    public void updateDriverConfig(IJDBCDriverConfig config) throws SQLException;

    /**
     * The function side comes first and the pool second, which mirrors removeConnPoolAssociation.
     */
    public void associateFunction(IJDBCFunctionConfig fcfg, IJDBCConnPoolConfig config) throws SQLException;

    public void associateConnPool(IJDBCConnPoolConfig pcfg, IJDBCDriverConfig config) throws SQLException;

    /**
     * Declared apart from the add, update and delete methods, and like them throws SQLException.
     */
    public void commit() throws SQLException;

    public void rollback() throws SQLException;

    public IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException;

    public IJDBCFunctionConfig[] getAllFunctionConfig() throws SQLException;

    public IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException;

    public IJDBCConnPoolConfig[] getAllConnPoolConfig() throws SQLException;

    public IJDBCDriverConfig getDriverConfig(String alias) throws SQLException;

    public IJDBCDriverConfig[] getAllDriverConfig() throws SQLException;
}
