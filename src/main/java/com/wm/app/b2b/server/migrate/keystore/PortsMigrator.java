package com.wm.app.b2b.server.migrate.keystore;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Values;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
* Ports Migrator. Examines listeners.cnf in all packages and initiates a migration of private keys/certificates under ports.
*/
public class PortsMigrator extends MigrationBase {
	public static String PORTS_CONFIG_DIR_PREFIX = File.separator+"packages";
	public static String PORTS_CONFIG_DIR_SUFFFIX = File.separator + "config";
	public static String CONFIG_FILE = "listeners.cnf";
	public static final String MIGRATE_PORTS_PARAM = "migratePorts";
	public static final String PORTS_PARAM = "ports";
	
	String homeDirName = "..";
	
	public PortsMigrator() {		
	}
	
	/**
	 * A null or blank directory keeps the default "..".
	 */
	public  PortsMigrator(String homeDirName) {
		if (homeDirName != null && homeDirName.trim().length() != 0) {
			this.homeDirName = homeDirName;
		}
	}

	public void migrate(IData data) throws Exception {
		String choice = IDataUtil.getString(data.getCursor(), MIGRATE_PORTS_PARAM);

		if (MigrationUtil.isNone(choice)) {
			return;
		}
		// Get IS install dir
		if (MigrationApp.getUserFeedbackProvider() != null) {
			InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			homeDirName =  installationData.getDestDir();
		}

		// Must run after homeDirName is final, because the installation destination overrides the
		// constructor value.
		KeyStoreMigrationDriver.init(homeDirName);
		
		String migratorName = migratorBean.getName();
		Map<String, List<String>>  packagesAndPorts = null;
		
		// get the package and ports to be migrated
		try {
			packagesAndPorts = getPackagesAndPorts(data);
		} catch (Throwable t) {
			MigrationEvent event = new MigrationEvent(migratorName, "listeners.cnf", 
					MigrationUtil.formatMessage("PORTS_MIGRATOR_ERR_DURING_PORTS_MIGRATION", new Object[] { t.getMessage() }), 
					false, 
					t.getLocalizedMessage(),
					t);
			MigrationApp.addMigrationEvent( event );
			// continueOnError decides whether the whole run stops on this error.
			boolean continueOnError = MigrationUtil.continueOnError(t.getLocalizedMessage());
			if ( continueOnError == false ){
				return;
			}
		}

		// loop through all packages to migrate
		if (packagesAndPorts != null) {
			
			for (String onePackage : packagesAndPorts.keySet()) {

				// portsEligibleForMigration is the list of ports to be migrated in each package
				List<String> portsEligibleForMigration = packagesAndPorts.get(onePackage);
				
				// If no ports configured in this package, go to next 
				if (portsEligibleForMigration == null || portsEligibleForMigration.size() == 0) {
						
					continue;
				}
				String configFileName = homeDirName + PORTS_CONFIG_DIR_PREFIX
						+ File.separator + onePackage + PORTS_CONFIG_DIR_SUFFFIX + File.separator + "listeners.cnf";
				File configFile = new File(configFileName);

				if (!configFile.exists() || !configFile.isFile()) {
					MigrationUtil.recordMessage("portsMigrationNoConfigFile", new Object[] { configFileName, onePackage });				
					continue;
				}

				String relativeFileName = MigrationUtil.getRelativeFileName(new File(homeDirName), configFile);
				
				// back up the file before migration
				MigrationUtil.backup(configFile);

				Values configs = ISKeyStoreUtil.load(configFile);
				Values listeners = configs.getValues("listeners");
				Enumeration e = listeners.elements();

				while (e.hasMoreElements()) {

					Values listenerProps = (Values) e.nextElement();
					if (listenerProps != null) {
						String protocol = listenerProps.getString("protocol");
						String port = listenerProps.getString("port");
						
						// process only selected ports
						if (portsEligibleForMigration.contains(port) && protocol != null
								&& ("FTPS".equals(protocol.toUpperCase()) || "HTTPS".equals(protocol.toUpperCase()))) {
							MigrationUtil.recordMessage("\n");
							MigrationUtil.recordMessage("portsMigrationPortMigrationStart", new Object[] { port, onePackage });
							
							List<String> tempKeystores =  new LinkedList<String>();
							List<String> tempKeystoreAliases =  new LinkedList<String>();
							List<String> tempTruststores =  new LinkedList<String>();
							List<String> tempTruststoreAliases =  new LinkedList<String>();
							
							boolean isKeystoreMigrated = false;
							boolean isTruststoreMigrated = false;
							try {
								// Temp stores and aliases are collected into these per-port lists
								// so the catch block can undo exactly what this port created.
								isKeystoreMigrated = migrateToKeystore(listenerProps, configFile, configs, migratorName, relativeFileName, 
														port,tempKeystores, tempKeystoreAliases);							
								isTruststoreMigrated = migrateToTruststore(listenerProps, configFile, configs, migratorName, relativeFileName, 
														port, tempTruststores, tempTruststoreAliases);
								
								// ISKeyStore fields are removed only for the store that actually
								// migrated, and the file is saved once per port after both
								// migrations have run.
								if (isKeystoreMigrated || isTruststoreMigrated) {
									if(isKeystoreMigrated) {
										// Delete the ISKeyStore entries only if migrated to keystore 
										listenerProps.remove("privKey");								
										listenerProps.remove("certChain");
										listenerProps.remove("keyStoreLocation");
										listenerProps.remove("keyStoreType");
										listenerProps.remove("keyStoreProvider");
										listenerProps.remove("keyStoreProviderClass");
										listenerProps.remove("useHSM");
										listenerProps.remove("handle");								
									}
									if (isTruststoreMigrated) {
										listenerProps.remove("caDir");
										listenerProps.remove("keyStoreCADir");
									}
									ISKeyStoreUtil.save(configFile, configs);
									MigrationUtil.recordMessage("portsMigratorPortMigrationSuccess", new Object[] { port, onePackage });
									
									MigrationEvent event = new MigrationEvent(migratorName, relativeFileName + "("+port+")", 
											MigrationUtil.formatMessage("portsMigratorPortMigrationSuccess", new Object[] { port, onePackage }));
									MigrationApp.addMigrationEvent( event );
								}else {
									MigrationUtil.recordMessage("PORTS_MIGRATOR_MIGRATION_NOT_REQUIRED_MSG", new Object[] { port, onePackage });
									// Nothing was migrated, so the file is not rewritten and no
									// success event is recorded.
									continue;
								}								
								
							} catch (Throwable t) {								
								// Rolls back only what this port added in memory, then rewrites
								// the file. This keeps listeners.cnf consistent with the temp
								// keystores and aliases deleted just below.
								if (isKeystoreMigrated) {
									listenerProps.remove("keyStore");
									String keyStoreLocation = listenerProps.getString("keyStoreLocation");
									String privateKey = listenerProps.getString("privKey");
									// Remove the alias unless it came from an existing keyStoreLocation configuration,
									// i.e. when a private key is configured or no keyStoreLocation is configured
									if ((privateKey != null && privateKey.trim().length() != 0) || 
										(keyStoreLocation == null || keyStoreLocation.trim().length() <= 0) ) {
										listenerProps.remove("alias");
									}
								}
								if (isTruststoreMigrated) {
									listenerProps.remove("trustStore");
								}
								ISKeyStoreUtil.save(configFile, configs);								
								
								// Clean up 
								// remove the keystores created						
								ISKeyStoreUtil.removeTempKeystores(tempKeystores);
								// remove aliases from dev_bndg 
								ISKeyStoreUtil.removetempKeystoreAliases(tempKeystoreAliases, homeDirName);
								// remove the truststores created
								ISKeyStoreUtil.removeTempTruststores(tempTruststores);
								// remove aliases from dev_bndg
								ISKeyStoreUtil.removeTempTruststoreAliases(tempTruststoreAliases, homeDirName);
								
								MigrationUtil.recordError("PORTS_MIGRATOR_ERR_DURING_PORT_MIGRATION",
										new Object[] { port, t.getMessage() }, t);
								MigrationEvent event = new MigrationEvent(migratorName, relativeFileName + "("+port+")", 
										MigrationUtil.formatMessage("PORTS_MIGRATOR_ERR_DURING_PORT_MIGRATION", 
												new Object[] { port, t.getMessage() }), false, 
												t.getLocalizedMessage(),t);
								MigrationApp.addMigrationEvent( event );
								// Returning here abandons the remaining ports and packages.
								// Changes already saved for earlier ports are kept.
								boolean continueOnError = MigrationUtil.continueOnError(t.getLocalizedMessage());
								if ( continueOnError == false ){
									return;
								}								
							}
						}
					} else {
						MigrationUtil.recordMessage("portsMigrationInvalidPortEntry", onePackage);
					}
				}
			}
		}
	}

