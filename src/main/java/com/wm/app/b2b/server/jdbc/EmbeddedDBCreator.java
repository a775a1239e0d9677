package com.wm.app.b2b.server.jdbc;

import com.talrero.common.cdbc.install.Component;
import com.talrero.common.cdbc.install.DCIParams;
import com.talrero.common.cdbc.install.DatabaseComponentInstaller;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.util.JournalLogger;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EmbeddedDBCreator
{	
	public static final String DERBY_URL ="jdbc:derby:embedded;create=true";
	public static final String DERBY_POOL ="Embedded Database Pool";
	public static final String DERBY_DRV_NM ="Embedded Database Driver";
	public static final String DERBY_DRIVER ="org.apache.derby.jdbc.EmbeddedDriver";
	private static final String CDC_ISINTERNAL_COMP_NAME = "isinternal";
	private static final String CDC_XREF_COMP_NAME = "crossreference";
	private static final String DERBY_DATABASE_TYPE = "Derby";
	public static final String DERBY_USERNAME = "APP";
	public static final String DERBY_PASSWORD = DERBY_USERNAME;
	
	/**
	 * 
	 * @param funcAlias  an existing functional alias with empty Connection Pool Alias field
	 * @throws SQLException
	 * @throws IOException 
	 */
	public static final void createEmbeddedPool(String funcAlias) throws SQLException, IOException
	{	
		IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
		File rootDir = new File(Server.getHomeDir(),"config");
		rootDir = new File(rootDir, "jdbc");

		//validate function
		IJDBCFunctionConfig funcCfg = admin.getFunctionConfig(funcAlias);
		if (funcCfg == null) throw new IllegalArgumentException("Invalid functional alias: "+funcAlias);

		boolean needNewDerbyPool = true;
		IJDBCConnPoolConfig[] poolCfgs = admin.getAllConnPoolConfig();
		IJDBCDriverConfig drvCfg = null;
		IJDBCConnPoolConfig poolCfg = null;
		String drvAlias;
		
		/**
		 * Find if we already have a pool with the Derby Embedded Driver
		 */
		for (IJDBCConnPoolConfig poolconfig : poolCfgs)
		{
			//Get the driver for the pool
			drvAlias = poolconfig.getDriverAlias();
			// Pools with no driver alias are skipped, not treated as errors.
			if (drvAlias != null) 
			{
				//Get the driver config for the given alias								
				drvCfg = admin.getDriverConfig(drvAlias);
				if (drvCfg == null)
				{	
					// A pool naming a driver alias with no config aborts the whole call before
					// anything is created.
					throw new IllegalStateException("Driver "+drvAlias+" in pool "
													+poolconfig.getName()+" has no configuration.");
				}
				
				//If derby driver is already configured 
				if (DERBY_DRIVER.equals(drvCfg.getDriverClass()))
				{
					// The first pool whose driver is the Derby embedded class is reused, whatever
					// its name or URL.
					needNewDerbyPool = false;
					poolCfg = poolconfig;
					break; // derby driver already present
				}
			}
		}
		
		/**
		 * If default embedded Pool is required to be created
		 */
		if (needNewDerbyPool) 
		{
			//create Derby connection pool
			poolCfg = admin.createConnPoolConfig();
			poolCfg.setName(DERBY_POOL);
			poolCfg.setURL(DERBY_URL);
			// Pool sizing: no idle connections kept (min 0), at most 10, idle timeout 60000.
			poolCfg.setIdleTimeout(60000);
			poolCfg.setMinConn(0);
			poolCfg.setMaxConn(10);
			poolCfg.setUserid(DERBY_USERNAME);
			poolCfg.setPassword(DERBY_PASSWORD);
			//get the embedded driver
			drvCfg = admin.getDriverConfig(DERBY_DRV_NM);
			// This check comes after the pool object is built but before it is added, so a missing
			// driver leaves nothing persisted.
			if ( drvCfg == null)
				throw new IllegalStateException("Driver config is missing: "+DERBY_DRV_NM);

			
			//copy to persist
			admin.addConnPoolConfig(poolCfg);
			admin.associateConnPool(poolCfg, drvCfg);
			// The pool is committed before its XML is written, so a failed write leaves a
			// committed pool with no saved file.
			admin.commit();
			saveXML(new File(rootDir,"pool"),poolCfg.getName(), poolCfg.getAsData());
		}
		
		// The function is bound only when its pool alias is null or empty; an alias already bound
		// to another pool is left as it is.
		if ( funcCfg.getConnPoolAlias() == null || funcCfg.getConnPoolAlias().length() == 0) 
		{
			//customize function config
			admin.updateFunctionConfig(funcCfg);
			admin.associateFunction(funcCfg, poolCfg);
			//extract
			saveXML(new File(rootDir,"function"), funcCfg.getName(), funcCfg.getAsData());
			//copy to persist
			admin.commit();
			// The live pool is built only after the commit, using the Derby pool found or the one
			// just created.
			JDBCConnectionManager.createConnPool(drvCfg, poolCfg, funcCfg);
		}
	}
	
	private static void saveXML(File rootDir, String name, IData data) throws IOException
	{
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.writeToFile(new File(rootDir,name+".xml"), data);
	}
	
	private static void setCDCHomeDirectory(String serverDir)
	{
		String cdcScriptsPath = System.getProperty("CDBS.home.path");
		if (cdcScriptsPath == null)
		{
			// Default script location is a sibling "common/db" directory of the server home, used
			// only when the property is not already set.
			File f = new File(serverDir != null ? new File(serverDir) : Server.getHomeDir(),"../common/db");
			System.setProperty("CDBS.home.path",f.getAbsolutePath());		
		}
	}
	
	/**
	 * Intializes the embedded Derby database by running the create scripts
	 * via CDC
	 */
	public static final void initializeEmbeddedDatabase(String serverDir) throws Exception
	{
		setCDCHomeDirectory(serverDir);
		
		// Migrate the components
		try
		{
			// Each step catches and logs its own failure, so migration, then creating isinternal,
			// then crossreference, always all run in this order.
			performMigration();
		}
		catch(Exception e)
		{
			JournalLogger.logError(4, 96, e.getLocalizedMessage());
		}
		
		try
		{
			executeCDCScript("CREATE", CDC_ISINTERNAL_COMP_NAME);
		}
		catch(Exception e)
		{
			JournalLogger.logError(4, 96, e.getLocalizedMessage());
		}
		
		try
		{
			executeCDCScript("CREATE", CDC_XREF_COMP_NAME);
		}
		catch(Exception e)
		{
			JournalLogger.logError(4, 96, e.getLocalizedMessage());
		}
	}
	
	private static DCIParams createDCIParams()
	{
		DCIParams dcip = new DCIParams();
		dcip.setUserName(DERBY_USERNAME);
		dcip.setPassword(DERBY_PASSWORD);
		dcip.setDbmsType(DERBY_DATABASE_TYPE);
		dcip.setJdbcURL(DERBY_URL);
		return dcip;
	}
	
	/**
	 * Migrates the isinternal and crossreference components of the embedded
	 * Derby database to their latest versions via CDC
	 */
	public static void handleIntegrationWithCDC() throws Exception
	{
		setCDCHomeDirectory(null);
		DCIParams dcip = createDCIParams();
		dcip.setActionName("MIGRATE");
		Map<String, String> mapOfLatest = DatabaseComponentInstaller.getComponentsLatest();
		DatabaseComponentInstaller installer = new DatabaseComponentInstaller();
		List<Component> components = new ArrayList<>();
		try
		{
		    // A failed catalog read is treated like an empty catalog, which takes the
		    // fixed-version path below.
		    components = installer.executeCatalog(dcip);
        }
		catch(Exception ex)
		{
		    // Ignore
		}
		if (components.size() == 0)
		{
			// No catalog found: migrate from fixed starting versions
			dcip.setComponentName(CDC_ISINTERNAL_COMP_NAME);
			// Without a catalog, isinternal goes from version 25 to latest and crossreference from
			// 10 to 11.
			dcip.setFromVersionCode("25");
			dcip.setComponentVersion("latest");
			DatabaseComponentInstaller.execute(dcip);
			dcip.setComponentName(CDC_XREF_COMP_NAME);
			dcip.setFromVersionCode("10");
			dcip.setComponentVersion("11");
			DatabaseComponentInstaller.execute(dcip);
		}
		else
		{
			for (Component component : components)
			{
				if (!CDC_ISINTERNAL_COMP_NAME.equalsIgnoreCase(component.getComponentName()) 
						&& !CDC_XREF_COMP_NAME.equalsIgnoreCase(component.getComponentName()))
				{
					continue;
				}
				String latestVersion = mapOfLatest.get(component.getComponentName());
				// Throws NullPointerException if the latest-versions map lacks this component's
				// exact name; the filter above ignores case, this lookup does not.
				if(!latestVersion.equals(component.getVersion()))
				{
					dcip.setComponentName(component.getComponentName());
					dcip.setFromVersionCode(component.getVersion());
					dcip.setComponentVersion(latestVersion);
					DatabaseComponentInstaller.execute(dcip);
				}
			}
		}
	}
	
	private static void performMigration() throws Exception
	{
		DCIParams dcip = createDCIParams();
		dcip.setActionName("MIGRATE");
		Map<String, String> mapOfLatest = DatabaseComponentInstaller.getComponentsLatest();
		DatabaseComponentInstaller installer = new DatabaseComponentInstaller();
		List<Component> components = new ArrayList<>();
		try
		{
		    components = installer.executeCatalog(dcip);
        }
		catch(Exception ex)
		{
		    // Ignore
		}
		
		// Unlike handleIntegrationWithCDC, an empty or failed catalog makes this a no-op.
		for (Component component : components)
		{
			if (!CDC_ISINTERNAL_COMP_NAME.equalsIgnoreCase(component.getComponentName()) 
					&& !CDC_XREF_COMP_NAME.equalsIgnoreCase(component.getComponentName()))
			{
				continue;
			}
			String latestVersion = mapOfLatest.get(component.getComponentName());
			if(!latestVersion.equals(component.getVersion()))
			{
				dcip.setComponentName(component.getComponentName());
				dcip.setFromVersionCode(component.getVersion());
				dcip.setComponentVersion(latestVersion);
				DatabaseComponentInstaller.getSupportedMigrations(component.getComponentName(), DERBY_DATABASE_TYPE);
				DatabaseComponentInstaller.execute(dcip);
			}
		}
	}
	
	private static void executeCDCScript(String actionName, String componentName) throws Exception
	{			
		DCIParams dcip = createDCIParams();
		dcip.setActionName(actionName);
		dcip.setComponentName(componentName);
		dcip.setComponentVersion("latest");
		DatabaseComponentInstaller.execute(dcip);
	}
	
}
