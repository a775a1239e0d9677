/*
 * Keeps the server's audit state in static fields. Until init succeeds, and again after stop, the
 * writers drop their records and the readers return null. init builds the configuration directory
 * and lets the configurator create any missing files. It then registers each row of RECORD_TYPES,
 * starts auditing and only after that creates the session, security and error loggers. The
 * session, security and error writers copy the logger field into a local before testing it, so a
 * stop that clears the field in between cannot cause a null dereference. Service and guaranteed
 * delivery records are built as IData and go through publish, which attaches them to the current
 * invoke's audit context.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.audit.impl.AuditRuntime;
import com.wm.app.b2b.server.audit.AuditDBDestinationListener;
import com.wm.app.b2b.server.audit.AuditUtils;
import com.wm.app.b2b.server.audit.ErrorAuditLogger;
import com.wm.app.b2b.server.audit.SecurityAuditLogger;
import com.wm.app.b2b.server.audit.SessionAuditLogger;
import com.wm.app.b2b.server.audit.config.AuditConfigRule;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.audit.config.AuditLevelProvider;
import com.wm.app.b2b.server.audit.reader.AuditLogReader;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSService;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.coder.IDataBinCoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;

/**
 * The server's audit logging: it sets up the audit configuration (config/auditing/AuditConfig.xml
 * and the server's logger defaults), registers the record type of each logger, starts the
 * auditing component and writes the service, session, security, error and guaranteed delivery
 * records; it also reads them back for the administration and diagnostic tools.
 */
public class AuditLogManager implements AuditConfigConstants
{
    /**
     * Prefix of the record type class names. auditLog and txInLog put the same names in the
     * AuditRecordType field, so those names and the rows below must stay the same.
     */
    static final String PKG = "com.wm.app.b2b.server.audit.type.";

    /** The record type of each logger that has one. */
    static final String[][] RECORD_TYPES = {
        { SERVICE_LOGGER, PKG + "ServiceRecordType" },
        { SERVICEASSOC_LOGGER, PKG + "ServiceAssocRecordType" },
        { SESSION_LOGGER, PKG + "SessionRecordType" },
        { ERROR_LOGGER, PKG + "ErrorRecordType" },
        { SECURITY_LOGGER, PKG + "SecurityRecordType" },
        { TXIN_LOGGER, PKG + "TxInRecordType" },
        { TXOUT_LOGGER, PKG + "TxOutRecordType" },
        { DOCUMENT_LOGGER, PKG + "DocumentRecordType" } };

    /**
     * Set only at the end of a successful init and cleared by stop. init, stop, isLoggerEnabled,
     * getAuditServerId and getLog all test it.
     */
    private static boolean initialized;
    /**
     * Set from outside and false until then. In this class it is read only by
     * isSecurityLogEnabled.
     */
    private static boolean securityLogLicensed;
    /**
     * While this is false, txInLog writes nothing. It has no getter here.
     */
    private static boolean gdLogLicensed;
    /**
     * These three are created by init and nulled by stop. A null field makes its writer do nothing
     * and its reader return null.
     */
    private static SessionAuditLogger sessionLogger;
    private static SecurityAuditLogger securityLogger;
    private static ErrorAuditLogger errorLogger;

    /**
     * Has only static members, so no instance is ever made.
     */
    private AuditLogManager()
    {
    }

