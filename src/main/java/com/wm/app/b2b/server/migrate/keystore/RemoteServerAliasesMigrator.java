/*
 * Converts the SSL remote server aliases in config/remote.cnf under the installation home so that
 * each one refers to a keystore alias instead of private key and certificate files. migrate reads
 * the migrateRemoteAliases choice and resolves the home directory. It then picks the aliases,
 * either from the keys of the remoteAliases IData or from every SSL entry in remote.cnf. Next it
 * backs up and loads the file, and passes each chosen SSL entry to migrateToKeystore, which
 * rewrites the entry and saves the whole config. Failures become migration events, and
 * MigrationUtil.continueOnError decides whether to stop. homeDirName is shared by every step once
 * it is resolved.
 */
package com.wm.app.b2b.server.migrate.keystore;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationBase;
import com.wm.app.b2b.server.migrate.MigrationEvent;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

public class RemoteServerAliasesMigrator extends MigrationBase {

	/**
	 * Default home used when neither the constructor argument nor a feedback provider supplies
	 * one.
	 */
	String homeDirName = "..";

	public static final String MIGRATE_REMOTE_ALIASES_PARAM = "migrateRemoteAliases";
	public static final String REMOTE_ALIASES_PARAM = "remoteAliases";

	public RemoteServerAliasesMigrator() {
		super();
	}

	public RemoteServerAliasesMigrator(String homeDirName) {
		super();
		// A null or blank argument keeps the default "..".
		if (homeDirName != null && homeDirName.trim().length() != 0) {
			this.homeDirName = homeDirName;
		}
	}

	public void migrate(IData data) throws Exception {
		IDataCursor cursor = data.getCursor();
		String choice = IDataUtil.getString(cursor, MIGRATE_REMOTE_ALIASES_PARAM);
		if (MigrationUtil.isNone(choice)) {
			return;
		}
		// A registered feedback provider overrides any home given to the constructor with its
		// destination directory.
		if(MigrationApp.getUserFeedbackProvider() != null){
			InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			homeDirName = installationData.getDestDir();
		}
		// Initialised with the resolved home before any keystore is created from it.
		KeyStoreMigrationDriver.init(homeDirName);


		String configFileName = homeDirName + File.separator
				+ "config" + File.separator
				+ "remote.cnf";

		File configFile = new File(configFileName);

		// This relative name labels every event, with "(alias)" appended for per-alias events.
		String relativeFileName = MigrationUtil.getRelativeFileName(new File(
				homeDirName), configFile);

		String migratorName = migratorBean.getName();
		List<String> remoteAliases = null;
		try {
			remoteAliases = getRemoteAliases(data, choice, configFileName);
		} catch (Exception e) {
			MigrationEvent event = new MigrationEvent(
					migratorName,
					relativeFileName,
					MigrationUtil
							.formatMessage(
									"remoteAliasesMigrationFiledLodingConfigFile",
									new Object[] { relativeFileName, e.getMessage() }), false, e
							.getMessage(), e);

			MigrationApp.addMigrationEvent(event);

			boolean continueOnError = MigrationUtil.continueOnError(e
					.getMessage());

			// When continuing, remoteAliases stays null, so the loop below migrates no alias but
			// still backs up and loads the file.
			if (!continueOnError) {
				return;
			}
		}

		Values configs = null;
		String alias = null;
		// A missing remote.cnf is only recorded as a message and nothing is backed up or changed.
		if (configFile.exists() && configFile.isFile()) {
			MigrationUtil.backup(configFile);
			configs = ISKeyStoreUtil.load(configFile);
			Enumeration e = configs.elements();			
			while (e.hasMoreElements()) {				
				Values props = (Values) e.nextElement();				
				alias = props.getString("alias");
				// In individual mode the list can name non-SSL aliases, and the ssl check below
				// filters them out.
				if (remoteAliases != null && remoteAliases.contains(alias)) {
					String isSsl = props.getString("ssl");
					// The comparison ignores case, so "yes" and "Yes" both pass.
					if(isSsl!=null && "YES".equals(isSsl.toUpperCase())){
					    String privateKey = props
							.getString("privKeyFile");
					    String certFiles = props
							.getString("certFiles");
					    try {				
						// configs is shared across iterations, so each save also writes the
						// changes made for earlier aliases.
						migrateToKeystore(configFile, migratorName, configs,
								alias, props, privateKey, certFiles,
								relativeFileName);	
					    } catch (Throwable th) {
						MigrationUtil.recordError(
								"remoteAliasesMigrationFailed",
								new Object[] { alias, th.getMessage() }, th);
						
						MigrationEvent event = new MigrationEvent(
								migratorName, 
								relativeFileName + "(" + alias + ")",
								MigrationUtil
								.formatMessage(
										"remoteAliasesMigrationFailed",
										new Object[] { relativeFileName + "(" + alias + ")",
										th.getMessage() }), 
								false, th.getMessage(), th);				
						
						MigrationApp.addMigrationEvent(event);

						boolean continueOnError = MigrationUtil.continueOnError(th.getMessage());

						if (!continueOnError) {
							return;
						}
					    }
					}
				}
			}
		} else {
			MigrationUtil.recordMessage("remoteAliasesMigrationNoConfigFile",
					configFileName);
		}

	}

