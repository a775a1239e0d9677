package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * Moves join-trigger state and cached join messages from the old repository into IS_TRIGGER_STATE
 * and IS_TRIGGER_DOC. The connection and statements are static, so one migrate run at a time
 * shares them.
 */
public class TriggerJoinMigrator extends RepoV2MigrationBase implements IRepoMigrator {

    /*
    -------------------------
    --- Private constants ---
    -------------------------
    */
    private static final String JDBC_ALIAS = "ISInternal";
    /**
     * State and message contexts are scanned separately, and migrateItem tells them apart by
     * comparing normalized context names against these two values.
     */
    private static final String STATE_CTX = "SYSTEM/SERVER/JoinTriggerState";
    private static final String MSG_CTX = "SYSTEM/SERVER/JoinMessageCache";



    /*
    ----------------------------
    --- Private static           ---
    ---------------------------
    */

    private static Connection _conn = null;
    private static PreparedStatement _insertState = null;
    private static PreparedStatement _insertDoc = null;
    private static PreparedStatement _selectDoc = null;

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
    * Migrate the join trigger data from the old repository to the
    * new trigger join database tables.
    *
    * @param data [i] - contains driver-specific migration data
    */
    public void migrate(IData data) throws Exception
    {

        // init runs before the connection is opened, so any failure there leaves nothing to close.
        init();

        try
        {
            JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(getJDBCAlias());
            _conn = connMgr.getConnection();

            StringBuffer sql;

            sql = new StringBuffer();
            sql.append("INSERT INTO IS_TRIGGER_STATE ");
            sql.append("(TRIGGER_ID, TRIGGER_STATE, TRIGGER_NAME, TRIGGER_TIMESTAMP, ");
            sql.append("TRIGGER_TIMEOUT, TRIGGER_EXPIRE_TIME, TRIGGER_SERVER, ");
            sql.append("TRIGGER_VDOC_ID, TRIGGER_TYPE, TRIGGER_MSG_ID, CTRL_INSERT_DT) ");
            sql.append("VALUES(?,?,?,?,?,?,?,?,?,?,?)");
            _insertState = _conn.prepareStatement(sql.toString());

            sql = new StringBuffer();
            sql.append("INSERT INTO IS_TRIGGER_DOC ");
            sql.append("(TRIGGER_ID, TRIGGER_DOCUMENT, MSG_ID, CTRL_INSERT_DT) ");
            sql.append("VALUES(?,?,?,?)");
            _insertDoc = _conn.prepareStatement(sql.toString());

            sql = new StringBuffer();
            sql.append("SELECT COUNT(*) FROM IS_TRIGGER_DOC ");
            sql.append("WHERE MSG_ID=?");
            _selectDoc = _conn.prepareStatement(sql.toString());

            // States are scanned before messages; each scan calls back into migrateItem with this
            // object.
            scanRepository(STATE_CTX + "*", this);
            scanRepository(MSG_CTX + "*", this);
        }
        finally
        {
            // Only the connection is closed here; the three prepared statements are never closed
            // explicitly.
            if (_conn != null)
            {
                _conn.close();
            }
        }
    }

