/*
 * Holds the server's cluster state in static fields: a node name built from the canonical host
 * name and port, the aware, enabled and licensed flags, and the cluster store. init builds the
 * node name, resets to disabled, and reads watt.server.cluster.aware, which it drops when the
 * ISInternal pool reports vendor 0. It then calls createDataStores, which opens a CMStore under
 * the logical server name and enables the manager. shutdown closes that store and clears the
 * state. setClusteringLicensed must be called with true beforehand, or isClusterAware stays false
 * and no store is created.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ResourceBundle;
import java.util.Vector;

public class ClusterManager
{
  /**
   * Property naming the logical host; getLogicalServerName reads it, with the canonical host name
   * as the default.
   */
  public static final String WATT_SERVER_SCHEDULER_LOGICAL_HOSTNAME = "watt.server.scheduler.logical.hostname";
  //because scheduler is in B2BServMsgBundle, refer that here
  private static final int NOT_ADDED_TO_CLSTR = 0x68;
  private static final int CLUSTER_ENABLED = 0x69;
  private static final int CLUSTER_INFO = 0x6A;
  private static final int ADDED_TO_CLUSTER = 0x6D;
  private static final int LEAVING_CLUSTER = 0x6E;
  private static final int EMBEDDED_DB_DISABLED = 0xA7;
  public static final int CLUSTER_NODE_NAME = 0xA8;
  private static final int LOGICAL_CLUSTER_NODE_NAME_IMPROPER = 0xA9;

  // prefix of the password handles for remote servers
  private static final String OPE_REMOTE_HANDLE_PREFIX = "wm.is.admin.remote.server.";
  /**
   * Written only through setClusterError and read by clusterError.
   */
  private static boolean gCacheError = false;
  private static CMStore gClusterStore;
  private static boolean gEnabled = false;
  private static String gNodeName;
  private static Boolean        gAware             = Boolean.FALSE;
  private static boolean        isCluseringLicensed = false;


  public static String getName() {
	    // A name is reported only when the server is aware, enabled and holds a store; in every
	    // other case the result is the empty string.
	    if(isClusterAware() && gEnabled && gClusterStore != null) {
	    	return ClusterConfig.getClusterName();
	    }
	    return "";
	  }



  public static boolean isClusterAware() {
    synchronized(gAware) {
        // Licensing gates both flags: gEnabled true with isCluseringLicensed false still gives
        // false.
        return (gAware || gEnabled)&&isCluseringLicensed==true;
    }
  }

  public static boolean isConfigForCluster() {
      // Reads a JVM system property, not the Config value that init parses.
      return Boolean.getBoolean("watt.server.cluster.aware");
  }
  
  public static void setClusterAware(Boolean val) {
	    synchronized(gAware) {
	      gAware = val;
	    }
	  }
  
  public static void setClusteringLicensed(boolean isLicensed){
	  
	  isCluseringLicensed=isLicensed;
  }

  public static boolean isCurrentlyClustered() {
    if(gClusterStore==null) return false;
    return gClusterStore.isClustered();
  }

  public static void createDataStores() throws Exception{
    try {
      // When not aware, the store and gEnabled are left as they were.
      if (isClusterAware()) {
        String logicalServerName = getLogicalServerName();
    	gClusterStore = CMStore.create(logicalServerName);
        JournalLogger.logDebugPlus(4, 106, 33, gClusterStore.toString());
        JournalLogger.logDebug(109, 33, gClusterStore.getServerName());
        enable();
      }
    } catch(Exception e) {
      JournalLogger.logDebug(104, 33, e.getMessage());
      disable();
      throw e;
    }
  }

  public static void init() throws Exception {

    //first set the node name
    
   StringBuffer sb = new StringBuffer(InetAddress.getLocalHost().getCanonicalHostName());
   sb.append(':');
   sb.append(Config.getProperty("5555","watt.server.port"));
   gNodeName = sb.toString();

   // The node name is refreshed on every call, but an already enabled manager keeps its existing
   // store.
   if(gEnabled) return;
   // Reset first, so a failure below leaves the manager non-aware and disabled.
   setClusterAware(false);
   disable();
   
    try {
        ClusterConfig.ensureOverrideFileExists();
        String aware = Config.getProperty("false", "watt.server.cluster.aware");
        // Trimmed before parsing, so " true " counts as true; any other text gives false.
        boolean clusterAware = Boolean.valueOf(aware.trim()).booleanValue();
    	if (clusterAware) {
          //If embedded db is used then aware must be false
          IJDBCConnPool connection = JDBCConnectionManager.getConnPool("ISInternal");
          if (connection.getDBVendor() == 0) {
            // Start-up continues without clustering; the error goes to both the audit log and the
            // journal.
            clusterAware = false;
            ResourceBundle rb = ClusterConfig.getBundle("com.wm.resources.B2BServMsgBundle");
            String msg = JournalLogger.getString(rb, 33, EMBEDDED_DB_DISABLED, (Object[]) null);
            Throwable t = new CMException(msg);
            AuditLogManager.errorLog(t);
            JournalLogger.logError(EMBEDDED_DB_DISABLED, 33, (Object[]) null);
          }
        }

    	setClusterAware(clusterAware);
    	createDataStores(); // enables the cluster manager when cluster aware
    	if (isClusterAware()) JournalLogger.logDebugPlus(4, 105, 33);
    } catch (Exception ex) {
    	gEnabled = false;
    	throw ex;
    }
  }
  
  // call this to allow the store to clean up
	public static void shutdown() {

    	// Does nothing unless enabled, so a second call has no effect.
    	if (!gEnabled) return;
		try {
			if (isClusterAware()) {
				gClusterStore.close();
				JournalLogger.logDebug(LEAVING_CLUSTER,33,gClusterStore.getServerName());
			}
		} catch (Exception e) {
			JournalLogger.log(9998, 33, e);
		}
		// Cleared even when close threw, so later getters take their null-store fallbacks.
		gClusterStore = null;
		gEnabled = false;
	}
	
	public static void updateServerStats(Values updateServerVal) {

  		// Returns silently when stats cannot be shared; CMException below is logged only at debug
  		// level.
  		if (!isClusterAware() || !gEnabled || !Server.isRunning()) return;

      	try {
    		gClusterStore.updateServerStats(updateServerVal);
    		JournalLogger.logDebugPlus(4, 117, 33);
    	} catch (CMException ce) {
    		JournalLogger.logDebugPlus(3, 9998, 33, ce);
      	}
	}
	
	// the following getter returns our membership info, so if not clustered
	// we just return our hostname (our node name includes the port)
	public static String[] getClusterHostNames() {
		// Needs init to have set gNodeName; the text before the first ':' is kept, e.g.
		// "host-01.example:5555" gives "host-01.example".
		if (gClusterStore==null) return new String[] {gNodeName.substring(0,gNodeName.indexOf(':'))};
		return gClusterStore.getClusterHostNames();
	}
	
    public static Values getClusterHosts() {
		if (gClusterStore==null) return null;
    	return gClusterStore.getClusterHosts();
    }
    
    public static Values getOldHostList() {
		if (gClusterStore==null) return null;
		return gClusterStore.getOldHostList();
    }

    /**
     * Restarts cluster handling by running shutdown, init, then the scheduler's switchClusterMode
     * service; any Throwable is logged and not rethrown.
     */
    private static void toggleClustering() {
		  try {
			  shutdown();
			  init();
		      // tell the scheduler this
		      Service.doInvoke("wm.server.schedule", "switchClusterMode", (IData)null);
		  } catch (Throwable t) {
		      JournalLogger.log(9998, 33, t);
		  }
		  
    }
    
    public static String getClusterEnabled() {
        return String.valueOf(isClusterAware());
    }
    
    public static boolean isUnicastEnabled() {
        boolean enterpriseLicense = false;
    	return enterpriseLicense;
    }
  
  	public static boolean clusterError() {
  		return gCacheError;
  	}

	protected static void setClusterError(boolean b) {
		gCacheError = b;	
	}
	
 
	public static String getCacheNameForCluster(String name) {
		return name;
	}
	
	
    public static void disable() {
      gEnabled = false;
    }
    
    public static void enable() {
      gEnabled = true;
    }
    
    public static boolean isEnabled() {
      return gEnabled;
    }

    /**
     * A null tail returns the bare prefix; "x" gives "wm.is.admin.remote.server.x".
     */
    public static String createPasswordHandle(String inTail) { 
    	if (inTail == null) {
    		return OPE_REMOTE_HANDLE_PREFIX;
    	}
    	return OPE_REMOTE_HANDLE_PREFIX + inTail;
    }

    public static String getNodeName() {
      return gNodeName;
    }
    
    /**
     * Picks the first member of the admin group, otherwise the user named "Administrator"; the
     * result may still be null.
     */
    static User getAdminUser() {
      Group group = UserManager.getAdminGroup();
      User user = null;
      if (group != null) {
        Vector vector = group.membershipNames();
        if (vector != null) {
          String s = (String) vector.firstElement();
          if (s != null) user = UserManager.getUser(s);
        }
      }
      if (user == null) user = UserManager.getUser("Administrator");
      return user;
    }
    
    /**
     * Uses the configured logical host name, otherwise the canonical host name, then trims it; a
     * name that trims to blank falls back to the canonical host name and is logged.
     */
    public static String getLogicalServerName() throws UnknownHostException, CMException{
        String logicalServerName=  null;
        logicalServerName = Config.getProperty(InetAddress.getLocalHost().getCanonicalHostName(), WATT_SERVER_SCHEDULER_LOGICAL_HOSTNAME);
        
        
        if (Strings.isEmpty(logicalServerName)){
        	logicalServerName=InetAddress.getLocalHost().getCanonicalHostName();
        	
        }
                
        try{
        	logicalServerName = makeLogicalServerNameValid(logicalServerName);

        }
        catch(CMException e){
        	logicalServerName= InetAddress.getLocalHost().getCanonicalHostName();
        	JournalLogger.logError(59, 25, e);
        	JournalLogger.logError(60, 25, logicalServerName);
        }
        
        
        
        return logicalServerName;
	}
    
    /**
     * Returns the trimmed name; throws CMException when the name is null or blank once trimmed,
     * e.g. "   ".
     */
    public static String makeLogicalServerNameValid(String logicalServerName) throws CMException{
    	if(logicalServerName !=null){
    		logicalServerName= logicalServerName.trim();
    		
    		if (!Strings.isEmpty(logicalServerName)){

    	    	return logicalServerName;
    		}
    		else{
    			 ResourceBundle rb = ClusterConfig.getBundle("com.wm.resources.B2BServMsgBundle");
	             String msgString = JournalLogger.getString(rb, 33, LOGICAL_CLUSTER_NODE_NAME_IMPROPER, new Object[]{logicalServerName});
	             throw new CMException(msgString);
    		}
    	}
    	    	 	
     	ResourceBundle rb = ClusterConfig.getBundle("com.wm.resources.B2BServMsgBundle");
         String msgString = JournalLogger.getString(rb, 33, LOGICAL_CLUSTER_NODE_NAME_IMPROPER, new Object[]{logicalServerName});
    	
         throw new CMException(msgString);
    	
    }
    
    /**
     * Prints the trimmed example name.
     */
    public static void main (String args[]) throws Exception{
     		
     	String logicalServerName= "host-01.example";
     	
     	
     	 logicalServerName = makeLogicalServerNameValid(logicalServerName);
     	 System.out.println(logicalServerName);
     	
    	
    }
}
