package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

/**
 * XRef Repository Migrator. This class migrates the old XRef repository data into
 * the ATC_XREF database table.
 *
 */
public class XRefMigrator extends RepoV2MigrationBase implements IRepoMigrator
{
    /*
    -------------------------
    --- Private constants ---
    -------------------------
    */
    private static final String JDBC_ALIAS = "Xref";
    /**
     * The Xref alias holds ATC_XREF, and the repository contexts start with WmXref.
     */
    private static final String TABLE_NAME = "ATC_XREF";
    private static final String BASE_CTX = "WmXref";

    /**
     * The index of the object id in the parsed context id array.
     */
    private static final int OBJ_ID = 0;

    /**
     * The index of the application id in the parsed context id array.
     */
    private static final int APP_ID = 1;

    /**
     * SQL statement to insert data into the ATC_XREF database table.
     */
    private static final String SQL_STMT =
        "INSERT INTO " + TABLE_NAME + "(app_id, obj_name, native_id, canonical_id, latch_closed) " +
        "VALUES(?,?,?,?,?)";

    /*
    ----------------------------
    --- Private static fields  ---
    ---------------------------
    */
    private static Connection _conn = null;
    private static PreparedStatement _stmt = null;

    /*
    -----------------------
    --- Public methods  ---
    -----------------------
    */

    /**
    * Get the JDBC connection alias that will be used to create the JDBC
    * connections where the repository data will be inserted into the
    * database.
    * @return JDBC connection alias
    */
    @Override
    public String getJDBCAlias()
    {
        return JDBC_ALIAS;
    }

    /**
    * Migrate the XRef repository data to the ATC_XREF database table.
    *
    * @param data [i] - contains driver-specific migration data
    */
    public void migrate(IData data) throws Exception
    {
        init();

        try
        {
            JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(getJDBCAlias());
            _conn = connMgr.getConnection();

            _stmt = _conn.prepareStatement(SQL_STMT);

            scanRepository(BASE_CTX + "*", this);

        }
        finally
        {
            if (_stmt != null)
            {
                _stmt.close();
            }

            if (_conn != null)
            {
                _conn.close();
            }
        }
    }

    /**
    * Migrate a single repository item to the ATC_XREF database table.
    *
    * @param ctx [i] - the full context name of the repository item to
    * be migrated
    *
    * @param key [i] - the key of the repository item to be migrated
    *
    * @param value [i] - the value of the repository item to be migrated
    */
    public void migrateItem(String ctx, String key, IData value)
    {
        // An item without a key cannot be migrated.
        if (key == null)
        {
            MigrationUtil.recordError("NullKey", new Object[]{ctx, key});
            return;
        }

        // Parse the context name, which includes the application and
        // object IDs.
        String[] ids = parseXrefContext(ctx);
        // The context is expected as base/objectId/applicationId; with fewer parts these entries
        // are null.
        String appId = ids[APP_ID];

        String objId = ids[OBJ_ID];
        // One trailing backslash is dropped from the object ID.
        if (objId.endsWith("\\"))
        {
            objId = objId.substring(0, objId.length() - 1);
        }

        // Get the native key and canonical key.
        IDataCursor cur = value.getCursor();
        String natKey = null;
        if (cur.first("NATIVE_KEY"))
        {
            // The values are cast directly, so a non-string value throws ClassCastException, which
            // is not caught here.
            natKey = (String)cur.getValue();
        }

        String canKey = null;
        if (cur.first("CANONICAL_KEY"))
        {
            canKey = (String)cur.getValue();
        }

        String latchKey = null;

        // An entry with only a canonical key is skipped silently, with no error recorded.
        if (natKey == null && canKey != null)
        {
            // Entries that have only a canonical key are skipped.
            return;
        }

        if (natKey != null && canKey == null)
        {
            // Only the native key is present: the item key is used as the
            // canonical key and the latch key is read from the item.
            canKey = key;
            if (cur.first("LATCH_KEY"))
            {
                latchKey = (String)cur.getValue();
            }
        }
        else if (natKey == null || canKey == null)
        {
            // Neither key is present.
            MigrationUtil.recordError(
                "NatAndCanMissing", new Object[]{ctx, key});
            return;
        }

        // If the latch key is null, set it to the default value.
        if (latchKey == null)
        {
            latchKey = "N";
        }

        try
        {
            _stmt.clearParameters();
            _stmt.setString(1, appId);        // app_id
            _stmt.setString(2, objId);        // obj_name
            _stmt.setString(3, natKey);       // native_id
            _stmt.setString(4, canKey);       // canonical_id
            _stmt.setString(5, latchKey);     // latch_closed
            _stmt.executeUpdate();

            MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                                                      TABLE_NAME + " : " + natKey + " -> " + canKey,
                                                      MigrationUtil.formatMessage(
                                                          "InsertSucceeded", new Object[]{TABLE_NAME, JDBC_ALIAS, natKey + " -> " + canKey}));
            MigrationApp.addMigrationEvent(event);
            MigrationUtil.recordMessage(
                "InsertSucceeded", new Object[]{TABLE_NAME, JDBC_ALIAS, natKey + " -> " + canKey});
        }
        catch (SQLException e)
        {
            MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                                                      TABLE_NAME,
                                                      MigrationUtil.formatMessage("InsertFailed",
                                                                                  new Object[]{ctx, key, TABLE_NAME, e.getLocalizedMessage()}),
                                                                                  false, e.getLocalizedMessage(), e);
            MigrationApp.addMigrationEvent(event);
            MigrationUtil.recordError("InsertFailed", new Object[]{ctx, key,
                                      TABLE_NAME, e.getLocalizedMessage()}, e);

            // Determine whether or not to continue processing migration on error of insert statement
            boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
            // Returning here only ends this item; stopping the scan is left to the caller.
            if (!continueOnError)
                return;
        }
    }

    /*
    ------------------------
    --- Private methods  ---
    ------------------------
    */
    /**
    * Parse the repository context name and return an array of strings
    * that contain the object and application IDs of the context name.
    * @param ctx [i] - the name of the context to be parsed
    * @return Array containing the object ID and the application ID
    * of the context name that was passed in.
    */
    private String[] parseXrefContext(String ctx)
    {
        // Slot 0 holds the second path segment (object ID) and slot 1 the third (application ID);
        // example: WmXref/Order/SAP gives {Order, SAP}.
        String[] ids = new String[2];

        // Empty segments are dropped by StringTokenizer, so a doubled slash does not shift the
        // positions.
        StringTokenizer st = new StringTokenizer(ctx, "/");

        int count = 0;
        while (st.hasMoreTokens())
        {
            String token = st.nextToken();
            if (count == 0)
            {
                // The first token is the base context name and is skipped.
            }
            else if (count == 1)
            {
                ids[OBJ_ID] = token;
            }
            else if (count == 2)
            {
                ids[APP_ID] = token;
            }
            else // count > 2
            {
                break;
            }

            count++;
        }

        return ids;
    }
}
