/*
 * Command-line client for migrating configuration files. gatherData asks whether to migrate all,
 * none or individual config files, and asks about defaults for a fixed set of server properties
 * when server.cnf is included or the run is an over-install. The answers are kept in
 * migrationChoice, configFiles and propertyValues. confirmData echoes them back, getIData writes
 * them out and setIData reads them back in. gatherData or setIData must run before confirmData,
 * because the individual branch iterates configFiles.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.ConfigMigrator;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CmdConfigMigratorClient extends CmdAbstractMigratorClient{

	/**
	 * Key under which getIData stores the chosen property values and setIData reads them back.
	 */
	public static final String KEY_MIGR_CFG_VALS = "migrateCfgPropVals";

	/**
	 * Tested only through MigrationUtil.isAll, isNone and isIndividual; it stays "All" when
	 * gatherData skips the prompt on an over-install.
	 */
	private String migrationChoice = "All"; 
	/**
	 * Compared case-insensitively with New, Existing and Choose in gatherPropertySettings.
	 */
	private String propertyChoice = "New";
    /**
     * Null until gatherPropertySettings runs or setIData supplies it; getIData leaves the key out
     * while it is null.
     */
    private Values propertyValues = null;

	/**
	 * Relative names of the files picked one by one; null until gatherData takes the
	 * non-over-install path or setIData sees a configs entry.
	 */
	private List<String> configFiles;
	
	/**
	 * One row per property, read through the index constants below. For example, the first row
	 * gives listRequestVars=asNeeded under New and listRequestVars=always under Existing.
	 */
	private Object[][] propertyDetails = new Object[][] {
		new Object[] { "watt.server.http.listRequestVars", true, new String[] { "always", "asNeeded", "error", "never"}, "always", "asNeeded"},
		new Object[] { "watt.server.threadKill.timeout.enabled", true, new String[] { "true", "false"}, "false", "true"},
		new Object[] { "watt.server.http.useAcceptHeader", true, new String[] { "true", "false"}, "false", "true"},
		new Object[] { "watt.server.xml.xmlNodeToDocument.keepDuplicates", true, new String[] { "true", "false"}, "false", "true"},
	};
	
	/**
	 * Column indices into each propertyDetails row: name, new-property flag, allowed values, old
	 * default, new default.
	 */
	private final static int NAME      = 0;
	private final static int NEWPROP   = 1;
	private final static int VALUES    = 2;
	private final static int OLDDEFAULT= 3;
	private final static int NEWDEFAULT= 4;

	
	
	
	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	@Override
	public void confirmData() {

        if (MigrationUtil.isAll(migrationChoice)) {
			displayMessage("cfgMigrationAllSelectedConfirm");
		}
		else if (MigrationUtil.isNone(migrationChoice)) {
			displayMessage("cfgMigrationNoneSelectedConfirm");
		}
		else {
			displayMessage("cfgMigrationIndividualSelecteConfirm");
			// Reached only for an individual choice, where configFiles holds the names picked in
			// gatherData or restored by setIData.
			for (String configName : this.configFiles) {
				displayMessage(configName);
			}
		}

	}

	
	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	@Override
	public void gatherData() throws MigrationException {
		// Supplies the source and destination directories and the over-install flag that decides
		// which prompts run.
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();

		boolean migratingServerCnf = false;
		
		try {
			// An over-install skips the file prompts entirely, so migrationChoice keeps its
			// current value and configFiles is left untouched.
			if (!installationData.isOverInstall()) {			
				this.configFiles = new ArrayList<String>();
    			this.migrationChoice = MigrationUtil.promptForAllOrNoneOrIndividual(MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfigs"));
    			
    			if (MigrationUtil.isIndividual(this.migrationChoice)) {
    				// Names are made relative to the source directory, so the stored and displayed
    				// names match what the prompt showed.
    				File isDir = new File(installationData.getSrcDir());
    				List<File> configs = ConfigMigrator.getListOfConfigFiles(isDir, new File(installationData.getDestDir()));
    				for (File individualFile : configs) {
    					String fileName = MigrationUtil.getRelativeFileName(isDir,individualFile);
    					boolean migrateFile = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdCfgMigrationPromptMigrateConfig", fileName));
    					if (migrateFile) {
    						this.configFiles.add(fileName);
    						// Any picked file whose name ends in server.cnf triggers the property
    						// prompts below.
    						if (fileName.endsWith("server.cnf")) {
    							migratingServerCnf = true;
    						}
    					}
    				}
    			} else if (MigrationUtil.isAll(this.migrationChoice)) {
    				// Choosing all files includes server.cnf, so the property prompts follow; None
    				// sets neither flag, so no property prompts run.
    				migratingServerCnf = true;
    			}
			}
			
			// Reached after either branch above. It runs when server.cnf is in the picked files,
			// when all files were chosen, or on an over-install.
			if (migratingServerCnf || installationData.isOverInstall()) {
				// only gather property settings if server.cnf is being migrated or this is an over-install
				gatherPropertySettings();
			}
		}
		catch (IOException ex) {
			throw new MigrationException(ex);
		}

	}

	
	/**
	 * Replaces propertyValues with a fresh map each time, so earlier answers are dropped. An
	 * answer matching none of the three choices leaves the map empty.
	 */
	private void gatherPropertySettings() throws IOException {
		this.propertyChoice = MigrationUtil.promptForNewOrExistingOrChoose(MigrationUtil.formatMessage("cmdCfgMigrationPromptPropDefaults"));

			this.propertyValues = new Values();

			if ("New".equalsIgnoreCase(this.propertyChoice)) {
				// New copies each row's NEWDEFAULT. Existing copies its OLDDEFAULT. Choose prompts
				// for each property, offering both defaults and the allowed values.
				for (Object[] propertyDetail: propertyDetails) {
					this.propertyValues.put((String)propertyDetail[NAME], (String)propertyDetail[NEWDEFAULT]);
				}
			}
			else if ("Existing".equalsIgnoreCase(this.propertyChoice)) {
				for (Object[] propertyDetail: propertyDetails) {
					this.propertyValues.put((String)propertyDetail[NAME], (String)propertyDetail[OLDDEFAULT]);
				}
			}
			else if ("Choose".equalsIgnoreCase(this.propertyChoice)) {
				for (Object[] propertyDetail: propertyDetails) {
					getPropertySetting((String)propertyDetail[NAME],
							(Boolean)propertyDetail[NEWPROP],
							(String[])propertyDetail[VALUES],
							(String)propertyDetail[OLDDEFAULT],
							(String)propertyDetail[NEWDEFAULT]);
					}
			}
	}
	
	
	/**
	 * Stores whatever promptForPropertySetting returns under the property name, overwriting any
	 * earlier entry.
	 */
	private void getPropertySetting(String name, boolean newProp, String[] values, String oldDefault, String newDefault) throws IOException {
		String val = MigrationUtil.promptForPropertySetting(name, newProp, values, oldDefault, newDefault);
		this.propertyValues.put(name,val);
	}


	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	@Override
	public IData getIData() {
		Values values = new Values();
		values.put("migrateConfigs", migrationChoice);
        if ( MigrationUtil.isIndividual(migrationChoice) ) {
        	// Each file name becomes both the key and the value of a nested Values; setIData
        	// rebuilds the list from the values.
        	Values configsValues = new Values();
        	if (configFiles != null) {
        		for ( String fileName : configFiles ) {
        			configsValues.put(fileName, fileName);
        		}
        		values.put("configs", configsValues);
        	}
		}
		// The nested Values is stored as is, and setIData casts it back to Values under the same
		// key.
		if ( propertyValues != null ) {
			values.put(KEY_MIGR_CFG_VALS, propertyValues);
		}
		return values;
	}

	/** @see com.wm.app.b2b.server.migrate.IMigratorClient  
	 */
	@Override
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while (cursor.next()) {
			String key = cursor.getKey();
			Object value = cursor.getValue();
			if (key.equals("migrateConfigs")) {
				// Stored through toString, so any value type reads back as its string form.
				this.migrationChoice = value.toString();
			}
			else if (key.equals("configs")) {
				IData configsStr = (IData)value;
				IDataCursor configsCursor = configsStr.getCursor();
				while (configsCursor.next()) {
					// The list is created only on the first entry, so a configs record with no
					// entries leaves configFiles null.
					if ( configFiles == null) {
						configFiles = new ArrayList<String>();
					}
					configFiles.add(configsCursor.getValue().toString());
				}
			}
			else if (key.equals(KEY_MIGR_CFG_VALS)) {
				propertyValues = (Values) cursor.getValue();
			}
		}
		cursor.destroy();

	}


    public boolean isSelected() {
    	// Any choice other than None counts as selected, including an individual choice where no
    	// file was picked.
    	if ( MigrationUtil.isNone(migrationChoice) ) {
    		return false;
    	}
		return true;
	}
	

}
