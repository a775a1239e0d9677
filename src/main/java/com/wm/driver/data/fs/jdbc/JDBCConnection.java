/*
 * Wraps one JDBC connection that stores byte arrays under string keys in a two-column table of
 * dataIndex and dataBlob. The constructor loads the driver class, resolves the password, passes
 * prefixed properties through, opens the connection with auto-commit off, and picks the blob
 * column type from the product name. Each insert, delete, select and update prepares its statement
 * on first use for a given table and caches it in _statements, so later calls reuse it; close()
 * closes the cached statements before the connection. Callers decide when work is committed or
 * rolled back, except in createTable, dropTable and getLastKey, which commit on their own.
 */
package com.wm.driver.data.fs.jdbc;

import com.merant.SlExtensionInterface;
import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.driver.data.fs.FSData;
import com.wm.passman.PasswordManagerException;
import com.wm.util.BasisSQLException;
import com.wm.util.security.WmSecureString;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

class JDBCConnection {
  protected Connection _connection = null;
  /**
   * Cache of prepared statements keyed by table name plus an operation suffix, e.g. table "FSData"
   * with INSERTBLOB gives "FSDataInsertBlob"; the init* methods fill it and close() closes every
   * entry.
   */
  private Hashtable _statements = new Hashtable();
  /**
   * The level resetIsolationLevel restores; setIsolationLevel never changes this field, so a reset
   * always returns to READ_COMMITTED.
   */
  private int _isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
  private static final String MERANT_OEM = "webMethods";
  private static final String MSSQL_BINARY_DT = "image";
  private static final String ORACLE_BINARY_DT = "blob";

  /**
   * Column type createTable uses for dataBlob; the constructor switches it to ORACLE_BINARY_DT
   * when the product name matches.
   */
  private String _binaryDataType = MSSQL_BINARY_DT;

  /**
   * Read and written only under this object's monitor; nothing in this class clears it once set.
   */
  private boolean _dirtyConnection = false;
  /**
   * Default table for the insertBlob, deleteBlob, selectBlob and updateBlob overloads that take no
   * table argument.
   */
  private String _table;
  private FSData fs;

  // String constants for store
  public static final String DATA_INDEX = "dataIndex"; // name of the key column
  public static final String DATA_BLOB = "dataBlob"; // name of the blob column
  public static final String INSERTBLOB = "InsertBlob";
  public static final String DELETEBLOB = "DeleteBlob";
  public static final String SELECTBLOB = "SelectBlob";
  public static final String UPDATEBLOB = "UpdateBlob";

  public JDBCConnection (FSData fs, String jdbcdriver, String dbUrl,
                         String username, String passwordHandle,
                         String table, Properties prop)
      throws SQLException {

    try {
      // Loading the class lets the driver register itself with DriverManager; any failure, such as
      // a missing class, is wrapped in BasisSQLException.
      Class.forName(jdbcdriver);
    } catch (Exception e) {
      throw new BasisSQLException(e);
    }

    this.fs = fs;

    Properties connectionProp = new Properties();

    connectionProp.setProperty("user", username);

    String pswd = resolvePasswordHandle(passwordHandle);

    connectionProp.setProperty("password", pswd);

    // pass through "fsdata.jdbc.dbProp.*" entries as driver properties
    if (prop != null) {
      Enumeration propKeys = prop.propertyNames();
      while (propKeys.hasMoreElements ()) {
        String pkey = (String) propKeys.nextElement ();
        // The prefix is 19 characters, so "fsdata.jdbc.dbProp.loginTimeout" is passed on as
        // "loginTimeout"; these are set after user and password, so prefixed "user" or "password"
        // entries replace them.
        if (pkey.startsWith("fsdata.jdbc.dbProp.")) {
          connectionProp.setProperty(pkey.substring(19), prop.getProperty(pkey));
        }
      }
    }

    _connection = DriverManager.getConnection(dbUrl, connectionProp);

    // Merant: set the OEM id
    try {
      // The instanceof check itself needs the extension class, which is why NoClassDefFoundError
      // is caught around it rather than before it.
      if (_connection instanceof SlExtensionInterface) {
        ((SlExtensionInterface) _connection).setOemId(MERANT_OEM);
      }
    } catch (NoClassDefFoundError ex) {
      // NoClassDefFoundError may occur and is expected if non-Merant driver loaded
    }

    // Merant: unlock the driver
    try {
      if (_connection instanceof ExtEmbeddedConnection) {
        ((ExtEmbeddedConnection) _connection).unlock(MERANT_OEM);
      }
    } catch (NoClassDefFoundError ex) {
      // NoClassDefFoundError may occur and is expected if non-Merant driver loaded
    }

    // With auto-commit off, no blob change is visible to other connections until commit() runs.
    _connection.setAutoCommit (false);
    resetIsolationLevel ();

    // determine the database vendor
    DatabaseMetaData metadata = _connection.getMetaData ();
    // Lowercased substring match, so any product name containing "ora" in any case selects
    // ORACLE_BINARY_DT.
    String vendor = metadata.getDatabaseProductName ().toLowerCase ();

    if (vendor.indexOf ("ora") >= 0)
      _binaryDataType = ORACLE_BINARY_DT;

    _table = table;
  }

