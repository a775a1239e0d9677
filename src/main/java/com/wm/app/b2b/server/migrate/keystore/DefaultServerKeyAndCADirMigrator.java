/*
 * Moves the default server key, certificate and CA directory settings in server.cnf into keystore
 * and truststore aliases. migrate first picks the home directory, initializes the keystore driver,
 * backs up server.cnf and loads it into one Properties object, which both helper steps read and
 * change. The key step runs before the truststore step, and each records what it newly created in
 * lists owned by migrate. On success the old properties are removed and the file is rewritten. On
 * failure the created stores and aliases are deleted, the new alias properties are dropped and the
 * file is rewritten.
 */
package com.wm.app.b2b.server.migrate.keystore;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.util.SortedPropertiesWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

public class DefaultServerKeyAndCADirMigrator extends MigrationBase {
	
	/**
	 * Base for every config path built in migrate; the constructor can replace it, and migrate
	 * replaces it again when a user feedback provider is present.
	 */
	String homeDirName = ".."; // default value
	
	
	public DefaultServerKeyAndCADirMigrator(){
		
	}
	
	public DefaultServerKeyAndCADirMigrator(String homeDirName){
		// A null or blank argument such as "  " keeps the ".." default.
		if(homeDirName!=null && homeDirName.trim().length()!=0){
			this.homeDirName = homeDirName;
		}
	}
	
