/*
 * Supplies the text for the migration utility's prompts, confirmations, progress lines, summaries
 * and errors as a java.util.ListResourceBundle. Each public String constant holds a lookup key,
 * and the contents table pairs keys with message patterns whose {n} slots are filled from
 * arguments by position. Some rows use a bare string literal as the key instead of a constant.
 * Callers look a message up by key through the ResourceBundle API, which asks getContents for the
 * table and builds its key map from it. Constants and rows must stay in step: a key with no row is
 * not found in this bundle, and a literal-keyed row has no constant pointing at it.
 */
package com.wm.app.b2b.server.resources;

import java.util.ListResourceBundle;

/**
 * The name has no locale suffix, so under ResourceBundle.getBundle's naming scheme this class is
 * the root bundle for its base name. A locale subclass such as MigrationMessageBundle_fr would be
 * searched first and would fall back here for any key it lacks. ListResourceBundle provides
 * handleGetObject and getKeys, so this class only has to supply the key/value table.
 */
public class MigrationMessageBundle extends ListResourceBundle {
	
	/**
	 * The key string, not the constant's name, is what the table and callers match on, and the
	 * match is case-sensitive. This pattern has one slot for the target file, e.g. "settings.txt"
	 * gives "Exporting migration settings to file settings.txt...".
	 */
	public static final String MIGRATION_DRIVER_EXPORT_DATA_TO_FILE = "migrationDriverExportDataToFile";
	/**
	 * Maps to the fixed heading "User input", which takes no arguments. The five keys below each
	 * carry exactly one {0} slot for the value listed under that heading.
	 */
	public static final String MIGRATION_DRIVER_INSTALLATION_DATA_MSG =  "migrationDriverInstallationDataMsg";
	/**
	 * Example: the argument "/opt/old" gives "Source Directory: /opt/old". The destination
	 * directory key below has the same one-slot shape.
	 */
	public static final String MIGRATION_DRIVER_INSTALLATION_DATA_SRC_DIR_MSG =  "migrationDriverInstallationDataSrcDirMsg";
	/**
	 * Takes the source version as its only argument. If it is formatted with
	 * java.text.MessageFormat, a String argument is inserted as is, while a numeric one gets
	 * locale grouping and decimal handling.
	 */
	public static final String MIGRATION_DRIVER_INSTALLATION_DATA_SRC_VERSION_MSG =  "migrationDriverInstallationDataSrcVersionMsg";
	public static final String MIGRATION_DRIVER_INSTALLATION_DATA_DEST_DIR_MSG =  "migrationDriverInstallationDataDestDirMsg";
	public static final String MIGRATION_DRIVER_INSTALLATION_DATA_DEST_VERSION_MSG =  "migrationDriverInstallationDataDestVersionMsg";
	/**
	 * Takes one argument. If that argument is the text looked up for the overinstall label below,
	 * the result is "Overinstall or Side-by-Side: Overinstall".
	 */
	public static final String MIGRATION_DRIVER_INSTALLATION_TYPE_MSG =  "migrationDriverInstallationTypeMsg";
	
	/**
	 * This and the next key map to plain labels with no placeholders ("Overinstall" and
	 * "Side-by-Side"), so their text can be shown exactly as looked up, with no formatting step.
	 */
	public static final String MIGRATION_DRIVER_INSTALLATION_TYPE_OVERINSTALL =  "migrationDriverInstallationTypeOverinstall";
	public static final String MIGRATION_DRIVER_INSTALLATION_TYPE_SIDE_BY_SIDE =  "migrationDriverInstallationTypeSideBySide";
	
	
	/**
	 * Two slots, read in sentence order as from {0} to {1}. Arguments ("A", "B") give "You cannot
	 * migrate from Integration Server A to B.", so passing them in reverse order reverses the
	 * sentence.
	 */
	public static final String MIGRATOR_PROVIDER_INVALID_DATA_ERR = "migratorProviderInvalidDataErr";
	/**
	 * Three slots in order: source version, destination version and the overinstall value. If a
	 * Boolean is passed as the third argument and MessageFormat is used, it prints as true or
	 * false, e.g. "... over install false.".
	 */
	public static final String MIGRATOR_PROVIDER_NO_MIGRATOR_FOUND_MSG = "migratorProviderNoMigratorFoundMsg";
	
	/**
	 * Takes one argument, the name of the item chosen. For example "Package" gives "You have
	 * selected Package.", and the not-selected key below produces "You have not selected
	 * Package.".
	 */
	public static final String MIGRATOR_SELECTED = "migratorSelected";
	public static final String MIGRATOR_NOT_SELECTED = "migratorNotSelected";
	
	/**
	 * The key string is cmdMigratorMigrateData, without the word Prompt that appears in the
	 * constant's name, so a text search of the table has to use the key string. Example: "Proxy
	 * settings" gives "Migrate configurations of Proxy settings?".
	 */
	public static final String CMD_MIGRATOR_PROMPT_MIGRATE_DATA = "cmdMigratorMigrateData";
	/**
	 * The text ends in a colon and a space with no line break, so any reply is typed on the same
	 * line, right after the request.
	 */
	public static final String CMD_MIGRATOR_INVALID_INPUT = "cmdMigratorInvalidInput";
	/**
	 * The text starts with a space and ends with ": ", so it can follow a question directly. For
	 * example, "Migrate packages?" followed by this text reads "Migrate packages? [Y]Yes or [N]No:
	 * ".
	 */
	public static final String CMD_MIGRATOR_PROMPT_YES_NO = "cmdMigratorPromptYesNo";
	/**
	 * This two-choice form offers A and N; the next key adds S for a selected subset. The letter N
	 * means No, None or "Use new behavior" depending on which prompt is shown, so a reply has to
	 * be read against the prompt that was displayed.
	 */
	public static final String CMD_MIGRATOR_PROMPT_ALL_NONE = "cmdMigratorPromptAllNone";
	public static final String CMD_MIGRATOR_PROMPT_ALL_NONE_INDIVIDUAL = "cmdMigratorPromptAllNoneIndividual";
	/**
	 * The table value is written as two literals joined with +. The compiler folds them into one
	 * constant string, so the split has no effect at run time. The letters offered are N, E and C.
	 */
	public static final String CMD_MIGRATOR_PROMPT_NEW_EXIST_CHOOSE = "cmdMigratorPromptNewExistChoose";
	/**
	 * {0} shows the default being offered. The text tells the user that pressing Enter alone,
	 * which gives an empty entry, accepts that default. The destination-directory key below has
	 * the same form.
	 */
	public static final String CMD_MIGRATOR_PROMPT_DEFAULT_VALUE_FOR_SRC_VERSION = "cmdMigratorPromptForDefaultSrcVersion";
	public static final String CMD_MIGRATOR_PROMPT_DEFAULT_VALUE_FOR_DEST_DIR = "cmdMigratorPromptForDefaultDestDir";
	
	/**
	 * {0} is the file that was backed up and {1} is the backup location. Example: ("a.cnf",
	 * "a.cnf.bak") gives "Created backup of file a.cnf at a.cnf.bak.".
	 */
	public static final String CREATE_BACKUP_MSG = "createBackupMsg";
	
	// proxy settings migrator
	public static final String PROXY_SETTING_MIGRATOR_ERR_DURING_MIGRATION = "proxySettingMigratorErrDuringMigration";
	/**
	 * Unlike the messages around them, this key and the next two map to bare names with no slots:
	 * HTTP_DEFAULT, HTTPS_DEFAULT and FTP_DEFAULT. A caller reading them gets the name itself, so
	 * a locale bundle that overrode these rows would change the names returned.
	 */
	public static final String PROXY_SETTING_MIGRATOR_DEFAULT_HTTP_PROXY_ALIAS =  "defaultHttpProxyAlias";
	public static final String PROXY_SETTING_MIGRATOR_DEFAULT_HTTPS_PROXY_ALIAS =  "defaultHttpsProxyAlias";
	public static final String PROXY_SETTING_MIGRATOR_DEFAULT_FTP_PROXY_ALIAS =  "defaultFtpProxyAlias";
	/**
	 * This key and the next begin with a capital letter, unlike most keys here. Because lookups
	 * are case-sensitive, the exact spellings ISProxyManagerInitialized and
	 * OutboundPasswdManagerInitialized are required.
	 */
	public static final String PROXY_SETTING_MIGRATOR_ISPROXYMRG_INITIALIZED =  "ISProxyManagerInitialized";
	public static final String PROXY_SETTING_MIGRATOR_OUTBOUNDPASSWDMRG_INITIALIZED =  "OutboundPasswdManagerInitialized";
	/**
	 * {0} is a count. If formatted through java.text.MessageFormat, an Integer 1200 prints with
	 * locale grouping, giving "Migrated 1,200 proxy settings." in an English locale. Passing the
	 * count as a String avoids that grouping.
	 */
	public static final String PROXY_SETTING_MIGRATOR_MIGRATION_SUCCESS =  "migrationSuccess";
	/**
	 * Takes the config file name as {0}, e.g. "f.cnf" gives "Deleted proxy watt properties from
	 * config file f.cnf".
	 */
	public static final String PROXY_SETTING_MIGRATOR_DELETED_WATTPROPS = "deletedWattProps";
	/**
	 * Two slots, {0} for the source and {1} for the destination. Example: ("old", "new") gives
	 * "Migrating proxy settings from old to new...". The end key below has no slots.
	 */
	public static final String PROXY_SETTING_MIGRATOR_MIGRATION_BEGIN = "migratingProxyWattProps";
	public static final String PROXY_SETTING_MIGRATOR_MIGRATION_END = "migrationProxyWattPropsCompleted";
	/**
	 * This key and the next two share one shape: a single {0} slot for the error detail. Only the
	 * protocol word HTTP, HTTPS or FTP changes between them.
	 */
	public static final String PROXY_SETTING_MIGRATOR_ERR_DURING_HTTP_MIGRATION =  "errorDuringHttpMigration";
	public static final String PROXY_SETTING_MIGRATOR_ERR_DURING_HTTPS_MIGRATION =  "errorDuringHttpsMigration";
	public static final String PROXY_SETTING_MIGRATOR_ERR_DURING_FTP_MIGRATION =  "errorDuringFtpMigration";
	/**
	 * A selected/not-selected/prompt trio, also used for scheduled jobs, client certificates, pub
	 * storage, xref, trigger join and default server key settings. Each trio maps to two
	 * confirmation sentences and one yes/no question, none with slots.
	 */
	public static final String PROXY_SETTING_MIGRATOR_SELECTED_CONFIRM = "proxySettingMigratorSelectedConfirm";
	public static final String PROXY_SETTING_MIGRATOR_NOT_SELECTED_CONFIRM = "proxySettingMigratorNotSelectedConfirm";
	/**
	 * The key string starts with cmdproxy, with a lower-case p, and must be matched exactly as
	 * written. The question text has no trailing space, so a choice prompt such as the yes/no one
	 * can be appended directly.
	 */
	public static final String PROXY_SETTING_MIGRATOR_PROMPT_MIGRATE_SETTINGS = "cmdproxySettingMigrationPromptMigrateSettings";
	