    /**
    * Migrate a single repository item to the IS_TRIGGER_STATE or
    * IS_TRIGGER_DOC database table.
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
        // All three names are normalized the same way, so an item's context only matches when it
        // equals one of the two constants.
        String normCtx = normalizeContextName(ctx);
        String normStateCtx = normalizeContextName(STATE_CTX);
        String normMsgCtx = normalizeContextName(MSG_CTX);

        if (normStateCtx.equals(normCtx))
        {
            try
            {
                // The message type is the first key that is not a known state field; it also names
                // the field holding the message ID.
                String msgType = getMsgType(value);
                insertTriggerState(key, msgType, Values.use(value));

                MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                                                        "IS_TRIGGER_STATE : " + ctx + " : " + key,

                MigrationUtil.formatMessage("InsertSucceeded", new Object[]{"IS_TRIGGER_STATE", ctx, key}));
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordMessage("InsertSucceeded", new Object[]{"IS_TRIGGER_STATE", ctx, key});
            }
            catch (SQLException e)
            {
                MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                                       "IS_TRIGGER_STATE",
                                       MigrationUtil.formatMessage("InsertFailed",
                                               new Object[]{ctx, key, "IS_TRIGGER_STATE", e.getLocalizedMessage()}),
                                               false, e.getLocalizedMessage(), e);
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError("InsertFailed", new Object[]{ctx, key,
                                          "IS_TRIGGER_STATE", e.getLocalizedMessage()}, e);

                // Determine whether or not to continue processing migration on error of insert statement
                boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                // The return ends only this item; continuing the scan is decided by the caller.
                if (!continueOnError)
                    return;
            }
        }
        else if (normMsgCtx.equals(normCtx))
        {
            // For a cached message the first key of the item is taken as the message type, so the
            // key order of the stored IData matters.
            String msgType = null;
            IDataCursor cur = value.getCursor();
            cur.first();
            msgType = cur.getKey();

            try
            {
                
                // A document whose msgId already appears in IS_TRIGGER_DOC is logged and skipped,
                // so a rerun does not insert it twice.
                if (triggerDocExists(msgType, Values.use(value)))
                {
                	MigrationUtil.recordError("AlreadyThere", new Object[]{key, "IS_TRIGGER_DOC"});
                }
                else
                {
                    insertTriggerDoc(key, msgType, Values.use(value));                                    
                    MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                    		 "IS_TRIGGER_DOC : " + ctx + " : " + key,
                    		MigrationUtil.formatMessage("InsertSucceeded", new Object[]{"IS_TRIGGER_DOC", ctx, key}));
                    MigrationApp.addMigrationEvent(event);
                    MigrationUtil.recordMessage("InsertSucceeded", new Object[]{"IS_TRIGGER_DOC", ctx, key});
                }
            }
            catch (Exception e)
            {
                MigrationEvent event = new MigrationEvent(migratorBean.getName(),
                                                       "IS_TRIGGER_DOC",
                                                       MigrationUtil.formatMessage("InsertFailed",
                                                                                            new Object[]{ctx, key, "IS_TRIGGER_DOC", e.getLocalizedMessage()}),
                                                                                            false, e.getLocalizedMessage(), e);  
                MigrationApp.addMigrationEvent(event);
                MigrationUtil.recordError("InsertFailed", new Object[]{ctx, key,
                       "IS_TRIGGER_DOC", e.getLocalizedMessage()}, e);
                      // Determine whether or not to continue processing migration on error of insert statement
                      boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
                      if (!continueOnError)
                      return;
            }
        }
        else
        {
            // Items from any other context are reported and not inserted.
            MigrationUtil.recordError(
                "UnexpectedContext", new Object[]{ctx});
        }
    }


    /*
    ------------------------
    --- Private methods  ---
    ------------------------
    */
    /**
    * Insert a trigger state into the database. The state can include the
    * trigger ID, expire time, trigger type, etc.
    *
    * @param key [i] - the trigger ID
    *
    * @param msgType [i] - the trigger type
    *
    * @param state [i] - the trigger state
    */
    private void insertTriggerState(String key, String msgType, Values state)
    throws SQLException
    {
        // A negative timeout is clamped to 0, so the expire time equals the timestamp.
        long timeout = state.getLong("timeout");
        if (timeout < 0)
        {
            timeout = 0;
        }

        long timestamp = state.getLong("timestamp");
        if (timestamp < 0)
        {
            // A negative stored timestamp is replaced by the current time.
            timestamp = System.currentTimeMillis();
        }

        Timestamp currentTime = new Timestamp(timestamp);
        // Example: timestamp 1000 and timeout 500 give an expire time of 1500 ms since the epoch.
        long expire = timestamp + timeout;
        Timestamp expireTime = new Timestamp(expire);

        _insertState.clearParameters();
        _insertState.setString(1, key);// TRIGGER_ID
        _insertState.setInt(2, state.getInt("state"));// TRIGGER_STATE

        String name = state.getString("name");
        if (name == null || name.length() == 0)
        {
            // An empty or missing name falls back to the trigger ID.
            name = key;
        }
        _insertState.setString(3, name); // TRIGGER_NAME

        _insertState.setTimestamp(4, currentTime); // TRIGGER_TIMESTAMP
        _insertState.setLong(5, timeout); // TRIGGER_TIMEOUT
        _insertState.setTimestamp(6, expireTime); // TRIGGER_EXPIRE_TIME
        _insertState.setString(7, state.getString("serverid"));// TRIGGER_SERVER

        String vdocid = state.getString("virtualdoc");
        if (vdocid == null)
        {
            _insertState.setNull(8, Types.VARCHAR);// TRIGGER_VDOC_ID
        }
        else
        {
            _insertState.setString(8, vdocid);// TRIGGER_VDOC_ID
        }

        String msgId = null;
        if (msgType == null)
        {
            _insertState.setNull(9, Types.VARCHAR);// TRIGGER_TYPE
        }
        else
        {
            _insertState.setString(9, msgType); // TRIGGER_TYPE
            // The message ID is stored under the message-type key in the state, e.g.
            // state[msgType].
            msgId = state.getString(msgType); // TRIGGER_MSG_ID
        }


        if (msgId == null)
        {
            _insertState.setNull(10, Types.VARCHAR);// TRIGGER_MSG_ID
        }
        else
        {
            _insertState.setString(10, msgId);// TRIGGER_MSG_ID
        }
        // CTRL_INSERT_DT reuses the trigger timestamp rather than the insert time.
        _insertState.setTimestamp(11, currentTime); // CTRL_INSERT_DT

        _insertState.execute();
    }