	private boolean migrateToKeystore(Values listenerProps, File configFile, Values configs, String migratorName,
			String relativeFileName, String port, List<String> tempKeystores, List<String> tempKeystoreAliases) 
		throws Exception {
		
		String privateKey = listenerProps.getString("privKey");
		String[] certChain = listenerProps.getStringArray("certChain");
		String keyStoreLocation = listenerProps.getString("keyStoreLocation");						
			
		// Check if ISKeyStore key exists
		if ((privateKey == null || privateKey.trim().length() == 0) &&
			(keyStoreLocation == null || keyStoreLocation.trim().length() <= 0)) {
			MigrationUtil.recordMessage("portsMigrationNoKeyStoreToMigrate", port);
			return false;
		} 
		
		// create a key store from key and certificate
		if (privateKey != null && privateKey.trim().length() > 0 ) { 
			try {
				return migrateKeyAndCertificates(listenerProps, privateKey, certChain, configFile, configs,
						migratorName, relativeFileName, port, tempKeystoreAliases, tempKeystores);
			} catch (Exception ex ) {
				MigrationUtil.recordError("portsMigrationKeyAnCertificateMigrationFailed",
						new Object[] { port, ex.getMessage() }, ex);
				throw ex;
			}		
		// if keystoreLocation exists , it means that we need to insert the alias 
		// into dev_bndg
		} else if (keyStoreLocation != null && keyStoreLocation.trim().length() > 0) {
			try {
				return migrateExistingKeystore(listenerProps, configFile, configs, migratorName,
						relativeFileName, port, tempKeystoreAliases);
			} catch (Exception ex ) {
				MigrationUtil.recordError("portsMigrationKeystoreMigrationFailed",
						new Object[] { port, ex.getMessage() }, ex);
				throw ex;
			}
		}
		return false;	
	}

