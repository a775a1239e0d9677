/*
 * Reacts to SQL errors reported for an audit database destination by probing the failed connection
 * and, only when the probe fails, reinitialising the JDBC pool named by the last segment of that
 * destination's URI. The auditing administrator is fetched lazily and cached so that the
 * destination lookup can find the configuration. SQL errors raised while handling the report are
 * written to the journal log as one string and never rethrown to the caller.
 */
package com.wm.app.b2b.server.audit;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.destination.IWmAuditDatabaseDestinationListener;
import com.talrero.sc.auditing.api.destination.IWmAuditDestinationAdmin;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.util.JournalLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

public class AuditDBDestinationListener
  implements IWmAuditDatabaseDestinationListener
{
  private IWmAuditingAdministrator _admin;
 
  /**
   * Fetched on first use and kept in _admin, so later lookups reuse the same administrator.
   */
  private IWmAuditingAdministrator getAuditAdmin() {
      if (_admin == null) {
          _admin = WmAuditingComponent.getAdministrator();
      }
      return _admin;
  }

  /**
   * Takes the text after the last '/' of the destination URI, so "a/b/PoolX" gives "PoolX"; a URI
   * with no slash gives lastIndexOf -1 and the whole URI is returned.
   */
  private String getJDBCPoolAlias(String destinationName) {
    IWmAuditDestinationAdmin destAdmin =
        getAuditAdmin().getAuditDestinationAdmin(destinationName);
    IWmDestinationConfig destCfg =  destAdmin.getConfiguration();
    String uri = destCfg.getUri();
    int lastSlash = uri.lastIndexOf('/');
    return uri.substring(lastSlash+1);
  }
  
  private String getExceptionAsString(Exception e){
     StringBuffer sb = new StringBuffer();
     sb.append(e.getLocalizedMessage()).append('\n');
     for(StackTraceElement el : e.getStackTrace()){
         sb.append("   ").append(el.toString()).append('\n');
     }
     // Each appended line ends with '\n' and the message line is always present, so the buffer is
     // never empty and this removes only the final newline.
     sb.setLength(sb.length()-1);
     return sb.toString();
  }

  public void logInvokeSQLError(String destinationName,
                                Connection conn,
                                SQLException exception)
  {
    try {
      String poolAlias = getJDBCPoolAlias(destinationName);
      // The pool is reinitialised only when a fresh probe on the same connection fails; a working
      // connection leaves the pool as is.
      if (!isConnectionValid(conn)) {
          JDBCConnectionManager.reinitPool(poolAlias);
      }
    } catch(SQLException sqle){
       String ex = getExceptionAsString(sqle);
       JournalLogger.logError(9999,95,ex);        
    }
  }

  /**
   * A connection counts as valid when a statement can be created and the probe query runs without
   * an SQLException; the rows it returns are not read.
   */
  private boolean isConnectionValid(Connection conn) {
    boolean isValid = true;
    Statement stmt = null;
    try{
      // check the connection by running a simple SELECT statement
      stmt = conn.createStatement();
      stmt.executeQuery("SELECT CONTEXTID FROM WMSERVICE WHERE CONTEXTID='0'");
    } catch (SQLException e) {
      isValid = false;
    } finally {
      // Errors while closing are ignored so they cannot change the validity result already
      // decided.
      try {
    	if(stmt!=null) {
    	  stmt.close();
    	}
      }catch (SQLException e) {
      }
    }
    return isValid;
  }
  
} // end of class
