/*
 * Holds one JDBC driver definition (alias, driver class name, maximum connection count and
 * description) and converts it to and from IData under the four key constants. loadDriver loads
 * the named class so that a driver registering itself on class load becomes available to
 * DriverManager; the pool constructor calls it before opening any connection.
 */
package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.util.BasisSQLException;

import java.sql.SQLException;

/*
** JDBCDriverConfig
**
*/
public class JDBCDriverConfig implements IJDBCDriverConfig {
  /*
  ** Members
  */
  private String _alias = null;
  private String _jdbcDriver = null;
  /**
   * Defaults to 1 when setFromData never sees a maxConns key.
   */
  private int _maxConns = 1;
  private String _description = null;

  private static final String ALIAS = "alias";
  private static final String JDBCDRIVER = "jdbcDriver";
  private static final String MAXCONNS = "maxConns";
  private static final String DESCRIPTION = "description";

  public JDBCDriverConfig() {
  }

  /*
  ** Implements IJDBCDriverConfig
  */

  /*
  ** setFromData
  */
  public void setFromData(IData data) {
    IDataCursor cursor = data.getCursor();

    // Unknown keys are ignored, a repeated key keeps its last value, and a missing key leaves the
    // field unchanged; a maxConns value that is not an Integer throws ClassCastException.
    while (cursor.next()) {
      String key = cursor.getKey();
      if (key.equals(ALIAS))
        _alias = (String)cursor.getValue();
      if (key.equals(JDBCDRIVER))
        _jdbcDriver = (String)cursor.getValue();
      if (key.equals(MAXCONNS))
        _maxConns = ((Integer)cursor.getValue()).intValue();
      if (key.equals(DESCRIPTION))
        _description = (String)cursor.getValue();
    }

    cursor.destroy();
  }

  /*
  ** getAsData
  */
  public IData getAsData() {
    IData data = JDBCBasicData.create();
    IDataCursor cursor = data.getCursor();
    cursor.insertAfter(ALIAS, _alias);
    cursor.insertAfter(JDBCDRIVER, _jdbcDriver);
    // Stored boxed as an Integer so that setFromData's cast reads it back.
    cursor.insertAfter(MAXCONNS, new Integer(_maxConns));
    cursor.insertAfter(DESCRIPTION, _description);
    cursor.destroy();

    return data;
  }

  /*
  ** getName
  */
  public String getName() {
    return _alias;
  }

  /*
  ** setName
  */
  public void setName(String name) {
    _alias = name;
  }

  /*
  ** getDriverClass
  */
  public String getDriverClass() {
    return _jdbcDriver;
  }

  /*
  ** setDriverClass
  */
  public void setDriverClass(String c) {
    _jdbcDriver = c;
  }

  /*
  ** getMaxConn
  */
  public int getMaxConn() {
    return _maxConns;
  }

  /*
  ** setMaxConn
  */
  public void setMaxConn(int m) {
    _maxConns = m;
  }

  /*
  ** getDescription
  */
  public String getDescription(){
    return _description;
  }

  /*
  ** setDescription
  */
  public void setDescription(String desc){
    _description = desc;
  }



  /*
  ** Methods
  */
  void loadDriver() throws SQLException {
    try {
      Class.forName(_jdbcDriver);
    }
    catch (Exception e) {
      if (e instanceof BasisSQLException)
        throw (BasisSQLException) e;

      // Any failure, such as ClassNotFoundException for an unknown name or NullPointerException
      // when no class name is set, is wrapped in a BasisSQLException.
      throw new BasisSQLException(e);
    }
  }
}
