package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.data.IData;
import com.wm.util.coder.IDataBinCoder;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

/**
 * Class to migrate system/server/WmPublic* repository contents to IS_DATASTORE table.
 */
public class PubStorageMigrator extends RepoV2MigrationBase implements IRepoMigrator
  {
  /////////////////////////////////////////////////////////////////////////////
  // constants
  /////////////////////////////////////////////////////////////////////////////

  private static final String JDBC_ALIAS  = "ISInternal";
  /**
   * Target table for every item copied from the WmPublic repository contexts.
   */
  private static final String TABLE_NAME = "IS_DATASTORE";

  /**
   * The trailing asterisk makes the scanner treat this as a prefix match on normalized context
   * names.
   */
  private static final String BASE_CTX = "SYSTEM/SERVER/WmPublic*";
  private static final String INSERT_STMT = "INSERT INTO " + TABLE_NAME + " (STORAGE_CONTEXT,STORAGE_KEY,VALUE,CTRL_INSERT_DT)" +
                                            " VALUES(?,?,?,?)";

  /////////////////////////////////////////////////////////////////////////////
  // fields
  /////////////////////////////////////////////////////////////////////////////

  private static Connection _conn  = null;  // target DB connection
  /**
   * The connection and statement are static and are shared by migrateItem for every item found
   * during the scan.
   */
  private static PreparedStatement _stmt= null;
  private static IDataBinCoder _coder = new IDataBinCoder(); // for converting IData to byte array


  /////////////////////////////////////////////////////////////////////////////
  // implementation of IRepoMigrator
  /////////////////////////////////////////////////////////////////////////////

  /*
  * (non-Javadoc)
  * 
  * @see com.wm.app.b2b.server.migrate.IRepoMigrator#getJDBCAlias()
  */
  @Override
  public String getJDBCAlias()
    {
    return JDBC_ALIAS;
    }
  
  public void migrate(IData inputData) throws Exception
    {
    // init runs the shared one-time setup of jdbc.cnf and the connection manager before a
    // connection is requested.
    init();
    // setup connection and statement, then scan the repository
    try
      {
      JDBCOfflineConnectionMgr connMgr = JDBCOfflineConnectionMgr.getConnectionMgr(getJDBCAlias());
      _conn = connMgr.getConnection();
      _stmt = _conn.prepareStatement(INSERT_STMT);
      // scanRepository calls migrateItem back for each entry, using the statement prepared above.
      scanRepository(BASE_CTX, this);
      }
    finally
      {
      // close the connection when done
      if (_stmt != null) { _stmt.close(); }
      if (_conn != null) { _conn.close(); }
      }
    }

  /*
  * (non-Javadoc)
  * 
  * @see com.wm.app.b2b.server.migrate.IRepoMigrator#migrateItem(java.lang.String, java.lang.String, com.wm.data.IData)
  */
  public void migrateItem(String ctx, String key, IData value)
    {
    // we really only care about the subcontext, i.e. WmPublic/<subcontext>
    // if the context does not contain WmPublic after its start,
    // just keep the entire string
    int i = ctx.indexOf("WmPublic");
    // Using i > 0 means a context that starts with WmPublic is kept whole; for example
    // "SYSTEM/SERVER/WmPublic/x" becomes "/x".
    if (i > 0)
      ctx = ctx.substring(i + 8); // length of "WmPublic"

    try
      {
      _stmt.clearParameters();
      _stmt.setString(1, ctx);
      _stmt.setString(2, key);
      _stmt.setBytes(3, _coder.encodeToBytes(value));
      _stmt.setTimestamp(4, new Timestamp(System.currentTimeMillis())); // CTRL_INSERT_DT
      // Each row is inserted on its own; a failing row does not stop the earlier ones.
      _stmt.execute();
      MigrationEvent event = new MigrationEvent(migratorBean.getName(), "IS_DATASTORE : "
              + ctx + " : " + key, MigrationUtil.formatMessage("InsertSucceeded", new Object[] {
              "IS_DATASTORE", "IS_DATASTORE", ctx, key}));
      MigrationApp.addMigrationEvent(event);
      MigrationUtil.recordMessage("InsertSucceeded", new Object[] { "IS_DATASTORE",
              ctx, key });

      }
    catch (Exception e)
      {
      MigrationEvent event = new MigrationEvent(migratorBean.getName(), TABLE_NAME,
                                                MigrationUtil.formatMessage("InsertFailed", new Object[]{
                                                                            ctx, key, TABLE_NAME, e.getLocalizedMessage()}),
                                                false, e.getLocalizedMessage(), e);
      MigrationApp.addMigrationEvent(event);
      MigrationUtil.recordError("InsertFailed", new Object[]{ctx, key, TABLE_NAME, e.getLocalizedMessage()}, e);
      // errors are recorded and will appear in the final results
      boolean continueOnError = MigrationUtil.continueOnError(e.getLocalizedMessage());
      // Returning only ends this item; the scan calls migrateItem again for the next entry.
      if (!continueOnError) return;
      }
    }
  }
