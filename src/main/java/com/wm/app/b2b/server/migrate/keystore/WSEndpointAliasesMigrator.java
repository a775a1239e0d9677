/*
 * Migrates the key and certificate files of the chosen web service endpoint aliases in ws.cnf into
 * keystores. migrate reads the client's choice, takes the destination home from the feedback
 * provider and initializes KeyStoreMigrationDriver. It then sorts every alias of ws.cnf into used
 * and unused by a text search of the packages' node.ndf files. Each chosen alias goes through
 * ISKeyStoreUtil.createKeystore and createKeystoreAlias, its entry is rewritten, and ws.cnf is
 * saved after each one. A failure on one alias is recorded as an event, and the client decides
 * whether to go on.
 */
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
import com.wm.util.Files;
import com.wm.util.Values;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;

/**
 * Moves the private key and certificate files of the web service endpoint aliases in
 * config/ws.cnf into keystores, replacing privKeyFile and certFiles with keyStoreAlias and
 * keyAlias. An alias is "used" when a web service descriptor of a package names it.
 */
public class WSEndpointAliasesMigrator extends MigrationBase {

	/**
	 * This home is used when none is given and no feedback provider is set; migrate replaces it
	 * with the destination directory when a provider exists.
	 */
	String homeDirName = "..";

	public static final String MIGRATE_ENDPOINTS_PARAM = "migrateEndpoints";
	public static final String MIGRATE_USED_PARAM = "migrateUsedAliases";
	public static final String MIGRATE_UNUSED_PARAM = "migrateUnusedAliases";
	public static final String ENDPOINTS_PARAM = "endpoints";

	public WSEndpointAliasesMigrator() {
		super();
	}

	public WSEndpointAliasesMigrator(String homeDirName) {
		super();
		// A null or blank name keeps the default.
		if (homeDirName != null && homeDirName.trim().length() != 0) {
			this.homeDirName = homeDirName;
		}
	}

	static File getConfigFile(String homeDirName) {
		return new File(DirectoryProvider.getConfigDir(new File(homeDirName)), "ws.cnf");
	}

	private static List<String> getAllAliases(String homeDirName) throws Exception {
		List<String> aliases = new LinkedList<String>();
		Values configs = ISKeyStoreUtil.load(getConfigFile(homeDirName));
		for (Enumeration e = configs.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			// Only entries that are themselves Values and carry an alias are counted; others are
			// ignored.
			if (o instanceof Values && ((Values) o).getString("alias") != null) {
				aliases.add(((Values) o).getString("alias"));
			}
		}
		return aliases;
	}

	/**
	 * The text of every node of every package, where descriptors name their endpoint aliases.
	 */
	private static String getDescriptorsText(String homeDirName) throws Exception {
		StringBuilder sb = new StringBuilder();
		// Each package's ns tree is searched. A package without one adds nothing, since listFiles
		// gives null and appendNodes returns.
		File[] packages = DirectoryProvider.getPackageDir(new File(homeDirName)).listFiles();
		if (packages != null) {
			for (File pkg : packages) {
				appendNodes(new File(pkg, "ns"), sb);
			}
		}
		return sb.toString();
	}