	// package migrator
	public static final String PKG_MIGRATOR_NO_MIGRATION_FOR_PKGS_OVERINSTALL = "pkgMigrationNoPackageMigrationForOverInstall";
	public static final String PKG_MIGRATOR_NONE_SELECTED = "pkgMigrationNoneSelected";
	/**
	 * These two map to progress lines with no slots, one for all packages and one for a chosen
	 * subset.
	 */
	public static final String PKG_MIGRATOR_ALL_SELECTED = "pkgMigrationAllSelected";
	public static final String PKG_MIGRATOR_INDIVIDUAL_SELECTED = "pkgMigrationIndividualSelected";
	/**
	 * {0} is the package name and {1} the error message. Example: ("PkgA", "disk full") gives
	 * "Error while migrating package PkgA. Error message: disk full.".
	 */
	public static final String PKG_MIGRATOR_ERR_DURING_PKG_MIGRATION = "pkgMigrationErrDuringPkgMigration";
	/**
	 * {0} is the file being read and {1} the error message, in that order.
	 */
	public static final String PKG_MIGRATOR_ERR_IN_READING_PACKAGES_FILE = "pkgMigrationErrInReadingPackagesFile";
	/**
	 * Confirms that nothing was chosen. The all and individual confirmations follow; the
	 * individual one ends with a colon so that the chosen package names can be listed after it.
	 */
	public static final String PKG_MIGRATOR_NONE_SELECTED_CONFIRM = "pkgMigrationNoneSelectedConfirm";
	public static final String PKG_MIGRATOR_ALL_SELECTED_CONFIRM = "pkgMigrationAllSelectedConfirm";
	/**
	 * The key string is spelled pkgMigrationIndividualSelecteConfirm, and lookups must use it
	 * exactly as written.
	 */
	public static final String PKG_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM = "pkgMigrationIndividualSelecteConfirm";
	/**
	 * {0} is the package name, e.g. "PkgA" gives "Migrating package PkgA...". The success key
	 * below takes the same single argument.
	 */
	public static final String PKG_MIGRATOR_MIGRATING_PKG_MSG = "pkgMigrationStart";
	public static final String PKG_MIGRATOR_MIGRATING_PKG_SUCCESSFUL_MSG = "pkgMigrationSuccessful";
	/**
	 * No slots. The text reports that none of the selected packages was found.
	 */
	public static final String PKG_MIGRATOR_MIGRATING_NO_PKGS_TO_MIGRATE_MSG = "pkgMigrationNoPackagesToMigrate";
	/**
	 * The plural prompt has no slot. The singular prompt below takes the package name as {0}, e.g.
	 * "Migrate package PkgA?".
	 */
	public static final String CMD_PKG_MIGRATOR_PROMPT_MIGRATE_PACKAGES = "cmdPkgMigrationPromptMigratePackages";
	public static final String CMD_PKG_MIGRATOR_PROMPT_MIGRATE_PACKAGE = "cmdPkgMigrationPromptMigratePackage";
	
	
	// config migrator
	public static final String CFG_MIGRATOR_NONE_SELECTED = "cfgMigrationNoneSelected";
	/**
	 * Progress lines for all or selected configuration files, with no slots.
	 */
	public static final String CFG_MIGRATOR_ALL_SELECTED = "cfgMigrationAllSelected";
	public static final String CFG_MIGRATOR_INDIVIDUAL_SELECTED = "cfgMigrationIndividualSelected";
	/**
	 * {0} is the file read and {1} the error message.
	 */
	public static final String CFG_MIGRATOR_ERR_IN_READING_CONFIGS_FILE = "cfgMigrationErrInReadingConfigsFile";
	/**
	 * The key string begins with ckgMigration rather than cfgMigration like its neighbours, and
	 * lookups must use it exactly as written.
	 */
	public static final String CFG_MIGRATOR_NO_MIGRATION_FOR_OVERINSTALL = "ckgMigrationNoConfigMigrationForOverInstall";
	public static final String CFG_MIGRATOR_NONE_SELECTED_CONFIRM = "cfgMigrationNoneSelectedConfirm";
	public static final String CFG_MIGRATOR_ALL_SELECTED_CONFIRM = "cfgMigrationAllSelectedConfirm";
	/**
	 * The key string is spelled cfgMigrationIndividualSelecteConfirm. Its text ends with a colon
	 * so that the chosen file names can follow.
	 */
	public static final String CFG_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM = "cfgMigrationIndividualSelecteConfirm";
	/**
	 * {0} is the config name, e.g. "a.cnf" gives "Migrating config a.cnf...". The success key
	 * below has the same shape.
	 */
	public static final String CFG_MIGRATOR_MIGRATING_CFG_MSG = "cfgMigrationStart";
	public static final String CFG_MIGRATOR_MIGRATING_CFG_SUCCESSFUL_MSG = "cfgMigrationSuccessful";
	public static final String CFG_MIGRATOR_MIGRATING_NO_CFGS_TO_MIGRATE_MSG = "cfgMigrationNoConfigsToMigrate";
	/**
	 * {0} is the config name and {1} the error message. Unlike the package form, this text adds no
	 * period after {1}.
	 */
	public static final String CFG_MIGRATOR_ERR_DURING_CFG_MIGRATION= "cfgMigrationErrDuringCfgMigration";
	/**
	 * The text takes no arguments, so no error detail appears in it.
	 */
	public static final String CFG_MIGRATOR_ERR_EXT_SETTINGS = "cfgMigrationErrExtSettings";
	
	/**
	 * The value is two literals joined with + and folded into one constant. It ends with a period
	 * and asks no question, so any choice has to come from a separate prompt, such as the N/E/C
	 * one.
	 */
	public static final String CMD_CFG_MIGRATOR_PROMPT_PROP_DEFAULTS = "cmdCfgMigrationPromptPropDefaults";
	/**
	 * The plural prompt has no slot. The singular prompt below takes the config name as {0}.
	 */
	public static final String CMD_CFG_MIGRATOR_PROMPT_MIGRATE_CONFIGS = "cmdCfgMigrationPromptMigrateConfigs";
	public static final String CMD_CFG_MIGRATOR_PROMPT_MIGRATE_CONFIG = "cmdCfgMigrationPromptMigrateConfig";
	
	// embedded migrator
	public static final String EMB_MIGRATOR_CONFIRM_DATABASE_SELECTED = "embMigrationConfirmDatabaseSelected";
	/**
	 * Confirmation pair for the embedded database, with no slots.
	 */
	public static final String EMB_MIGRATOR_CONFIRM_DATABASE_NOT_SELECTED = "embMigrationConfirmDatabaseNotSelected";
	/**
	 * {0} is the database location, e.g. "/data/db" gives "Migrating embedded database located at:
	 * /data/db...". The does-not-exist key below has the same single slot.
	 */
	public static final String EMB_MIGRATOR_STARTING_MIGRATION_LOG_MSG = "embMigrationStartingMigration";
	public static final String EMB_MIGRATOR_SUCCESSFUL_MSG = "embMigrationSuccessfulMigration";
	public static final String EMB_MIGRATOR_ERR_MSG = "embMigrationErrDuringEmbMigration";
	public static final String EMB_MIGRATOR_EMBEDDED_DATABASE_DOES_NOT_EXIST_LOG_MSG = "embMigrationEmbeddedDatabaseDoesNotExist";
	/**
	 * No slots. The text only states that the embedded database step was not carried out.
	 */
	public static final String EMB_MIGRATOR_NO_MIGRATION_PERFORMED = "embMigrationNoMigrationPerformed";
	public static final String CMD_EMB_MIGRATOR_PROMPT_MIGRATE_EMBEDDED_DATABASE = "cmdEmbMigrationPromptMigrateEmbeddedDatabase";
	
	// cleanup migrator
	public static final String CLEANUP_MIGRATOR_CLEANING_FILE_MSG = "cleanupMigratorCleaningFileMsg";
	/**
	 * {0} is the file name, both in this start line and in the success line below.
	 */
	public static final String CLEANUP_MIGRATOR_CLEANING_FILE_SUCCESSFUL_MSG = "cleanupMigratorCleaningFileSuccessMsg";
	/**
	 * {0} is the file and {1} the error message. The property-existence error key below has the
	 * same two-slot order.
	 */
	public static final String CLEANUP_MIGRATOR_ERR_DURING_FILE_MIGRATION = "cleanupMigrationErrDuringMigration";
	/**
	 * {0} is the file, reported as having no unused properties to delete.
	 */
	public static final String CLEANUP_MIGRATOR_CLEANING_FILE_NOT_REQUIRED_MSG = "cleanupMigratorCleaningFileNotRequiredMsg";
	public static final String CLEANUP_MIGRATOR_DELETING_FILE_SUCCESSFUL_MSG = "cleanupMigratorDeletingFileSuccessMsg";
	/**
	 * The slots appear out of order in the text: {1} is the property, {0} the file and {2} the
	 * value. Example: ("f.cnf", "watt.x", "true") gives "A property watt.x exists in f.cnf with
	 * value as true. ...". Arguments are still passed in 0, 1, 2 order.
	 */
	public static final String CLEANUP_MIGRATOR_PROPERTY_EXISTS_MSG = "cleanupMigratorPropertyExistsMsg";
	public static final String CLEANUP_MIGRATOR_ERR_DURING_PROPERTY_EXISTS = "cleanupMigrationErrDuringPropertyExists";

	// coherence migrator
	public static final String COH_MIGRATOR_TASK = "coherenceMigratorTask";
	/**
	 * The cluster-settings keys from here to the no-element key each have a row. All of them take
	 * no arguments except the no-element key.
	 */
	public static final String COH_MIGRATOR_ERROR = "coherenceMigratorError";
	public static final String COH_MIGRATOR_UPGRADE = "coherenceMigratorUpgrade";
	public static final String COH_MIGRATOR_CREATE = "coherenceMigratorCreate";
	public static final String COH_MIGRATOR_NODIR = "coherenceMigratorNoDir";
	public static final String COH_MIGRATOR_NOROOT = "coherenceMigratorNoRoot";
	/**
	 * The pattern wraps {0} in escaped double quotes. MessageFormat treats double quotes as
	 * ordinary text, so the argument "x" gives ... The "x" element was not found.
	 */
	public static final String COH_MIGRATOR_NOELEMENT = "coherenceMigratorNoElement";
	public static final String COH_MIGRATOR_SELECTED_CONFIRM = "coherenceMigratorSelectedConfirm";
	public static final String COH_MIGRATOR_NOT_SELECTED_CONFIRM = "coherenceMigratorNotSelectedConfirm";
	public static final String COH_MIGRATOR_PROMPT_MIGRATE_SETTINGS = "coherenceMigratorPromptMigrationSettings";

	// scheduled job migrator
	public static final String SCHEDULED_JOB_MIGRATOR_SELECTED_CONFIRM = "scheduledJobMigratorSelectedConfirm";
	/**
	 * Confirmation pair and prompt for scheduled jobs, following the same trio shape as the proxy
	 * settings keys.
	 */
	public static final String SCHEDULED_JOB_MIGRATOR_NOT_SELECTED_CONFIRM = "scheduledJobMigratorNotSelectedConfirm";
	public static final String SCHEDULED_JOB_MIGRATOR_PROMPT_MIGRATE_SCHEDULED_JOBS = "scheduledJobMigratorPromptMigrateScheduledJobs";

