/*
 * Holds the string keys and defaults shared by the migration wizard. They are parameter names for
 * entries in IData objects, and watt property names for directories, versions, the over-install
 * flag, silent mode, continue-on-error and the import file. The class also holds a default
 * destination version, the default configuration file name and a separator line of dashes.
 */
package com.wm.app.b2b.server.migrate;

/**
 * This class contains constants used in the migration wizard.
 */
public class MigrationConstants {

	// Constants used as key names in names/value pairs in an IData object 	
	public static final String CMD_CLASS_PARAM = "commandClass";

	public static final String UI_CLASS_PARAM = "uiClass";

	public static final String MIGRATOR_CLASS_PARAM = "migratorClass";
    
	public static final String MIGRATOR_DESCR_PARAM = "description";
    
	public static final String MIGRATOR_IS_OPTIONAL_PARAM = "isOptional";
    
    public static final String SRC_VERSION_PARAM = "srcVersion";
    
    public static final String DEST_VERSION_PARAM = "destVersion";
	
	public static final String IS_OVER_INSTALL_PARAM = "isOverInstall";
	
	public static final String MIGRATOR_SELECTED_PARAM = "isSelected";
    
	public static final String LIST_OF_MIGRATORS_PARAM = "migrators";
    
    /**
     * Key for the InstallationData entry, which carries the source and destination directories,
     * both versions and the over-install flag.
     */
    public static final String INSTALLATION_DATA_PARAM = "installationData";

	public static final String SRC_DIR_PROP = "watt.migrate.srcDir";
	
	public static final String SRC_VERSION_PROP = "watt.migrate.srcVersion";
	
	public static final String DEST_DIR_PROP = "watt.migrate.destDir";
	
    public static final String DEST_VERSION_PROP = "watt.migrate.destVersion";
	
	public static final String IS_OVER_INSTALL_PROP = "watt.migrate.isOverInstall";

	public static final String SRC_FILE_PROP = "watt.migrate.srcFile";

	/**
	 * Counterparts of the srcDir, destDir, srcVersion and isOverInstall properties under the
	 * watt.installer.migrate prefix; no installer destination version property is defined.
	 */
	public static final String INSTALLER_SRC_DIR_PROP = "watt.installer.migrate.srcDir";

	public static final String INSTALLER_DEST_DIR_PROP = "watt.installer.migrate.destDir";
    
	public static final String INSTALLER_SRC_VERSION_PROP = "watt.installer.migrate.srcVersion";
	
	public static final String INSTALLER_IS_OVER_INSTALL_PROP = "watt.installer.migrate.isOverInstall";

	public static final String IS_SILENT_MODE_PROP = "watt.migrate.silent";

	public static final String CONTINUE_ON_ERROR_PROP = "watt.migrate.error.continue";
    
	public static final String IMPORT_FILE_NAME_PROP = "watt.migrate.import.file";

	public static final String DEFAULT_DEST_VER = "8.2.0";
    
	public static final String USER_DEST_VER = "8.2";

	public static final String DEFAULT_CONFIG_FILE = "migrate.dat";

	public static final String MARKER = "-----------------------------------------------------------";
}
