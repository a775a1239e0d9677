/*
 * Accepts a directory entry only when its name exactly equals one of a fixed set of server
 * configuration file names. Matching is case-sensitive and ignores the directory argument.
 * ConfigMigrator.getListOfConfigFilesOld applies it to the source config directory to pick which
 * top-level config files to migrate.
 */
package com.wm.app.b2b.server.migrate;

import java.io.File;
import java.io.FilenameFilter;
import java.util.HashMap;
import java.util.Map;

public class ConfigFilenameFilter implements FilenameFilter {

	protected InstallationData installationData;
	protected Map<String, String> listOfFiles;

	public ConfigFilenameFilter(InstallationData installationData) {

		this.installationData = installationData;
		// Only the keys matter; every value is null and containsKey is the sole lookup.
		listOfFiles = new HashMap<String, String>();
		listOfFiles.put("acllist.cnf", null);
		listOfFiles.put("aclmap_sm.cnf", null);
		listOfFiles.put("aclread.cnf", null);
		listOfFiles.put("acls.cnf", null);
		listOfFiles.put("aclwrite.cnf", null);
		listOfFiles.put("configPassman.cnf", null);
		listOfFiles.put("dispatch.cnf", null);
		listOfFiles.put("empw.dat", null);
		listOfFiles.put("eventcfg.bin", null);
		listOfFiles.put("ISMJournalLogFilter.cnf", null);
		listOfFiles.put("ISMSvcExcptFilter.cnf", null);
		listOfFiles.put("jms.cnf", null);
		listOfFiles.put("ldap.cnf", null);
		listOfFiles.put("loggers.cnf", null);
		listOfFiles.put("passman.cnf", null);
		listOfFiles.put("port.cnf", null);
		listOfFiles.put("proxy.cnf", null);
		listOfFiles.put("publishers.cnf", null);
		listOfFiles.put("remote.cnf", null);
		listOfFiles.put("server.cnf", null);
		listOfFiles.put("subscribers.cnf", null);
		listOfFiles.put("txnPassStore.dat", null);
		listOfFiles.put("users.cnf", null);
		listOfFiles.put("ws.cnf", null);
		listOfFiles.put("secAudit.cnf", null);

			
	}

	public boolean accept(File d, String name) {
		if (listOfFiles.containsKey(name)) {
			return true;
		}
		return false;
	}


}