  /**
   * Returns null when the lookup throws. Without a password manager (or without an FSData, as for
   * the store checks and main), or when the manager knows nothing of the handle, the handle itself
   * is used as the password.
   */
  private String resolvePasswordHandle (String inHandle) {
    String returnPass = null;
    if (fs == null || fs.getPasswordManager() == null) {
      returnPass = inHandle;
    } else {
      try {
        WmSecureString secPw = fs.getPasswordManager().retrievePassword(inHandle);
        returnPass = ((secPw == null) ? inHandle : secPw.toString());
      } catch (PasswordManagerException pme) { // swallow, password will be null
        returnPass = null;
      }
    }
    return returnPass;
  }

  public void resetIsolationLevel () throws SQLException {
    _connection.setTransactionIsolation (_isolationLevel);
  }

  public void setIsolationLevel (int level) throws SQLException {
    // Applies only to the live connection; the stored default is left alone, so a later
    // resetIsolationLevel undoes this.
    _connection.setTransactionIsolation (level);
  }

  boolean isDirty () {
    synchronized (this) {
      return _dirtyConnection;
    }
  }

  void setDirtyConnection () {
    synchronized (this) {
      _dirtyConnection = true;
    }
  }

  /**
   * Null means no statement has been prepared yet for this table and operation.
   */
  public PreparedStatement getSQLStmt (String key) {
    return (PreparedStatement) _statements.get (key);
  }

  public void putSQLStmt (String key, PreparedStatement stmt) {
    _statements.put (key, stmt);
  }

  public void close () throws SQLException {
    // Each statement's SQLException is ignored so that every cached statement gets a close attempt
    // before the connection is closed.
    Enumeration enumvar = _statements.elements ();
    while (enumvar.hasMoreElements ()) {
      PreparedStatement stmt = (PreparedStatement) enumvar.nextElement ();
      try {
        stmt.close ();
      } catch (SQLException throw_away) { }
    }
    _connection.close ();
  }

  public void commit () throws SQLException {
    _connection.commit();
  }

  public void rollback () throws SQLException {
    _connection.rollback();
  }

  public void clearWarnings () throws SQLException {
    _connection.clearWarnings();
  }

  private PreparedStatement initInsertBlob(String table) throws SQLException {
    PreparedStatement pstmt = null;
    // The table name is joined into the SQL while the values are bound; the two placeholders fill
    // the columns in table order, dataIndex then dataBlob, as createTable defines them.
    String stmt = "insert into " + table + " values(?,?)";
    
    // With no connection nothing is prepared or cached, and null is returned.
    if (_connection!=null) {
      pstmt = _connection.prepareStatement(stmt);
      putSQLStmt(table + JDBCConnection.INSERTBLOB, pstmt);
    }
    return pstmt;
  }

  public int insertBlob(String skey, byte[] bindata) throws SQLException {
    return insertBlob(_table,skey,bindata);
  }

