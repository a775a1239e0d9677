/*
 * Shared constants for audit configuration. They include system property keys, logger names,
 * configuration parameter keys, numeric defaults for retries, backoff, queue size and read
 * timeout, destination and function alias names, a default file-system URI, the defaults file
 * name, level strings and a default time zone. Interface fields are implicitly public, static and
 * final, so any class that implements the interface can use these names unqualified.
 */
package com.wm.app.audit.config;

public interface AuditConfigConstants
{
	// The following are system property settings
	
	public static final String SERVICE_LOG_PROP = "watt.server.auditLog";
	/**
	 * Each key is a system property name, read as a string wherever it is looked up.
	 */
	public static final String SESSION_LOG_PROP = "watt.server.auditlog.session";
	public static final String SECURITY_LOG_PROP = "watt.server.auditlog.security";
	public static final String ERROR_LOG_PROP = "watt.server.auditlog.error";
	public static final String TX_LOG_PROP = "watt.server.auditlog.gd";
	public static final String PROCESS_LOG_PROP = "watt.server.auditlog.process";
	
	// The following are logger names
	
	public static final String SERVICE_LOGGER = "Service Logger";
	public static final String SERVICEASSOC_LOGGER = "ServiceAssoc Logger";
	public static final String SERVICECUSTFLD_LOGGER = "Service Custom Field Logger";
	public static final String SESSION_LOGGER = "Session Logger";
	public static final String ERROR_LOGGER = "Error Logger";
	public static final String DOCUMENT_LOGGER = "Document Logger";
	public static final String SECURITY_LOGGER = "Security Logger";
	/**
	 * The inbound and outbound logger names differ only by direction, so each needs its own entry.
	 */
	public static final String TXIN_LOGGER = "Guaranteed Delivery Inbound Logger";
	public static final String TXOUT_LOGGER = "Guaranteed Delivery Outbound Logger";
	
	// Config Params
	
	public static final String KEY_ISENABLED = "enabled";
	public static final String KEY_LEVEL = "level";
	public static final String KEY_DEFAULT_DB_NAME = "defaultDBName";
	public static final String KEY_DEFAULT_DB_URI = "defaultDBUri";
	public static final String KEY_DEFAULT_FS_NAME = "defaultFSName";
	public static final String KEY_DEFAULT_FS_URI = "defaultFSUri";

	/**
	 * The numeric defaults are plain ints except the read timeout, which is a long. If the backoff
	 * default is passed to AuditLoggerDefaultConfig.setBackoff, getBackoffInSeconds returns
	 * 5000/1000 = 5.
	 */
	public static final int DFLT_RETRIES = 3;
	public static final int DFLT_RETRY_BACKOFF = 5000;
	public static final int DFLT_MAX_Q_SIZE = 100000;
	public static final long DFLT_READ_TIMEOUT = 1000;
	
	/**
	 * Destination names: one file-system destination and four database destinations, split between
	 * core, service, session and error records.
	 */
	public static final String FS_DESTINATION = "AuditFSDest";
	public static final String COREDB_DESTINATION = "CoreAuditDBDest";
	public static final String SVCDB_DESTINATION = "ServiceDBDest";
	public static final String SSNDB_DESTINATION = "SessionDBDest";
	public static final String ERRDB_DESTINATION = "ErrorDBDest";
	
	public static final String ISCOREAUDIT_FUNC_ALIAS = "ISCoreAudit";

	public static final String PROCESSAUDIT_FUNC_ALIAS = "ProcessAudit";
	
	public static final String DEFAULT_FS_URI = "dir:./logs";

	/**
	 * Holds the same value as AuditConfigUtil.AUDIT_CFG_DEFAULTS_FILE, the file that
	 * ensureConfigFilesExist checks for, so the two must stay equal.
	 */
	public static final String AUDIT_CFG_DEFAULTS_FILE = "auditing.cnf";
	
	// Log levels
	
	public static final String LOGLEVEL_OFF = "off";
	/**
	 * The level strings are case-sensitive literals, and "perSvc" is mixed-case.
	 * AuditLoggerDefaultConfig.setLevel stores a level without checking it against these values.
	 */
	public static final String LOGLEVEL_BRIEF = "brief";
	public static final String LOGLEVEL_VERBOSE = "verbose";
	public static final String LOGLEVEL_PERSVC = "perSvc";
	
	/**
	 * "GMT" is a standard ID that java.util.TimeZone.getTimeZone recognises.
	 */
	public static final String DEFAULT_TIMEZONE = "GMT";
	
}