    /**
     * Makes the configuration files that are missing, reads the configuration, registers the
     * loggers and starts auditing.
     */
    public static synchronized void init() throws Exception
    {
        // A second call returns at once. Because the method is synchronized, concurrent first
        // calls run one after another and only one of them does the work.
        if (initialized)
            return;
        try
        {
            // The same singleton is given to AuditConfigUtil here and is later reached through
            // instance() by register and the lookup methods.
            AuditConfigurator configurator = AuditConfigurator.instance();
            AuditConfigUtil.setAuditConfigurator(configurator);
            // With ROOT_DIR set, the directory is ROOT_DIR/ONLY_CFG_DIR/AUDIT_CFG_DIR; otherwise
            // it is CFG_DIR/AUDIT_CFG_DIR.
            File cfgDir = AuditConfigUtil.ROOT_DIR != null
                ? new File(new File(AuditConfigUtil.ROOT_DIR, AuditConfigUtil.ONLY_CFG_DIR), AuditConfigUtil.AUDIT_CFG_DIR)
                : new File(AuditConfigUtil.CFG_DIR, AuditConfigUtil.AUDIT_CFG_DIR);
            File cfgFile = new File(cfgDir, AuditConfigUtil.AUDIT_CFG_FILE);
            // Existence is tested before ensureConfigFilesExist runs, so the info message below is
            // logged only when the file was missing at start.
            boolean existed = cfgFile.exists();
            // mkdirs creates every missing level above the audit directory.
            if (!cfgDir.getParentFile().exists())
                cfgDir.getParentFile().mkdirs();
            AuditConfigUtil.ensureConfigFilesExist();
            if (!existed)
                JournalLogger.logInfo(11, 95, cfgFile.getPath());

            // The configuration is read only after the missing files have been created.
            configurator.init();
            IWmAuditingAdministrator admin = WmAuditingComponent.getAdministrator();
            // The listener is set before any logger is registered and before auditing starts.
            admin.setDatabaseDestinationListener(new AuditDBDestinationListener());
            // Each row pairs a logger name with its record type class.
            for (int i = 0; i < RECORD_TYPES.length; i++)
                register(configurator, RECORD_TYPES[i][0], RECORD_TYPES[i][1]);
            // Auditing starts only once every logger that qualifies is registered.
            admin.startAuditing();

            // initialized is set last. If any step above throws, the flag stays false and the
            // loggers stay null, so a later init starts over from the beginning.
            sessionLogger = new SessionAuditLogger();
            securityLogger = new SecurityAuditLogger();
            errorLogger = new ErrorAuditLogger();
            initialized = true;
            JournalLogger.logInfo(13, 95);
        }
        catch (Exception e)
        {
            // The failure is logged, then the same exception is rethrown.
            JournalLogger.logError(14, 95);
            throw e;
        }
    }

    /**
     * Registers the record type of a logger. A logger missing from the configuration is added with
     * its defaults when it can write to the file system; a database-only logger then stays out.
     */
    private static void register(AuditConfigurator configurator, String loggerName, String recordType)
        throws AuditException
    {
        AuditLoggerDefaultConfig cfg;
        // There are three cases: a logger that is already configured uses its own settings, a
        // logger that can write to the file system gets defaults, and any other logger is skipped.
        if (configurator.loggerExists(loggerName))
        {
            cfg = configurator.getAuditLogger(loggerName);
        }
        else if (AuditConfigRule.canHaveFSAsDestination(loggerName))
        {
            // Only loggers that have a level get one from AuditLevelProvider; for the rest the
            // level is null.
            String level = AuditConfigRule.hasLevel(loggerName) ? AuditLevelProvider.getLevel() : null;
            // The defaults come from AuditConfigRule (queue, database and file system names and
            // URIs) and from the DFLT constants (queue size, retries, backoff). The enabled flag
            // comes from the configurator's defaults.
            cfg = (AuditLoggerDefaultConfig) AuditConfigUtil.createAuditLoggerConfig(loggerName,
                AuditConfigRule.getDefaultQueueName(loggerName), false, false, DFLT_MAX_Q_SIZE, DFLT_RETRIES,
                DFLT_RETRY_BACKOFF, level, true, configurator.getDefaultsLoggerEnabled(loggerName),
                AuditConfigRule.getDefaultDatabaseName(loggerName), AuditConfigRule.getDefaultDatabaseUri(loggerName),
                AuditConfigRule.getDefaultFSName(loggerName), AuditConfigRule.getDefaultFSUri(loggerName));
        }
        else
        {
            // Such a logger is never registered, so it writes no records.
            return;
        }
        AuditLoggerRegistrar.registerLogger(recordType, cfg);
    }

    /** Stops auditing; what the queues still hold is written first. */
    public static synchronized void stop()
    {
        // Calling this before init, or a second time, does nothing.
        if (!initialized)
            return;
        // The flag and the loggers are cleared before auditing stops, so writers called meanwhile
        // find nothing to write to and drop their records.
        initialized = false;
        sessionLogger = null;
        securityLogger = null;
        errorLogger = null;
        WmAuditingComponent.getAdministrator().stopAuditing();
    }