	public void migrate(IData input) throws Exception {
		
		// With a feedback provider, the installation's destination directory wins over any
		// constructor argument.
		if(MigrationApp.getUserFeedbackProvider()!=null){
			InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			homeDirName = installationData.getDestDir();
		}
		//initialize the scheduler and password manager
		KeyStoreMigrationDriver.init(homeDirName);
		
        String configFileName = homeDirName + File.separator + "config" + File.separator + "server.cnf";
        File configFile = new File(configFileName);
        
        String migratorName = migratorBean.getName();
        
        // Labels the events added below by a path relative to the home directory.
        String relativeFileName = MigrationUtil.getRelativeFileName(new File(homeDirName), configFile);
        
        MigrationUtil.recordMessage("defaultServerKeyMigrationStart");
	
        // A missing server.cnf, or a directory at that path, only records a message naming the
        // path; nothing is changed.
        if(configFile.exists() && configFile.isFile()){
        	//backup the server.cnf
        	MigrationUtil.backup(configFile);
        	Properties configs = null;
        	try{
	        	configs = loadWattProperties(configFile);
        	}catch(Throwable th){
        		MigrationUtil.recordError("DEFAULT_SERVER_KEY_MIGRATOR_ERR_DURING_MIGRATION", new Object[]{th.getMessage()});
            	MigrationEvent event = new MigrationEvent(migratorName, relativeFileName,
            			MigrationUtil.formatMessage("DEFAULT_SERVER_KEY_MIGRATOR_ERR_DURING_MIGRATION", new Object[]{th.getMessage()}), 
            			false,th.getMessage() ,th);
            	MigrationApp.addMigrationEvent(event);
            	
                // If loading failed, configs is null and the steps below cannot run, so this
                // migrator ends here whether or not migration continues.
                MigrationUtil.continueOnError(th.getMessage());
                return;
        	}
        	
        	// The helpers add only the stores and aliases they report as newly created, so
        	// rollback deletes those and leaves existing ones in place.
        	List<String> tempKeystores = new LinkedList<String>();
        	List<String> tempKeystoreAliases = new LinkedList<String>();
        	List<String> tempTruststores = new LinkedList<String>();
        	List<String> tempTruststoreAliases = new LinkedList<String>();
        	
        	// Each flag is set only when its step returns normally, so rollback knows which new
        	// alias properties to remove.
        	boolean isKeyAndcertMigrated = false;
        	boolean isCaDirMigrated = false;
        	try{
            	// Key step first: if it throws, the truststore step never runs and both flags stay
            	// false.
            	isKeyAndcertMigrated = migrateDefaultServerKeyAndCertificates(migratorName, configFile, relativeFileName, configs, tempKeystores,tempKeystoreAliases);
            	
            	isCaDirMigrated = migrateDefaultServerTruststore(migratorName, configFile, relativeFileName, configs, tempTruststores, tempTruststoreAliases);
            	
            	// server.cnf is rewritten only if at least one step did work; when neither
            	// property is configured, the file on disk stays as loaded.
            	if (isKeyAndcertMigrated || isCaDirMigrated) {
					
					//remove the properties from server.cnf
                    if(isKeyAndcertMigrated){	
                    	// Old properties are removed only for the step that succeeded.
                    	configs.remove("watt.security.privateKey");
	                    configs.remove("watt.security.signedCert");
	                    configs.remove("watt.security.caCert");
                    }
                    
                    if(isCaDirMigrated){
	                    configs.remove("watt.security.CADir");
                    }
                  	// Writes the whole property set, sorted, over server.cnf.
                  	saveWattProperties(configFile, configs);
                  	
            		MigrationUtil.recordMessage("defaultServerKeyMigrationSuccess");
                	MigrationEvent event = new MigrationEvent(migratorName, relativeFileName+"("+ MigrationUtil.formatMessage("DEFAULT_SERVER_KEY_MIGRATOR_DEFAULT_SERVER_KEY")+")",
                							MigrationUtil.formatMessage("defaultServerKeyMigrationSuccess"));
                	MigrationApp.addMigrationEvent(event);
            	}else{
            		MigrationUtil.recordMessage("defaultServerKeyMigrationNotRequired");
            	}
            	
        	}catch(Throwable th){
        		
        		
        		//Rollback. Remove all the newly added entries from the config files and keystores
        		ISKeyStoreUtil.removeTempKeystores(tempKeystores);
	        	// Alias removal needs the home directory to find the alias configuration.
	        	ISKeyStoreUtil.removetempKeystoreAliases(tempKeystoreAliases, homeDirName);
	        	ISKeyStoreUtil.removeTempTruststores(tempTruststores);
	        	ISKeyStoreUtil.removeTempTruststoreAliases(tempTruststoreAliases, homeDirName);
    			
	        	// Example: the key step returns true, then the truststore step throws, so only
	        	// keyStoreAlias and keyAlias are removed here; trustStoreAlias was never set.
	        	if(isKeyAndcertMigrated){
                	configs.remove("watt.security.ssl.keyStoreAlias");
                    configs.remove("watt.security.ssl.keyAlias");
                }
                    
                if(isCaDirMigrated){
                    configs.remove("watt.security.trustStoreAlias");
                }
                // Saved even in this path, so server.cnf holds the loaded properties minus the
                // rolled-back aliases.
                saveWattProperties(configFile, configs);
            	
            	MigrationUtil.recordError("defaultServerKeyMigrationFailed", new Object[]{th.getMessage()}, th);
            	MigrationEvent event = new MigrationEvent(migratorName, relativeFileName+"("+ MigrationUtil.formatMessage("DEFAULT_SERVER_KEY_MIGRATOR_DEFAULT_SERVER_KEY")+")",
            				MigrationUtil.formatMessage("defaultServerKeyMigrationFailed", new Object[]{th.getMessage()}), false, th.getMessage() ,th);
            	MigrationApp.addMigrationEvent(event);
            	
                boolean continueOnError = MigrationUtil.continueOnError(th.getMessage());
                if (!continueOnError) {
                    return;	
                }
        	}
		}else{
			MigrationUtil.recordMessage("defaultServerKeyMigrationNoConfigFile",configFileName);
		}
	}
	
	
	private boolean migrateDefaultServerTruststore(String migratorName,
											File configFile,
											String relativeFileName,
											Properties configs,
											List<String> tempTruststores, 
											List<String> tempTruststoreAliases) throws Exception, IOException {
		
		boolean result = false;
		
		//get the truststore location
        String caDir = configs.getProperty("watt.security.CADir");
        MigrationUtil.recordMessage("\n");
        // Missing or blank CADir means nothing to migrate, so the step reports false and creates
        // nothing.
        if (caDir == null || caDir.trim().length() == 0) {
        	 //caDir is not configured. There is nothing to be migrated.
        	return result;
        }else{
        	// Index 0 is used as the truststore location; index 1 is parsed as a boolean, and only
        	// "true" in any case counts, null included as false, deciding whether the store is
        	// tracked for rollback.
        	String[] tsLocationAndKeyAlias = ISKeyStoreUtil.createTruststore(caDir, homeDirName);
        	if(Boolean.parseBoolean(tsLocationAndKeyAlias[1])){
        		tempTruststores.add(tsLocationAndKeyAlias[0]);
        	}
        	// Same pattern: index 0 is the alias, index 1 marks it as newly created.
        	String[] tsAliasAndKeyAlias = ISKeyStoreUtil.createTruststoreAlias(tsLocationAndKeyAlias[0], homeDirName);
        	if(Boolean.parseBoolean(tsAliasAndKeyAlias[1])){
        		tempTruststoreAliases.add(tsAliasAndKeyAlias[0]);
        	}
        	configs.setProperty("watt.security.trustStoreAlias",tsAliasAndKeyAlias[0]);
        }
        // True whenever CADir is set and nothing threw, even if no new store or alias had to be
        // created.
        result = true;
        return result;
	}
	
