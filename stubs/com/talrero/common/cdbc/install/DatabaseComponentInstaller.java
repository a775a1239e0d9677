/*
 * Stand-in for the maker's database component installer. It knows the tables of the server's
 * two components, written from the SQL the server runs on them: "isinternal" (scheduled tasks,
 * guaranteed-delivery jobs and their locks, the data store, the client certificate map) and "crossreference" (ATC_XREF), in
 * their latest versions. CREATE makes a component's missing tables, MIGRATE brings a component
 * to the latest version (the tables are already in it, so only the catalog changes), and the
 * catalog (table COMPONENT_CATALOG, made on first use) tells what is installed in which version.
 * Statements are for Derby and the SQL databases that read standard DDL.
 */
package com.talrero.common.cdbc.install;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseComponentInstaller
{
    private static final String CATALOG = "COMPONENT_CATALOG";

    private static final Map<String, String> LATEST = new HashMap<String, String>();
    private static final Map<String, Map<String, String>> TABLES = new HashMap<String, Map<String, String>>();

    static {
        LATEST.put("isinternal", "26");
        LATEST.put("crossreference", "11");

        Map<String, String> is = new LinkedHashMap<String, String>();
        is.put("IS_USER_TASKS", "CREATE TABLE IS_USER_TASKS (UUID VARCHAR(64) NOT NULL PRIMARY KEY, "
                + "DESCRIPTION VARCHAR(2048), SERVICE VARCHAR(1024), TARGET VARCHAR(256), RUNASUSER VARCHAR(256), "
                + "RUNFROMEND INT, TASKTYPE INT, STARTTIME TIMESTAMP, ENDTIME TIMESTAMP, TIMEINTERVAL BIGINT, "
                + "MONTHMASK INT, DAYOFWEEKMASK INT, DAYOFMONTHMASK INT, HOURMASK INT, MINUTEMASK BIGINT, "
                + "STATE INT, RUNNINGON VARCHAR(256), UUIDREF VARCHAR(64), NEXTRUN TIMESTAMP, LATENESS BIGINT, "
                + "LATENESSACTION INT, LASTERROR VARCHAR(4000), LASTSTACKTRACE LONG VARCHAR, INPUTS BLOB, "
                + "INCLUDECLUSTERNODES VARCHAR(4000), INTERNALTASK CHAR(1))");
        String gd = " (TRANSACTION_ID VARCHAR(64) NOT NULL PRIMARY KEY, TRANSACTION_TTL BIGINT, "
                + "TRANSACTION_STATUS VARCHAR(16), DESTINATION_SERVER VARCHAR(256), DESTINATION_PORT INT, "
                + "DATA_VALUE BLOB, TRANSACTION_OWNER VARCHAR(256), REMOTE_JOB CHAR(1), REMOTE_TRAN_ID VARCHAR(64), "
                + "REMOTE_FOLLOW_ID VARCHAR(64), REMOTE_RETRY_LIMIT INT, REMOTE_RETRIES INT, "
                + "REMOTE_INTERFACE VARCHAR(512), REMOTE_SERVICE VARCHAR(512), REMOTE_ONE_WAY CHAR(1), "
                + "REMOTE_CTX BLOB, CTRL_INSERT_DT TIMESTAMP, CTRL_UPDATE_DT TIMESTAMP)";
        is.put("IS_GD_TRANSACTIONS_IN", "CREATE TABLE IS_GD_TRANSACTIONS_IN" + gd);
        is.put("IS_GD_TRANSACTIONS_OUT", "CREATE TABLE IS_GD_TRANSACTIONS_OUT" + gd);
        is.put("IS_GD_LOCKS", "CREATE TABLE IS_GD_LOCKS (TRANSACTION_ID VARCHAR(64) NOT NULL PRIMARY KEY, "
                + "LOCK_OWNER_HOST VARCHAR(256), LOCK_OWNER_PORT VARCHAR(16), LOCK_OWNER_INSTANCE VARCHAR(64), "
                + "SWEEPER_LOCK CHAR(1), CTRL_INSERT_DT TIMESTAMP)");
        is.put("IS_DATASTORE", "CREATE TABLE IS_DATASTORE (DATASTORE_ID BIGINT GENERATED ALWAYS AS IDENTITY "
                + "PRIMARY KEY, STORAGE_CONTEXT VARCHAR(255) NOT NULL, STORAGE_KEY VARCHAR(255) NOT NULL, VALUE BLOB, "
                + "CTRL_INSERT_DT TIMESTAMP, CTRL_UPDATE_DT TIMESTAMP, UNIQUE (STORAGE_CONTEXT, STORAGE_KEY))");
        is.put("IS_CERTIFICATE_MAP", "CREATE TABLE IS_CERTIFICATE_MAP (ISSUER_SERIAL_NUM VARCHAR(1024) NOT NULL, "
                + "CERT_USAGE INT NOT NULL, CERT_USER VARCHAR(256), CERT_SKI VARCHAR(64) FOR BIT DATA, "
                + "CERT_THUMBPRINT VARCHAR(64) FOR BIT DATA, CERT_BYTES BLOB, CERT_EXPIRATION TIMESTAMP, "
                + "CTRL_INSERT_DT TIMESTAMP, PRIMARY KEY (ISSUER_SERIAL_NUM, CERT_USAGE))");
        TABLES.put("isinternal", is);

        Map<String, String> xref = new LinkedHashMap<String, String>();
        xref.put("ATC_XREF", "CREATE TABLE ATC_XREF (APP_ID VARCHAR(128) NOT NULL, OBJ_NAME VARCHAR(128) NOT NULL, "
                + "NATIVE_ID VARCHAR(256) NOT NULL, CANONICAL_ID VARCHAR(256) NOT NULL, LATCH_CLOSED CHAR(1), "
                + "PRIMARY KEY (APP_ID, OBJ_NAME, NATIVE_ID, CANONICAL_ID))");
        TABLES.put("crossreference", xref);
    }

    public DatabaseComponentInstaller()
    {
    }

    /** Component name to its latest version. */
    public static Map<String, String> getComponentsLatest()
    {
        return new HashMap<String, String>(LATEST);
    }

    /** The versions a component of that database type can be migrated from. */
    public static List<String> getSupportedMigrations(String componentName, String dbType)
    {
        List<String> l = new ArrayList<String>();
        if (LATEST.containsKey(componentName))
            l.add(LATEST.get(componentName));
        return l;
    }

    /** The components installed in the database. */
    public List<Component> executeCatalog(DCIParams params) throws SQLException
    {
        List<Component> l = new ArrayList<Component>();
        Connection c = connect(params);
        try {
            ensureCatalog(c);
            Statement st = c.createStatement();
            ResultSet rs = st.executeQuery("SELECT COMPONENT_NAME, COMPONENT_VERSION FROM " + CATALOG);
            while (rs.next())
                l.add(new Component(rs.getString(1), rs.getString(2)));
            rs.close();
            st.close();
        } finally {
            c.close();
        }
        return l;
    }

    /** Runs the action (CREATE or MIGRATE) for the component. */
    public static void execute(DCIParams params) throws SQLException
    {
        String comp = params.getComponentName() == null ? "" : params.getComponentName().toLowerCase();
        Map<String, String> tables = TABLES.get(comp);
        if (tables == null)
            throw new SQLException("Unknown database component: " + params.getComponentName());
        String action = params.getActionName();
        Connection c = connect(params);
        try {
            ensureCatalog(c);
            if ("CREATE".equalsIgnoreCase(action)) {
                DatabaseMetaData md = c.getMetaData();
                Statement st = c.createStatement();
                for (Map.Entry<String, String> t : tables.entrySet()) {
                    ResultSet rs = md.getTables(null, null, t.getKey(), null);
                    boolean exists = rs.next();
                    rs.close();
                    if (!exists)
                        st.executeUpdate(t.getValue());
                }
                st.close();
            } else if (!"MIGRATE".equalsIgnoreCase(action)) {
                throw new SQLException("Unknown action: " + action);
            }
            record(c, comp, LATEST.get(comp));
        } finally {
            c.close();
        }
    }

    private static Connection connect(DCIParams params) throws SQLException
    {
        Connection c = DriverManager.getConnection(params.getJdbcURL(), params.getUserName(), params.getPassword());
        c.setAutoCommit(true);
        return c;
    }

    private static void ensureCatalog(Connection c) throws SQLException
    {
        ResultSet rs = c.getMetaData().getTables(null, null, CATALOG, null);
        boolean exists = rs.next();
        rs.close();
        if (!exists) {
            Statement st = c.createStatement();
            st.executeUpdate("CREATE TABLE " + CATALOG + " (COMPONENT_NAME VARCHAR(64) NOT NULL PRIMARY KEY, "
                    + "COMPONENT_VERSION VARCHAR(16))");
            st.close();
        }
    }

    private static void record(Connection c, String comp, String version) throws SQLException
    {
        PreparedStatement up = c.prepareStatement("UPDATE " + CATALOG + " SET COMPONENT_VERSION=? WHERE COMPONENT_NAME=?");
        up.setString(1, version);
        up.setString(2, comp);
        int n = up.executeUpdate();
        up.close();
        if (n == 0) {
            PreparedStatement in = c.prepareStatement("INSERT INTO " + CATALOG + " (COMPONENT_NAME, COMPONENT_VERSION) VALUES (?, ?)");
            in.setString(1, comp);
            in.setString(2, version);
            in.executeUpdate();
            in.close();
        }
    }
}
