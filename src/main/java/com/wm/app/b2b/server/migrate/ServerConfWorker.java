package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.cmd.CmdConfigMigratorClient;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Special processing of config/server.cnf. Before the old file is copied over the new one, the
 * new installation's settings are read; after the copy, the values chosen for the settings whose
 * defaults changed (migrateCfgPropVals, the N/E/C answer) are set in the migrated file, and every
 * other setting the new version has and the old file lacks is added, the file's own values kept.
 */
public class ServerConfWorker implements IWorker {

	/** The settings of the new installation's server.cnf, read in preProcess. */
	private Properties newSettings;

	/** The values chosen for the settings whose defaults changed, read in preProcess. */
	private IData chosenSettings;

	public void preProcess(File destFile, IData pipeline) throws MigrationException {
		// This must run before the old file is copied, because after the copy destFile holds the
		// old settings.
		newSettings = MigrationUtil.loadWattProperties(destFile);
		chosenSettings = IDataUtil.getIData(pipeline.getCursor(), CmdConfigMigratorClient.KEY_MIGR_CFG_VALS);
	}

	public void postProcess(File destFile) throws MigrationException {
		Properties migrated = MigrationUtil.loadWattProperties(destFile);
		// When nothing was loaded, the file is built from the chosen settings and the new defaults
		// alone.
		if (migrated == null) {
			migrated = new Properties();
		}
		int added = 0;
		if (chosenSettings != null) {
			IDataCursor c = chosenSettings.getCursor();
			while (c.next()) {
				// Chosen values replace whatever the old file held for these keys.
				migrated.setProperty(c.getKey(), String.valueOf(c.getValue()));
				added++;
			}
			c.destroy();
		}
		if (newSettings != null) {
			for (Enumeration e = newSettings.propertyNames(); e.hasMoreElements();) {
				String key = (String) e.nextElement();
				// Keys the migrated file already has, including the chosen ones just set, keep
				// their values.
				if (!migrated.containsKey(key)) {
					migrated.setProperty(key, newSettings.getProperty(key));
					added++;
				}
			}
		}
		// Cleared so that a postProcess with no preProcess before it adds nothing from an earlier
		// file.
		newSettings = null;
		chosenSettings = null;
		// Every chosen setting counts, even one equal to the old value, so the file is rewritten
		// whenever any was chosen.
		if (added > 0) {
			try {
				MigrationUtil.saveWattProperties(destFile, migrated);
			} catch (IOException ex) {
				throw new MigrationException(ex);
			}
		}
	}
}