	private boolean migrateDefaultServerKeyAndCertificates(String migratorName,
															File configFile,
											 				String relativeFileName,
											 				Properties configs,
											 				List<String> tempKeystores,List<String> tempKeystoreAliases) throws Exception, IOException {
		
		boolean result = false;
		
		//get the private key and certificate locations
        String privateKey = configs.getProperty("watt.security.privateKey");
        String signerCert = configs.getProperty("watt.security.signedCert");
        String caCert = configs.getProperty("watt.security.caCert");
        MigrationUtil.recordMessage("\n");
        // Only privateKey decides whether this step runs; signedCert and caCert may be null and
        // are passed on unchanged.
        if (privateKey == null || privateKey.trim().length() == 0) {
        	 //privateKey is not configured. There is nothing to be migrated.
        	return result;
        }else{
        	// Index 0 is the keystore location, 1 the key alias inside it, and 2 the newly-created
        	// flag.
        	String[] keystoreLocationAndKeyAlias = ISKeyStoreUtil.createKeystore(privateKey, signerCert, caCert, homeDirName);
        	if(Boolean.parseBoolean(keystoreLocationAndKeyAlias[2])){
        		tempKeystores.add(keystoreLocationAndKeyAlias[0]);
        	}
        	// Returns the keystore alias at 0, the key alias at 1 and the newly-created flag at 2;
        	// both names go into server.cnf below.
        	String[] keystoreAliasAndKeyAlias = ISKeyStoreUtil.createKeystoreAlias(keystoreLocationAndKeyAlias[0], keystoreLocationAndKeyAlias[1], homeDirName);
        	if(Boolean.parseBoolean(keystoreAliasAndKeyAlias[2])){
        		tempKeystoreAliases.add(keystoreAliasAndKeyAlias[0]);
        	}
        	configs.setProperty("watt.security.ssl.keyStoreAlias",keystoreAliasAndKeyAlias[0]);
        	configs.setProperty("watt.security.ssl.keyAlias",keystoreAliasAndKeyAlias[1]);
        	result = true;

        }
        return result;
	}

	/**
	 * Returns null when the file does not exist; any load error is rethrown unchanged.
	 */
	private static Properties loadWattProperties(File configFile) throws Exception{
		Properties p = null;
		try{
			if(configFile.exists()){
				p = new Properties();
				FileInputStream fis = new FileInputStream(configFile);
				p.load(fis);
				fis.close();
			}
		}catch(Exception x){
			throw x;
		}
		return p;
	}
	
	/**
	 * Truncates and rewrites the file, with the header as its leading comment.
	 */
	private static void saveWattProperties(File configFile,Properties wattProps) throws IOException{
	
		FileOutputStream svrcnfOs = new FileOutputStream(configFile);
		SortedPropertiesWriter spw = new SortedPropertiesWriter(wattProps);
		String header = "webMethods Integration Server Configuration";
		spw.store(svrcnfOs, header);
		svrcnfOs.close();
	}
	
	
}
