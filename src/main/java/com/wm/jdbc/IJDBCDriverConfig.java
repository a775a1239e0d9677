package com.wm.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataPortable;

/**
 * The definition of a JDBC driver: its alias, class and description.
 */
public interface IJDBCDriverConfig extends IDataPortable
{
    public void setFromData(IData data);

    public IData getAsData();

    /**
     * The driver's alias, the name pool definitions give to setDriverAlias.
     */
    public String getName();

    public void setName(String name);

    public String getDriverClass();

    public void setDriverClass(String c);

    public int getMaxConn();

    public void setMaxConn(int m);

    public String getDescription();

    public void setDescription(String desc);
}
