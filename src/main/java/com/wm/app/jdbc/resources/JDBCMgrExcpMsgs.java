package com.wm.app.jdbc.resources;

import java.util.ListResourceBundle;

/**
 * The messages of the JDBC pool manager and its administration. Their parameters are numbered from
 * {2} ({0} is the message id).
 */
public class JDBCMgrExcpMsgs extends ListResourceBundle
{
    public Object[][] getContents()
    {
        // Returns the table itself.
        return contents;
    }

    /**
     * Parameters start at {2}. For example, BAJ.0001.0003 with {2}="Pool" and {3}="x" reads "Pool
     * x already exists".
     */
    static final Object[][] contents = {
        { "BAJ.0001.0001", "No connection pool has the alias {2}" },
        { "BAJ.0001.0002", "Statement caching is not enabled for connection pool {2}" },
        { "BAJ.0001.0003", "{2} {3} already exists" },
        { "BAJ.0001.0004", "{2} {3} does not exist" },
        { "BAJ.0001.0005", "{2} {3} is already associated with {4} {5}" },
        { "BAJ.0001.0006", "Invalid connection pool alias \"{2}\": an alias may be neither null nor empty" },
    };
}
