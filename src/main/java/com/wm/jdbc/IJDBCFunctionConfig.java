package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataPortable;

/**
 * The definition of a function alias: the pool it uses, its auto-commit, statement cache and isolation level.
 */
public interface IJDBCFunctionConfig extends IDataPortable
{
    public void setFromData(IData i_data);

    public IData getAsData();

    public void copy(IJDBCFunctionConfig fc);

    public String getName();

    /**
     * The function alias by which IJDBCConnPoolMgr reaches this function's pool.
     */
    public void setName(String alias);

    /**
     * The alias of the pool definition this function uses.
     */
    public String getConnPoolAlias();

    public void setConnPoolAlias(String alias);

    public void setAutoCommit(boolean flag);

    public boolean isAutoCommit();

    public void setStmtCache(boolean flag);

    public boolean isStmtCacheEnabled();

    public int getIsolationLevel();

    public void setIsolationLevel(int level);

    public String getDescription();

    public void setDescription(String desc);
}