	private Map<String, List<String>> getPackagesAndPorts(IData data) throws Exception {
		String choice = IDataUtil.getString(data.getCursor(), MIGRATE_PORTS_PARAM);
		Map<String, List<String>> packagesAndPorts = null;
		if (MigrationUtil.isIndividual(choice)) {
			MigrationUtil.recordMessage("portsMigrationIndividualSelected");
			IData packagesAndPortsIData = IDataUtil.getIData(data.getCursor(), PORTS_PARAM);
			IDataCursor packagesAndPortsIDataCursor = packagesAndPortsIData.getCursor();
			// Convert to packagesAndPorts
			packagesAndPorts = new HashMap<String, List<String>>();			
			while (packagesAndPortsIDataCursor.next()) {
				String pkg = packagesAndPortsIDataCursor.getKey();
				// A package whose value is not an IData gets an empty port list, and the main loop
				// then skips it.
				List<String> ports = new ArrayList<String>();
				Object tempObj = packagesAndPortsIDataCursor.getValue();		
				if (tempObj!= null && tempObj instanceof IData) {
					IData portsIData = (IData) tempObj;
					// convert to list of ports
					IDataCursor portsIDataCursor = portsIData.getCursor();					
					while (portsIDataCursor.next()) {				
						// Port values are compared as strings against listeners.cnf "port"
						// entries, so they must match exactly, for example "443".
						ports.add(portsIDataCursor.getValue().toString());					
					}
				}
				packagesAndPorts.put(pkg, ports);
			}
		} else {
			MigrationUtil.recordMessage("portsMigrationAllSelected");
			// find list of all ports in all packages											
			 packagesAndPorts = getListOfPorts(homeDirName);
		}
		return packagesAndPorts;
	}