	// cert mapping migrator
	public static final String CERT_MAP_MIGRATOR_SELECTED_CONFIRM = "certMapMigratorSelectedConfirm";
	/**
	 * The key strings begin with certMap, although the texts speak of client certificates. Callers
	 * must use the key strings.
	 */
	public static final String CERT_MAP_MIGRATOR_NOT_SELECTED_CONFIRM = "certMapMigratorNotSelectedConfirm";
	public static final String CERT_MAP_MIGRATOR_PROMPT_MIGRATE_CERTIFICATE_MAPPINGS = "certMapMigratorPromptMigrateCertificateMappings";

	// pub storage writer migrator
	public static final String PUB_STORAGE_MIGRATOR_SELECTED_CONFIRM = "pubStorageMigratorSelectedConfirm";
	/**
	 * The prompt key string begins with pubStoragePrompt and leaves out the word Migrator that its
	 * two neighbours contain.
	 */
	public static final String PUB_STORAGE_MIGRATOR_NOT_SELECTED_CONFIRM = "pubStorageMigratorNotSelectedConfirm";
	public static final String PUB_STORAGE_MIGRATOR_PROMPT_MIGRATE_PUB_STORAGE_SETTINGS = "pubStoragePromptMigratePubStorageSettings";

	// xref migrator
	public static final String XREF_MIGRATOR_SELECTED_CONFIRM = "xRefMigratorSelectedConfirm";
	/**
	 * The key strings begin with xRef, with a capital R, and must be matched in that case.
	 */
	public static final String XREF_MIGRATOR_NOT_SELECTED_CONFIRM = "xRefMigratorNotSelectedConfirm";
	public static final String XREF_MIGRATOR_PROMPT_MIGRATE_XREF_SETTINGS = "xRefMigratorPromptMigrateXRefSettings";

	// trigger join migrator
	public static final String TRIGGER_JOIN_MIGRATOR_SELECTED_CONFIRM = "triggerJoinMigratorSelectedConfirm";
	/**
	 * The prompt key string ends in PromptTriggerJoinSettings, which differs from the wording of
	 * the constant's name.
	 */
	public static final String TRIGGER_JOIN_MIGRATOR_NOT_SELECTED_CONFIRM = "triggerJoinMigratorNotSelectedConfirm";
	public static final String TRIGGER_JOIN_MIGRATOR_PROMPT_MIGRATE_SETTINGS = "triggerJoinMigratorPromptTriggerJoinSettings";
	
	
	// migration driver
	public static final String MIGRATION_DRIVER_ERROR_MSG = "migrationDriverErrorMsg";
	/**
	 * The key string is migrationDriverDetailErrorMsg, with the words in a different order from
	 * the constant's name. It takes {0} for what was being migrated and {1} for the error, e.g.
	 * ("Package", "x") gives "Error during migration of Package. Error message: x.".
	 */
	public static final String MIGRATION_DRIVER_ERROR_DETAIL_MSG = "migrationDriverDetailErrorMsg";

	/**
	 * The key strings start with a capital letter (InsertSucceeded, InsertFailed). This success
	 * pattern takes the target as {0} and the pair as {1}, {2}, e.g. ("T", "k", "v") gives
	 * "Inserted into T: k, v ", which keeps the trailing space from the pattern.
	 */
	public static final String MIGRATOR_INSERT_SUCCEEDED = "InsertSucceeded";
	/**
	 * Four slots, with the pair first and the target third, unlike the success key above. Example:
	 * ("k", "v", "T", "err") gives "Encountered error inserting k, v into T: err".
	 */
	public static final String MIGRATOR_INSERT_FAILED = "InsertFailed";
	
	
	//commad line migration driver
	public static final String CMD_MIGRATION_DRIVER_START_MSG = "cmdMigrationDriverStartMsg";
	/**
	 * Banner lines that frame a command-line run. Neither has slots.
	 */
	public static final String CMD_MIGRATION_DRIVER_END_MSG = "cmdMigrationDriverEndMsg";
	public static final String CMD_MIGRATION_DRIVER_GATHERING_DATA_MSG = "cmdMigrationDriverGatheringData";
	/**
	 * {0} names the item whose input is being gathered. The summarize key below uses the same
	 * one-slot form.
	 */
	public static final String CMD_MIGRATION_DRIVER_INPUT_DATA_MSG = "cmdMigrationDriverInputDataFor";
	public static final String CMD_MIGRATION_DRIVER_SUMMARY_OF_DATA_MSG = "cmdMigrationDriverSummaryOfData";
	public static final String CMD_MIGRATION_DRIVER_SUMMARIZE_DATA_FOR_MSG = "cmdMigrationDriverSummarizeDataFor";
	/**
	 * {0} names the item being migrated, e.g. "Package" gives "Migrating Package".
	 */
	public static final String CMD_MIGRATION_DRIVER_PERFORMING_MIGRATION_FOR_MSG = "cmdMigrationDriverPerformMigrationFor";
	/**
	 * The key string is cmdMigrationDriverContinueMigrationConfirm; the constant names spell
	 * CONTINUTE, but callers reach the row through the constant, so only the key string matters.
	 */
	public static final String CMD_MIGRATION_DRIVER_CONTINUTE_MIGRATION_CONFIRM = "cmdMigrationDriverContinueMigrationConfirm";
	public static final String CMD_MIGRATION_DRIVER_NOT_CONTINUTE_MIGRATION_CONFIRM = "cmdMigrationDriverNotContinueMigrationConfirm";
	/**
	 * Asked as a yes/no question; the text ends with a question mark and no space.
	 */
	public static final String CMD_MIGRATION_DRIVER_PROMPT_IS_OVERINSTALL = "cmdMigrationDriverPromptIsOverInstall";
	/**
	 * The directory prompts end with ": " so that the reply is typed on the same line.
	 */
	public static final String CMD_MIGRATION_DRIVER_PROMPT_INPUT_SRC_DIRECTORY = "cmdMigrationDriverPromptInputSrcDir";
	public static final String CMD_MIGRATION_DRIVER_PROMPT_INPUT_DEST_DIRECTORY = "cmdMigrationDriverPromptInputDestDir";
	/**
	 * {0} is where the list of accepted versions is shown, e.g. "A, B" gives "... Valid values are
	 * A, B: ".
	 */
	public static final String CMD_MIGRATION_DRIVER_PROMPT_INPUT_SRC_VERSION = "cmdMigrationDriverPromptInputSrcVersion";
	public static final String CMD_MIGRATION_DRIVER_PROMPT_INPUT_DEST_VERSION = "cmdMigrationDriverPromptInputDestVersion";
	/**
	 * The export and import questions end with "?" and take no arguments, so a choice prompt can
	 * be appended to them.
	 */
	public static final String CMD_MIGRATION_DRIVER_PROMPT_EXPORT_DATA = "cmdMigrationDriverPromptExportData";
	public static final String CMD_MIGRATION_DRIVER_PROMPT_IMPORT_DATA = "cmdMigrationDriverPromptImportData";
	public static final String CMD_MIGRATION_DRIVER_PROMPT_IMPORT_FILE_NAME = "cmdMigrationDriverPromptImportFileName";
	public static final String CMD_MIGRATION_DRIVER_PROMPT_CONTINUE_MIGRATION = "cmdMigrationDriverPromptContinueMigration";
	/**
	 * The value contains "\n\n", two line feeds, which put a blank line between the error detail
	 * in {0} and the question.
	 */
	public static final String CMD_MIGRATION_DRIVER_PROMPT_DURING_ERROR = "cmdMigrationDriverPromptDuringError";
	/**
	 * Closing lines for a successful and a failed run. Neither has slots.
	 */
	public static final String CMD_MIGRATION_DRIVER_EXIT_SUCCESSFULLY =  "cmdMigrationDriverExitSuccessfully";
	public static final String CMD_MIGRATION_DRIVER_EXIT_UNSUCCESSFULLY =  "cmdMigrationDriverExitUnsuccessfully";
	/**
	 * Summary headings. The successful and failed lists below each have a heading, and
	 * SUMMARY_NONE supplies "None" for an empty list.
	 */
	public static final String CMD_MIGRATION_DRIVER_SUMMARY_OF_MIGRATION_MSG = "cmdMigrationDriverSummary";
	public static final String CMD_MIGRATION_DRIVER_SUMMARY_OF_SUCCESSFUL_MIGRATION_MSG = "cmdMigrationDriverSummarySuccess";
	
	public static final String CMD_MIGRATION_DRIVER_SUMMARY_OF_FAILED_MIGRATION_MSG = "cmdMigrationDriverSummaryFailed";
	public static final String CMD_MIGRATION_DRIVER_SUMMARY_NONE = "cmdMigrationDriverSummaryNone";
	
	/**
	 * Each of these messages names the command-line flag in parentheses (-srcDir, -destDir,
	 * -overInstall, -srcVersion, -importFile). If a flag is renamed, the text has to be edited to
	 * match.
	 */
	public static final String CMD_MIGRATION_DRIVER_NO_SRC_DIRECTORY_MSG = "cmdMigrationDriverNoSrcDirMsg";
	/**
	 * {0} is the rejected path, e.g. "/x" gives "Invalid source directory /x.". The destination
	 * key below has the same shape.
	 */
	public static final String CMD_MIGRATION_DRIVER_INVALID_SRC_DIRECTORY_MSG = "cmdMigrationDriverInvalidSrcDirMsg";
	public static final String CMD_MIGRATION_DRIVER_NO_DEST_DIRECTORY_MSG = "cmdMigrationDriverNoDestDirMsg";
	public static final String CMD_MIGRATION_DRIVER_INVALID_DEST_DIRECTORY_MSG  = "cmdMigrationDriverInvalidDestDirMsg";
	public static final String CMD_MIGRATION_DRIVER_NO_IS_OVERINSTALL_MSG  = "cmdMigrationDriverNoIsOverInstallMsg";
	public static final String CMD_MIGRATION_DRIVER_NO_SRC_VERSION_MSG  = "cmdMigrationDriverNoSrcVersionMsg";
	public static final String CMD_MIGRATION_DRIVER_NO_IMPORT_FILE_MSG  = "cmdMigrationDriverNoImportFileMsg";
	/**
	 * {0} is the import file name that was given.
	 */
	public static final String CMD_MIGRATION_DRIVER_INVALID_IMPORT_FILE_MSG  = "cmdMigrationDriverInvalidImportFileMsg";
	/**
	 * {0} is the list of accepted versions, inserted before the closing period.
	 */
	public static final String CMD_MIGRATION_DRIVER_INVALID_SRC_VERSION_MSG  = "cmdMigrationDriverInvalidSrcVersionMsg";
	
	//default server key migrator
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_MIGRATING_DEFAULT_SERVER_KEY_MSG = "defaultServerKeyMigrationStart";
	/**
	 * Start and success lines for default server certificate settings, with no slots.
	 */
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_MIGRATING_DEFAULT_SERVER_KEY_SUCCESSFUL_MSG = "defaultServerKeyMigrationSuccess";
	/**
	 * Takes the error message as its only argument.
	 */
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_ERR_DURING_DEFAULT_SERVER_KEY_MIGRATION = "defaultServerKeyMigrationFailed";
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_MIGRATING_DEFAULT_SERVER_KEY_MIGRATION_NOT_REQUIRED = "defaultServerKeyMigrationNotRequired";
	/**
	 * Maps to exactly the same sentence as the not-required key above, so the two cases read the
	 * same to the user.
	 */
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_NO_CONFIG_FILE = "defaultServerKeyMigrationNoConfigFile";
	