    /**
    * Insert a trigger document into the database.
    *
    * @param key [i] - the trigger document ID
    *
    * @param msgType [i] - the trigger type
    *
    * @param doc [i] - the trigger document
    */
    private void insertTriggerDoc(String key, String msgType, Values doc)
    throws SQLException, IOException
    {
        // Parameters are not cleared first; every one of the four is set on each call, so no value
        // carries over.
        _insertDoc.setString(1, key); // TRIGGER_ID

        // A missing message gives a NULL document and a NULL MSG_ID.
        Values msg = doc.getValues(msgType);
        if (msg == null)
        {
            _insertDoc.setNull(2, Types.BLOB);// TRIGGER_DOCUMENT
        }
        else
        {
            InputStream is = iDataToStream(msg.getIData());
            // The message is stored as its binary IData encoding.
            _insertDoc.setObject(2, is, Types.BLOB);// TRIGGER_DOCUMENT
        }

        String msgId = null;
        if (msg != null)
        {
            msgId = msg.getString("msgId"); // MSG_ID
        }

        if (msgId == null)
        {
            _insertDoc.setNull(3, Types.VARCHAR); // MSG_ID
        }
        else
        {
            _insertDoc.setString(3, msgId); // MSG_ID
        }

        Timestamp now = new Timestamp(System.currentTimeMillis());
        _insertDoc.setTimestamp(4, now); // CTRL_INSERT_DT

        // This is an auto-committing insert unless the connection manager sets otherwise; nothing
        // here commits.
        _insertDoc.executeUpdate();
    }

    /**
    * Check whether a trigger document already exists in the database.
    *
    * @param msgType [i] - the trigger type
    *
    * @param doc [i] - the trigger document
    *
    * @return boolean - true if the document already exists in the
    * database, else false
    */
    private boolean triggerDocExists(String msgType, Values doc)
    throws SQLException
    {
        boolean result = false;

        // Without a message or a msgId this reports false, so such documents are always inserted.
        Values msg = doc.getValues(msgType);
        if (msg != null)
        {
            String msgId = msg.getString("msgId");
            if (msgId != null)
            {
                _selectDoc.setString(1, msgId);

                // The result set is not closed here.
                ResultSet rs = _selectDoc.executeQuery();
                if (rs.next())
                {
                    if (rs.getInt(1) > 0)
                    {
                        result = true;
                    }
                }
            }
        }

        return result;
    }

    /**
    * Get the message type of the trigger.
    *
    * @param value [i] - the trigger state
    *
    * @return String - the trigger type
    */
    private String getMsgType(IData value)
    {
        IDataCursor cur = value.getCursor();
        while (cur.next())
        {
            String key = cur.getKey();
            // Any key other than these six state fields counts as the type.
            if (!"state".equals(key) &&
                !"timestamp".equals(key) &&
                !"timeout".equals(key) &&
                !"serverid".equals(key) &&
                !"name".equals(key) &&
                !"virtualdoc".equals(key))
            {
                return key;
            }
        }
        // Returns null when only the known fields are present; TRIGGER_TYPE and TRIGGER_MSG_ID are
        // then NULL.
        return null;
    }

    /**
    * Convert an IData object to an input stream that can be inserted into
    * the database.
    *
    * @param data [i] - the IData object
    *
    * @return InputStream - the input stream
    */
    private static InputStream iDataToStream(IData data)
    throws IOException
    {
        // A null IData gives a null stream.
        if (data == null)
        {
            return null;
        }

        IDataBinCoder coder = new IDataBinCoder();
        // 4096 is the starting buffer size; the stream grows for larger documents.
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);
        coder.encode(os, data);
        byte[] bytes = os.toByteArray();

        InputStream is = new ByteArrayInputStream(bytes);
        return is;
    }
}
