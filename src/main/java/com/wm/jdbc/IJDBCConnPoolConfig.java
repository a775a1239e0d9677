/*
 * Declares a pool definition as getter and setter pairs that can also be loaded from IData with
 * setFromData and written out with getAsData. Through IDataPortable it can be carried as portable
 * data. A PasswordManager can be set on it.
 */
package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.passman.PasswordManager;

/**
 * The definition of a connection pool: its alias, URL, user and password, sizes, idle time-out and driver alias.
 */
public interface IJDBCConnPoolConfig extends IDataPortable
{
    public void setPasswordManager(PasswordManager pwMgr);

    public PasswordManager getPasswordManager();

    public void setFromData(IData data);

    public IData getAsData();

    public String getName();

    public void setName(String name);

    public String getURL();

    public void setURL(String url);

    public String getUserid();

    public void setUserid(String name);

    /**
     * Sits beside getPassword; setPassword takes only the plain string.
     */
    public String getPasswordHandle();

    public String getPassword();

    public void setPassword(String pswd);

    public int getMinConn();

    public void setMinConn(int min);

    public int getMaxConn();

    public void setMaxConn(int max);

    public int getIdleTimeout();

    public void setIdleTimeout(int ms);

    public String getDriverAlias();

    public void setDriverAlias(String alias);

    public String getDescription();

    public void setDescription(String desc);
}