	private static void appendNodes(File dir, StringBuilder sb) throws Exception {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				appendNodes(f, sb);
			} else if (f.getName().equals("node.ndf")) {
				// Every node.ndf found is read as UTF-8 and appended in the order listFiles
				// returns the files.
				sb.append(new String(Files.readFully(f), "UTF-8"));
			}
		}
	}

	public static List<String> getListOfUsedEndpointAliases(String homeDirName) throws Exception {
		String text = getDescriptorsText(homeDirName);
		List<String> used = new ArrayList<String>();
		for (String alias : getAllAliases(homeDirName)) {
			// An alias counts as used only when it appears as a whole element value: "orders"
			// matches text such as >orders< but not >orders2<.
			if (text.contains(">" + alias + "<")) {
				used.add(alias);
			}
		}
		return used;
	}

	public static List<String> getListOfUnusedEndpointAliases(String homeDirName) throws Exception {
		// getAllAliases builds a new list on each call, so removing the used aliases here touches
		// no other list; removeAll drops every copy of a used name.
		List<String> unused = getAllAliases(homeDirName);
		unused.removeAll(getListOfUsedEndpointAliases(homeDirName));
		return unused;
	}

	private static List<String> keys(IData data) {
		List<String> keys = new ArrayList<String>();
		if (data != null) {
			IDataCursor c = data.getCursor();
			while (c.next()) {
				keys.add(c.getKey());
			}
			c.destroy();
		}
		return keys;
	}

	/**
	 * The aliases of one group (used or unused) chosen by the client's answers.
	 */
	private List<String> select(String choice, List<String> all, IData chosen) {
		// All returns the whole group. Individual keeps only those keys sent by the client that
		// are in this group, so a chosen name missing from ws.cnf is dropped. Any other answer
		// selects none.
		if (MigrationUtil.isAll(choice)) {
			return all;
		}
		if (MigrationUtil.isIndividual(choice)) {
			List<String> picked = keys(chosen);
			picked.retainAll(all);
			return picked;
		}
		return new ArrayList<String>();
	}

	public void migrate(IData data) throws Exception {
		IDataCursor cursor = data.getCursor();
		String choice = IDataUtil.getString(cursor, MIGRATE_ENDPOINTS_PARAM);
		// None skips the migrator before anything is read or initialized.
		if (MigrationUtil.isNone(choice)) {
			return;
		}
		if (MigrationApp.getUserFeedbackProvider() != null) {
			InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
			homeDirName = installationData.getDestDir();
		}
		// init is called with the home settled above, before any keystore or alias is made.
		KeyStoreMigrationDriver.init(homeDirName);

		String migratorName = migratorBean.getName();
		File configFile = getConfigFile(homeDirName);
		String relativeFileName = MigrationUtil.getRelativeFileName(new File(homeDirName), configFile);
		// With no ws.cnf, the migrator records a message and ends without an error.
		if (!configFile.isFile()) {
			MigrationUtil.recordMessage("wsEndpointsMigrationDidnotOccurDueToOldConfigFile", relativeFileName);
			return;
		}

		List<String> aliases = null;
		try {
			List<String> used = getListOfUsedEndpointAliases(homeDirName);
			List<String> unused = getListOfUnusedEndpointAliases(homeDirName);
			// Any choice other than None and All is taken as a per-group selection driven by
			// migrateUsedAliases and migrateUnusedAliases.
			if (MigrationUtil.isAll(choice)) {
				MigrationUtil.recordMessage("wsEndpointsMigrationAllSelected");
				aliases = new ArrayList<String>(used);
				aliases.addAll(unused);
			} else {
				MigrationUtil.recordMessage("wsEndpointsMigrationIndividualSelected");
				IData endpoints = IDataUtil.getIData(cursor, ENDPOINTS_PARAM);
				IData chosenUsed = endpoints == null ? null : IDataUtil.getIData(endpoints.getCursor(), "usedAliases");
				IData chosenUnused = endpoints == null ? null : IDataUtil.getIData(endpoints.getCursor(), "unusedAliases");
				aliases = select(IDataUtil.getString(cursor, MIGRATE_USED_PARAM), used, chosenUsed);
				aliases.addAll(select(IDataUtil.getString(cursor, MIGRATE_UNUSED_PARAM), unused, chosenUnused));
			}
		} catch (Exception e) {
			// A failure while listing aliases is recorded and added as a failed event, the client
			// is asked, and the migrator then ends.
			MigrationUtil.recordError("wsEndpointsMigrationFailed", new Object[] {e.getMessage()}, e);
			MigrationApp.addMigrationEvent(new MigrationEvent(migratorName, relativeFileName,
					MigrationUtil.formatMessage("wsEndpointsMigrationFailed", e.getMessage()), false, e.getMessage(), e));
			MigrationUtil.continueOnError(e.getMessage());
			return;
		}
		if (aliases.isEmpty()) {
			MigrationUtil.recordMessage("wsEndpointsMigrationNothingToMigrate", relativeFileName);
			return;
		}

		// The backup is taken once, before the first entry is changed.
		MigrationUtil.backup(configFile);
		Values configs = ISKeyStoreUtil.load(configFile);
		for (Enumeration e = configs.elements(); e.hasMoreElements();) {
			Object o = e.nextElement();
			if (!(o instanceof Values)) {
				continue;
			}
			Values props = (Values) o;
			String alias = props.getString("alias");
			String privateKey = props.getString("privKeyFile");
			// Entries not chosen, or without a private key file, are left untouched.
			if (!aliases.contains(alias) || privateKey == null || privateKey.trim().length() == 0) {
				continue;
			}
			String resource = relativeFileName + "(" + alias + ")";
			try {
				MigrationUtil.recordMessage("wsEndpointsMigrationAliasMigrationStart", alias);
				// createKeystore returns {location, key alias, created}. The first two feed
				// createKeystoreAlias, which returns {store alias, key alias, created}.
				String[] keystoreLocationAndKeyAlias = ISKeyStoreUtil.createKeystore(privateKey,
						props.getString("certFiles"), homeDirName);
				String[] keystoreAliasAndKeyAlias = ISKeyStoreUtil.createKeystoreAlias(
						keystoreLocationAndKeyAlias[0], keystoreLocationAndKeyAlias[1], homeDirName);
				props.setValue("keyStoreAlias", keystoreAliasAndKeyAlias[0]);
				props.setValue("keyAlias", keystoreAliasAndKeyAlias[1]);
				// The old file settings are removed, so the entry refers to its key only through
				// the new aliases.
				props.remove("privKeyFile");
				props.remove("certFiles");
				// Saving after each alias keeps the entries already migrated if a later one fails
				// or the client stops.
				ISKeyStoreUtil.save(configFile, configs);
				MigrationUtil.recordMessage("wsEndpointsMigrationAliasMigrationSuccess", alias);
				MigrationApp.addMigrationEvent(new MigrationEvent(migratorName, resource,
						MigrationUtil.formatMessage("wsEndpointsMigrationAliasMigrationSuccess", alias)));
			} catch (Throwable th) {
				MigrationUtil.recordError("wsEndpointsMigrationAliasMigrationFailed", new Object[] {alias, th.getMessage()}, th);
				MigrationApp.addMigrationEvent(new MigrationEvent(migratorName, resource,
						MigrationUtil.formatMessage("wsEndpointsMigrationAliasMigrationFailed", new Object[] {alias, th.getMessage()}),
						false, th.getMessage(), th));
				// A false from continueOnError ends the loop and leaves the remaining aliases
				// unmigrated; true goes on to the next entry.
				if (!MigrationUtil.continueOnError(th.getMessage())) {
					return;
				}
			}
		}
	}
}