  public int insertBlob(String table, String skey, byte[] bindata) throws SQLException {
    int rc = 0;
    PreparedStatement pstmt = null;
    // Looks up the cached statement for this table and prepares and caches one only on the first
    // insert into it.
    if ((pstmt = getSQLStmt(table + JDBCConnection.INSERTBLOB)) == null)
      pstmt = initInsertBlob(table);

    // Clear statement
    clearStatement(pstmt);

    pstmt.setString(1, skey);
    ByteArrayInputStream binStream = new ByteArrayInputStream(bindata);
    // The length comes from the array, so an empty array sends a zero-length value.
    pstmt.setBinaryStream(2, binStream, bindata.length);
    // The driver's row count, 1 for a stored row; a key already present fails on the unique index
    // createTable builds.
    rc = pstmt.executeUpdate();

    try {
      binStream.close();
    } catch (IOException ex) {

    }
    return rc;
  }

  private PreparedStatement initDeleteBlob(String table)
      throws SQLException {

    PreparedStatement pstmt = null;
    String stmt = "delete " + table + " where " + DATA_INDEX + " = ?";
    if (_connection!=null) {
      pstmt = _connection.prepareStatement(stmt);
      putSQLStmt(table + JDBCConnection.DELETEBLOB, pstmt);
    }
    return pstmt;
  }

  public int deleteBlob(String skey) throws SQLException {
    return deleteBlob(_table,skey);
  }

  public int deleteBlob(String table, String skey) throws SQLException {

    int rc = 0;
    PreparedStatement pstmt = null;
    // Same lazy lookup as insertBlob, keyed with DELETEBLOB.
    if ((pstmt = getSQLStmt(table + JDBCConnection.DELETEBLOB)) == null)
      pstmt = initDeleteBlob(table);

    clearStatement(pstmt);

    pstmt.setString(1, skey);
    // Rows removed: 0 when no row has this key, with no exception.
    rc = pstmt.executeUpdate();
    return rc;
  }

  private PreparedStatement initSelectBlob(String table)
      throws SQLException {
    PreparedStatement pstmt = null;
    // Fetches only the blob column for one key; the unique index allows at most one row.
    String stmt = "select " + DATA_BLOB + " from " + table + " "
        + "where " + DATA_INDEX + "  = ? ";
    if (_connection!=null) {
      pstmt = _connection.prepareStatement(stmt);
      putSQLStmt(table + JDBCConnection.SELECTBLOB, pstmt);
    }
    return pstmt;

  }

  public JDBCResultSet selectBlob(String skey) throws SQLException {
    return selectBlob(_table,skey);
  }

  public JDBCResultSet selectBlob(String table, String skey) throws SQLException {
    JDBCResultSet rs = null;
    PreparedStatement pstmt = null;

    if ((pstmt = getSQLStmt(table + JDBCConnection.SELECTBLOB)) == null)
      pstmt = initSelectBlob(table);

    clearStatement(pstmt);

    pstmt.setString(1, skey);
    // The caller must close the returned wrapper; the statement stays cached and open, and by JDBC
    // rules running it again closes any result set it returned earlier.
    rs = new JDBCResultSet(pstmt.executeQuery());
    return rs;
  }

  private PreparedStatement initUpdateBlob(String table)
      throws SQLException {
    PreparedStatement pstmt = null;
    String stmt = "update " + table + " set "
        + DATA_BLOB + " = ? " + " where "
        + DATA_INDEX + " = ? ";
    if (_connection!=null) {
      pstmt = _connection.prepareStatement(stmt);
      putSQLStmt(table + JDBCConnection.UPDATEBLOB, pstmt);
    }
    return pstmt;
  }

  public int updateBlob(String skey, byte[] bindata)  throws SQLException {
    return updateBlob(_table,skey,bindata);
  }

  public int updateBlob(String table, String skey, byte[] bindata)  throws SQLException {

    int rc = 0;
    PreparedStatement pstmt = null;
    // Same lazy lookup as insertBlob, keyed with UPDATEBLOB.
    if ((pstmt = getSQLStmt(table + JDBCConnection.UPDATEBLOB)) == null)
      pstmt = initUpdateBlob(table);

    clearStatement(pstmt);

    // Parameter order is the reverse of insert: the SET clause puts the blob at index 1 and the
    // WHERE key at index 2.
    pstmt.setString(2, skey);
    ByteArrayInputStream binStream = new ByteArrayInputStream(bindata);
    pstmt.setBinaryStream(1, binStream, bindata.length);
    // Returns 0 when the key is absent; an update never adds a row.
    rc = pstmt.executeUpdate();
    return rc;
  }