	private boolean migrateToTruststore(Values listenerProps, File configFile, Values configs, String migratorName,
			String relativeFileName, String port, List<String> tempTruststores, List<String> tempTruststoreAliases) throws Exception {
		
		// Check if ISKeyStore key exists
		String caDir = listenerProps.getString("caDir");
		// Falls back to keyStoreCADir only when caDir is null or blank. If both are present, caDir
		// wins.
		if (caDir == null || caDir.trim().length() == 0) {
			caDir = listenerProps.getString("keyStoreCADir"); // in some cases caDir parameter is named as keyStoreCADir
		}		
		if (caDir == null || caDir.trim().length() == 0) {
			MigrationUtil.recordMessage("portsMigrationNoTruststoreToMigrate", port);
			return  false;

		} else {

			// Create truststore from ISKeyStore caDir
			String[] tsLocationAndKeyAlias = ISKeyStoreUtil.createTruststore(caDir, homeDirName);
			String[] tsAliasAndKeyAlias = null;			
			
			// Add truststore location to list of temp truststores
			if (Boolean.parseBoolean(tsLocationAndKeyAlias[1])) {
				tempTruststores.add(tsLocationAndKeyAlias[0]);
			}
			tsAliasAndKeyAlias = ISKeyStoreUtil.createTruststoreAlias(tsLocationAndKeyAlias[0],homeDirName);
			
			
			// Add truststore alias to list of tempTruststoreAliases			
			if (Boolean.parseBoolean(tsAliasAndKeyAlias[1])) {
				tempTruststoreAliases.add(tsAliasAndKeyAlias[0]);
			}						
			
			listenerProps.setValue("trustStore", tsAliasAndKeyAlias[0]);
			return true;
		}
	}

	/**	 
	 * Create a keystore, keystore alias from private key and certificate chain
	 * @param listenerProps
	 * @param privateKey
	 * @param certChain
	 * @param configFile
	 * @param configs
	 * @param migratorName
	 * @param relativeFileName
	 * @param port 
	 * @return 
	 * @throws Exception
	 */
	private boolean migrateKeyAndCertificates(Values listenerProps, String privateKey, String[] certChain, File configFile,
			Values configs, String migratorName, String relativeFileName, String port, List<String> tempKeystoreAliases, List<String> tempKeystores) throws Exception {
				
		// Create keystore from ISKeyStore privKey and certChain
		String[] keystoreLocationAndKeyAlias = ISKeyStoreUtil.createKeystore(privateKey, certChain, homeDirName );		
		// Add ks location to list of temp keystores
		if (Boolean.parseBoolean(keystoreLocationAndKeyAlias[2])) {			
			tempKeystores.add(keystoreLocationAndKeyAlias[0]);
		}			
		// Create the keystore alias for the key store which is created above
		String[] keystoreAliasAndKeyAlias =  ISKeyStoreUtil.createKeystoreAlias(keystoreLocationAndKeyAlias[0], keystoreLocationAndKeyAlias[1], homeDirName);
			
		// Add keystore alias to list of tempKeystoreAliases
		if (Boolean.parseBoolean(keystoreAliasAndKeyAlias[2])) {
			tempKeystoreAliases.add(keystoreAliasAndKeyAlias[0]);
		}
		listenerProps.setValue("keyStore", keystoreAliasAndKeyAlias[0]);
		listenerProps.setValue("alias", keystoreAliasAndKeyAlias[1]);
		return true;
	}

