package com.wm.app.audit.config;

import com.wm.app.audit.AuditException;

import java.io.File;
import java.io.IOException;

/**
 * The server side of the audit configuration, set into AuditConfigUtil: it knows the loggers,
 * adds new ones and writes the first configuration files.
 */
public interface IAuditConfigurator
{
    public boolean loggerExists(String loggerName);

    public void addLogger(IAuditLoggerConfig auditLoggerCfg) throws AuditException;

    public void createAuditConfigFile(File file, File defaultsFile) throws IOException;

    /**
     * One logger's settings made into one configuration: queue name, kind and size, retries and
     * backoff, level and flags, and the default database and file system names and URIs.
     */
    public IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase,
                                                      boolean isGuaranteed, int queueSize, int retries,
                                                      long backoff, String level, boolean isAsynchronous,
                                                      boolean isEnabled, String defaultDBName, String defaultDBUri,
                                                      String defaultFSName, String defaultFSUri);
}