	/**
	 * In individual mode the aliases are the keys of the remoteAliases IData and the values are
	 * ignored. Otherwise the SSL aliases are read from remote.cnf under the current home.
	 * configFileName is used only in the error message.
	 */
	private List<String> getRemoteAliases(IData data, String choice,
			String configFileName) throws Exception {
		List<String> remoteAliases = null;
		// Handle Individual case first
		if (MigrationUtil.isIndividual(choice)) {
			MigrationUtil.recordMessage("remoteAliasesMigrationIndividualSelected");
			IData remoteAliasesIData = IDataUtil.getIData(data.getCursor(),
					REMOTE_ALIASES_PARAM);
			remoteAliases = new ArrayList<String>();
			IDataCursor cursor = remoteAliasesIData.getCursor();
			while (cursor.next()) {
				String alias = cursor.getKey();
				remoteAliases.add(alias);
			}
		} else {
			MigrationUtil.recordMessage("remoteAliasesMigrationAllSelected");
			try {
				remoteAliases = getListOfRemoteAliases(homeDirName);
			} catch (Exception e) {
				MigrationUtil.recordError(
						"remoteAliasesMigrationFiledLodingConfigFile",
						new Object[] { configFileName, e.getMessage() });
				throw e;
			}
		}
		return remoteAliases;
	}

	/**
	 * Element 0 of the createKeystore result is passed as the location and element 1 as the key
	 * alias. The two elements returned by createKeystoreAlias become keyStoreAlias and keyAlias on
	 * the entry.
	 */
	private void migrateToKeystore(File configFile, String migratorName,
			Values configs, String alias, Values props, String privateKey,
			String certFiles, String relativeFileName) throws Exception,
			IOException {
		MigrationUtil.recordMessage("\n");
		if ((privateKey != null && privateKey.trim().length() != 0)) {
			MigrationUtil.recordMessage(
					"remoteAliasesMigrationRemoteAliasMigrationStart", alias);
			String[] keystoreLocationAndKeyAlias = ISKeyStoreUtil
					.createKeystore(privateKey, certFiles, homeDirName);
			String[] keystoreAliasAndKeyAlias = ISKeyStoreUtil
					.createKeystoreAlias(keystoreLocationAndKeyAlias[0],
							keystoreLocationAndKeyAlias[1], homeDirName);
			props.setValue("keyStoreAlias", keystoreAliasAndKeyAlias[0]);
			props.setValue("keyAlias", keystoreAliasAndKeyAlias[1]);
			// Dropping the file settings leaves the entry pointing only at the keystore.
			props.remove("privKeyFile");
			props.remove("certFiles");
			ISKeyStoreUtil.save(configFile, configs);				
			MigrationUtil.recordMessage(
					"remoteServerAliasMigrationSuccess", alias);
			MigrationEvent event = new MigrationEvent(
					migratorName, 
					relativeFileName + "(" + alias + ")", 
					MigrationUtil
					.formatMessage(
							"remoteServerAliasMigrationSuccess",
							relativeFileName + "(" + alias + ")"));				
			
			MigrationApp.addMigrationEvent(event);					
		} else {
			// With a blank privKeyFile the entry is left untouched and the file is not saved.
			MigrationUtil.recordMessage("remoteAliasesMigrationNoMigrationRequiredForAlias", alias);
		}
	}

	
	/**
	 * Returns the SSL aliases in the order the loaded config enumerates them, and an empty list
	 * when there are none. An IOException from loading reaches the caller.
	 */
	public static List<String> getListOfRemoteAliases(String homeDirName)
			throws Exception  {
		List<String> remoteAliases = new LinkedList<String>();
		String configFileName = homeDirName + File.separator
				+ "config" + File.separator
				+ "remote.cnf";
		File configFile = new File(configFileName);

		try {
			Values configs = ISKeyStoreUtil.load(configFile);
			Enumeration e = configs.elements();
			while (e.hasMoreElements()) {
				Values props = (Values) e.nextElement();
				String alias = props
						.getString("alias");
				String isSsl = props.getString("ssl");

				if (isSsl != null && "YES".equals(isSsl.toUpperCase())) {
					remoteAliases.add(alias);
				}
			}
		} catch (IOException e) {
			throw e;
		}

		return remoteAliases;
	}

}
