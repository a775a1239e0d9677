/*
 * Creates missing audit configuration files on disk and forwards logger calls to one pluggable
 * IAuditConfigurator held in a static field. ensureConfigFilesExist resolves a base config
 * directory, either under the watt.app.dir property or ./config relative to the working directory.
 * It makes the auditing and lwq subdirectories there, then writes each missing file. The
 * configurator writes the main config and defaults pair, while this class writes the SQL error
 * list and the queue storage XML itself. setAuditConfigurator must run before any delegating
 * method, including ensureConfigFilesExist whenever that config pair is missing.
 */
package com.wm.app.audit.impl;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;


public class AuditConfigUtil
{
	public static final String AUDIT_CFG_DIR = "auditing";
	public static final String AUDIT_CFG_FILE = "AuditConfig.xml";
	public static final String AUDIT_CFG_DEFAULTS_FILE = "auditing.cnf";
	public static final String AUDIT_SQL_FILE = "transient.sql.errors.xml";
	
	/**
	 * Built with the platform separator, so on Windows this is ".\config", relative to the process
	 * working directory.
	 */
	public static final String CFG_DIR = "." + File.separatorChar + "config";
	public static final String ONLY_CFG_DIR = "config";

	public static final String LWQ_CFG_DIR = "lwq";
	public static final String LWQ_CFG_FILE = "AuditingLwqConfig.xml";
	
	/**
	 * Read once when the class initialises, so later changes to the system property have no effect
	 * here.
	 */
	public static final String ROOT_DIR = System.getProperty("watt.app.dir");

	/**
	 * Null until setAuditConfigurator runs; all delegating methods share this one instance.
	 */
	private static IAuditConfigurator configurator;

	
	public static void ensureConfigFilesExist() throws IOException, AuditException
	{
		File cfgDir = null;
		if (ROOT_DIR != null)
		{
			cfgDir = new File(new File(ROOT_DIR, ONLY_CFG_DIR), AUDIT_CFG_DIR);
		}
		else
		{
			cfgDir = new File(CFG_DIR, AUDIT_CFG_DIR);
		}
		// mkdir creates only the last path element. If the parent config directory is absent,
		// mkdir returns false and an AuditException names the subdirectory.
		if (!cfgDir.exists() && !cfgDir.mkdir())
			throw new AuditException("BAA.0000.0048", new String[] { AUDIT_CFG_DIR }, "Could not create auditing configuration directory");
		File cfgFile = new File(cfgDir, AUDIT_CFG_FILE);
		File cfgDefaultsFile = new File(cfgDir, AUDIT_CFG_DEFAULTS_FILE);
		// The config file and the defaults file are always passed together, even when only one of
		// them is missing.
		if (!cfgFile.exists() || !cfgDefaultsFile.exists())
			createAuditConfigFile(cfgFile, cfgDefaultsFile);
		File sqlFile = new File(cfgDir, AUDIT_SQL_FILE);
		// An existing file is never rewritten, so edits to it survive restarts.
		if (!sqlFile.exists())
			createTransientErrorFile(sqlFile);
		
		File lwqDir = null;
		if (ROOT_DIR != null)
		{
			lwqDir = new File(new File(ROOT_DIR, ONLY_CFG_DIR), LWQ_CFG_DIR);
		}
		else
		{
			lwqDir = new File(CFG_DIR, LWQ_CFG_DIR);
		}
		if (!lwqDir.exists() && !lwqDir.mkdir())
			throw new AuditException("BAA.0000.0048", new String[] { LWQ_CFG_DIR }, "Could not create queuing configuration directory");
		File lwqFile = new File(lwqDir, LWQ_CFG_FILE);
		if (!lwqFile.exists())
			createAuditLwqFile(lwqFile);
	}

	/**
	 * AuditLoggerRegistrar.registerLogger calls this so that addLogger runs only for a logger name
	 * the configurator does not yet know.
	 */
	protected static boolean loggerExists(String loggerName)
	{
		return configurator.loggerExists(loggerName);
	}

	protected static void addLogger(AuditLoggerDefaultConfig defaultCfg) throws AuditException
	{
		configurator.addLogger(defaultCfg);
	}
	
	static final void createAuditConfigFile(File file, File cfgDefaultsFile) throws IOException
	{
		configurator.createAuditConfigFile(file, cfgDefaultsFile);
	}
	
