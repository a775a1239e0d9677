package com.wm.app.b2b.server.migrate;

import com.talrero.sc.distributedlocking.LockManager;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConfig;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConfigData;
import com.wm.app.b2b.server.jdbc.JDBCOfflineConnectionMgr;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.app.repo.Repository;
import com.wm.app.repo.RepositoryContext;
import com.wm.util.Values;

import java.io.File;
import java.sql.Connection;
import java.util.Enumeration;

/**
 * Contains the common tasks that need to run before running any of the repository v2 migrators..
 */
public abstract class RepoV2MigrationBase extends MigrationBase
  {
  // /////////////////////////////////////////////////////////////////////////
  // fields
  // /////////////////////////////////////////////////////////////////////////
  private static boolean initialized = false;
  /**
   * Set when either alias ends up on the embedded database; this decides whether the embedded
   * database is backed up, created and given lock tables.
   */
  protected boolean isEmbedded = false;
  /**
   * source webm installation
   */
  protected String srcDir;

  // /////////////////////////////////////////////////////////////////////////
  // Methods
  // /////////////////////////////////////////////////////////////////////////
  
  private boolean createEmbeddedDatabase(String destDir, String alias){
	  boolean embedded = false;
	  JDBCOfflineConfigData cfg = null;
	  try{
		  // A failed lookup is treated like a missing configuration, so an embedded configuration
		  // is saved instead.
		  cfg = JDBCOfflineConfig.getJDBCConfiguration(alias);
	  }catch(Exception ex){}
  
	  // No configured pool alias means a Derby embedded configuration is written for this alias in
	  // destDir.
	  if (cfg == null || cfg.getJDBCFunctionConfig().getConnPoolAlias() == null  
				  || cfg.getJDBCFunctionConfig().getConnPoolAlias().trim().length() == 0){
		  embedded = true;
		  //create embedded database
		  //user/password default to APP/APP
		  JDBCOfflineConfig.saveConfiguration(destDir, alias, "org.apache.derby.jdbc.EmbeddedDriver", "jdbc:derby:embedded;create=true", "APP", "APP");
	  }
	  
	  if((cfg != null) && (cfg.getJDBCFunctionConfig() != null) && (cfg.getJDBCFunctionConfig().getConnPoolAlias() != null)){
		  String poolName = cfg.getJDBCFunctionConfig().getConnPoolAlias();
		  // An existing configuration also counts as embedded when it already points at the
		  // embedded pool.
		  if(poolName.equals("Embedded Database Pool") ){
			  embedded = true;
		  }		  
	  }
	  return embedded;
  }

  protected void init() throws Exception
    {
    // initialized is static, so this setup runs once per JVM even when several repository
    // migrators call init.
    if (! initialized)
      {
      InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
      String destDir = installationData.getDestDir();
      srcDir = installationData.getSrcDir();
      // Repository lookups resolve against the source installation, while JDBC configuration is
      // written to the destination.
      System.setProperty("watt.server.homeDir", srcDir);
      System.setProperty("watt.server.repo.useServerHomeDir", "true");
      /**
       * Setup jdbc.cnf file:
       * If the destination jdbc.cnf has a pool for the alias, use it (embedded only if it is the embedded pool).
       * Otherwise save an embedded database configuration for the alias in jdbc.cnf.
       * 
       */
      //init jdbc cfg 
	  JDBCOfflineConfig.init(new File(destDir), true);
	   
	  //create ISInternal if not exist
	  if (createEmbeddedDatabase(destDir, "ISInternal"))
		  isEmbedded = true;
			  
	  //create Xref if not exist
	  if (createEmbeddedDatabase(destDir, "Xref"))
		  isEmbedded = true;
	 
      if (isEmbedded) 
      {
    	// back up any existing embedded database
      File targetEmbeddedDir = DirectoryProvider.getDBEmbeddedDir(new File(destDir));
      // The existing embedded database is backed up before Derby is pointed at the destination db
      // folder and initialized.
      EmbeddedMigrator.backupEmbeddedDatabase(targetEmbeddedDir);
      
      // point derby home to the db folder of the destination
      File destISDir = new File(destDir);
      String dbRoot = destISDir.getAbsolutePath() + File.separatorChar + "db";
	  // derby.system.home must be set before the embedded database is created so the database is
	  // placed under destDir/db.
	  System.setProperty("derby.system.home", dbRoot);
	  
	 
      /**
         * create the embedded database
         */
      EmbeddedDBCreator.initializeEmbeddedDatabase(destDir);
   
      }// end of init embedded databases
      
      // The connection manager is initialized after jdbc.cnf may have gained embedded entries, so
      // those aliases resolve.
      JDBCOfflineConnectionMgr.init(destDir, false, MigrationUtil.getBufferedReader());
      if(isEmbedded){
  	    // create LOCK_MANAGER table
        Connection conn = JDBCOfflineConnectionMgr.getConnectionMgr("ISInternal").getConnection();
        // The LOCK_MANAGER tables are created only for the embedded database, using an ISInternal
        // connection.
        LockManager.initDerbyTables(conn);
      } 
      initialized = true;   
      }
    }
  
  /**
   * Scans the repository starting from the given context
   * 
   * @param ctx
   *          the context path to scan
   * @param migrator
   *          the migrator to use
   * @throws Exception
   */
  void scanRepository(String ctx, IRepoMigrator migrator) throws Exception
    {
    scanRepository(ctx, migrator, false);
    }  
  /**
   * Scans the repository starting from the given context
   * 
   * @param ctx
   *          the context path to scan
   * @param migrator
   *          the migrator to use
   * @param prettyPrint  if true, print out the values to stdout
   * @throws Exception
   */
  void scanRepository(String ctx, IRepoMigrator migrator, boolean prettyPrint) throws Exception
   {
   RepositoryScanner scanner = new RepositoryScanner(migrator);
   scanner.enableLogging(prettyPrint);
   scanner.scan(ctx);
   }  
  
  public static String normalizeContextName(String ctx)
    {
    // replace escaped slashes "\/" with "/"
    ctx = ctx.replaceAll("\\\\/", "/");
    // Matches a backslash followed by a slash; for example "a\/b" becomes "a/b".
    return ctx.replaceAll("\\\\/", "/");
    }
  
  
  // /////////////////////////////////////////////////////////////////////////
  // inner classes
  // /////////////////////////////////////////////////////////////////////////
  /**
   * Scans repository contexts and hands matching entries to the migrator
   */
  class RepositoryScanner
    {
    private Repository _repo = null;
    private IRepoMigrator _migrator = null;
    private boolean _logging = false;

    RepositoryScanner(IRepoMigrator exporter)
      {
      _migrator = exporter;
      }

    protected void enableLogging(boolean b)
      {
      _logging = b;
      }

    protected boolean contextMatch(String ctxkey, String key)
      {
      ctxkey = normalizeContextName(ctxkey);
      key = normalizeContextName(key);
      // A null or "*" pattern matches every context; a trailing "*" matches by prefix after
      // normalization, and otherwise the names must be equal.
      if (!(ctxkey == null || ctxkey.equals("*") || ctxkey.equals(key) ||
         (ctxkey.endsWith("*") &&
        key.startsWith(ctxkey.substring(0, ctxkey.length() - 1)))))
        {
        return false;
        }
      return true;
      }

    public void scan(String requestedCtx) throws Exception
      {
      if (_repo == null) _repo = Repository.getCurrent();

      // Both loops stop early once MigrationApp.shouldExit() returns true, leaving the remaining
      // items unmigrated.
      for (Enumeration enumCtx = _repo.keys(); enumCtx.hasMoreElements() && MigrationApp.shouldExit() == false;)
        {
        String ctxName = (String) enumCtx.nextElement();

        // print a dividing line if we're dumping the subcontext
        if (contextMatch( requestedCtx, ctxName))
          {
          if (_logging) System.out.println("\n------------------------");
          RepositoryContext ctx = _repo.getContext(ctxName);
          int rccnt = 0;
          for (Enumeration enumRC = ctx.keys(); enumRC.hasMoreElements() && MigrationApp.shouldExit() == false; rccnt++)
            {
            String key = (String) enumRC.nextElement();
            Values v = ctx.get(key);

            if (_logging)
              System.out.println(ctxName + ": " + key + ": " + v);

            // now call the migrator to process the item
            _migrator.migrateItem( ctxName, key, v.getIData() );
            }
          }
        }
      }
    }
  }