  public void createTable(String table)  throws SQLException {
    boolean rc = false;
    Statement stmt = _connection.createStatement();
    // The unique index is named after the table, e.g. "FSData" gets "FSDataIdx", so each table
    // needs its own index name.
    stmt.execute("create table " + table + " ( "
        + DATA_INDEX + " int NOT NULL, "
        + DATA_BLOB + " " + _binaryDataType + " NOT NULL)");
    stmt.execute("create UNIQUE index " + table + "Idx"
        + " ON " + table + "(" + DATA_INDEX + ")");

    stmt.close();
    // This commit also commits any blob work still pending on this connection.
    _connection.commit();
  }

  public void dropTable(String table)  throws SQLException {
    boolean rc = false;
    Statement stmt = _connection.createStatement();
    stmt.execute("drop table " + table);

    stmt.close();
    _connection.commit();
  }

  /**
   * Returns the highest dataIndex, or -1 for an empty table. Any SQLException is printed and also
   * yields -1, so an empty table and a failure cannot be told apart. The commit here also commits
   * any pending work on this connection.
   */
  public int getLastKey(String table) throws SQLException {

    int key = -1;
    try {
      Statement stmt = _connection.createStatement();
      JDBCResultSet rs =
          new JDBCResultSet(stmt.executeQuery("select " + DATA_INDEX
              + " from " + table + " order by " + DATA_INDEX + " desc"));
      if (rs.next()) key = rs.getInt(DATA_INDEX);
      rs.close();
      stmt.close();

      _connection.commit();
    } catch (SQLException ex) {
      ex.printStackTrace();
    }
    return key;
  }

  public void clearStatement(PreparedStatement pstmt)  throws SQLException {
    pstmt.clearParameters();
    pstmt.clearWarnings();
  }
  /**
   * Clamps negatives to 0 and left-pads with zeros to 16 characters, e.g. 42 becomes
   * "0000000000000042" after taking the last 16 of 20 characters.
   */
  private String convertLongToString(long ll) {
    if (ll < 0)
      ll = 0;
    String ls = "000000000000000000" + new Long(ll).toString();
    return ls.substring(ls.length() - 16);
  }