	private boolean migrateExistingKeystore(Values listenerProps, File configFile,
			Values configs, String migratorName, String relativeFileName, String port, List<String> tempKeystoreAliases)
			throws PasswordManagerException, Exception {
		
		// Check if ISKeyStore key exists
		String keyStoreLocation = listenerProps.getString("keyStoreLocation");
		keyStoreLocation = ISKeyStoreUtil.convertToCanonicalPath(homeDirName,  keyStoreLocation);
		String keyAlias = listenerProps.getString("alias");
		String isHsm = listenerProps.getString("useHSM");
		String keyStoreProvider = listenerProps.getString("keyStoreProvider");
		String keyStoreProviderClass = listenerProps.getString("keyStoreProviderClass");
		String keyStoreType = listenerProps.getString("keyStoreType");
		String pwdHandle = listenerProps.getString("handle");
		
		if (keyStoreLocation != null && keyStoreLocation.trim().length() != 0) {

			String keyStoreName = ISKeyStoreUtil.extractKeystoreName(new File(keyStoreLocation));
			
			String ksPassword = null;
			
			// A handle of one character or less is treated as absent, so ksPassword and
			// keyPassword stay null.
			if (pwdHandle != null && pwdHandle.trim().length() > 1) {
				ksPassword = ISKeyStoreUtil.retrievePassword(pwdHandle);
			}
			String keyPassword = ksPassword;
			String ksDesc;
			File ksFile = new File(keyStoreLocation);
			String ksPath = null;
			try {
				ksPath = ksFile.getCanonicalPath();
			} catch (Exception exc) {
				MigrationUtil.recordError("keyStoreAliasCreationFailed1", new Object[] { ksFile.getAbsolutePath(), exc.getMessage() },exc);
				throw exc;
			}
			String ksAliasName = null;
			String tempStr = null;
			
			// The keystore path is normalized to make it compatible with the Alias ID structure required
			
			int fsFirstIndex = ksPath.indexOf(File.separatorChar);
			int fsLastIndex =  ksPath.lastIndexOf(File.separatorChar);
			
			// When the canonical path has no separator, tempStr stays null and normalize receives
			// null.
			if(fsFirstIndex != -1){
				// Drops everything up to and including the first separator and the file name,
				// keeping only the middle directories plus the keystore name. For example,
				// "/opt/is/config/ks.jks" with name "ks" gives "opt/is/config/ks". If there is one
				// separator, first and last index are equal and the substring is empty.
				tempStr = ksPath.substring(fsFirstIndex+1, fsLastIndex)+File.separator+keyStoreName;
			}
							
			ksAliasName = ISKeyStoreUtil.normalize(tempStr);
			ksDesc = ksAliasName;			
				
			// When the keystore alias already exists it is edited, not created, and is not added
			// to tempKeystoreAliases. A later rollback therefore leaves it in place, though the
			// added key alias is not undone.
			if (ISKeyStoreUtil.isKeyStoreAliasExists(homeDirName, ksAliasName)) {

				// check if private key alias exists
				if (ISKeyStoreUtil.isKeyAliasExists(homeDirName, ksAliasName, keyAlias)) {
					MigrationUtil.recordMessage("keyStoreAliasAlreadyCreated", ksAliasName);
				} else {
					// create private key alias
					try {
						String[] existingKeyAliases = ISKeyStoreUtil.getKeyAliases(homeDirName, ksAliasName, keyAlias);
						String[] newKeyAlias = new String[] {keyAlias};
						String[] allKeyAliases = null;
						// The new alias is appended after any existing aliases, so its index is
						// always allAliases.length - 1. The password and bit arrays rely on that
						// position.
						if ( existingKeyAliases != null && existingKeyAliases.length > 0 ){
							allKeyAliases = new String[existingKeyAliases.length + 1];
							System.arraycopy(existingKeyAliases, 0, allKeyAliases, 0, existingKeyAliases.length);
							System.arraycopy(newKeyAlias, 0, allKeyAliases, existingKeyAliases.length, 1);
						}else{
							allKeyAliases = newKeyAlias;
						}
						
						// prepare the key password array, configuredAliases and bitArray
						String[] allKeyPasswds = new String[allKeyAliases.length];
						// Existing key aliases get empty passwords and only the newly appended
						// alias, always last, gets the keystore password. This matches the
						// "0,...,1" bitArray built below.
						for (int i=0; i<allKeyPasswds.length-1; i++){
							allKeyPasswds[i] = "";
						}
						allKeyPasswds[(allKeyPasswds.length-1)] = keyPassword;
						String configuredAliases = "";
						String bitArray = "";
						// configuredAliases lists every alias except the new last one, and
						// bitArray has one "0" per existing alias plus a final "1". For example,
						// existing {a,b} plus new c gives configuredAliases "a,b" and bitArray
						// "0,0,1".
						for (int i=0; i<allKeyAliases.length-1; i++){
							configuredAliases += allKeyAliases[i] + ",";
							bitArray += "0,";
						}
						// remove the last ","
						int configuredAliasesLen = configuredAliases.length();
						if (configuredAliasesLen > 0){
							configuredAliases = configuredAliases.substring(0, (configuredAliasesLen-1));
						}						
						bitArray += "1";
						
						ISKeyStoreUtil.editKeyStoreAlias(ksAliasName, ksDesc, keyStoreType, keyStoreProvider, keyStoreLocation, 
								ksPassword, allKeyAliases, allKeyPasswds, configuredAliases, bitArray, isHsm, keyStoreProviderClass);
					} catch (Exception exc) {
						throw exc;
					}					
				}
				
			} else {
				// ksAlias Name does not exist
				// create ksAlias Name

				try {						

					ISKeyStoreUtil.createKeyStoreAlias(ksAliasName, ksDesc, keyStoreType, keyStoreProvider,
								keyStoreLocation, ksPassword, keyAlias, keyPassword, isHsm, keyStoreProviderClass);
					
					// add ksAliasUpdated to list of temp keystore alias						
					tempKeystoreAliases.add(ksAliasName);					
				} catch (Exception exc) {
					MigrationUtil.recordError("keyStoreAliasCreationFailed",
							new Object[] { ksAliasName, exc.getMessage() },exc);
					throw exc;
				}
				// Record a message in log file for keystore alias created
				MigrationUtil.recordMessage("keyStoreAliasCreated", ksAliasName);
				

			}
			// put the keyStore name, keyAlias in property file
			listenerProps.setValue("keyStore", ksAliasName);
			listenerProps.setValue("alias", keyAlias);			
			return true;

		} else {
			MigrationUtil.recordMessage("portsMigrationNoKeyStoreToMigrate", port);
			return false;
		}
	}
	
