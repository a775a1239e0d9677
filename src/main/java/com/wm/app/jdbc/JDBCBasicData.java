package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.util.data.MemData;

/**
 * The IData kind the JDBC pool configurations are written in.
 */
public class JDBCBasicData extends MemData
{
    /**
     * A fixed id, so serialized forms stay readable after the class is recompiled.
     */
    private static final long serialVersionUID = 1L;

    public JDBCBasicData()
    {
        super();
    }

    public static IData create()
    {
        return new JDBCBasicData();
    }

    /**
     * Returns this class rather than MemData wherever a new instance of the same kind is asked
     * for.
     */
    public MemData newInstance()
    {
        return new JDBCBasicData();
    }
}
