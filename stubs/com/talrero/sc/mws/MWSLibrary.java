// Stand-in for the maker's portal server library (its start and stop): takes the database
// connection settings the caller put in the com.talrero.sc.mws.db.* system properties, checks the
// database can be reached and makes the central directory's tables there when missing (see
// directory/impl/JdbcDirectorySession).
package com.talrero.sc.mws;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class MWSLibrary
{
    private static String url;
    private static String user;
    private static String password;
    private static boolean initialized;

    private static final String[][] TABLES = {
        { "DIR_PRINCIPAL", "CREATE TABLE DIR_PRINCIPAL (ID VARCHAR(64) NOT NULL PRIMARY KEY, DIRECTORY VARCHAR(64) NOT NULL, "
                           + "NAME VARCHAR(255) NOT NULL, DN VARCHAR(512), PTYPE INTEGER NOT NULL, PWHASH VARCHAR(128))" },
        { "DIR_MEMBER", "CREATE TABLE DIR_MEMBER (MEMBER_ID VARCHAR(64) NOT NULL, CONTAINER_ID VARCHAR(64) NOT NULL)" },
        { "DIR_CERT", "CREATE TABLE DIR_CERT (ID VARCHAR(64) NOT NULL PRIMARY KEY, PRINCIPAL_ID VARCHAR(64) NOT NULL, "
                      + "USAGE_NAME VARCHAR(32), CERT_DATA VARCHAR(8000) NOT NULL)" },
    };

    public static synchronized void init() throws Exception
    {
        String driver = System.getProperty("com.talrero.sc.mws.db.driver");
        url = System.getProperty("com.talrero.sc.mws.db.url");
        user = System.getProperty("com.talrero.sc.mws.db.user");
        password = System.getProperty("com.talrero.sc.mws.db.password");
        if (url == null)
            throw new SQLException("No database URL in com.talrero.sc.mws.db.url");
        if (driver != null && driver.length() > 0)
            Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
        Connection con = getConnection();
        try
        {
            DatabaseMetaData md = con.getMetaData();
            for (int i = 0; i < TABLES.length; i++)
            {
                if (!hasTable(md, TABLES[i][0]))
                {
                    Statement st = con.createStatement();
                    try
                    {
                        st.executeUpdate(TABLES[i][1]);
                    }
                    finally
                    {
                        st.close();
                    }
                }
            }
        }
        finally
        {
            con.close();
        }
        initialized = true;
    }

    private static boolean hasTable(DatabaseMetaData md, String name) throws SQLException
    {
        String[] forms = { name, name.toLowerCase() };
        for (int i = 0; i < forms.length; i++)
        {
            ResultSet rs = md.getTables(null, null, forms[i], null);
            try
            {
                if (rs.next())
                    return true;
            }
            finally
            {
                rs.close();
            }
        }
        return false;
    }

    public static synchronized boolean isInitialized()
    {
        return initialized;
    }

    public static Connection getConnection() throws SQLException
    {
        return DriverManager.getConnection(url, user, password);
    }

    public static synchronized void shutdown()
    {
        initialized = false;
    }
}