	/**
	 * This key string is identical to the constant's name and maps to the label "Default server
	 * certificate settings".
	 */
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_DEFAULT_SERVER_KEY = "DEFAULT_SERVER_KEY_MIGRATOR_DEFAULT_SERVER_KEY";
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_ERR_DURING_MIGRATION = "DEFAULT_SERVER_KEY_MIGRATOR_ERR_DURING_MIGRATION";
	/**
	 * Confirmation pair for default server certificate settings. The prompt key below belongs with
	 * them.
	 */
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_SELECTED_CONFIRM = "defaultServerKeyMigratorSelectedConfirm";
	public static final String DEFAULT_SERVER_KEY_MIGRATOR_NOT_SELECTED_CONFIRM = "defaultServerKeyMigratorNotSelectedConfirm";
	
	public static final String CMD_DEFAULT_SERVER_KEY_MIGRATOR_PROMPT_MIGRATE_SETTINGS = "cmdDefaultServerKeyMigrationPromptMigrateSettings";
	
	
	// remote server aliases certificates migrator
	public static final String REMOTE_ALIASES_MIGRATOR_NONE_SELECTED = "remoteAliasesMigrationNoneSelected";
	/**
	 * Progress lines for all or selected remote aliases, with no slots.
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_ALL_SELECTED = "remoteAliasesMigrationAllSelected";
	public static final String REMOTE_ALIASES_MIGRATOR_INDIVIDUAL_SELECTED = "remoteAliasesMigrationIndividualSelected";
	/**
	 * {0} is the alias and {1} the error message. Example: ("r1", "bad key") gives "Error while
	 * migrating certificate settings for remote alias r1. Error message: bad key".
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_ERR_DURING_REMOTE_ALIAS_MIGRATION = "remoteAliasesMigrationFailed";
	/**
	 * The key string begins with remoteServerAlias instead of the remoteAliases prefix used by its
	 * neighbours.
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_MIGRATING_REMOTE_ALIAS_SUCCESSFUL_MSG = "remoteServerAliasMigrationSuccess";
	/**
	 * {0} is the alias name, e.g. "r1" gives "Migrating certificate settings for remote alias
	 * r1...".
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_MIGRATING_REMOTE_ALIAS_MSG = "remoteAliasesMigrationRemoteAliasMigrationStart";
	public static final String REMOTE_ALIASES_MIGRATOR_MIGRATING_NO_REMOTE_ALIAS_TO_MIGRATE_MSG = "remoteAliasesMigrationNoRemoteAliasesToMigrate";
	/**
	 * Of these confirmations, only the individual one ends with a colon, so that alias names can
	 * be listed after it. Its key string is spelled with Selecte.
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_ALL_SELECTED_CONFIRM = "remoteAliasesMigrationAllSelectedConfirm";
	public static final String REMOTE_ALIASES_MIGRATOR_NONE_SELECTED_CONFIRM = "remoteAliasesMigrationNoneSelectedConfirm";
	public static final String REMOTE_ALIASES_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM = "remoteAliasesMigrationIndividualSelecteConfirm";
	/**
	 * The plural prompt has no slot. The singular prompt below takes the alias name as {0}.
	 */
	public static final String CMD_REMOTE_ALIASES_MIGRATOR_PROMPT_MIGRATE_ALIASES = "cmdRemoteAliasesMigrationPromptMigrateAliases";
	public static final String CMD_REMOTE_ALIASES_MIGRATOR_PROMPT_MIGRATE_ALIAS = "cmdRemoteAliasesMigrationPromptMigrateAlias";
	/**
	 * {0} is the alias found to have no certificate settings.
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_MIGRATION_NOT_REQUIRED_FOR_ALIAS =  "remoteAliasesMigrationNoMigrationRequiredForAlias";
	/**
	 * {0} is the configuration file that was not migrated.
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_NO_CONFIG_FILE = "remoteAliasesMigrationNoConfigFile";
	/**
	 * The key string is spelled remoteAliasesMigrationFiledLodingConfigFile and must be used
	 * exactly. {0} is the file and {1} the failure details.
	 */
	public static final String REMOTE_ALIASES_MIGRATOR_CONFIG_FILE_LOAD_FAILED = "remoteAliasesMigrationFiledLodingConfigFile";
	
		
	// ports migrator
	public static final String CMD_PORTS_MIGRATOR_PROMPT_MIGRATE_PORT = "cmdPortsMigrationPromptMigratePort";
	/**
	 * The plural prompt has no slot. The singular prompt above takes the port as {0} and the
	 * package as {1}, e.g. ("5555", "PkgA") gives "Migrate certificate settings for port 5555 in
	 * package PkgA?".
	 */
	public static final String CMD_PORTS_MIGRATOR_PROMPT_MIGRATE_PORTS = "cmdPortsMigrationPromptMigratePorts";
	/**
	 * Of the three confirmations, only the individual one ends with a colon, so that the chosen
	 * ports can be listed after it.
	 */
	public static final String PORTS_MIGRATOR_ALL_SELECTED_CONFIRM = "portsMigrationAllSelectedConfirm";
	public static final String PORTS_MIGRATOR_NONE_SELECTED_CONFIRM = "portsMigrationNoneSelectedConfirm";
	public static final String PORTS_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM = "portsMigrationIndividualSelectedConfirm";
	/**
	 * This key and the next two take the port as {0} and the error as {1}. Each text ends its
	 * first sentence with "Cannot migrate port." The second key string is spelled with
	 * KeyAnCertificate.
	 */
	public static final String PORTS_MIGRATOR_ERR_DURING_KEYSTORE_MIGRATION = "portsMigrationKeystoreMigrationFailed";
	public static final String PORTS_MIGRATOR_ERR_DURING_KEY_CERT_MIGRATION = "portsMigrationKeyAnCertificateMigrationFailed";
	public static final String PORTS_MIGRATOR_ERR_DURING_TRUSTSTORE_MIGRATION = "portsMigrationTruststoreMigrationFailed";
	/**
	 * Progress lines for all or selected ports, with no slots.
	 */
	public static final String PORTS_MIGRATOR_ALL_SELECTED = "portsMigrationAllSelected";		
	public static final String PORTS_MIGRATOR_INDIVIDUAL_SELECTED = "portsMigrationIndividualSelected";	
	/**
	 * {0} is the port and {1} the package, in that order.
	 */
	public static final String PORTS_MIGRATOR_MIGRATING_PORT_MSG = "portsMigrationPortMigrationStart";	
	/**
	 * The key string begins with portsMigrator rather than portsMigration. It takes port {0} and
	 * package {1}.
	 */
	public static final String PORTS_MIGRATOR_MIGRATING_PORT_SUCCESSFUL_MSG  = "portsMigratorPortMigrationSuccess";	
	/**
	 * The order here is {0} package, then {1} file. Example: ("PkgA", "listeners.cnf") gives
	 * "Certificate settings for ports from package PkgA were not migrated because you did not
	 * migrate configuration file listeners.cnf.".
	 */
	public static final String PORTS_MIGRATOR_NO_CONFIG_FILE  = "portsMigrationNoConfigFile";		
	/**
	 * The no-keystore and no-truststore keys each take only the port as {0}.
	 */
	public static final String PORTS_MIGRATOR_MIGRATING_NO_KEYSTORE_TO_MIGRATE_MSG = "portsMigrationNoKeyStoreToMigrate";		
	public static final String PORTS_MIGRATOR_MIGRATING_NO_TRUSTSTORE_TO_MIGRATE_MSG = "portsMigrationNoTruststoreToMigrate";		
	/**
	 * {0} is the package whose listeners.cnf held the invalid port value. The port value itself is
	 * not shown.
	 */
	public static final String PORTS_MIGRATOR_MIGRATING_INVALID_PORT_MSG = "portsMigrationInvalidPortEntry";		
	/**
	 * The key string is spelled portsMigrationFiledLodingConfigFile. {0} is the file and {1} the
	 * details.
	 */
	public static final String PORTS_MIGRATOR_CONFIG_FILE_LOAD_FAILED = "portsMigrationFiledLodingConfigFile";
	/**
	 * From here to the not-required message, the key strings are identical to the constant names.
	 * The ports-level error takes only {0}; the single-port error takes the port as {0} and
	 * details as {1}.
	 */
	public static final String PORTS_MIGRATOR_ERR_DURING_PORTS_MIGRATION = "PORTS_MIGRATOR_ERR_DURING_PORTS_MIGRATION";
	public static final String PORTS_MIGRATOR_ERR_DURING_PORT_MIGRATION = "PORTS_MIGRATOR_ERR_DURING_PORT_MIGRATION";
	/**
	 * {0} is the port and {1} the package. The text covers both cases, already migrated and
	 * nothing configured, without telling them apart.
	 */
	public static final String PORTS_MIGRATOR_MIGRATION_NOT_REQUIRED_MSG = "PORTS_MIGRATOR_MIGRATION_NOT_REQUIRED_MSG";	
	public static final String PORTS_MIGRATOR_ACCESS_MIGR_OK = "portsMigrationAccessOK";	
	public static final String PORTS_MIGRATOR_ACCESS_MIGR_FAILED = "portsMigrationAccessFailed";	

	//port access migration
	public static final String PORT_ACCESS_MIGRATOR_TASK = "portAccessMigratorTask";
	/**
	 * Port access progress: the task and success lines have no slots.
	 */
	public static final String PORT_ACCESS_MIGRATOR_MIGR_OK = "portAccessMigrationOK";
	/**
	 * {0} is the error detail. The package key below takes its target as {0}.
	 */
	public static final String PORT_ACCESS_MIGRATOR_MIGR_ERROR = "portAccessMigrationError";
	public static final String PORT_ACCESS_MIGRATOR_MIGR_PKG = "portAccessMigrationPkg";
	
	//incompatiblePort migrator