  /**
   * Command-line exercise of the class with fixed connection settings; a null FSData makes the
   * handle itself the password.
   */
  public static void main(String[] args) {
    try {
      JDBCConnection conn = new JDBCConnection(null,
          "com.merant.sequelink.jdbc.SequeLinkDriver",
          "jdbc:sequelink://dbhost.example:19996;[SQLServer];DatabaseName=JDBCTest",
          "testuser","PASSWORD_PLACEHOLDER","FSData", null);
      conn.run(args);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
  private void run(String[] args)  throws SQLException {
    String s1 = "1";
    String s2 = "2";
    String s3 = "3";
    byte[] b1 = s1.getBytes();
    byte[] b2 = s2.getBytes();
    byte[] b3 = s3.getBytes();
    byte[] b4 = new byte[1048576]; // 1M
    byte[] b5 = new byte[32767];

    for(int i=0; i<b4.length; i++)
      b4[i] = (byte)' ';
    b4[0]=b1[0];
    b4[b4.length-1]=b3[0];

    boolean createTables = false;

    String[] tables ;

    int currentArg = 0;


    // For example, arguments "create T1 T2" set createTables and make tables hold T1 and T2;
    // without "create" every argument is a table name.
    if(args.length > 0 && args[0].trim().equals("create")){
      currentArg = 1;
      createTables = true;
      tables = new String[args.length - 1];
    }
    else
      tables = new String[args.length];

    for (int i = 0; i < tables.length; i++) {
      tables[i] = args[currentArg];
      currentArg++;
    }
    /* create test tables */
    if(tables.length > 0)
      _table = tables[0];

    if(createTables)
      for (int i = 0; i < tables.length; i++)
        createTable(tables[i]);

    JDBCResultSet rs;

    // On the default table: inserts keys 1 and 2, reads both, updates key 2, reads it back,
    // deletes both, then commits.
    System.out.println("Test with Default table..............");
    insertBlob("1",b1);
    System.out.println(s1 + " inserted into " + _table);

    insertBlob("2",b2);
    System.out.println(s2 + " inserted into " + _table);

    rs = selectBlob("1");
    System.out.println("b1 selected from " + _table);
    if(rs.next()){
      byte[] rs2 = rs.getBytesStream(DATA_BLOB);
      System.out.println((new String(rs2)) + " stream from " + _table);
    }
    rs.close();
    rs = null;

    rs = selectBlob("2");
    System.out.println("b2 selected from " + _table);
    if(rs.next()){
      byte[] rs2 = rs.getBytesStream(DATA_BLOB);
      System.out.println((new String(rs2)) + " stream from " + _table);
    }
    rs.close();
    rs = null;

    updateBlob("2",b3);
    System.out.println(s3 + " updated into " + _table);

    rs = selectBlob("2");
    System.out.println("updated s3 selected from " + _table);
    if(rs.next()){
      byte[] rs2 = rs.getBytesStream(DATA_BLOB);
      System.out.println((new String(rs2)) + " stream from " + _table);
    }
    rs.close();
    rs = null;

    deleteBlob("1");
    System.out.println(s1 + " deleted from " + _table);

    deleteBlob("2");
    System.out.println(s2 + " deleted from " + _table);

    commit();

    // Each listed table also gets key 5 with 32767 zero bytes and key 4 with 1 MiB of spaces
    // framed by '1' and '3', to exercise large streamed values.
    for (int i = 0; i < tables.length; i++) {
      System.out.println("\nTest with table:" + tables[i] + "  ..............");

      insertBlob(tables[i],"1",b1);
      System.out.println(s1 + " inserted into " + tables[i]);

      insertBlob(tables[i],"2",b2);
      System.out.println(s2 + " inserted into " + tables[i]);

      insertBlob(tables[i],"5",b5);
      System.out.println("Blob 5 inserted into " + tables[i]);

      rs = selectBlob(tables[i],"1");
      System.out.println("b1 selected from " + tables[i]);
      if(rs.next()){
        byte[] rs2 = rs.getBytesStream(DATA_BLOB);
        System.out.println((new String(rs2)) + " stream from " + tables[i]);
      }
      rs.close();
      rs = null;

      rs = selectBlob(tables[i],"2");
      System.out.println("b2 selected from " + tables[i]);
      if(rs.next()){
        byte[] rs2 = rs.getBytesStream(DATA_BLOB);
        System.out.println((new String(rs2)) + " stream from " + tables[i]);
      }
      rs.close();
      rs = null;

      updateBlob(tables[i],"2",b3);
      System.out.println(s3 + " updated into " + tables[i]);

      rs = selectBlob(tables[i],"2");
      System.out.println("updated s3 selected from " + tables[i]);
      if(rs.next()){
        byte[] rs2 = rs.getBytesStream(DATA_BLOB);
        System.out.println( (new String(rs2)) + " stream from " + tables[i]);
      }
      rs.close();
      rs = null;

      insertBlob(tables[i],"4",b4);
      System.out.println("b4 inserted into " + tables[i]);

      rs = selectBlob(tables[i],"4");
      System.out.println("b4 selected from " + tables[i]);
      if(rs.next()){
        rs.getBytesStream(DATA_BLOB);
      }
      rs.close();
      rs = null;

      deleteBlob(tables[i],"1");
      System.out.println(s1 + " deleted from " + tables[i]);

      deleteBlob(tables[i],"2");
      System.out.println(s2 + " deleted from " + tables[i]);

      deleteBlob(tables[i],"4");
      System.out.println(" b4 deleted from " + tables[i]);

      deleteBlob(tables[i],"5");
      System.out.println(" b5 deleted from " + tables[i]);
    }
    // One commit covers all per-table work, then close() releases the cached statements and the
    // connection.
    commit();
    System.out.println("commit");
    close();
    System.out.println("close");
  }
}
