/*
 * Holds one migrator's package-selection state: a choice of all, none, or individual packages,
 * plus the individual package names. gatherData prompts for the choice and, for an individual
 * choice, asks yes/no for each package found in the source installation. setIData restores the
 * same state from imported IData instead. getIData serializes the state for export, confirmData
 * echoes it, and isSelected is false only for the "none" choice.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationApp;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.PackageMigrator;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * This class gathers configuration data for Package Migration
 */
public class CmdPackageMigratorClient extends CmdAbstractMigratorClient {

	/**
	 * Stays "All" until gathered or imported, so isSelected is true before either runs.
	 */
	private String migrationChoice = "All";

	/**
	 * Null until gatherData, or setIData with a "packages" entry, has run; confirmData and
	 * getIData read it only for an individual choice.
	 */
	private List<String> packages; // stores the package names

	/**
	 * Confirms the gathered data
	 */
	@Override
	public void confirmData() {
		if (MigrationUtil.isAll(migrationChoice)) {
			displayMessage("pkgMigrationAllSelectedConfirm");
		} else if (MigrationUtil.isNone(migrationChoice)) {
			displayMessage("pkgMigrationNoneSelectedConfirm");
		} else {
			displayMessage("pkgMigrationIndividualSelecteConfirm");
			for (String packageName: packages) {
				displayMessage(packageName);
			}
		}
	}

	/**
	 * Gather the configuration data to be migrated
	 */
	@Override
	public void gatherData() throws MigrationException {
		try {
			// Reset first so a repeated gather does not keep names chosen earlier.
			packages = new ArrayList<String>();
			migrationChoice = MigrationUtil
					.promptForAllOrNoneOrIndividual(
							MigrationUtil.formatMessage("cmdPkgMigrationPromptMigratePackages"));
			if (MigrationUtil.isIndividual(migrationChoice)) {
				// The source directory comes from the shared installation data, so the driver must
				// have set it before this runs.
				InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
				File isDir = new File(installationData.getSrcDir());
				List<File> packageFiles = PackageMigrator.getListOfPackages(isDir);
				for (File individualPackage : packageFiles) {
					boolean migratePackage = MigrationUtil.promptForYesOrNo(
							MigrationUtil.formatMessage("cmdPkgMigrationPromptMigratePackage", individualPackage.getName()));
					if (migratePackage) {
						packages.add(individualPackage.getName());
					}
				}
			}
		} catch (IOException ex) {
			// Console I/O failures surface as MigrationException.
			throw new MigrationException(ex);
		}
	}

	/**
	 * Returns the migration data
	 * 
	 * @return IData
	 */
	@Override
	public IData getIData() {
		IData data = null;
		Values values = new Values();
		// String.valueOf turns a null choice into "null" instead of throwing.
		values.put("migratePackages", String.valueOf(migrationChoice));
		if (MigrationUtil.isIndividual(migrationChoice)) {
			Values packagesValues = new Values();
			for (String packageName: packages) {
				// Each name is stored as both key and value; setIData reads back only the values.
				packagesValues.put(packageName, packageName);
			}
			values.put("packages", packagesValues);
		}
		data = values;
		return data;
	}

	/**
	 * Sets the imported data to migration class
	 * 
	 * This IData can be obtained from getIData function of the exporter or
	 * importer classes
	 * 
	 */
	@Override
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		String key;
		Object value;
		while (cursor.next()) {
			key = cursor.getKey();
			value = cursor.getValue();
			if (key.equals("migratePackages")) {
				// Keys other than "migratePackages" and "packages" are ignored.
				migrationChoice = value.toString();
			} else if (key.equals("packages")) {
				packages = new ArrayList<String>();
				IData packagesStr = (IData) value;
				IDataCursor packagesCursor = packagesStr.getCursor();
				Object tempObj;
				while (packagesCursor.next()) {
					tempObj = packagesCursor.getValue();
					// Null entries are skipped rather than added as names.
					if (tempObj != null) {
						packages.add(tempObj.toString());
					}
				}
			}
		}
		cursor.destroy();
	}

	/**
	 * Returns whether client want to migrate or not
	 * 
	 * @return true if client want to migrate, otherwise false
	 */
	public boolean isSelected() {
		// Any choice other than none counts as selected, including an individual choice with no
		// packages picked.
		if (MigrationUtil.isNone(migrationChoice)) {
			return false;
		} else {
			return true;
		}
	}
}