	public static final String INCOMPATIBLE_PORTS_MIGRATOR_DELETED_LOAD_BAL_PORT = "incompatiblePortsMigrationDeletedLoadBalPort";
	/**
	 * The load balancer and cluster deletion messages each take the port as {0}.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_DELETED_CLUSTER_PORT = "incompatiblePortsMigrationDeletedClusterPort";
	/**
	 * {0} is the file read and {1} the error message. The all-listeners key below has the same
	 * order.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_ERR_DURING_READING_PORTS_CNF = "incompatiblePortsMigrationErrReadingPortsCnf";
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_ERR_DURING_INTERNAL_SERVER_MIGRATION = "incompatiblePortsMigrationErrInternalServerMigration";
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_ERR_READING_ALL_LISTENERS_CNF = "incompatiblePortsMigrationErrReadingAllListenersCnf";
	/**
	 * {0} names what was being migrated and {1} the error message.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_ERR_DURING_PORTS_MIGRATION="incompatiblePortsMigrationErrInPortsMigration";
	/**
	 * {0} is the file that was not found in the source.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_INTERNAL_SERVER_MIGRATION_NOT_REQUIRED="incompatiblePortsMigrationInternalServerMigrationNotRequired";
	/**
	 * {0} is the Internal Server port that was migrated.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_MIGRATED_INTERNAL_SERVER_PORT = "incompatiblePortsMigrationMigratedInternalServerPort";
	/**
	 * These two keys are mirror images. Proxy port {0} is paired with registration port {1}, and
	 * the next key reverses the roles. Example: ("9000", "9001") gives "Migrated proxy port 9000
	 * with registration port as 9001.".
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_MIGRATED_PROXY_PORT = "incompatiblePortsMigrationMigratedProxyPort";
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_MIGRATED_REGISTRATION_PORT = "incompatiblePortsMigrationMigratedRegistrationPort";
	/**
	 * These two take the unmatched port as {0} and tell the user to create the missing counterpart
	 * port by hand.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_NO_PAIR_FOUND_FOR_PROXY_PORT = "incompatiblePortsMigrationNoPairFoundForProxyPort";
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_NO_PAIR_FOUND_FOR_REGISTRATION_PORT = "incompatiblePortsMigrationNoPairFoundForRegistrationPort";
	/**
	 * The proxy and registration deletion messages each take the port as {0}.
	 */
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_DELETED_PROXY_PORT = "incompatiblePortsMigrationDeletedProxyPort";
	public static final String INCOMPATIBLE_PORTS_MIGRATOR_DELETED_REGISTRATION_PORT = "incompatiblePortsMigrationDeletedRegistrationPort";
	/**
	 * Port-type labels with no slots. The key strings are in lower camel case, unlike the constant
	 * names.
	 */
	public static final String INTERNAL_SERVER_PORT_TITLE = "internalServerPortTitle";
	public static final String REGISTRATION_PORT_TITLE = "registrationPortTitle";
	public static final String PROXY_PORT_TITLE = "proxyPortTitle";
		
			
	//ws endpoints migrator
	public static final String WS_ENDPOINTS_MIGRATOR_NONE_SELECTED_CONFIRM = "wsEndpointsMigrationNoneSelectedConfirm";
	/**
	 * Three confirmation trios follow: all aliases, aliases used in Web service descriptors, and
	 * unused aliases. In each trio, only the individual form ends with a colon, so alias names can
	 * be listed after it.
	 */
	public static final String WS_ENDPOINTS_MIGRATOR_ALL_SELECTED_CONFIRM = "wsEndpointsMigrationAllSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM = "wsEndpointsMigrationIndividualSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_USED_ALIASES_NONE_SELECTED_CONFIRM = "wsEndpointsMigrationUsedAliasesNoneSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_USED_ALIASES_ALL_SELECTED_CONFIRM = "wsEndpointsMigrationUsedAliasesAllSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_USED_ALIASES_INDIVIDUAL_SELECTED_CONFIRM = "wsEndpointsMigrationUsedAliasesIndividualSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_UNUSED_ALIASES_NONE_SELECTED_CONFIRM = "wsEndpointsMigrationUnusedAliasesNoneSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_UNUSED_ALIASES_ALL_SELECTED_CONFIRM = "wsEndpointsMigrationUnusedAliasesAllSelectedConfirm";
	public static final String WS_ENDPOINTS_MIGRATOR_UNUSED_ALIASES_INDIVIDUAL_SELECTED_CONFIRM = "wsEndpointsMigrationUnusedAliasesIndividualSelectedConfirm";
	/**
	 * The plural prompt has no slot. The singular prompt takes the alias as {0}, and the used and
	 * unused prompts split the question by whether an alias appears in any descriptor.
	 */
	public static final String CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_ALIASES = "cmdWsEndpointsMigrationPromptMigrateAliases";
	public static final String CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_ALIAS = "cmdWsEndpointsMigrationPromptMigrateAlias";
	public static final String CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_USED_ALIASES = "cmdWsEndpointsMigrationPromptMigrateUsedAliases";
	public static final String CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_UNUSED_ALIASES = "cmdWsEndpointsMigrationPromptMigrateUnusedAliases";
	/**
	 * Progress lines for all or selected endpoint aliases, with no slots.
	 */
	public static final String WS_ENDPOINTS_MIGRATOR_ALL_SELECTED = "wsEndpointsMigrationAllSelected";
	public static final String WS_ENDPOINTS_MIGRATOR_INDIVIDUAL_SELECTED = "wsEndpointsMigrationIndividualSelected";
	/**
	 * {0} is the alias name. The error key below adds the error message as {1}, and the success
	 * key takes only {0}.
	 */
	public static final String WS_ENDPOINTS_MIGRATOR_MIGRATING_ALIAS_MSG = "wsEndpointsMigrationAliasMigrationStart";	
	public static final String WS_ENDPOINTS_MIGRATOR_ERR_DURING_ALIAS_MIGRATION = "wsEndpointsMigrationAliasMigrationFailed";	
	public static final String WS_ENDPOINTS_MIGRATOR_MIGRATING_ALIAS_SUCCESSFUL_MSG = "wsEndpointsMigrationAliasMigrationSuccess";
	/**
	 * {0} is the configuration file that was not migrated.
	 */
	public static final String WS_ENDPOINTS_MIGRATOR_MIGRATION_DID_NOT_OCCUR_DUE_TO_OLD_FILE =  "wsEndpointsMigrationDidnotOccurDueToOldConfigFile";
	/**
	 * {0} is the configuration file that was found to be empty.
	 */
	public static final String WS_ENDPOINTS_MIGRATOR_NOTHING_TO_MIGRATE = "wsEndpointsMigrationNothingToMigrate";	
	/**
	 * {0} is the error message for the whole alias migration step.
	 */
	public static final String WS_ENDPOINTS_MIGRATOR_MIGRATION_FAILED = "wsEndpointsMigrationFailed";	
	
	
	
	
	
