/*
 * Wraps a JDBC ResultSet, adding trimmed string reads and a read that drains a binary column's
 * stream into one byte array. Binary read failures surface as BasisSQLException, while the other
 * getters pass the driver's SQLException through unchanged.
 */
package com.wm.driver.data.fs.jdbc;

import com.wm.util.BasisSQLException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JDBCResultSet {
  ResultSet _rs = null;
  public JDBCResultSet (ResultSet rs) {
    _rs = rs;
  }
  public void close() throws SQLException  {
    _rs.close();
  }
  public boolean next() throws SQLException {
    return _rs.next();
  }
  public String getString(String colname) throws SQLException {

    String s = _rs.getString(colname);
    // wasNull is checked after the read, so SQL NULL gives null and any other value is returned
    // trimmed.
    if(! _rs.wasNull()){
      s = s.trim();
    } else
      s = null;
    return s;
  }
  public long getStringToLong(String colname) throws SQLException {

    String ts = _rs.getString(colname);
    return (new Long(ts)).longValue();
  }
  // from a stream
  public byte[] getBytesStream(String colname) throws SQLException {
    // Read buffer size: a 1 MiB value needs at least 33 reads before read returns -1.
    int blockSize = 32767;
    ByteArrayOutputStream bos = new ByteArrayOutputStream(blockSize);
    try {
      InputStream infile = _rs.getBinaryStream(colname);

      int bytesRead = 0;
      byte[] data = new byte[blockSize];
      while(true) {
        bytesRead = infile.read(data);
        if(bytesRead == -1)
          break;
        bos.write(data,0,bytesRead);
      }
      byte[] retbytes = bos.toByteArray();
      bos.close();
      return retbytes;
    } catch(Exception e) {
      // An existing BasisSQLException is rethrown as is, so it is not wrapped twice.
      if (e instanceof BasisSQLException)
        throw (BasisSQLException)e;
      throw new BasisSQLException(e);
    }
  }
  public byte[] getBytes(String colname) throws SQLException {
    try { 
      byte[] bindata = _rs.getBytes(colname);
      return(bindata);
    } catch(Exception e) {
      if (e instanceof BasisSQLException)
        throw (BasisSQLException)e;
      throw new BasisSQLException(e);
    }
  }
  public int getCount() throws SQLException {
    // when you query "select count(*) from <table> .. "
    return _rs.getInt(1);
  }
  public int getInt(String colname) throws SQLException {
    return _rs.getInt(colname);
  }
}