	/**
	 * Writes a fixed XML list of SQL error codes, one <error> element per code. The codes are
	 * written verbatim as strings.
	 */
	static final void createTransientErrorFile(File file) throws IOException
	{
		if (!file.exists())
			file.createNewFile();
		
		// FileWriter truncates an existing file, so the caller's existence check is what protects
		// user edits.
		FileWriter fw = new FileWriter(file);
		PrintWriter pw = new PrintWriter(fw);
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println();
		pw.println("<sql-error-list>");
		pw.println("\t<error>HY000</error>");
		pw.println("\t<error>JZ0C0</error>");
		pw.println("\t<error>08S01</error>");
		pw.println("\t<error>-99999</error>");
		pw.println("\t<error>-79716</error>");
		pw.println("\t<error>-30081</error>");
		pw.println("\t<error>-601</error>");
		pw.println("\t<error>28</error>");
		pw.println("\t<error>1012</error>");
		pw.println("\t<error>1033</error>");
		pw.println("\t<error>1089</error>");
		pw.println("\t<error>1092</error>");
		pw.println("\t<error>3114</error>");
		pw.println("\t<error>12571</error>");
		pw.println("\t<error>17001</error>");
		pw.println("\t<error>17002</error>");
		pw.println("\t<error>17410</error>");
		pw.println("\t<error>17416</error>");
		pw.println("\t<error>40003</error>");
		pw.println("\t<error>0800</error>");
		pw.println("\t<error>08000</error>");
		pw.println("\t<error>08006</error>");
		pw.println("</sql-error-list>");
		// Closing the PrintWriter flushes its buffer and closes the FileWriter; without this the
		// file could stay empty.
		pw.close();
	}
	
	/**
	 * Writes the queue storage settings: an embedded JDBC driver, a pool URL, store and table
	 * names, and a Monitor block with every counter set to off.
	 */
	static final void createAuditLwqFile(File file) throws IOException
	{
		if (!file.exists())
			file.createNewFile();
		
		FileWriter fw = new FileWriter(file);
		PrintWriter pw = new PrintWriter(fw);
		pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		pw.println();
		pw.println("<StorageConfig>");
		pw.println("\t<database>");
		pw.println("\t\t<driver-class>org.apache.derby.jdbc.EmbeddedDriver</driver-class>");
		// With create=true the embedded Derby driver creates the AUDITINGSC database on first
		// connect if it does not exist.
		pw.println("\t\t<pool>jdbc:derby:AUDITINGSC;create=true</pool>");
		pw.println("\t\t<storeid>AuditStore</storeid>");
		pw.println("\t\t<queue-table>AUDIT_QUEUES</queue-table>");
		pw.println("\t</database>");
		pw.println("\t<Monitor>");
		pw.println("\t\t<NumberOfMessagesSinceStartup>off</NumberOfMessagesSinceStartup>");
		pw.println("\t\t<NumberOfRedeliveryMessagesSinceStartup>off</NumberOfRedeliveryMessagesSinceStartup>");
		pw.println("\t\t<AverageDeliveryCount>off</AverageDeliveryCount>");
		pw.println("\t\t<MessageAverageLifeSpan>off</MessageAverageLifeSpan>");
		pw.println("\t\t<LastEnqueueTimestamp>off</LastEnqueueTimestamp>");
		pw.println("\t\t<LastDequeueTimestamp>off</LastDequeueTimestamp>");
		pw.println("\t</Monitor>");
		pw.println("</StorageConfig>");
		// Closing here flushes the buffer, just as in createTransientErrorFile.
		pw.close();
	}
	
	public static IAuditConfigurator getAuditConfigurator() {
		return configurator;
	}

	/**
	 * Replaces the configurator for every caller in the process, and null is accepted.
	 */
	public static void setAuditConfigurator(IAuditConfigurator cfg) {
		configurator = cfg;
	}
	
	/**
	 * Forwards all fourteen arguments unchanged and in the same order to the current configurator.
	 */
	public static IAuditLoggerConfig createAuditLoggerConfig(String loggerName,
												String queueName,
												boolean isDatabase,
												boolean isGuaranteed,
												int queueSize,
												int retries,
												long waitTime,
												String level,
												boolean isAsynchronous,
												boolean isEnabled,
												String defaultDBName,
												String defaultDBUri,
												String defaultFSName,
												String defaultFSUri)	
	{
		return configurator.createAuditLoggerConfig(loggerName, queueName, isDatabase, isGuaranteed, queueSize, retries,
											waitTime, level, isAsynchronous, isEnabled, defaultDBName, defaultDBUri,
											defaultFSName, defaultFSUri);
	}
	
}
