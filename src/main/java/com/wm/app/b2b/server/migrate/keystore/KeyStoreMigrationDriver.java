/*
 * Prepares the environment keystore migration needs: it sets system properties for the config root
 * and keystore directory, then starts the scheduler and the outbound password manager. init does
 * this once per JVM for migrators that call it, guarded by a static flag. main repeats the same
 * setup inline and then runs four keystore migrators in a fixed order, isolating each one's
 * failures.
 */
package com.wm.app.b2b.server.migrate.keystore;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.migrate.IMigrator;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorBean;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

import java.io.File;

/**
 * Driver class for the KeyStore migrators.
 */ 

public class KeyStoreMigrationDriver {
	/**
	 * Set only after init finishes both steps; main does not touch it.
	 */
	private static boolean isInitialized = false;
	
	
	/**
	 * Example with isDir "/opt/IS" on Unix: config root "/opt/IS/config" and keystore dir
	 * "/opt/IS/config/security/keystore".
	 */
	public static void init(String isDir) throws MigrationException{
		if(isInitialized){
			return;
		}
		
		
		System.setProperty("com.talrero.sc.config.configRoot", isDir + File.separator + "config");
		System.setProperty("watt.security.keystore.migrate", "true");
		System.setProperty("watt.security.keyStore.configDir", isDir + File.separator + "config" + File.separator + "security" + File.separator + "keystore");
        
        MigrationUtil.recordMessage("schedularInitializationInProgress", null);
        //Start the scheduler
        Scheduler.init();
        MigrationUtil.recordMessage("done", null);
        
        //init password manager
        try
        {
        	MigrationUtil.recordMessage("pmInitializationInProgress", null);
        	OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(isDir, "config"));
        	MigrationUtil.recordMessage("done", null);
        }
        catch(PasswordManagerException ex)
        {
            // The flag stays false, so a later call repeats the property and scheduler setup.
            throw new MigrationException(ex);
        }
        
        isInitialized = true;
	}
	
	 public static void main(String args[]){
	        try{
	            // Show the User that the migration process has started
	        	MigrationUtil.recordMessage("keyStoreMigrationStart", null);
	
	            // Default home is two levels up; the first argument overrides it.
	            String homeDir = ".." + File.separator + "..";
	            if(args != null && args.length > 0)
	                homeDir = args[0];
	            //Set the required system properties.
	            System.setProperty("com.talrero.sc.config.configRoot", homeDir + File.separator + "config");
	            System.setProperty("watt.security.keystore.migrate", "true");
	            System.setProperty("watt.security.keyStore.configDir", homeDir + File.separator + "config" + File.separator + "security" + File.separator + "keystore");
	            
	            MigrationUtil.recordMessage("schedularInitializationInProgress", null);
	            //Start the scheduler
	            Scheduler.init();
	            MigrationUtil.recordMessage("done", null);
	            
	            //init password manager
	            MigrationUtil.recordMessage("pmInitializationInProgress", null);
	            OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(homeDir, "config"));
	            MigrationUtil.recordMessage("done", null);
	            
	            //Migrate the keystore
	            IMigrator keyStoreMigrator[] = {
	            									new PortsMigrator(homeDir),
	            									new RemoteServerAliasesMigrator(homeDir),
	            									new WSEndpointAliasesMigrator(homeDir),
	            									new DefaultServerKeyAndCADirMigrator(homeDir)
	            								};
	            
	            // Each migrator gets a bean named by its simple class name, e.g. "PortsMigrator";
	            // the cast requires each to be a MigrationBase.
	            for (int idx = 0; idx < keyStoreMigrator.length; idx++) {
	            	System.out.println("****************START********************");
	            	String name = keyStoreMigrator[idx].getClass().getName();
	            	((MigrationBase) keyStoreMigrator[idx]).setMigratorBean(new MigratorBean(name.substring(name.lastIndexOf('.') + 1), name, null, null));
					// Any Throwable is swallowed so the remaining migrators still run.
					try {
						keyStoreMigrator[idx].migrate(new Values());
					} catch (Throwable exc) {
						//continue if there are errors.
					}
					System.out.println("****************END**********************");
					System.out.println("");
					
				}
	            
	            MigrationUtil.recordMessage("keyStoreMigrationComplete", null);
	        }
	        catch(PasswordManagerException e)
	        {
	        	MigrationUtil.recordError("keyStoreMigrationFailed", e.getLocalizedMessage());
	        }
	        
	        // Exits with status 0 after both completion and a caught password manager error.
	        System.exit(0);
	    }

}