	/**
	 * This method is used to get the list of ports which needs to be migrated
	 * @param isDir
	 * @return
	 * @throws Exception
	 */
	public static Map<String, List<String>> getListOfPorts(String isDir) throws Exception {
		Map<String, List<String>> packagesAndPorts = new HashMap<String, List<String>>();
		List<File> packages;

		packages = MigrationUtil.getFiles(DirectoryProvider.getPackageDir(new File(isDir)), 
		// file name filter for packages
				new FilenameFilter() {
						public boolean accept(File d, String name) {
							File newPackage = new File(d, name);
							// all sub-dirs
							if (newPackage.isDirectory()) {
								return true;
							}
							return false;
						}
				});

		// goto each package and check config dir for listeners.cnf
		for (File pkg : packages) {
			File packageConfigLocation = new File(pkg, "config");
			List<File> allListeners = MigrationUtil.getFiles(packageConfigLocation,  
				// file name filter for listeners.cnf
					new FilenameFilter() {
						  public boolean accept(File d, String name) {
							  if ("listeners.cnf".equals(name)) {
								  return true;
							  }
						  return false;
					}	
			});
			// goto all listeners.cnf in a package to find out list of ports of type HTTPS and FTPS
			for (File oneListener : allListeners) {
                List<String> ports = new LinkedList<String>();
                try {
                        Values configs = ISKeyStoreUtil.load(oneListener);
                        Values listeners = configs.getValues("listeners");
                        Enumeration e = listeners.elements();
                        while (e.hasMoreElements()) {
                        	//goto each listener properties to check for HTTPS and FTPS
                        	Values props = (Values) e.nextElement();
                            String protocol = props.getString("protocol");
                            String port = props.getString("port");
                            // The same protocol test as in migrate, so "all" mode selects exactly
                            // the ports migrate will process.
                            if (protocol != null
                                       && ("FTPS".equals(protocol.toUpperCase()) || "HTTPS".equals(protocol.toUpperCase()))) {
                            // Add port to list of TLS/HTTPS ports
                            ports.add(port);                                                                     
                            }
                        }
                } catch (IOException ex) {
                        MigrationUtil.recordError("portsMigrationFiledLodingConfigFile",
                                new Object[] { oneListener.getAbsolutePath(), ex.getMessage() },
                                ex);
                        // An unreadable listeners.cnf aborts the whole scan instead of skipping
                        // that package.
                        throw ex;
                }
                // adds a package and its associated TLS/https ports to a map
                packagesAndPorts.put(pkg.getName(), ports);
			}
		}
		return packagesAndPorts;
	}
}
