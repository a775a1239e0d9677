/*
 * Manages users and groups backed by LDAP for the server. It keeps an ordered list of
 * ConfiguredServer entries, a user cache with a capacity and a TTL, and a map from group name to
 * LGroup, and it persists all of them as XML in ldap.cnf. initialize registers the singleton and
 * loads the settings, converting a properties-format file when the old provider class is
 * configured. The configuration mutators end in saveSettings, which first drops groups that no ACL
 * references. User lookups check the cache, then the servers in list order; bind and membership
 * checks try the given server first, then every other one.
 */
package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Group;
import com.wm.app.b2b.server.JNDIManagerIf;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataPortable;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

public class LDAPUserManagerV2 implements JNDIManagerIf
      , IDataCodable
      , IDataPortable
{
   /**
    * Set by initialize and cleared by shutdown, so getInstance returns null before the first
    * initialize and after shutdown.
    */
   private static LDAPUserManagerV2 gSingleton;
   // security event type and outcomes logged by this class
	private static final String secEventType = "AUTHENTICATION";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";

   /**
    * The same file is read as XML by loadSettings, or as a Java properties file by
    * upgradeFromOldLUM.
    */
   private static final String LDAP_CONFIG_FILE = "ldap.cnf";

   /**
    * setFromData uses these defaults whenever the stored document lacks CacheSize or CacheTTL.
    */
   public static final int      DEFAULT_CACHE_SIZE	= 10;			/* elements */
   public static final long     DEFAULT_CACHE_TTL    	= 3600000L;	/* milliseconds */
   public static final long     DEFAULT_CRED_TTL 	= 3600000L; /* milliseconds */

   /**
    * The list order is the lookup priority: index 0 is tried first by getUser, bind, isMember and
    * listLDAPUsers. The field is null until setFromData runs.
    */
   private Vector               gConfiguredServers;     
   /**
    * Only stored, audited and persisted by this class; it is separate from the TTL held inside
    * gCache.
    */
   private long		gCacheExpire = DEFAULT_CRED_TTL;
   /**
    * Transient and rebuilt by each setFromData call, so cached users are dropped on every reload.
    * It is null until initialize has loaded settings, and getCacheSize and getCacheTTL need it
    * set.
    */
   private transient PCache     gCache;
   
   // Public methods

   public static LDAPUserManagerV2 getInstance() {
      return gSingleton;
   }
      
   public long getCacheExpire() {
	   return gCacheExpire;
   }
      
   public synchronized void setCacheExpire(long expire) {
      // The old value is kept only so the audit entry can record both values, and only when they
      // differ; the settings are saved either way.
      long oldValue = gCacheExpire;
      gCacheExpire = expire;

      if (oldValue != expire && AuditLogManager.isSecurityLogEnabled()) {
			 AuditLogManager.securityLog(
				   secEventType, // event type
				   "177",
				   SUCCESS, 	// outcome
				   new Object[]{oldValue, expire} 	
				); 
      }
      // persist settings
      saveSettings();
   }
   
   
   public synchronized void addConfiguredServer(ConfiguredServer def) {
      debug("LUM.addConfiguredServer: " + def);
      // Appended at the end, so a new server has the lowest priority until increasePriority moves
      // it.
      gConfiguredServers.addElement(def);
      if( AuditLogManager.isSecurityLogEnabled() ) {
    	  Values v = new Values();
    	  String data = Values.use(def.getAsData()).toString();
    	  AuditLogManager.securityLog(
    			  secEventType, //event type
                  "172",
                  SUCCESS, 	// outcome
                  new Object[]{def.getURL(), data}
          );
      }
      saveSettings();
   }
   
   /**
    * def is not inserted or replaced here: the change is audited and the file is rewritten from
    * the objects the list already holds.
    */
   public synchronized void updateConfiguredServer(ConfiguredServer def) {
      debug("LUM.updateConfiguredServer: " + def);
      if( AuditLogManager.isSecurityLogEnabled() ) {
    	  Values v = new Values();
    	  String data = Values.use(def.getAsData()).toString();
    	  AuditLogManager.securityLog(
    			  secEventType, //event type
                  "174",
                  SUCCESS, 	// outcome
                  new Object[]{def.getURL(), data}
          );
      }
      saveSettings();
   }
   
   
   public synchronized ConfiguredServer getConfiguredServer(int ndx) {
      debug("LUM.getConfiguredServer: " + ndx);
      // An index out of range returns null rather than throwing.
      if (ndx >= 0 && ndx < gConfiguredServers.size())
         return(ConfiguredServer)gConfiguredServers.elementAt(ndx);
      debug("LUM.getConfiguredServer: no such configured server: " + ndx);
      return null;
   }
   
   public synchronized void deleteConfiguredServer(int ndx) {
      debug("LUM.deleteConfiguredServer: " + ndx);
      if (ndx >= 0 && ndx < gConfiguredServers.size()) {
         ConfiguredServer def = (ConfiguredServer)gConfiguredServers.elementAt(ndx);
         if( AuditLogManager.isSecurityLogEnabled() && AuditLogManager.isSecurityLogEnabled() ) {
	          AuditLogManager.securityLog(
	        		  secEventType, //event type
	                  "173",
	                  SUCCESS, 	// outcome
	                  new Object[]{def.getURL()} 
	          );
         }
         // cleanup runs before removal; every server after ndx then moves down one index.
         def.cleanup();
         def = null;
         gConfiguredServers.removeElementAt(ndx);
         saveSettings();
      } else
         debug("LUM.deleteConfiguredServer: no such configured server: " + ndx);
   }
   
   
   public synchronized void increasePriority(int ndx) {
      // moves the server one place up in the lookup order
      debug("LUM.increasePriority: " + ndx);
      // Example: for list [A,B,C], increasePriority(2) swaps indexes 1 and 2, giving [A,C,B];
      // index 0 returns without saving.
      if (ndx >= 0 && ndx < gConfiguredServers.size()) {
         if (ndx == 0) {
            debug("LUM.increasePriority: already top priority");
            return;
         }
         ConfiguredServer higher = (ConfiguredServer)gConfiguredServers.elementAt(ndx);
         ConfiguredServer lower = (ConfiguredServer)gConfiguredServers.elementAt(ndx-1);
         gConfiguredServers.setElementAt(lower, ndx);
         gConfiguredServers.setElementAt(higher, ndx-1);
         saveSettings();
      } else
         debug("LUM.increasePriority: no such configured server: " + ndx);      
   }

   public synchronized void decreasePriority(int ndx) {
      // moves the server one place down in the lookup order
      debug("LUM.decreasePriority: " + ndx);
      // Example: for list [A,B,C], decreasePriority(0) gives [B,A,C]; the last index returns
      // without saving.
      if (ndx >= 0 && ndx < gConfiguredServers.size()) {
         if (ndx + 1 == gConfiguredServers.size()) {
            debug("LUM.decreasePriority: already lowest priority");
            return;
         }
         ConfiguredServer higher = (ConfiguredServer)gConfiguredServers.elementAt(ndx);
         ConfiguredServer lower = (ConfiguredServer)gConfiguredServers.elementAt(ndx+1);
         gConfiguredServers.setElementAt(lower, ndx);
         gConfiguredServers.setElementAt(higher, ndx+1);
         saveSettings();
      } else
         debug("LUM.decreasePriority: no such configured server: " + ndx);      
   }


   private void loadSettings() {
      debug("LUM.loadSettings");
      String providerClass = Config.getProperty("watt.server.jndi.provider");
      // When the old provider class is configured and the conversion succeeds, the XML read is
      // skipped entirely.
      if (providerClass != null &&
          providerClass.equals("com.wm.app.b2b.server.LDAPUserManager") &&
          upgradeFromOldLUM()) {
         return;
      }
      IData idata = null;
      try {
         IDataXMLCoder coder = new IDataXMLCoder();
         File config = Server.getResources().getConfigFile(LDAP_CONFIG_FILE);
         // A missing file leaves idata null; setFromData(null) then applies defaults and saves,
         // creating a new XML file.
         if (config.exists())
            idata = coder.readFromFile(config);
         debug("LUM.loadSettings: " + idata);
      } catch (IOException e) {
         JournalLogger.logError(2, 2, e.getLocalizedMessage());
         debug(e);
      } catch (Throwable e) {
         JournalLogger.logError(2, 2, e.getLocalizedMessage());
         debug(e);
      }
      setFromData(idata);
   }
   
   /**
    * Converts an old properties-format ldap.cnf into one ConfiguredServer plus its groups. Returns
    * false when there is no file or it cannot be read, and the caller then loads the file as XML.
    */
   private boolean upgradeFromOldLUM() {
      // The provider property is switched before the file check, so the conversion is tried only
      // once even when it returns false.
      Config.setProperty("watt.server.jndi.provider", "com.wm.app.b2b.server.ldap.LDAPUserManagerV2");
      File config = Server.getResources().getConfigFile(LDAP_CONFIG_FILE);
      if (config.exists() == false)
         return false;
      Properties props = new Properties();
      try {
         FileInputStream fis = new FileInputStream(config);
         props.load(fis);
         fis.close();
      } catch (Exception e) {
         debug(e);
         return false;
      }
      // These DN formatting settings keep their old values as server properties, which LDAPUtil
      // reads in its static initializer.
      String[] saved = {
                    "watt.server.ldap.DNescapeChars",
                    "watt.server.ldap.DNescapePairs",
                    "watt.server.ldap.DNstripQuotes",
                    "watt.server.ldap.DNescapeURL" };
      for (int i = 0; i < saved.length; i++)
         Config.setProperty(saved[i], props.get(saved[i]));

      JournalLogger.logInfo(29, 2);

      String url = (String) props.get("watt.server.ldap.server");
      String root = (String) props.get("watt.server.ldap.directoryRoot");
      String uidp = (String) props.get("watt.server.ldap.attr.userId");
      String memp = (String) props.get("watt.server.ldap.attr.member");
      String uroot = (String) props.get("watt.server.ldap.userRoot");
      String prin = (String) props.get("watt.server.ldap.security.principal");
      String cred = (String) props.get("watt.server.ldap.security.credential");

      // Missing values are only logged; the conversion still goes on with what it has.
      if (url == null || url.length() == 0 ||
          uidp == null || uidp.length() == 0 ||
          memp == null || memp.length() == 0) {
         JournalLogger.logError(30, 2);
      }

      if (root != null) {
         String ns = root;
         int idx = url.indexOf('/', 8);
         try {
            Hashtable env = new Hashtable();
            env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
            env.put(Context.PROVIDER_URL, url);
            DirContext ctx = new InitialDirContext(env);
            DirContext c = (DirContext) ctx.lookup(root);
            ns = c.getNameInNamespace();
         } catch (NamingException e) {
            // The directory cannot be reached now: the root is named below the url's DN as the
            // lookup names it, so the old settings are still upgraded instead of being read as XML
            // and overwritten with defaults.
            debug(e);
            if (idx != -1 && idx + 1 < url.length())
               ns = root + "," + url.substring(idx + 1);
         }
         if (idx == -1)
            url = url + "/" + ns;
         else
            url = url.substring(0, idx + 1) + ns;
         JournalLogger.logInfo(31, 2, new Object[]{url});
      }

// set ConfiguredServer from old properties
      setFromData(null);
      // Builds the data for the single server from the old settings; the root is not a separate
      // key because it now lives in the url.
      IData data = IDataFactory.create();
      IDataCursor c = data.getCursor();
         c.insertAfter("url", url);
         c.insertAfter("prin", prin);
         c.insertAfter("cred", cred);
         c.insertAfter("uidprop", uidp);
         c.insertAfter("userrootdn", uroot);
         c.insertAfter("mattr", memp);
         c.destroy();
         ConfiguredServer cs = new ConfiguredServer();
         cs.setFromData(data);
      // This both audits and saves, so the new server is on disk before the group search below.
      addConfiguredServer(cs);

//    search ldap directory for group patterns
//    create groups map as ldap dn's
         String gidp = (String) props.get("watt.server.ldap.attr.groupId");
         // When no group id attribute was set, the user id attribute names groups too.
         if (gidp == null)
            gidp = uidp;

         String groot = (String) props.get("watt.server.ldap.groupRoot");
         String gfilt = (String) props.get("watt.server.ldap.groupFilter");
         // Each found group is added through addGroup, which saves each time; since saveSettings
         // prunes groups that no ACL references, only the referenced ones stay in gGroups when the
         // ACL list is available.
         IData grdata = cs.findGroups(groot, gfilt, gidp);
         c = grdata.getCursor();
         while (c.next()) {
            String groupName = c.getKey();
            String groupdn = (String) c.getValue();
            LGroup group = new LGroup(groupName, groupdn);
            addGroup(group);
         }
         c.destroy();
		 JournalLogger.logInfo(32, 2);
      // Returning true tells loadSettings not to read the file again as XML.
      return true;
   }

   
   private void saveSettings() {
      debug("LUM.saveSettings");
      // Pruning happens on every save, so the written file holds only groups that are referenced,
      // unless ACLManager returns null.
      pruneGroups();
      try {
         IDataXMLCoder coder = new IDataXMLCoder();
         File config = Server.getResources().getConfigFile(LDAP_CONFIG_FILE);
         coder.writeToFile(config, getAsData());
      } catch (IOException e) {
         // A write failure is logged and the in-memory state is kept, so memory and file can then
         // differ until the next successful save.
         JournalLogger.logError(3, 2, e.getLocalizedMessage());
         debug(e);
      }
   }
   
   
   
   public synchronized void setCacheSize(int sz) {
      debug("LUM.setCacheSize: " + sz);
      // The check reads the old capacity before setCapacity so the audit entry holds the old and
      // the new value.
      if (getCacheSize() != sz && AuditLogManager.isSecurityLogEnabled()) {
    		  AuditLogManager.securityLog(
	    		   secEventType, 	// event type
	    		   "175",
	    		   SUCCESS, 	// outcome
	    		   new Object[]{this.getCacheSize(), sz} 	
	    		);
      }
      gCache.setCapacity(sz);
      // persist user settings
      saveSettings();
   }
   public int getCacheSize() { 
	   return gCache.getCapacity();
   }

   public synchronized void setCacheTTL(long ttl) {
      debug("LUM.setCacheTTL: " + ttl);
      // Same pattern as setCacheSize: audit only on change, always apply and save.
      if (getCacheTTL() != ttl && AuditLogManager.isSecurityLogEnabled()) {
    		  AuditLogManager.securityLog(
    			  secEventType, 	// event type
    			  "176",
    			  SUCCESS, 	// outcome
    			  new Object[]{this.getCacheTTL(), ttl} 	
    		  );
      }
      gCache.setTTL(ttl);
      saveSettings();
   }
   public long getCacheTTL() {
	   return gCache.getTTL();
   }
   
   
   public synchronized IData getAsData() {
      IData doc = IDataFactory.create();
      IDataCursor c = doc.getCursor();
         // Values are stored as Long, and setFromData casts them back the same way, so the keys
         // and types here must stay in step with setFromData.
         c.insertAfter("CacheSize", new Long(this.getCacheSize()));
         c.insertAfter("CacheTTL", new Long(this.getCacheTTL()));
         c.insertAfter("CacheExpire", new Long(gCacheExpire));
         c.insertAfter("ConfiguredServers", gConfiguredServers);		// vector
         c.insertAfter("Groups", gGroups);		// idata
         c.destroy();
      return(doc);
   }
   
   
   public synchronized void setFromData(IData doc) {
      debug("LUM.setFromData: " + doc);
      int cacheSz = DEFAULT_CACHE_SIZE;
      long cacheTTL = DEFAULT_CACHE_TTL;
      // Keys missing from doc keep defaults for the cache, while CacheExpire, ConfiguredServers
      // and Groups keep their current values.
      if (doc != null) {
         IDataCursor c = doc.getCursor();
         if (c.first("CacheSize")) cacheSz = ((Long)c.getValue()).intValue();
         if (c.first("CacheTTL")) 	cacheTTL = ((Long)c.getValue()).longValue();
         if (c.first("CacheExpire")) gCacheExpire = ((Long)c.getValue()).longValue();
         // The stored vector replaces the list outright; the old ConfiguredServer objects are not
         // cleaned up here.
         if (c.first("ConfiguredServers")) gConfiguredServers = (Vector) c.getValue();
         if (c.first("Groups")) gGroups = (IData) c.getValue();
         c.destroy();
      }

      //create the cache
      gCache = PCacheFactory.create(cacheSz, cacheTTL);
      
      // Guarantees a non-null list after the first load, so later methods can index it.
      if (gConfiguredServers == null)
         gConfiguredServers = new Vector();	// empty vector

      // persist settings
      saveSettings();
   }
   /**
    * These two methods make setFromData and getAsData the IDataCodable and IDataPortable encoding,
    * which the XML coder uses for this object.
    */
   public void setIData(IData doc)	{ this.setFromData(doc); }
   public IData getIData()			{ return(this.getAsData()); }
   
   
   public synchronized boolean initialize() {
      // A second instance is refused while one is registered, so only one instance owns ldap.cnf
      // at a time.
      if (gSingleton != null)
         return false;
      JournalLogger.logInfo(1, 2);
      // The singleton is set before loading, so getInstance already returns this object while the
      // settings are being loaded.
      gSingleton = this;
      
      loadSettings();

      return true;
   }


   public synchronized void shutdown() {
      // persist settings
      saveSettings();
      // Clearing the singleton lets a later initialize call succeed again.
      gSingleton = null;
      JournalLogger.logInfo(4, 2);
   }

   

   // inserted methods to comply with JNDIManager
   public User getUser(String uid) {
      // debugEnabled is read once so the debug strings are built only when that level is on.
      boolean db = debugEnabled();
      if (db) debug("LUM.getUser: " + uid);

      // The cache is keyed by the exact uid string; a hit skips every directory lookup.
      LUser u = (LUser) gCache.get(uid);
      if (u == null) {
         if (db) debug("LUM.getUser: not cached: " + uid);
		 if (gConfiguredServers == null ||gConfiguredServers.size() == 0) {
           	JournalLogger.logWarning(5, 2);
            return null;
         }

         // try to find user in configured servers
         for (int i = 0; i < gConfiguredServers.size(); i++) {
            ConfiguredServer def = (ConfiguredServer)gConfiguredServers.elementAt(i);
            // Servers are tried in priority order and the first one that resolves the uid to a dn
            // owns the user.
            String dn = def.getDNFromUid(uid);
            if (dn != null) {
               u = new LUser(uid, dn ,def);
               break;
            }
         }
         // Only found users are cached, so an unknown uid is looked up again on every call.
         if (u != null)
            gCache.put(uid, u);
      } else {
         if (db) debug("LUM.getUser: cached: " + uid);
      }

      if (db) debug("LUM.getUser: " + uid + " returning: " + u);
      return u;
   }
   

   /**
    *  Binds the dn with the password, on def first and then on the other configured servers.
    */
   protected boolean bind(ConfiguredServer def, String dn, String password) {
      boolean db = debugEnabled();
      
      if (db)
         debug("LUM.bind: dn=" + dn + ", pw" + (password == null ? "=null" : ".length=" + password.length()));
      // bypass all checks on a null dn or password.
      if (dn == null || password == null)	
         return false;

      // The given server is tried first; the loop below compares by identity so it is not bound
      // twice.
      if (def != null && def.bind(dn,password)) return true;

      // When def rejects the password the others are still tried, so a dn accepted by any
      // configured server passes.
      if (gConfiguredServers == null || gConfiguredServers.size() == 0) {
         JournalLogger.logWarning(5, 2);
         return false;
      }
      for (int i = 0; i < gConfiguredServers.size(); i++) {
         ConfiguredServer otherDef = (ConfiguredServer)gConfiguredServers.elementAt(i);
         if (otherDef != def && otherDef.bind(dn,password)) return true;
      }
      return false;
   }
   
   protected boolean isMember(ConfiguredServer def, LUser u, LGroup g) {
      boolean db = debugEnabled();
      
      if (db)
         debug("LUM.isMember: user=" + u + ", group=" + g);
      // bypass all checks on nulls.
      if (u == null || g == null)	
         return false;

      // Same order as bind: the user's own server, then every other server until one reports
      // membership.
      if (def != null && def.isMember(u,g))
         return true;

      if ((gConfiguredServers == null) ||
          (gConfiguredServers.size() == 0)) {
        JournalLogger.logWarning(5, 2);
         return false;
      }
      for (int i = 0; i < gConfiguredServers.size(); i++) {
         ConfiguredServer otherDef = (ConfiguredServer)gConfiguredServers.elementAt(i);
         if (otherDef != def && otherDef.isMember(u,g))
            return true;
      }
      return false;
   }
   
   public Enumeration listUsers() {
      debug("LUM.listUsers: this method not implemented by design.");
      return null;
   }

   /* maps each user id to the URL of the first server that lists it */
   public HashMap listLDAPUsers() {
      // Example: when servers A and B both list "jdoe", the map holds "jdoe" with A's URL, because
      // earlier servers win.
      HashMap map = new HashMap();
      if (gConfiguredServers == null)
         return map;
      try {
         for (int i=0; i<gConfiguredServers.size(); i++) {
            ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.get(i);
            String serverAlias = cs.getURL();
            ArrayList users = cs.listUsers();
            for (int count=0; count<users.size(); count++) {
               String userId = (String) users.get(count);
               if (!map.containsKey(userId))
                  map.put(userId, serverAlias);
            }
         }
         return map;
      } catch (Exception e) {
         // An error from any server stops the scan and returns the entries gathered so far.
         JournalLogger.logError(40, 2, e.getLocalizedMessage());
         debug(e);
      }
      return map;
   }


/**********************************************************
 *   
 *	Manage LGroup
 *********************************************************/
   private IData gGroups = IDataFactory.create();

	
   // return existing group, or null if not known
   public synchronized Group getGroup(String name) {
      debug("LUM.getGroup: " + name);
      IDataCursor c = gGroups.getCursor();
      LGroup g = null;
      if (c.first(name)) {
         g = (LGroup) c.getValue();
         // A stored group is always returned with its source set to LDAP.
         if (g != null && g.getSource() != UGClass.LDAP)
            g.setSource(UGClass.LDAP);
      }
      c.destroy();
      debug("LUM.getGroup: " + name + " returns " + g);
      return g;
   }

   public synchronized Group getGroup(String name, boolean mapGroup) {

      // Without mapping, the method only reads what gGroups already holds.
      if (mapGroup == false) {
         return getGroup(name);
      }
      
      debug("LUM.getGroup: " + name);
      String groupName = name;
      IDataCursor c = gGroups.getCursor();
      LGroup g = null;
  
      if (c.first(groupName)) {
         g = (LGroup) c.getValue();
         c.destroy();
      	}
      else
         {
         String DN = "";
         // A name without '[' is first searched in the directories; each result with a "name"
         // entry overwrites name, so the last match wins.
         int len = groupName.indexOf("[");
         if (len < 0)
            {
            // search for group in ldap directory
            Vector list = searchGroups(groupName);
            for (int i=0; i<list.size(); i++)
               {
               IData grp = (IData) list.get(i);
               IDataCursor cr = grp.getCursor();
               if (cr.first("name"))
                  {
                  name = (String) cr.getValue();
                  cr.destroy();
                  }
               }
 
            }
         // A mapped name has the form group[dn] with '|' in place of commas. Example:
         // "admins[cn=admins|ou=groups]" gives the group "admins" with the DN
         // "cn=admins,ou=groups".
         len = name.indexOf("[");
         if (len >= 0) 
         //group name was found and converted to [mappedname]
            {
            groupName = name.substring(0,len);
            DN = name.substring(len+1, name.length()-1);
            DN = DN.replace('|',',');
            g = new LGroup(groupName, DN);
            // The group is stored under its parsed name, so later calls find it at the first
            // lookup.
            c.insertAfter(g.getName(),g);
            c.destroy();
            //make backup save
            try
               {
               // The file is written directly rather than through saveSettings, so pruneGroups
               // does not run and the new group stays even if no ACL references it yet.
               IDataXMLCoder coder = new IDataXMLCoder();
               File config = Server.getResources().getConfigFile(LDAP_CONFIG_FILE);
               coder.writeToFile(config, getAsData());
               }
            catch (IOException e)
               {
               JournalLogger.logError(3, 2, e.getLocalizedMessage());
               debug(e);
               }
            }
         }

      debug("LUM.getGroup: " + name + " returns " + g);
      return g;
   }
   

   protected synchronized void addGroup(LGroup g) {
      debug("LUM.addGroup: " + g.getName());
      IDataCursor c = gGroups.getCursor();
      // An existing entry with the same name is replaced, so group names stay unique keys.
      if (c.first(g.getName()))
         c.setValue(g);
      else
         c.insertAfter(g.getName(), g);
      c.destroy();

      // persist.
      this.saveSettings();
   }

   private void pruneGroups() {
      // A null result skips pruning, so no group is removed when the ACL list is unavailable.
      HashSet allgroups = ACLManager.getAllGroups();
      if (allgroups == null)
         return;
      IDataCursor c = gGroups.getCursor();
      while(c.next()) {
         // ACL group names carry the "LDAP/" prefix, so keys are compared in that form.
         String k = "LDAP/" + c.getKey();
         if (!allgroups.contains(k)) {
            debug("LUM.pruneGroups: LGroup " + k + " isn't mapped to any ACL, so it is being removed from the group cache.");
            c.delete();
            // stay put; go back once; or from 0 go get the next;
            if (!c.previous())
               c.home();
         }
      }
      c.destroy();
   }

   public Enumeration listGroups() {
      debug("LUM.listGroups: this method not implemented by design.");
      return null;
   }

	public DirContext getDirContext() { 			// part of JNDIManagerIf
      debug("LUM.getDirContext: this method not implemented by design.");
		return null; 
	}

	public Values getConfiguration() {					// from JNDIManagerIf
      debug("LUM.getConfiguration: this method not implemented by design.");	
			return null; 
	}
   
	public Vector<IData> searchGroups(String searchString) {

      Vector<IData> users = new Vector<IData>();
      try {
         // Results from all servers are concatenated in priority order without removing
         // duplicates; a failure stops the loop and returns what was gathered.
         for (int i=0; i<gConfiguredServers.size(); i++) {
            ConfiguredServer cs = (ConfiguredServer) gConfiguredServers.get(i);
            Vector<IData> list = cs.searchGroups(searchString);
            if (list != null)
               users.addAll(list);
         }
      return users;
      } catch (Exception e) {
         JournalLogger.logError(41, 2, e.getLocalizedMessage());
         debug(e);
      }
      return users;
    }

   /**
    *  Convenience method for debugging.
    */
   public static void debug(String s) {
      JournalLogger.log(0, 2, 10, s);
   }
   public static void debug(Throwable t) {
      // The stack trace is captured in a string so it is logged at the same debug level as the
      // messages.
      StringWriter sw = new StringWriter();
      PrintWriter wr = new PrintWriter(sw);
      t.printStackTrace(wr);
      debug(sw.toString());
   }
   public static boolean debugEnabled() {
      // Callers test this first to avoid building debug strings that would not be logged.
      return  JournalLogger.isLogEnabled(2, 10);
   }
}