	/**
	 * Each row is a {key, pattern} pair. ListResourceBundle casts each key to String and throws
	 * NullPointerException for a null key or value when it builds its map. If two rows share a
	 * key, the later row replaces the earlier one. Under MessageFormat, '' prints one apostrophe,
	 * as in ''{0}'', while a single apostrophe would start quoted text and suppress the
	 * placeholders after it.
	 */
	static final Object[][] contents = {
		
		
			{PROXY_SETTING_MIGRATOR_ERR_DURING_MIGRATION, "Error while migrating proxy settings: {0}"},
			{PROXY_SETTING_MIGRATOR_DEFAULT_HTTP_PROXY_ALIAS, "HTTP_DEFAULT"},
			{PROXY_SETTING_MIGRATOR_DEFAULT_HTTPS_PROXY_ALIAS, "HTTPS_DEFAULT"},
			{PROXY_SETTING_MIGRATOR_DEFAULT_FTP_PROXY_ALIAS, "FTP_DEFAULT"},
			{PROXY_SETTING_MIGRATOR_ISPROXYMRG_INITIALIZED,"ISProxyManager initialized..."},
			{PROXY_SETTING_MIGRATOR_OUTBOUNDPASSWDMRG_INITIALIZED,"OutboundPasswordAdministrator initialized..."},
			{PROXY_SETTING_MIGRATOR_MIGRATION_SUCCESS,"Migrated {0} proxy settings."},
			{PROXY_SETTING_MIGRATOR_DELETED_WATTPROPS,"Deleted proxy watt properties from config file {0}"},
			{PROXY_SETTING_MIGRATOR_MIGRATION_BEGIN,"Migrating proxy settings from {0} to {1}..."},
			{PROXY_SETTING_MIGRATOR_MIGRATION_END,"Migration of proxy settings successful."},
			{PROXY_SETTING_MIGRATOR_ERR_DURING_HTTP_MIGRATION,"Error while migrating HTTP proxy settings: {0}"},
			{PROXY_SETTING_MIGRATOR_ERR_DURING_HTTPS_MIGRATION,"Error while migrating HTTPS proxy settings: {0}"},
			{PROXY_SETTING_MIGRATOR_ERR_DURING_FTP_MIGRATION,"Error while migrating FTP proxy settings: {0}"},			
			{PROXY_SETTING_MIGRATOR_SELECTED_CONFIRM,"Migration of proxy settings selected."},			
			{PROXY_SETTING_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration of proxy settings not selected."},			
			{PROXY_SETTING_MIGRATOR_PROMPT_MIGRATE_SETTINGS,"Migrate proxy settings?"},			
    			
    		
    		{"CantGetRepoItem", "Unable to retrieve value for the key \"{0}\" in the \"{1}\" context."},
    		

    		{MIGRATOR_INSERT_FAILED, "Encountered error inserting {0}, {1} into {2}: {3}"},
    		{MIGRATOR_INSERT_SUCCEEDED, "Inserted into {0}: {1}, {2} "},

    		
    		{"TXJobInsertFailed", "Encountered error inserting TXJob {0} into {1}: {2}"},
    		{"TXLockInsertFailed", "Encountered error inserting lock {0} into {1}: {2}"},
    		{"OrphanedLock", "An orphaned lock was found.  It will not be saved.  ID = {0}"},
    		{"DataNotSaved", "TXJob {0} saved, but could not write {1} to database: {2}"},
    		
       		{"Finished", "Migration completed"},
    		{"UnexpectedContext", "Encountered an unexpected Repository context. Skipping {0}"},
                {"NatAndCanMissing", "Both the Native Key and Canonical Key are null for Xref {0}/{1}.  Skipping."},
                {"JobFileNotFound", "No scheduled jobs to migrate. {0} not found."},

    		{"ConfirmEmbedded", "The embedded database is used only to save scheduled jobs and client certificates.  If you use the embedded database, the following features will not be available: clustering, guaranteed delivery, pub.storage services, trigger joins and key cross referencing. Please confirm that you want to use the embedded database."},
    		{"ConfirmExtendedEmbedded", "The embedded database is not intended for high volume production usage. If you use the embedded database, the Integration Server will not be able to join a cluster. Please confirm that you want to use the embedded database."},
    		{"CantDecode", "Encountered an error trying to decode the value in the repository for the key \"{0}\" in the \"{1}\" context: {2}"},
                {"AlreadyThere", "{0} already exists in the {1} table of the target database. Skipping."},
                {"keyStoreAliasCreationFailed", "Keystore alias ''{0}'' creation failed. Details: {1}"},
                {"keyStoreAliasCreationFailed1", "Keystore alias creation failed for keystore ''{0}''. Details: {1}"},
                {"keyStoreAliasCreationFailed2", "Keystore alias creation failed for private key ''{0}''. Details: {1}"},
                {"keyStoreAliasAlreadyCreated", "Keystore alias''{0}'' exists."},
                {"keyStoreCreationFailed", "Keystore ''{0}'' creation failed. Details: {1}"},
                {"keyStoreCreationFailed1", "Keystore creation failed. File path ''{0}'' does not exist."},
                {"keyStoreCreationFailed2", "Keystore creation failed. Certificate or Public Key is missing."},
                {"keyStoreCreationFailed3", "Keystore creation failed. Invalid certificate chain."},
                {"keyStoreAliasCreated", "Keystore alias ''{0}'' created."},
                {"keyStoreCreated", "Keystore ''{0}'' created."},
                {"keyStoreAlreadyCreated", "Keystore ''{0}'' exists."},
                {"defaultKeystoreCreationFailed", "Keystore creation with default type ''{0}'' failed. Details: {1}"},
                {"trustStoreAliasCreationFailed", "Truststore alias ''{0}'' creation failed. Details: {1}"},
                {"trustStoreCreationFailed", "Truststore ''{0}'' creation failed. Details: {1}"},
                {"trustStoreCreationFailed1", "Truststore creation failed. File path ''{0}'' does not exist."},
                {"trustStoreAliasCreated", "Truststore alias ''{0}'' created."},                
                {"trustStoreAliasAlreadyCreated", "Truststore alias ''{0}'' exists."},                
                {"InvalidCertificateFile", "Unable to load the file {0} as X509 Certificate; Cannot add this certificate to the truststore. Details: {1}"}, 
	        {"trustStoreCreated", "Truststore ''{0}'' created."},
                {"trustStoreAlreadyCreated", "Truststore ''{0}'' exists."},
                
                // default server key and Cert authority migrator
                {DEFAULT_SERVER_KEY_MIGRATOR_MIGRATING_DEFAULT_SERVER_KEY_MSG, "Migrating default server certificate settings..."},
                {DEFAULT_SERVER_KEY_MIGRATOR_MIGRATING_DEFAULT_SERVER_KEY_SUCCESSFUL_MSG, "Migration of default server certificate settings successful."},
                {DEFAULT_SERVER_KEY_MIGRATOR_ERR_DURING_DEFAULT_SERVER_KEY_MIGRATION, "Error while migrating default server certificate settings. Error message: {0}"},
                {DEFAULT_SERVER_KEY_MIGRATOR_MIGRATING_DEFAULT_SERVER_KEY_MIGRATION_NOT_REQUIRED, "Did not migrate default server certificate settings. The settings either were not configured or specified an invalid key or certificates."},
				{DEFAULT_SERVER_KEY_MIGRATOR_NO_CONFIG_FILE, "Did not migrate default server certificate settings. The settings either were not configured or specified an invalid key or certificates."},

                {DEFAULT_SERVER_KEY_MIGRATOR_DEFAULT_SERVER_KEY, "Default server certificate settings"},
				{DEFAULT_SERVER_KEY_MIGRATOR_SELECTED_CONFIRM,"Migration selected for default server certificate settings."},			
				{DEFAULT_SERVER_KEY_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration not selected for default server certificate settings."},	
				{CMD_DEFAULT_SERVER_KEY_MIGRATOR_PROMPT_MIGRATE_SETTINGS,"Migrate default server certificate settings?"},			
				
				// end default server key and Cert authority migrator
    			
				// remote server aliases Cert migrator
				{CMD_REMOTE_ALIASES_MIGRATOR_PROMPT_MIGRATE_ALIASES,"Migrate certificate settings for remote aliases?"},
				{CMD_REMOTE_ALIASES_MIGRATOR_PROMPT_MIGRATE_ALIAS,"Migrate certificate settings for remote alias {0}?"},
				{REMOTE_ALIASES_MIGRATOR_NONE_SELECTED_CONFIRM,"Migration not selected for certificate settings for remote aliases."},			
				{REMOTE_ALIASES_MIGRATOR_ALL_SELECTED_CONFIRM,"Migration selected for certificate settings for all remote aliases."},			
				{REMOTE_ALIASES_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM,"Migration selected for certificate settings for the following remote aliases:"},			
				{REMOTE_ALIASES_MIGRATOR_ALL_SELECTED, "Migrating certificate settings for all remote aliases..."},
				{REMOTE_ALIASES_MIGRATOR_INDIVIDUAL_SELECTED, "Migrating certificate settings for selected remote aliases..."},
				{REMOTE_ALIASES_MIGRATOR_MIGRATING_REMOTE_ALIAS_MSG, "Migrating certificate settings for remote alias {0}..."},
				{REMOTE_ALIASES_MIGRATOR_MIGRATING_REMOTE_ALIAS_SUCCESSFUL_MSG, "Migration of certificate settings for remote alias {0} successful."},
				{REMOTE_ALIASES_MIGRATOR_MIGRATING_NO_REMOTE_ALIAS_TO_MIGRATE_MSG, "No remote alias contains certificate settings to migrate."},
				{REMOTE_ALIASES_MIGRATOR_ERR_DURING_REMOTE_ALIAS_MIGRATION, "Error while migrating certificate settings for remote alias {0}. Error message: {1}"},
				{REMOTE_ALIASES_MIGRATOR_MIGRATION_NOT_REQUIRED_FOR_ALIAS, "Remote alias {0} contains no certificate settings to migrate."},
				{REMOTE_ALIASES_MIGRATOR_NO_CONFIG_FILE, "Certificate settings for remote aliases were not migrated because you did not migrate configuration file {0}."},
				{REMOTE_ALIASES_MIGRATOR_CONFIG_FILE_LOAD_FAILED, "Certificate settings for remote aliases were not migrated because configurations from file {0} could not be loaded. Details: {1}"},
				// end remote server aliases Cert migrator
    			
			
				// ports migrator
				{PORTS_MIGRATOR_NONE_SELECTED_CONFIRM,"Migration not selected for certificate settings for ports."},			
				{PORTS_MIGRATOR_ALL_SELECTED_CONFIRM,"Migration selected for certificate settings for all ports."},			
				{PORTS_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM,"Migration selected for certificate settings for the following ports:"},			
				{CMD_PORTS_MIGRATOR_PROMPT_MIGRATE_PORTS,"Migrate certificate settings for ports?"},
				{CMD_PORTS_MIGRATOR_PROMPT_MIGRATE_PORT,"Migrate certificate settings for port {0} in package {1}?"},
				{PORTS_MIGRATOR_ALL_SELECTED, "Migrating certificate settings for all ports..."},
				{PORTS_MIGRATOR_INDIVIDUAL_SELECTED, "Migrating certificate settings for selected ports..."},
				{PORTS_MIGRATOR_MIGRATING_PORT_MSG, "Migrating certificate settings for port {0} in package {1}..."},
				{PORTS_MIGRATOR_ERR_DURING_KEYSTORE_MIGRATION, "Error while migrating keystore for port {0}. Cannot migrate port. Error message: {1}"},
				{PORTS_MIGRATOR_ERR_DURING_KEY_CERT_MIGRATION, "Error while migrating key and certificates for port {0}. Cannot migrate port. Error message: {1}"},
				{PORTS_MIGRATOR_ERR_DURING_TRUSTSTORE_MIGRATION, "Error while migrating trusted authority directory for port {0}. Cannot migrate port. Error message: {1}"},
				{PORTS_MIGRATOR_MIGRATING_PORT_SUCCESSFUL_MSG, "Migration of certificate settings for port {0} in package {1} successful."},
				{PORTS_MIGRATOR_NO_CONFIG_FILE, "Certificate settings for ports from package {0} were not migrated because you did not migrate configuration file {1}."},
				{PORTS_MIGRATOR_MIGRATING_NO_KEYSTORE_TO_MIGRATE_MSG, "No certificate settings to migrate for port {0}."},
				{PORTS_MIGRATOR_MIGRATING_NO_TRUSTSTORE_TO_MIGRATE_MSG, "No trusted authority directory to migrate for port {0}."},
				{PORTS_MIGRATOR_MIGRATING_INVALID_PORT_MSG, "listeners.cnf file for package {0} contains an invalid port value. Cannot migrate port."},
				{PORTS_MIGRATOR_CONFIG_FILE_LOAD_FAILED, "Certificate settings for ports were not migrated because configurations from file {0} could not be loaded. Cannot migrate port. Details: {1}"},
				{PORTS_MIGRATOR_ERR_DURING_PORTS_MIGRATION, "Migration of certificate settings for ports failed. Cannot migrate ports. Details: {0}"},
				{PORTS_MIGRATOR_ERR_DURING_PORT_MIGRATION, "Migration of certificate settings for port {0} failed. Details: {1}"},
				{PORTS_MIGRATOR_MIGRATION_NOT_REQUIRED_MSG, "Migration not required for port {0} in package {1} because the port has already been migrated or no key, key and certificates, keystore, or trusted authority directory configuration exists."},
						
//				end ports migrator
    						
				//port acess migrator
				{PORT_ACCESS_MIGRATOR_TASK, "Migrating port access settings."},
				{PORT_ACCESS_MIGRATOR_MIGR_OK, "Migration of port access settings successful."},
				{PORT_ACCESS_MIGRATOR_MIGR_ERROR, "Encountered error moving port access settings: {0}"},
				{PORT_ACCESS_MIGRATOR_MIGR_PKG, "Migrating port access settings to {0}"},
								
				// icompatible ports Migrator
				{INCOMPATIBLE_PORTS_MIGRATOR_DELETED_LOAD_BAL_PORT, "Deleted load balancer port {0}."},
				{INCOMPATIBLE_PORTS_MIGRATOR_DELETED_CLUSTER_PORT, "Deleted cluster port {0}. Refer to the documentation for setting up clustering in Integration Server."},
				{INCOMPATIBLE_PORTS_MIGRATOR_ERR_DURING_READING_PORTS_CNF, "Error while reading {0}. Error message: {1}"},
				{INCOMPATIBLE_PORTS_MIGRATOR_ERR_DURING_INTERNAL_SERVER_MIGRATION, "Error while performing migration of Internal Server. Error message: {1}"},
				{INCOMPATIBLE_PORTS_MIGRATOR_ERR_READING_ALL_LISTENERS_CNF, "Error reading {0} from all packages. Error message: {1}"},
				{INCOMPATIBLE_PORTS_MIGRATOR_ERR_DURING_PORTS_MIGRATION, "Error during migration of ports for {0}. Error message: {1}"},
				{INCOMPATIBLE_PORTS_MIGRATOR_INTERNAL_SERVER_MIGRATION_NOT_REQUIRED, "File {0} does not exist in the source Integration Server. Migration of Internal Server ports not required."},
				{INCOMPATIBLE_PORTS_MIGRATOR_MIGRATED_INTERNAL_SERVER_PORT, "Migrated Internal Server port {0}."},
				{INCOMPATIBLE_PORTS_MIGRATOR_MIGRATED_PROXY_PORT, "Migrated proxy port {0} with registration port as {1}."},
				{INCOMPATIBLE_PORTS_MIGRATOR_MIGRATED_REGISTRATION_PORT, "Migrated registration port {0} with proxy port as {1}."},
				{INCOMPATIBLE_PORTS_MIGRATOR_NO_PAIR_FOUND_FOR_PROXY_PORT, "No registration port found for the proxy port {0}. Create the Gateway External Proxy port manually."},
				{INCOMPATIBLE_PORTS_MIGRATOR_NO_PAIR_FOUND_FOR_REGISTRATION_PORT, "No proxy port found for the registration port {0}. Create the Gateway External Registration port manually."},
				{INCOMPATIBLE_PORTS_MIGRATOR_DELETED_PROXY_PORT, "Deleted proxy port {0}."},
				{INCOMPATIBLE_PORTS_MIGRATOR_DELETED_REGISTRATION_PORT, "Deleted registration port {0}."},
				
				//Ws Endpont aliases migrator
				{WS_ENDPOINTS_MIGRATOR_NONE_SELECTED_CONFIRM,"Migration not selected for Web service endpoint aliases."},			
				{WS_ENDPOINTS_MIGRATOR_ALL_SELECTED_CONFIRM,"Migration selected for all Web service endpoint aliases."},			
				{WS_ENDPOINTS_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM,"Migration selected for the following Web service endpoint aliases:"},			
				{WS_ENDPOINTS_MIGRATOR_USED_ALIASES_NONE_SELECTED_CONFIRM,"Migration not selected for Web service endpoint aliases that are used in Web service descriptors."},			
				{WS_ENDPOINTS_MIGRATOR_USED_ALIASES_ALL_SELECTED_CONFIRM,"Migration selected for all Web service endpoint aliases that are used in Web service descriptors."},			
				{WS_ENDPOINTS_MIGRATOR_USED_ALIASES_INDIVIDUAL_SELECTED_CONFIRM,"Migration selected for the following Web service endpoint aliases that are used in Web service descriptors:"},			
				{WS_ENDPOINTS_MIGRATOR_UNUSED_ALIASES_NONE_SELECTED_CONFIRM,"Migration not selected for Web service endpoint aliases that are not used in any Web service descriptor."},			
				{WS_ENDPOINTS_MIGRATOR_UNUSED_ALIASES_ALL_SELECTED_CONFIRM,"Migration selected for all Web service endpoint aliases that are not used in any Web service descriptor."},			
				{WS_ENDPOINTS_MIGRATOR_UNUSED_ALIASES_INDIVIDUAL_SELECTED_CONFIRM,"Migration selected for the following Web service endpoint aliases that are not used in any Web service descriptor:"},			
				{CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_ALIASES,"Migrate Web service endpoint aliases?"},
				{CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_ALIAS,"Migrate Web service endpoint alias {0}?"},
				{CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_USED_ALIASES,"Migrate Web service endpoint aliases that are used in Web service descriptors?"},
				{CMD_WS_ENDPOINTS_MIGRATOR_PROMPT_MIGRATE_UNUSED_ALIASES,"Migrate Web service endpoint aliases that are not used in any Web service descriptor?"},
				{WS_ENDPOINTS_MIGRATOR_ALL_SELECTED, "Migrating all Web service endpoint aliases..."},
				{WS_ENDPOINTS_MIGRATOR_INDIVIDUAL_SELECTED, "Migrating selected Web service endpoint aliases..."},
				{WS_ENDPOINTS_MIGRATOR_MIGRATING_ALIAS_MSG, "Migrating Web service endpoint alias {0}..."},
				{WS_ENDPOINTS_MIGRATOR_ERR_DURING_ALIAS_MIGRATION, "Error while migrating Web service endpoint alias {0}. Error message: {1}"},
				{WS_ENDPOINTS_MIGRATOR_MIGRATING_ALIAS_SUCCESSFUL_MSG, "Migration of Web service endpoint alias {0} successful."},
				{WS_ENDPOINTS_MIGRATOR_MIGRATION_DID_NOT_OCCUR_DUE_TO_OLD_FILE, "Web service endpoint aliases were not migrated because you did not migrate the configuration file {0}."},
				{WS_ENDPOINTS_MIGRATOR_NOTHING_TO_MIGRATE, "Web service endpoint aliases were not migrated because the configuration file {0} is empty."},
				{WS_ENDPOINTS_MIGRATOR_MIGRATION_FAILED, "Migration of Web service endpoint aliases failed. Error message: {0}"},
				
				//common    		
			    	{"schedularInitializationInProgress","Initializing Scheduler..."},
			    	{"pmInitializationInProgress", "Initializing Password Manager..."},
			    	{"done", "done."},
			    	{"keyStoreMigrationStart", "Starting keystore migration..."},
	            	{"keyStoreMigrationComplete", "Keystore migration completed."},
	            	{"keyStoreMigrationFailed", "Keystore migration Failed. Details:{0}"},
	            	{"fileDeletionFailed",  "Cannot delete ''{0}'' file."},
	            	{"configFileDoesnotExist", "Configuration file ''{0}'' does not exist."},
	            	{"migratedEndpointDescription", "Migrated endpoint alias"},
	            	{"noMigrationRequired", "Migration not required"},
				  	{CREATE_BACKUP_MSG, "Created backup of file {0} at {1}."},
				  	{MIGRATOR_PROVIDER_INVALID_DATA_ERR, "You cannot migrate from Integration Server {0} to {1}."},
				  	{MIGRATOR_PROVIDER_NO_MIGRATOR_FOUND_MSG,"No migrators found for source version {0}, destination version {1}, over install {2}."},
				  	{MIGRATOR_SELECTED,"You have selected {0}."},
				  	{MIGRATOR_NOT_SELECTED,"You have not selected {0}."},
				  	{MIGRATION_DRIVER_INSTALLATION_DATA_MSG, "User input"},
				  	{MIGRATION_DRIVER_INSTALLATION_DATA_SRC_DIR_MSG, "Source Directory: {0}"},
				  	{MIGRATION_DRIVER_INSTALLATION_DATA_SRC_VERSION_MSG, "Source Version: {0}"},
				  	{MIGRATION_DRIVER_INSTALLATION_DATA_DEST_DIR_MSG, "Destination Directory: {0}"},
				  	{MIGRATION_DRIVER_INSTALLATION_DATA_DEST_VERSION_MSG, "Destination Version: {0}"},
				  	{MIGRATION_DRIVER_INSTALLATION_TYPE_OVERINSTALL, "Overinstall"},
				  	{MIGRATION_DRIVER_INSTALLATION_TYPE_SIDE_BY_SIDE, "Side-by-Side"},
				  	{MIGRATION_DRIVER_INSTALLATION_TYPE_MSG, "Overinstall or Side-by-Side: {0}"},
				  	
				  	{CMD_MIGRATOR_PROMPT_MIGRATE_DATA, "Migrate configurations of {0}?"},
				  	{CMD_MIGRATOR_PROMPT_YES_NO, " [Y]Yes or [N]No: "},
				  	{CMD_MIGRATOR_PROMPT_ALL_NONE, " [A]All or [N]None: "},
				  	{CMD_MIGRATOR_INVALID_INPUT, "Invalid input entered. Enter valid value: "},
				  	{CMD_MIGRATOR_PROMPT_ALL_NONE_INDIVIDUAL, " [A]All or [N]None or [S]Selected: "},
				  	{CMD_MIGRATOR_PROMPT_NEW_EXIST_CHOOSE, " [N]Use new behavior or [E]Preserve existing behavior or "
				  			 + "[C]Choose behavior: "},
				  	{CMD_MIGRATOR_PROMPT_DEFAULT_VALUE_FOR_SRC_VERSION, "If the source Integration Server version is {0}, "
							 + "press Enter. Otherwise, enter the source version: "},
				  	{CMD_MIGRATOR_PROMPT_DEFAULT_VALUE_FOR_DEST_DIR, "If the destination Integration Server directory is {0}, "
							 + "press Enter. Otherwise, enter the destination directory: "},
				  	{MIGRATION_DRIVER_EXPORT_DATA_TO_FILE, "Exporting migration settings to file {0}..."},
				  	
				    	
				  	
				  	// packages migrator
		            {PKG_MIGRATOR_NO_MIGRATION_FOR_PKGS_OVERINSTALL, "Cannot migrate packages."},
					{PKG_MIGRATOR_ALL_SELECTED, "Migrating all packages..."},
					{PKG_MIGRATOR_INDIVIDUAL_SELECTED, "Migrating selected packages..."},
					{PKG_MIGRATOR_ERR_DURING_PKG_MIGRATION, "Error while migrating package {0}. Error message: {1}."},
					{PKG_MIGRATOR_NONE_SELECTED_CONFIRM,"Migration of packages not selected."},			
					{PKG_MIGRATOR_ALL_SELECTED_CONFIRM,"Migration of all packages selected."},			
					{PKG_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM,"Migration of the following packages selected:"},
					{PKG_MIGRATOR_MIGRATING_PKG_MSG,"Migrating package {0}..."},
					{PKG_MIGRATOR_MIGRATING_PKG_SUCCESSFUL_MSG,"Migration of package {0} successful."},
					{PKG_MIGRATOR_MIGRATING_NO_PKGS_TO_MIGRATE_MSG, "Packages selected for migration not found." },
					{PKG_MIGRATOR_ERR_IN_READING_PACKAGES_FILE,"Error while reading exception packages from file {0}. Error message: {1}."},
					{CMD_PKG_MIGRATOR_PROMPT_MIGRATE_PACKAGES,"Migrate packages?"},
					{CMD_PKG_MIGRATOR_PROMPT_MIGRATE_PACKAGE,"Migrate package {0}?"},
					//end packages migrator
	    			
					// config migrator
		            {CFG_MIGRATOR_NO_MIGRATION_FOR_OVERINSTALL, "Cannot migrate configuration files."},
		            {CFG_MIGRATOR_NONE_SELECTED_CONFIRM,"Migration of configuration files not selected."},			
					{CFG_MIGRATOR_ALL_SELECTED_CONFIRM,"Migration of all configuration files selected."},			
					{CFG_MIGRATOR_INDIVIDUAL_SELECTED_CONFIRM,"Migration of the following configuration files selected:"},
					{CFG_MIGRATOR_NONE_SELECTED, "Migration of configuration files not selected."},
					{CFG_MIGRATOR_ALL_SELECTED, "Migrating all configuration files..."},
					{CFG_MIGRATOR_INDIVIDUAL_SELECTED, "Migrating selected configuration files..."},
					{CFG_MIGRATOR_MIGRATING_CFG_MSG, "Migrating config {0}..."},
					{CFG_MIGRATOR_MIGRATING_CFG_SUCCESSFUL_MSG, "Migration of config {0} successful."},
					{CFG_MIGRATOR_MIGRATING_NO_CFGS_TO_MIGRATE_MSG, "No config to migrate."},
					{CFG_MIGRATOR_ERR_IN_READING_CONFIGS_FILE, "Error while reading configs from file {0}. Error message: {1}."},
					{CFG_MIGRATOR_ERR_DURING_CFG_MIGRATION, "Error while migrating config {0}. Error message: {1}"},
					{CFG_MIGRATOR_ERR_EXT_SETTINGS, "Error while updating the extended settings."},
					
					{CMD_CFG_MIGRATOR_PROMPT_PROP_DEFAULTS, "Integration Server has new properties, existing properties with "
					 		+ "new defaults, or both, which change behavior."},
					{CMD_CFG_MIGRATOR_PROMPT_MIGRATE_CONFIGS, "Migrate configuration files?"},
					{CMD_CFG_MIGRATOR_PROMPT_MIGRATE_CONFIG, "Migrate config {0}?"},
					 
	                // embedded migrator

					{EMB_MIGRATOR_CONFIRM_DATABASE_SELECTED,"Migration of embedded database selected."},			
					{EMB_MIGRATOR_CONFIRM_DATABASE_NOT_SELECTED,"Migration of embedded database not selected."},			
		            
					{EMB_MIGRATOR_STARTING_MIGRATION_LOG_MSG, "Migrating embedded database located at: {0}..."},
					{EMB_MIGRATOR_EMBEDDED_DATABASE_DOES_NOT_EXIST_LOG_MSG, "Embedded database does not exist at: {0}."},
					{EMB_MIGRATOR_SUCCESSFUL_MSG, "Migration of embedded database successful."},
					{EMB_MIGRATOR_ERR_MSG, "Error while migrating the embedded database. Error message: {1}"},
					{EMB_MIGRATOR_NO_MIGRATION_PERFORMED, "Migration of embedded database not performed."},
					
					{CMD_EMB_MIGRATOR_PROMPT_MIGRATE_EMBEDDED_DATABASE, "Migrate embedded database?"},
					
	
				  	//cleanup migrator
					{CLEANUP_MIGRATOR_CLEANING_FILE_MSG, "Deleting unused properties from file {0}..."},
					{CLEANUP_MIGRATOR_CLEANING_FILE_SUCCESSFUL_MSG, "Deleted unused properties from file {0} successfully."},
					{CLEANUP_MIGRATOR_ERR_DURING_FILE_MIGRATION, "Error while migrating file {0}. Error message: {1}."},
					{CLEANUP_MIGRATOR_ERR_DURING_PROPERTY_EXISTS, "Error while checking for the existence of properties in file {0}. Error message: {1}."},
					{CLEANUP_MIGRATOR_CLEANING_FILE_NOT_REQUIRED_MSG, "File {0} does not contain any unused properties."},
					{CLEANUP_MIGRATOR_DELETING_FILE_SUCCESSFUL_MSG, "Deleted file {0} successfully."},
					{CLEANUP_MIGRATOR_PROPERTY_EXISTS_MSG, "A property {1} exists in {0} with value as {2}. Make sure you make the required changes as specified in the upgrade documentation. Not doing so could have adverse effects as support for this property may be dropped in a future release."},
	
					//coherence migrator
					{COH_MIGRATOR_TASK, "Migrating cluster settings."},
					{COH_MIGRATOR_ERROR,"An error was encountered while migrating the tangosol-coherence-override.xml file."},
					{COH_MIGRATOR_UPGRADE,"Upgraded the cluster settings."},
					{COH_MIGRATOR_CREATE,"Created the default clustering configuration."},
					{COH_MIGRATOR_NODIR,"Could not create the Caching directory."},
					{COH_MIGRATOR_NOROOT,"The tangosol-coherence-override.xml file is invalid. The root element was not found."},
					{COH_MIGRATOR_NOELEMENT,"The tangosol-coherence-override.xml file is invalid. The \"{0}\" element was not found."},

					//scheduled job migrator
					{SCHEDULED_JOB_MIGRATOR_SELECTED_CONFIRM,"Migration of scheduled jobs selected."},
					{SCHEDULED_JOB_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration of scheduled jobs not selected."},
					{SCHEDULED_JOB_MIGRATOR_PROMPT_MIGRATE_SCHEDULED_JOBS,"Migrate scheduled jobs?"},

					//certficate mapping migrator
					{CERT_MAP_MIGRATOR_SELECTED_CONFIRM,"Migration of client certificates selected."},
					{CERT_MAP_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration of client certificates not selected."},
					{CERT_MAP_MIGRATOR_PROMPT_MIGRATE_CERTIFICATE_MAPPINGS,"Migrate client certificates?"},

					//pub storage migrator
					{PUB_STORAGE_MIGRATOR_SELECTED_CONFIRM,"Migration of pub storage settings selected."},
					{PUB_STORAGE_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration of pub storage settings not selected."},
					{PUB_STORAGE_MIGRATOR_PROMPT_MIGRATE_PUB_STORAGE_SETTINGS,"Migrate pub storage settings?"},

					//trigger join migrator
					{TRIGGER_JOIN_MIGRATOR_SELECTED_CONFIRM,"Migration of trigger join settings selected."},
					{TRIGGER_JOIN_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration of trigger join settings not selected."},
					{TRIGGER_JOIN_MIGRATOR_PROMPT_MIGRATE_SETTINGS,"Migrate trigger join settings?"},

					//xref migrator
					{XREF_MIGRATOR_SELECTED_CONFIRM,"Migration of xref settings selected."},
					{XREF_MIGRATOR_NOT_SELECTED_CONFIRM,"Migration of xref settings not selected."},
					{XREF_MIGRATOR_PROMPT_MIGRATE_XREF_SETTINGS,"Migrate xref settings?"},
					
					
					// migration driver
					{MIGRATION_DRIVER_ERROR_MSG, "Error during migration"},
					{MIGRATION_DRIVER_ERROR_DETAIL_MSG, "Error during migration of {0}. Error message: {1}."},
		
					// command line migration driver
					{CMD_MIGRATION_DRIVER_START_MSG, "*** Start Integration Server Migration ***"},	
					{CMD_MIGRATION_DRIVER_END_MSG, "*** End Integration Server Migration ***"},
					{CMD_MIGRATION_DRIVER_GATHERING_DATA_MSG, "Gathering data for migrations..."},
	    			{CMD_MIGRATION_DRIVER_INPUT_DATA_MSG,"Input Data for {0}"},
	    			{CMD_MIGRATION_DRIVER_SUMMARY_OF_DATA_MSG,"Summary of data for migrations..."},
	    			{CMD_MIGRATION_DRIVER_SUMMARIZE_DATA_FOR_MSG,"Data entered for {0}"},
	    			{CMD_MIGRATION_DRIVER_PERFORMING_MIGRATION_FOR_MSG,"Migrating {0}"},
	    			{CMD_MIGRATION_DRIVER_CONTINUTE_MIGRATION_CONFIRM,"User chose to continue migration."},
	    			{CMD_MIGRATION_DRIVER_NOT_CONTINUTE_MIGRATION_CONFIRM,"User chose to not continue migration."},
	    			{CMD_MIGRATION_DRIVER_PROMPT_IS_OVERINSTALL,"Did you install over the source Integration Server?"},
	    			{CMD_MIGRATION_DRIVER_PROMPT_INPUT_SRC_DIRECTORY,"Enter the full path to source Integration Server directory: "},
	    			{CMD_MIGRATION_DRIVER_PROMPT_INPUT_DEST_DIRECTORY,"Enter destination Integration Server directory: "},
	    			{CMD_MIGRATION_DRIVER_PROMPT_INPUT_SRC_VERSION,"Enter source Integration Server version. Valid values are {0}: "},
	    			{CMD_MIGRATION_DRIVER_PROMPT_INPUT_DEST_VERSION,"Enter the full path to destination Integration Server directory: "},
	    			{CMD_MIGRATION_DRIVER_PROMPT_EXPORT_DATA,"Export migration settings?"},
	    			{CMD_MIGRATION_DRIVER_PROMPT_IMPORT_DATA,"Import migration settings?"},
	    			{CMD_MIGRATION_DRIVER_PROMPT_IMPORT_FILE_NAME,"Enter the full path to the import file: "},
	    			{CMD_MIGRATION_DRIVER_PROMPT_CONTINUE_MIGRATION,"Begin migration?"},
	    			{CMD_MIGRATION_DRIVER_SUMMARY_OF_MIGRATION_MSG,"Summary of Migration"},
	    			{CMD_MIGRATION_DRIVER_SUMMARY_OF_SUCCESSFUL_MIGRATION_MSG,"Successful migrations"},
	    			{CMD_MIGRATION_DRIVER_SUMMARY_OF_FAILED_MIGRATION_MSG,"Failed migrations"},
	    			{CMD_MIGRATION_DRIVER_SUMMARY_NONE,"None"},
	    			{CMD_MIGRATION_DRIVER_PROMPT_DURING_ERROR, "An error occurred during the migration. Error message is {0}. \n\nContinue with the migration?"},
	    			{CMD_MIGRATION_DRIVER_EXIT_SUCCESSFULLY,"Migration successful. Exiting the migration utility."},
	    			{CMD_MIGRATION_DRIVER_EXIT_UNSUCCESSFULLY,"Migration failed. Exiting the migration utility."},
	    			{CMD_MIGRATION_DRIVER_NO_SRC_DIRECTORY_MSG,"No value specified for the source Integration Server directory (-srcDir)."},
	    			{CMD_MIGRATION_DRIVER_NO_DEST_DIRECTORY_MSG,"No value specified for the destination Integration Server directory (-destDir)."},
	    			{CMD_MIGRATION_DRIVER_NO_IS_OVERINSTALL_MSG,"No value specified for overinstall (-overInstall)."},
	    			{CMD_MIGRATION_DRIVER_NO_SRC_VERSION_MSG,"No value specified for source Integration Server version (-srcVersion)."},
	    			{CMD_MIGRATION_DRIVER_NO_IMPORT_FILE_MSG,"No value specified for import file (-importFile)."},
	    			{CMD_MIGRATION_DRIVER_INVALID_IMPORT_FILE_MSG,"Invalid import file {0} specified."},
	    			{CMD_MIGRATION_DRIVER_INVALID_SRC_VERSION_MSG,"Invalid source version entered. Valid values are: {0}."},
	    			{CMD_MIGRATION_DRIVER_INVALID_SRC_DIRECTORY_MSG,"Invalid source directory {0}."},
	    			{CMD_MIGRATION_DRIVER_INVALID_DEST_DIRECTORY_MSG, "Invalid destination directory {0}."},
	    			
	    			// migrator descriptions
	    			{"PackageMigratorDescr", "Package"},
	    			{"ConfigMigratorDescr", "Configuration file"},
	    			{"ExtendedSettingsMigratorDescr", "Extended settings"},
	    	
	    			{"PortsMigratorDescr", "Port security settings"},
	    			{"PortAccessMigratorDescr", "Port access settings"},
	    			{"RemoteServerAliasesMigratorDescr", "Remote alias certificates"},
	    			{"WSEndpointAliasesMigratorDescr", "Web service endpoint alias"},
	    			{"DefaultServerKeyAndCADirMigratorDescr", "Default server keystore and truststore settings"},
	    			{"ProxySettingMigratorDescr", "Proxy settings"},
	    			{"CoherenceMigratorDescr", "Cluster settings"},
	    			{"EmbeddedMigratorDescr", "Embedded database"},
	    			{"CleanupDataMigratorDescr", "Post migration cleanup"},
	    			{"ScheduledJobMigratorDescr", "Scheduled jobs"},
	    			{"CertMapMigratorDescr", "Client certificates"},
	    			{"PubStorageMigratorDescr", "Pub storage settings"},
	    			{"TriggerJoinMigratorDescr", "Trigger join settings"},
	    			{"XRefMigratorDescr", "XRef settings"},
	    			{"IncompatiblePortsMigratorDescr", "Port settings"},
	    			{INTERNAL_SERVER_PORT_TITLE, "Internal Server port"},
    				{PROXY_PORT_TITLE, "Proxy port"},
    				{REGISTRATION_PORT_TITLE, "Registration port"},
	    			
	    			
	    			
    			};
	
    /**
     * ListResourceBundle calls this while building its lookup map, not on every getString, so each
     * bundle instance reads the table once.
     */
    @Override
	public Object[][] getContents() {
	// Returns the static array itself, not a copy, so every instance of this bundle reads the same
	// rows.
	return contents;
    }
}
