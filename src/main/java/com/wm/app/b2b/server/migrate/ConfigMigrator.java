/*
 * Migrates server configuration files from a source server installation to the destination, driven
 * by the migrateConfigs choice in the input. On an over-install nothing is copied; only the
 * server.cnf worker is run in place on the destination's config/server.cnf. Otherwise "all" reads
 * a listing from migrate/configs.cnf in the destination and resolves its entries against the
 * source config and packages directories through getFiles. "individual" takes the keys of the
 * configs IData as paths relative to the source server directory. Each chosen file is copied with
 * MigrationUtil.backup to the same relative path, wrapped by any IWorker registered for its file
 * name, and one migration event per file records success or failure.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ConfigMigrator extends MigrationBase {

	public static final String MIGRATE_CONFIGS_PARAM = "migrateConfigs";
	public static final String CONFIGS_PARAM = "configs";

	// The workers which must do special processing of files.
	private Hashtable<String, IWorker> workers = new Hashtable<String, IWorker>();

	public ConfigMigrator() {
		// server.cnf is migrated but needs additional processing.
		workers.put("server.cnf", new ServerConfWorker());
	}
	
	// Collects config/jdbc.cnf of the WmDB package, if present.
	private static List<File> getPackageSpecificFiles(File isDir) {
		List<File> files = new ArrayList<File>();

		File packageDir = DirectoryProvider.getPackageDir(isDir);
		File wmDBDir = new File(packageDir, "WmDB");
		if (wmDBDir.exists()) {
			
			File configFile = new File(wmDBDir, "config/jdbc.cnf");
			if (configFile.exists()) {
				files.add(configFile);
			}
		}

		return files;
	}

	/**
	 * Gathers config/listeners.cnf from each package directory whose name starts with "Wm";
	 * packages without one contribute nothing.
	 */
	private static List<File> getListenersFile(File isDir) {
		List<File> files = new ArrayList<File>();

		List<File> packages = MigrationUtil.getFiles(DirectoryProvider.getPackageDir(isDir), new FilenameFilter() {
			public boolean accept(File d, String name) {

				File newPackage = new File(d, name);
				if (newPackage.isDirectory() && name.startsWith("Wm")) {
					return true;
				}
				return false;
			}
		});

		for (File wmPackage : packages) {
			File packageConfigLocation = new File(wmPackage, "config");
			files.addAll(MigrationUtil.getFiles(packageConfigLocation, new FilenameFilter() {
				public boolean accept(File d, String name) {
					if ("listeners.cnf".equals(name))
						return true;
					return false;
				}
			}));

		}
		return files;
	}

	/**
	 * Resolves each key of configsConfig against dir, ignoring the values. An existing file is
	 * added, an existing directory contributes all files from MigrationUtil.getFiles, and a key
	 * starting with "*" is expanded per subdirectory. A key starting with "regex:" is matched
	 * against full paths. Keys matching none of these are skipped without a message; a null
	 * configsConfig yields an empty list.
	 */
	public static List<File> getFiles(IData configsConfig, File dir) {
		List<File> configFiles = new ArrayList<File>();
		if (configsConfig != null) {
			IDataCursor cursor = configsConfig.getCursor();
			while (cursor.next()) {
				String key = cursor.getKey();

				File f = new File(dir, key);
				if ((f.exists()) && (f.isFile())) {
					configFiles.add(f);
				} else if ((f.exists()) && (f.isDirectory())) {
					configFiles.addAll(MigrationUtil.getFiles(f));
				} else if (key.startsWith("*")) { // process for <packagename>/

					// The test is on the parent d, not the entry, so every entry of dir is
					// accepted; file entries give substituted paths that are kept only if they
					// exist.
					List<File> dirs = MigrationUtil.getFiles(dir, new FilenameFilter() {

						public boolean accept(File d, String name) {

							if (d.isDirectory()) {
								return true;
							}
							return false;
						}
					});

					for (File individualPackage : dirs) {
						String newFile = key.replace("*", individualPackage.getName());

						File newPackageFile = new File(dir, newFile);
						if ((newPackageFile.exists()) && (newPackageFile.isFile())) {
							configFiles.add(newPackageFile);
						} else if ((newPackageFile.exists()) && (newPackageFile.isDirectory())) {
							configFiles.addAll(MigrationUtil.getFiles(newPackageFile));
						}
					}


				} else if (key.startsWith("regex:")) {
					FileUtil util = new FileUtil();

					Hashtable files = util.getDirectoryContents(dir);
					if (files != null) {

						// The pattern must match the whole absolute path, so keys need a leading
						// wildcard, e.g. regex:.*WmVCS/config/.*cnf.
						Pattern p = Pattern.compile(key.replace("regex:", ""));

						Iterator iter = files.values().iterator();
						while (iter.hasNext()) {
							File[] arrOfFiles = (File[]) iter.next();
							if (arrOfFiles != null) {
								for (int i = 0; i < arrOfFiles.length; i++) {

									String fileName = arrOfFiles[i].getAbsolutePath();
									// Backslashes become forward slashes so one pattern works for
									// Windows and Unix paths.
									fileName = fileName.replace("\\", "/");

									Matcher m = p.matcher(fileName);
									if (m.matches()) {
										configFiles.add(arrOfFiles[i]);
									}
								}
							}
						}
					}
				}
			}
		}
		return configFiles;
	}

	/**
	 * The listing comes from the destination's migrate directory, but the files it names are taken
	 * from the source installation; a read failure is reported and leaves the returned list empty.
	 */
	public static List<File> getListOfConfigFiles(File srcIsDir, File destIsDir) {


		File migrateDir = DirectoryProvider.getMigrateDir(destIsDir);
		File configsListingFile = new File(migrateDir, "configs.cnf");

		List<File> configFiles = new ArrayList<File>();

		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);

		IData data = null;
		try {
			data = coder.readFromFile(configsListingFile);
		} catch (IOException ex) {
			if (MigrationApp.getUserFeedbackProvider() != null) {
				MigrationUtil.recordError("cfgMigrationErrInReadingConfigsFile", new Object[] { configsListingFile.getAbsolutePath(), ex.getLocalizedMessage() }, ex);
			} else {
				// Without a feedback provider there is nowhere to record the error, so it is only
				// printed.
				ex.printStackTrace();
			}
		}

		File configDir = DirectoryProvider.getConfigDir(srcIsDir);
		File packageDir = DirectoryProvider.getPackageDir(srcIsDir);

		if (data != null) {

			// now lets read the list
			IData configsConfig = IDataUtil.getIData(data.getCursor(), "configsConfig");
			configFiles.addAll(getFiles(configsConfig, configDir));

			IData packagesConfig = IDataUtil.getIData(data.getCursor(), "packagesConfig");
			configFiles.addAll(getFiles(packagesConfig, packageDir));
		}


		return configFiles;
	}

	/**
	 * Builds the list from fixed locations: the filtered config files, every file under the
	 * caching, JDBC, JNDI and passman directories, the WmDB jdbc.cnf and the Wm packages'
	 * listeners.cnf files.
	 */
	public static List<File> getListOfConfigFilesOld(File isDir) {
		File configDir = DirectoryProvider.getConfigDir(isDir);
		// get the config files
		List<File> configFiles = MigrationUtil.getFiles(configDir, new ConfigFilenameFilter(MigrationApp.getUserFeedbackProvider().getInstallationData()));
		// add the config/Caching directory
		configFiles.addAll(MigrationUtil.getFiles(DirectoryProvider.getCachingDir(isDir)));
		configFiles.addAll(MigrationUtil.getFiles(DirectoryProvider.getJDBCDriverDir(isDir)));
		configFiles.addAll(MigrationUtil.getFiles(DirectoryProvider.getJDBCFunctionDir(isDir)));
		configFiles.addAll(MigrationUtil.getFiles(DirectoryProvider.getJDBCPoolDir(isDir)));
		configFiles.addAll(MigrationUtil.getFiles(DirectoryProvider.getJNDIDir(isDir)));
		configFiles.addAll(MigrationUtil.getFiles(DirectoryProvider.getSecurityPassmanDir(isDir)));
		configFiles.addAll(getPackageSpecificFiles(isDir));
		configFiles.addAll(getListenersFile(isDir));
		return configFiles;
	}

	public void migrate(IData input) throws MigrationException {

		String migratorName = migratorBean.getName();

		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String choice = IDataUtil.getString(input.getCursor(), MIGRATE_CONFIGS_PARAM);
		// On an over-install the choice is not consulted; the server.cnf worker runs on the
		// destination file with no copy between its two steps.
		if (installationData.isOverInstall()) {
			String serverDotCnf = "config" + File.separatorChar + "server.cnf";
			try {
				String destDir = installationData.getDestDir();
				File destISDir = new File(destDir);
				File destFile = new File(destISDir, serverDotCnf);
				IWorker worker = workers.get("server.cnf");
				worker.preProcess(destFile, input);
				worker.postProcess(destFile);
			} catch (Throwable ex) {
				MigrationEvent event = new MigrationEvent(migratorName, serverDotCnf, MigrationUtil.formatMessage("cfgMigrationErrExtSettings"), false,
						ex.getLocalizedMessage(), ex);
				MigrationApp.addMigrationEvent(event);
				MigrationUtil.recordError("cfgMigrationErrExtSettings", null, ex);


				boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
				if (!continueOnError) {
					return;
				}
			}
		} else {
			// A "none" choice returns before any file is touched or message recorded.
			if (MigrationUtil.isNone(choice)) {
				// none selected
				// do nothing
				return;
			}

			// if this is not an over-install lets copy the configuration files over
			String srcDir = installationData.getSrcDir();
			String destDir = installationData.getDestDir();

			// construct the source and destination is server directories
			File srcISDir = new File(srcDir);
			File destISDir = new File(destDir);


			List<File> configFiles = new ArrayList<File>();
			// Any choice other than all or individual leaves configFiles empty, so nothing is
			// copied.
			if (MigrationUtil.isAll(choice)) {

				MigrationUtil.recordMessage("cfgMigrationAllSelected");
				// get the list of config files from directories
				configFiles = getListOfConfigFiles(srcISDir, destISDir);
			} else if (MigrationUtil.isIndividual(choice)) {
				MigrationUtil.recordMessage("cfgMigrationIndividualSelected");
				IData packagesIData = IDataUtil.getIData(input.getCursor(), CONFIGS_PARAM);
				// pull out the list of configs
				configFiles = new ArrayList<File>();
				IDataCursor cursor = packagesIData.getCursor();
				while (cursor.next()) {
					String fileName = cursor.getKey();
					configFiles.add(new File(srcISDir, fileName));
				}
			}

			File destFile = null;

			if (configFiles.size() == 0) {
				MigrationUtil.recordMessage("cfgMigrationNoConfigsToMigrate");
			} else {
				for (File srcFile : configFiles) {

					// Keeping the relative name reproduces the source layout, so
					// srcIS/config/ws.cnf lands at destIS/config/ws.cnf.
					String relativeFileName = MigrationUtil.getRelativeFileName(srcISDir, srcFile);
					// construct the corresponding destination file
					destFile = new File(destISDir, relativeFileName);
					boolean hasWorker = workers.containsKey(srcFile.getName());
					IWorker worker = null;
					try {
						// migrate the file, including pre-processing and post-processing
						MigrationUtil.recordMessage("\n");
						MigrationUtil.recordMessage("cfgMigrationStart", relativeFileName);

						if (hasWorker) {
							worker = workers.get(srcFile.getName());
							// this is a configuration file that needs
							// special processing outside the generic copying of a file.
							worker.preProcess(destFile, input);
						}
						MigrationUtil.backup(srcFile, destFile);
						if (hasWorker) {
							worker.postProcess(destFile);
						}
						MigrationUtil.recordMessage("cfgMigrationSuccessful", relativeFileName);

						MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cfgMigrationSuccessful", relativeFileName));
						MigrationApp.addMigrationEvent(event);
					} catch (Throwable ex) {
						MigrationEvent event = new MigrationEvent(migratorName, relativeFileName, MigrationUtil.formatMessage("cfgMigrationErrDuringCfgMigration", new Object[] {
								relativeFileName, ex.getLocalizedMessage() }), false, ex.getLocalizedMessage(), ex);
						MigrationApp.addMigrationEvent(event);
						MigrationUtil.recordError("cfgMigrationErrDuringCfgMigration", new Object[] { relativeFileName, ex.getLocalizedMessage() }, ex);

						boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());

						if (!continueOnError) {
							return;
						}
					}
				}
			}
		}
	}

	/*
	 * test code for regex
	 */

	public static void main(String[] args) throws Exception {

		// Lists a fixed packages directory and prints the absolute paths matching the same kind of
		// pattern the regex: branch of getFiles uses.
		File dir = new File("C:\\Temp\\migration\\src\\6.5\\packages");

		FileUtil util = new FileUtil();

		Hashtable files = util.getDirectoryContents(dir);
		System.out.println("*** FILES is *** " + files);

		String key = ".*WmVCS/config/.*cnf";
		Pattern p = Pattern.compile(key);

		Iterator iter = files.values().iterator();
		while (iter.hasNext()) {
			File[] arrOfFiles = (File[]) iter.next();
			// Unlike getFiles, a null array from getDirectoryContents is not skipped here.
			for (int i = 0; i < arrOfFiles.length; i++) {

				String fileName = arrOfFiles[i].getAbsolutePath();
				fileName = fileName.replace("\\", "/");

				Matcher m = p.matcher(fileName);
				if (m.matches()) {
					System.out.println("Matching File is " + fileName);
				}
			}
		}

	}

}
