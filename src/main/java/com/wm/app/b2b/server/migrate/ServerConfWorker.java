package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Special processing of config/server.cnf. Before the old file is copied over the new one, the
 * new installation's settings are read; after the copy, every setting the new version has and the
 * old file lacks is added to the migrated file, whose own values are kept.
 */
public class ServerConfWorker implements IWorker {

	/** The settings of the new installation's server.cnf, read in preProcess. */
	private Properties newSettings;

	public void preProcess(File destFile, IData pipeline) throws MigrationException {
		newSettings = MigrationUtil.loadWattProperties(destFile);
	}

	public void postProcess(File destFile) throws MigrationException {
		if (newSettings == null) {
			return;
		}
		Properties migrated = MigrationUtil.loadWattProperties(destFile);
		if (migrated == null) {
			migrated = new Properties();
		}
		int added = 0;
		for (Enumeration e = newSettings.propertyNames(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			if (!migrated.containsKey(key)) {
				migrated.setProperty(key, newSettings.getProperty(key));
				added++;
			}
		}
		newSettings = null;
		if (added > 0) {
			try {
				MigrationUtil.saveWattProperties(destFile, migrated);
			} catch (IOException ex) {
				throw new MigrationException(ex);
			}
		}
	}
}