    public static void setSecurityLogLicensed(boolean b)
    {
        securityLogLicensed = b;
    }

    public static boolean isSecurityLogLicensed()
    {
        return securityLogLicensed;
    }

    public static void setGDLogLicensed(boolean b)
    {
        gdLogLicensed = b;
    }

    /** Whether the logger is configured and enabled. */
    public static boolean isLoggerEnabled(String loggerName)
    {
        // This is false before init and after stop. The logger must both exist in the
        // configuration and be enabled.
        return initialized && AuditConfigurator.instance().loggerExists(loggerName)
            && AuditConfigurator.instance().loggerEnabled(loggerName);
    }

    /** Whether security events are recorded: the security logger is enabled and licensed. */
    public static boolean isSecurityLogEnabled()
    {
        SecurityAuditLogger l = securityLogger;
        // The local copy keeps a concurrent stop from nulling the logger between the null test and
        // the call.
        return l != null && securityLogLicensed && l.isLoggerEnabled();
    }

    /** A new audit runtime, with no context yet. */
    public static IAuditRuntime getAuditRuntime()
    {
        // Each call returns a fresh runtime. publish pushes a context onto it before using it.
        return new AuditRuntime();
    }

    /** The id this server's records are written under: the configured server id, else host:port. */
    public static String getAuditServerId()
    {
        // Before init, or when no server id is configured, the result falls back to host:port.
        String id = initialized ? AuditConfigurator.instance().getServerId() : null;
        return id != null ? id : getHostAndPort();
    }

    /** This server as host:port, the host's full name and the primary port. */
    public static String getHostAndPort()
    {
        String host;
        try
        {
            // Any failure to look up the name gives "localhost" instead of an exception.
            host = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (Exception e)
        {
            host = "localhost";
        }
        // The port part comes from the watt.server.port setting, read through Config.
        return host + ":" + Config.getProperty("5555", "watt.server.port");
    }

    public static String getTxStatusAsString(int status)
    {
        return AuditUtils.getTxStatusAsString(status);
    }

    // ------------------------------------------------------------------ writing

    public static void securityLog(String type, String msgCode, String result, Object[] args)
    {
        // The field is copied once so a concurrent stop cannot null it between the test and the
        // write.
        SecurityAuditLogger l = securityLogger;
        if (l != null)
            l.writeLog(type, msgCode, result, args);
    }

    public static void sessionLog(int status, String ssnid, String user, String name, int rpcs, long age)
    {
        SessionAuditLogger l = sessionLogger;
        if (l != null)
            l.writeLog(status, ssnid, user, name, rpcs, age);
    }

    public static void errorLog(Throwable t)
    {
        // A null throwable writes nothing.
        if (t == null)
            return;
        // The full error text is passed as the stack trace and toString as the message.
        errorLog(Strings.getErrorText(t, true), t.toString());
    }

    public static void errorLog(String stackTrace, String message)
    {
        ErrorAuditLogger l = errorLogger;
        if (l == null)
            return;
        // The current service, if any, is recorded by its full name; outside a service the name is
        // null.
        NSService svc = InvokeState.getCurrentService();
        l.writeLog(stackTrace, message, svc == null ? null : svc.getNSName().getFullName());
    }

    /**
     * Records a service with the given status (1 started, 2 completed, 4 failed) and its pipeline.
     * When the record cannot be written for a service run by a trigger, the trigger is told.
     */
    public static void auditLog(BaseService svc, IData pipeline, int status)
    {
        // Nothing is written for a null service, before init, or while the service logger is
        // disabled or missing.
        if (svc == null || !isLoggerEnabled(SERVICE_LOGGER))
            return;
        // The name is taken outside the try so that the catch can log it.
        String name = svc.getNSName().getFullName();
        try
        {
            IData audit = IDataFactory.create();
            IDataCursor c = audit.getCursor();
            c.insertAfter("AuditRecordType", PKG + "ServiceRecordType");
            c.insertAfter("ServiceName", name);
            c.insertAfter("Status", new Integer(status));
            // UserID is added only when the invoke has a current user.
            User user = InvokeState.getCurrentUser();
            if (user != null)
                c.insertAfter("UserID", user.getName());
            if (pipeline != null)
            {
                // The pipeline is binary-encoded into bytes. PipelineFlag 1 marks a record that
                // carries it; with no pipeline both fields are left out.
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                new IDataBinCoder().encode(bytes, pipeline);
                c.insertAfter("Pipeline", bytes.toByteArray());
                c.insertAfter("PipelineFlag", new Integer(1));
            }
            // The cursor is released before the record is published.
            c.destroy();
            publish(audit);
        }
        catch (Exception e)
        {
            // A failure to encode or publish is not rethrown. If the invoke has audit info, which
            // a trigger-run service does, the error is stored there for the trigger to see.
            AuditRuntimeInfo info = InvokeManager.getCurrentAuditRuntimeInfo();
            if (info != null)
                info.setAuditLoggingError(e);
            // The message number follows the status: 1 gives 6, 2 gives 7, and any other status,
            // such as 4, gives 8.
            JournalLogger.logError(status == 1 ? 6 : status == 2 ? 7 : 8, 95, name, e.toString());
        }
    }

    /** Records a step of an inbound guaranteed delivery job. */
    public static void txInLog(int status, String msg, String emsg)
    {
        // A record needs both the licence and an enabled TxIn logger.
        if (!gdLogLicensed || !isLoggerEnabled(TXIN_LOGGER))
            return;
        IData audit = IDataFactory.create();
        IDataCursor c = audit.getCursor();
        c.insertAfter("AuditRecordType", PKG + "TxInRecordType");
        c.insertAfter("TxStatus", new Integer(status));
        // The message and the error message are each added only when they are non-null.
        if (msg != null)
            c.insertAfter("FullMessage", msg);
        if (emsg != null)
            c.insertAfter("ErrorMessage", emsg);
        c.destroy();
        // Only publishing is guarded. A failure is logged together with the record and is not
        // rethrown.
        try
        {
            publish(audit);
        }
        catch (Exception e)
        {
            JournalLogger.logError(10, 95, e, audit, Strings.getErrorText(e, false));
        }
    }

    /** Publishes under the current invoke's audit context, or a new one. */
    private static void publish(IData audit) throws AuditException
    {
        // The invoke's runtime is reused only when it already holds at least one context. Outside
        // an invoke, or with an empty stack, a new runtime is made and one context is pushed onto
        // it.
        IAuditRuntime rt = null;
        InvokeState state = InvokeState.getCurrentState();
        if (state != null)
            rt = state.getAuditRuntime();
        if (rt == null || rt.getContextStack().length < 1)
        {
            rt = getAuditRuntime();
            rt.pushContext();
        }
        rt.publishAudit(audit);
    }

    // ------------------------------------------------------------------ reading

    public static IData[] getAuditLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        // Service, association and TxIn/TxOut records are read through getLog; session, error and
        // security records are read through their logger objects.
        return getLog(SERVICE_LOGGER, numLines, reverse, startDate, endDate);
    }

    public static IData[] getAuditAssocLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return getLog(SERVICEASSOC_LOGGER, numLines, reverse, startDate, endDate);
    }

    public static IData[] getSessionLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        // This returns null before init and after stop.
        return sessionLogger == null ? null : sessionLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }

    public static IData[] getErrorLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return errorLogger == null ? null : errorLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }

    public static IData[] getSecurityLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return securityLogger == null ? null : securityLogger.getLogEntries(numLines, reverse, startDate, endDate);
    }

    public static IData[] getTxInLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return getLog(TXIN_LOGGER, numLines, reverse, startDate, endDate);
    }

    public static IData[] getTxOutLog(int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        return getLog(TXOUT_LOGGER, numLines, reverse, startDate, endDate);
    }

    /**
     * The records of any logger; null for a logger that has no reader or is not configured.
     */
    public static IData[] getLog(String loggerName, int numLines, boolean reverse, String startDate, String endDate)
        throws AuditException
    {
        // The result is null before init and for a logger missing from the configuration.
        if (!initialized || !AuditConfigurator.instance().loggerExists(loggerName))
            return null;
        // create can return null for a logger that has no reader; that null is passed on.
        AuditLogReader reader = AuditLogReader.create(loggerName);
        return reader == null ? null : reader.readAuditEntries(numLines, reverse, startDate, endDate);
    }
}
