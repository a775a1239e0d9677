/*
 * Keeps two stores of audit settings in step: the auditing component's config, read from and
 * written to "AuditConfig.xml", and a separate store of per-logger defaults (enabled flag, level,
 * database and file-system destination names and URIs). Loggers point to queues by name, queues
 * point to destinations by name, and synchronous loggers also name a destination directly; three
 * maps index these objects by name and are rebuilt from the config whenever it gains a new
 * destination or queue. The expected order is instance(), then createAuditConfigFile when the
 * files may be missing, then init(), which reads the config and repairs destinations that are
 * missing or whose database is unavailable. After that, addLogger and updateLogger change both
 * stores, and getAuditLogger merges them into one view of a logger.
 */
package com.wm.app.b2b.server.audit.config;

import com.talrero.sc.auditing.api.IWmAuditingAdministrator;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;
import com.wm.app.audit.AuditException;
import com.wm.app.audit.config.AuditConfigConstants;
import com.wm.app.audit.config.AuditLoggerConfigExt;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;

/**
 * A single shared instance is reached through instance(); the constructor is private.
 */
public class AuditConfigurator implements IAuditConfigurator, AuditConfigConstants {
    
    /**
     * Data source name composed from "ISCoreAudit"; it serves as the URI of every generated
     * database destination and as the probe of whether the audit database is available.
     */
    public static final String ISCOREAUDIT_DSNAME = JDBCConnectionManager
            .composeDataSourceName("ISCoreAudit");
    
    public static final String  PROCESSAUDIT_DSNAME = JDBCConnectionManager
            .composeDataSourceName("ProcessAudit");
    
    /**
     * Set by createAuditConfigFile and read by getDestinationName(String), so it must be set
     * before that helper runs; it is static and stays false until createAuditConfigFile is called.
     */
    private static boolean auditDbExists;
    
    /**
     * Created on the first call to instance(); the constructor does not call init().
     */
    private static AuditConfigurator auditConfigurator;
    
    /**
     * Per-logger defaults store (enabled flag, level, destination names and URIs), saved apart
     * from the auditing config; set in the constructor and set again in init().
     */
    private ISAuditConfigurator configuratorToStoreDefaults;
    
    /**
     * Factory for new logger, queue, destination and rollover objects, and the reader and writer
     * of "AuditConfig.xml"; null until init().
     */
    private IWmAuditingConfigurator configurator;
    
    /**
     * Tells saveConfigChanges whether auditing has started, and receives the file date-stamp
     * format in init().
     */
    private IWmAuditingAdministrator administrator;
    
    /**
     * The in-memory auditing config; every write goes through saveAuditingConfig, and
     * saveConfigChanges replaces the whole object when auditing has already started.
     */
    private IWmAuditingConfig config;
    
    /**
     * Logger objects by logger name, filled by initConfigInMemory and by init's repair loop;
     * addLogger relies on it to reject duplicate names.
     */
    private Map<String, IWmLoggerConfig> loggers;

    /**
     * Queue objects by queue name; a logger holds its queue name and is resolved through this map.
     */
    private Map<String, IWmQueueConfig> queues;
    
    /**
     * Destination objects by name; a queue holds its destination name and is resolved through this
     * map.
     */
    private Map<String, IWmDestinationConfig> destinations;

    /**
     * Holds information to determine if a logger for which we have no data is
     * enabled or not.
     */
    private Map<String, AuditEnabler> loggersToPropertyMap;
    
    /**
     * When true, database destinations get a "GMT" timestamp zone: when created, in init when they
     * have none, and in the generated config file.
     */
    private boolean useTimeZone = true;
    
    /**
     * Builds the fallback map that getDefaultsLoggerEnabled uses when a logger has no stored
     * default, and that createAuditConfigFile uses to fill the enabled flag of each generated
     * default.
     */
    private void readObsoleteProperties() {
        // Map each logger to the obsolete setting that decides whether it is enabled
        loggersToPropertyMap = new HashMap<String, AuditEnabler>();
        // The three service loggers each get their own AuditLevelProvider, all reading
        // "watt.server.auditLog".
        loggersToPropertyMap.put("Service Logger", new AuditLevelProvider("watt.server.auditLog"));
        loggersToPropertyMap.put("ServiceAssoc Logger", new AuditLevelProvider("watt.server.auditLog"));
        loggersToPropertyMap.put("Service Custom Field Logger", new AuditLevelProvider("watt.server.auditLog"));
        loggersToPropertyMap.put("Session Logger", new AuditPropertyEnabler("watt.server.auditlog.session"));
        // Security Logger's enabler is the only one built with an extra false argument.
        loggersToPropertyMap.put("Security Logger", new AuditPropertyEnabler("watt.server.auditlog.security", false));
        loggersToPropertyMap.put("Error Logger", new AuditPropertyEnabler("watt.server.auditlog.error"));
        // The inbound and outbound guaranteed-delivery loggers read the same property, so one
        // setting decides both.
        loggersToPropertyMap.put("Guaranteed Delivery Inbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd"));
        loggersToPropertyMap.put("Guaranteed Delivery Outbound Logger", new AuditPropertyEnabler("watt.server.auditlog.gd"));
        // Document Logger reads no property; its enabler is built from the fixed value true.
        loggersToPropertyMap.put("Document Logger", new AuditDefaultEnabler(true));
        
    }
    
    /**
     * Strips the legacy audit settings from the system properties and saves the server
     * configuration; createAuditConfigFile calls it last, after it has asked every enabler for its
     * value.
     */
    private void removeObsoleteProperties() {
        Properties props = System.getProperties();
        
        // Remove logger properties
        props.remove("watt.server.auditLog");
        // Property keys are case-sensitive, so both the "auditlog" and "auditLog" spellings are
        // removed.
        props.remove("watt.server.auditlog.session");
        props.remove("watt.server.auditlog.security");
        props.remove("watt.server.auditlog.error");
        props.remove("watt.server.auditlog.gd");
        props.remove("watt.server.auditlog.process");
        props.remove("watt.server.auditLog.session");
        props.remove("watt.server.auditLog.security");
        props.remove("watt.server.auditLog.error");
        props.remove("watt.server.auditLog.gd");
        props.remove("watt.server.auditLog.process");
        
        // Remove undocumented properties
        props.remove("watt.server.auditDBSize");
        props.remove("watt.server.auditDir");
        props.remove("watt.server.auditMaxFetchSize");
        props.remove("watt.server.auditMaxPool");
        props.remove("watt.server.auditMinPool");
        props.remove("watt.server.auditRetryWait");
        props.remove("watt.server.auditThreshold");
        
        // Puts the edited Properties back as the system properties before the server configuration
        // is saved.
        System.setProperties(props);

        // An IOException from the save is swallowed, so a failed save leaves the properties
        // removed only in memory and no error reaches the caller.
        try {
            Server.saveConfiguration();
        } catch ( IOException ioe ) {
        }
    }
    
    /**
     * Gets the defaults store and the fallback map only; the configurator, config and maps stay
     * null until init().
     */
    private AuditConfigurator() {
        configuratorToStoreDefaults = ISAuditConfigurator.instance();
        readObsoleteProperties();
    }
    
    /**
     * Checks only the in-memory loggers map, so init() must have run first.
     */
    public boolean loggerExists(String loggerName) {
        return loggers.containsKey(loggerName);
    }

    /**
     * Reads only the stored defaults; a logger with no stored entry reports false, without the
     * property fallback that getDefaultsLoggerEnabled uses.
     */
    public boolean loggerEnabled(String loggerName) {
        AuditLoggerConfigExt auditConfig = configuratorToStoreDefaults.getLogger(loggerName);
        return auditConfig != null ? auditConfig.isEnabled() : false;
    }

    /**
     * A stored default wins; otherwise the enabler from the fallback map decides; a logger in
     * neither reports false.
     */
    public boolean getDefaultsLoggerEnabled(String loggerName) {
         boolean isEnabled = false;   
            
         AuditLoggerConfigExt auditConfig = configuratorToStoreDefaults.getLogger(loggerName);
         if ( auditConfig == null ) { // there is no default, look in the property
             AuditEnabler enabler = loggersToPropertyMap.get(loggerName);
             if ( enabler != null ) {
                 isEnabled = enabler.isEnabled();
             }
         }  else { 
            isEnabled = auditConfig.isEnabled();
         }
        return isEnabled;
    }
    
    /**
     * Adds a new logger together with any destination and queue it needs, then persists both
     * stores. An existing logger name returns at once without error, so the settings passed in are
     * ignored; changes to an existing logger go through updateLogger.
     */
    public void addLogger(IAuditLoggerConfig auditLoggerCfg) throws AuditException {
        
        String loggerName = auditLoggerCfg.getLoggerName();
        
        if (loggerExists(loggerName)) {
            // logger is already present. We do not overwrite
            // his settings now.
            return;
        }
        
        // Throws AuditException when neither a configured name nor a default name exists for the
        // chosen destination kind.
        String destName = getDestinationName(auditLoggerCfg, 
                                                                    loggerName);
        
        // Null here means a destination of that name already exists and is reused as is.
        IWmDestinationConfig destCfg = 
            createDestinationCfgIfNeeded(auditLoggerCfg, loggerName, destName);
        
        // Null here means the queue already exists; its settings, including its destination, are
        // left unchanged.
        IWmQueueConfig queueCfg = 
            createQueueConfigIfNeeded(auditLoggerCfg);
        
        // Creating the new logger
        IWmLoggerConfig loggerCfg = 
                    createLoggerConfig(auditLoggerCfg);
        
        // Only a newly made queue is pointed at destName; a reused queue keeps the destination it
        // already had.
        if (queueCfg != null) {
            queueCfg.setDestination(destName);
        }
        // A synchronous logger writes straight to the destination, so it names it itself; an
        // asynchronous logger reaches it only through its queue.
        if (!auditLoggerCfg.isAsynchronous()) {
            loggerCfg.setDestination(destName);
        }
        
        saveConfigChanges(auditLoggerCfg, destCfg, queueCfg, loggerCfg);
        
    }
    
    /**
     * Replaces the server id in the in-memory config and writes the whole config file at once;
     * init() must have run so config is set.
     */
    public synchronized void updateServerId(String serverId) {
        config.setServerId(serverId);
        saveAuditingConfig();
    }
    
    /**
     * Adds the new objects to the auditing config in one of two ways, then stores the logger's
     * defaults and brings the in-memory maps up to date.
     */
    private synchronized void saveConfigChanges(IAuditLoggerConfig auditLoggerCfg, IWmDestinationConfig destCfg, 
                                   IWmQueueConfig queueCfg, IWmLoggerConfig loggerCfg) 
                                 throws AuditException {
        
        if ( administrator.isAuditingStarted()) {
            // With auditing running, the component adds and saves the objects itself and returns
            // the config that replaces the field; the maps are rebuilt from it below only when a
            // destination or queue was added.
            config = configurator.addAndSaveNewConfig("AuditConfig.xml", loggerCfg, queueCfg, destCfg);
        } else {
           // Null destination or queue objects mean existing ones are reused, so there is nothing
           // to add for them.
           if (destCfg != null ) {
              config.addDestination(destCfg);
           }
           if (queueCfg != null) {
              config.addQueue(queueCfg);
           }
           config.addLogger(loggerCfg);
           // This path writes the whole config after adding the objects.
           saveAuditingConfig();
        }
        // The in-memory maps are rebuilt only when a destination or queue was added. A logger-only
        // addition needs no re-read; the logger is put into the map directly.
        final boolean reinit = (destCfg != null || queueCfg != null);
        // Defaults are stored in both paths; when reinit is true, initConfigInMemory also rebuilds
        // the loggers map, which then holds the new logger.
        saveConfigDefaults(auditLoggerCfg, reinit);
        // Example: a logger that reuses an existing queue and destination gives null for both, so
        // reinit is false and only this put records the new logger.
        if (!reinit) {
            loggers.put(loggerCfg.getName(), loggerCfg);
        }
    }
    
    /**
     * Wraps the request as a defaults entry, adds it to the defaults store and saves the store;
     * when reinitialize is true the maps are then rebuilt from the current config.
     */
    private void saveConfigDefaults(IAuditLoggerConfig auditLoggerCfg, boolean reinitialize) 
                                                     throws AuditException {
        
        AuditLoggerConfigExt isAuditConfig = new AuditLoggerConfigExt(auditLoggerCfg);
        configuratorToStoreDefaults.addLogger(isAuditConfig);
        try {
            configuratorToStoreDefaults.save();
            if (reinitialize) {
                // re-read (this will re-create the destinations)
                initConfigInMemory();
            }
        } catch (IOException ioe ) {
            // The IOException's message and stack trace are copied into the AuditException, so
            // callers see only AuditException; the IOException is not attached as its cause.
            AuditException ae = new AuditException(ioe.getLocalizedMessage());
            ae.setStackTrace(ioe.getStackTrace());
            throw ae;
        }        
    }
    
    /**
     * Sets the name and queue from the request and turns validation off; no destination is set
     * here, since addLogger adds one only for synchronous loggers.
     */
    private IWmLoggerConfig createLoggerConfig(IAuditLoggerConfig auditLoggerCfg) {
        
        IWmLoggerConfig logger = configurator.createLoggerConfig();
        logger.setName(auditLoggerCfg.getLoggerName());
        logger.setQueue(auditLoggerCfg.getQueueName());
        logger.setValidate(false);
        return logger;
    }
    
    /**
     * Builds a new queue from the request's backoff, size, retries and guaranteed flag; returns
     * null when a queue of that name exists, so addLogger never overwrites an existing queue's
     * settings.
     */
    private IWmQueueConfig createQueueConfigIfNeeded(IAuditLoggerConfig auditLoggerCfg) {
        String queueName = auditLoggerCfg.getQueueName();
        
        IWmQueueConfig queueConfig = queues.get(auditLoggerCfg.getQueueName());
        if (queueConfig == null) {
            queueConfig = configurator.createQueueConfig();
            queueConfig.setName(queueName);
            queueConfig.setBackoff(auditLoggerCfg.getBackoff());
            queueConfig.setMaxSize(auditLoggerCfg.getQueueSize());
            queueConfig.setRetries(auditLoggerCfg.getRetries());
            // The guaranteed flag maps to GUARANTEED and its absence to VOLATILE; updateLogger
            // uses the same mapping.
            if (auditLoggerCfg.isGuaranteed()) {
                queueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
            } else {
                queueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
            }
        } else {
            // queue is already configured
            queueConfig = null;
        }
        return queueConfig;
    }
    
    /**
     * Returns null when a destination named destName exists, otherwise builds a file-system or
     * database destination from the resolved URI, throwing AuditException when no URI can be found
     * or the destination cannot be built.
     */
    private IWmDestinationConfig 
            createDestinationCfgIfNeeded(IAuditLoggerConfig auditLoggerCfg, 
                                  String loggerName, 
                                  String destName) 
                                  throws AuditException{
        
        IWmDestinationConfig destinationCfg = destinations.get(destName);
        if (destinationCfg == null) {
            String destUri = getDestinationURI(auditLoggerCfg, loggerName);
            if (destUri == null) {
                // throw an exception
                throw new AuditException("BAA.0000.0052", 
                                                            new String[]{loggerName}, "Destination URI cannot be null.");
            }
            
            // The kind comes from the request's database flag, not from the destination name.
            boolean isFS = !(auditLoggerCfg.isDestinationDatabase());
            destinationCfg = createDestinationCfg(destName, destUri, isFS);
            
            if (destinationCfg ==  null) {
                // The error code tells the two kinds apart: BAA.0000.0049 for a file-system
                // destination, BAA.0000.0050 for a database one.
                String rc = (isFS) ? "BAA.0000.0049" : "BAA.0000.0050";
                throw new AuditException(rc, 
                                                            new String[]{destName, loggerName}, "Could not create destination for logger.");
            }
        } else {
            destinationCfg  = null;
        }
        
        return destinationCfg;
    }

    
    /**
     * Picks the database or the file-system name according to the request's flag; a null
     * configured name is replaced by the logger's default from AuditConfigRule, and a null default
     * throws AuditException.
     */
    private String getDestinationName(IAuditLoggerConfig auditLoggerCfg, String loggerName) throws AuditException {
        String destName = null;
        
        if (auditLoggerCfg.isDestinationDatabase()) {
            destName =  auditLoggerCfg.getDBDestinationName();
            if (destName == null) {
                // replace with default
                destName = AuditConfigRule.getDefaultDatabaseName(loggerName);
            }
        } else {
           destName =  auditLoggerCfg.getFSDestinationName();
           if (destName == null) {
               // replace with default
               destName = AuditConfigRule.getDefaultFSName(loggerName);
           }
        }
        if (destName == null) {
            throw new AuditException("BAA.0000.0051", 
                                                           new String[]{loggerName}, "Destination name cannot be null.");
        }
        return destName;
    }
    
    /**
     * Same choice as getDestinationName, for the URI; this method returns null instead of
     * throwing, and createDestinationCfgIfNeeded then throws.
     */
    private String getDestinationURI(IAuditLoggerConfig auditLoggerCfg, String loggerName) {
        String destUri = null;
        
        if (auditLoggerCfg.isDestinationDatabase()) {
            destUri = auditLoggerCfg.getDBDestinationUri();
            if (destUri == null) {
                // get default URI
                destUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
            }
        } else {
           destUri =  auditLoggerCfg.getFSDestinationUri();
           if (destUri == null) {
               // replace with default
               destUri = AuditConfigRule.getDefaultFSUri(loggerName);
           }
        }
        
        return destUri;
    }
    
    /**
     * Replaces all three maps with new ones built from the config's arrays, so any entry put into
     * a map but missing from the config is dropped. If two objects share a name, the later one in
     * the array wins.
     */
    private void initConfigInMemory() throws IOException {
        IWmLoggerConfig[] logger = config.getLoggers();
        loggers = new HashMap<String, IWmLoggerConfig>(logger.length);
        IWmQueueConfig[] queue = config.getQueues();
        queues = new HashMap<String, IWmQueueConfig>(queue.length);
        IWmDestinationConfig[] dests = config.getDestinations();
        destinations = new HashMap<String, IWmDestinationConfig>(dests.length);
        
        for (int i = 0; i < dests.length; i++) {
            destinations.put(dests[i].getName(), dests[i]);
        }
        
        for (int i = 0; i < queue.length; i++) {
            queues.put(queue[i].getName(), queue[i]);
        }
        
        for (int i = 0; i < logger.length; i++) {
            loggers.put(logger[i].getName(), logger[i]);
        }
    }
    
    /**
     * Order matters: the defaults store is initialised, the component's administrator and
     * configurator are fetched, the config is read, the date-stamp format is applied, and the maps
     * are built before each logger is checked. The config and the defaults are each written only
     * if a step below marked them changed.
     */
    public void init() throws IOException {
        
        configuratorToStoreDefaults = ISAuditConfigurator.instance();
        configuratorToStoreDefaults.init();
        
        administrator = WmAuditingComponent.getAdministrator();
        configurator = WmAuditingComponent.getConfigurator();
        config = configurator.readAuditingConfig("AuditConfig.xml");
        boolean saveConfig = false;
        boolean saveDefaults = false;
        
        String strDtStmpFmt = Config.getProperty( "watt.server.logs.dateStampFmt" );
        String strTz = Config.getProperty( "watt.server.logs.dateStampTimeZone" );
        
        // The date-stamp format is applied only when it is non-blank; an empty time-zone property
        // falls back to the JVM default zone.
        if(strDtStmpFmt != null && strDtStmpFmt.trim().length() > 0){
            TimeZone fileTz = null;
            if (strTz != null && strTz.length() > 0){
                // TimeZone.getTimeZone returns GMT for an id it does not recognise, so a mistyped
                // zone property yields GMT, not an error.
                fileTz = TimeZone.getTimeZone(strTz);
            }
            else {
                fileTz = TimeZone.getDefault();
            }
            administrator.setFileDateFormat(strDtStmpFmt, fileTz );
        }
        
        // The loop below looks up queues and destinations, so the maps must be built first; the
        // loggers map is then made again and filled by the loop.
        initConfigInMemory();
        
        // Iterate over all loggers and map queue and destinations for that logger
        
        IWmLoggerConfig[] logger = config.getLoggers();
        loggers = new HashMap<String, IWmLoggerConfig>(logger.length);
        for (int i = 0; i < logger.length; i++) {
            // Each logger's destination is found through its queue; the queue's destination name
            // is what gets checked.
            String queueName = (logger[i]).getQueue();
            IWmQueueConfig queueConfig = queues.get(queueName);
            String destName = queueConfig.getDestination();
            
            String loggerName = logger[i].getName();
            String unavailableDestUri = null;
            // now check for destinations
            if (destinations.get(destName) == null) {
                String defaultDestUri = null;
                boolean isFS = false; 
                // The file-system default is checked first, so for a logger allowed both kinds, a
                // name equal to its default file-system name is rebuilt as a file-system
                // destination.
                if (AuditConfigRule.canHaveFSAsDestination(loggerName) 
                        && AuditConfigRule.getDefaultFSName(loggerName).equals(destName)) {
                    defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
                    isFS = true;
                } else if (AuditConfigRule.canHaveDBAsDestination(loggerName) 
                        && AuditConfigRule.getDefaultDatabaseName(loggerName).equals(destName)) {
                    defaultDestUri = AuditConfigRule.getDefaultDatabaseUri(loggerName);
                }
                // The config is marked for saving whenever a destination was missing, even if it
                // could not be rebuilt.
                saveConfig = true;
                IWmDestinationConfig destinationConfig = createDestinationCfg(destName, 
                                                                                                                                defaultDestUri, isFS);
                if (destinationConfig != null) {
                    destinations.put(destName, destinationConfig);
                    config.addDestination(destinationConfig);
                } else {
                    // A database destination comes back null when the database is unavailable; its
                    // URI is kept so the availability check below still treats it as a database.
                    unavailableDestUri = defaultDestUri;
                }
            }
            
            // A destination that could not be created is judged by the URI it would have had.
            IWmDestinationConfig currentDestConfig = destinations.get(destName);
            String destUri = (currentDestConfig != null) ? currentDestConfig.getUri() : unavailableDestUri;
            
            // A database destination with no reachable database leads either to a fallback to the
            // logger's default file-system destination, when AuditConfigRule allows one, or to
            // disabling the logger.
            if (AuditConfigRule.isDestinationUriDatabase(destUri) 
                    && !AuditConfigRule.isDatabaseAvailable(destUri)) {
               
                // Journal warnings are numbered messages; the array holds their arguments.
                JournalLogger.logWarning(15, 95, 
                                                     new Object[] {destUri});
                
                // The fallback marks the config for saving, so the switch to the file system is
                // written to "AuditConfig.xml" and stays in effect after the database returns.
                if (AuditConfigRule.canHaveFSAsDestination(loggerName)) {
                    saveConfig = true;
                    String defaultDestName = AuditConfigRule.getDefaultFSName(loggerName);
                    String defaultDestUri = AuditConfigRule.getDefaultFSUri(loggerName);
                    
                    JournalLogger.logWarning(16, 95, 
                                                         new Object[] {queueName, destName, defaultDestName});
                    
                    // The queue is repointed to the file-system destination; a synchronous logger
                    // is also repointed below because it names its destination directly.
                    queueConfig.setDestination(defaultDestName);
                    
                    if (!logger[i].isAsynchronous()) {
                        logger[i].setDestination(defaultDestName);
                        JournalLogger.logWarning(17, 95, 
                                                             new Object[] {loggerName, destName, defaultDestName});
                    }
                    // The default file-system destination is built only when absent, so several
                    // loggers falling back to the same name share one destination.
                    if (destinations.get(defaultDestName) == null) {
                        IWmDestinationConfig destinationConfig = createDestinationCfg(defaultDestName, 
                                                                                                                                        defaultDestUri, true);
                        destinations.put(defaultDestName, destinationConfig);
                        config.addDestination(destinationConfig);
                    }
                } else {
                    JournalLogger.logWarning(18, 95, 
                                                        new Object[] {loggerName});
                    JournalLogger.logWarning(19, 95, 
                                                        new Object[] {loggerName});
                    
                    // Only the in-memory default is changed here; saveDefaults makes init save the
                    // defaults store once at the end.
                    enableLogger(loggerName, false);
                    saveDefaults = true;
                }
            }
            loggers.put(logger[i].getName(), logger[i]);
        }
        
        // destinations exist, now check for the timezone.
        // This can only be applied for database destinations. 
        
        IWmDestinationConfig[] destinationConfigs = config.getDestinations();
        if (destinationConfigs != null) {
            // Every database destination without a timestamp zone gets "GMT" while useTimeZone is
            // true, and the config is marked for saving.
            for (IWmDestinationConfig destConfig : destinationConfigs ) {
                if (useTimeZone && AuditConfigRule.isDestinationUriDatabase(destConfig.getUri()) 
                        && destConfig.getTSTimeZone() == null ) {
                    destConfig.setTSTimeZone("GMT");
                    saveConfig = true;
                }
            }
        }
        
        // setServerId is called first, so it runs even when saveConfig is already true; the
        // reverse order would skip it through short-circuit evaluation.
        saveConfig = setServerId() || saveConfig;
        
        if (saveConfig) {
            saveAuditingConfig();
        }
        
        if (saveDefaults) {
            configuratorToStoreDefaults.save();
        }
    }
    
    /**
     * Compares the stored server id with the current host and port and replaces it when they
     * differ, for example after the server has moved to another port; returns whether the config
     * needs saving.
     */
    private boolean setServerId() {
        boolean needSave = false;
        
        String oldServerId = config.getServerId();
        String newServerId = AuditLogManager.getHostAndPort();
        
        if (!newServerId.equals(oldServerId)) {
            config.setServerId(newServerId);
            needSave = true;
        }
        
        return needSave;
    }
    

    /**
     * Looks up the in-memory destinations map only; an unknown name gives null.
     */
    public IWmDestinationConfig getDestinationConfig(String destName) {
        
        return destinations.get(destName);
    }
    
    /**
     * Merges three sources into one logger view: the logger object (queue name, asynchronous
     * flag), its queue (guaranteed, size, retries, backoff) and the stored defaults (level,
     * enabled flag, destination names and URIs).
     */
    public AuditLoggerDefaultConfig getAuditLogger(String loggerName) {

        IWmLoggerConfig loggerConfig = loggers.get(loggerName);
        IWmQueueConfig queueConfig = null;

        String queueName = loggerConfig.getQueue();
        // A blank queue name is not looked up.
        if (queueName != null && queueName.trim().length() > 0) {
            queueConfig = queues.get(queueName);
        }

        String queueDestName = queueConfig.getDestination();
        
        boolean isDatabase = false;
        // A blank destination name leaves isDatabase false, so the logger is reported as using the
        // file system.
        if (queueDestName != null && queueDestName.trim().length() > 0) {
           isDatabase = AuditConfigRule.isDestinationDatabase(loggerName, queueDestName);
        }

        AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
        
        AuditLoggerDefaultConfig auditLoggerConfig = new AuditLoggerDefaultConfig(loggerName);
        auditLoggerConfig.setQueueName(queueName);
        auditLoggerConfig.setDestinationDatabase(isDatabase);
        auditLoggerConfig.setGuaranteed(queueConfig.isGuaranteed());
        // A stored max size of 0 stands for the config's default-max-size; with the generated
        // file's 100000, a queue holding 0 reports 100000.
        auditLoggerConfig.setQueueSize(queueConfig.getMaxSize() == 0 ? config.getDefaultMaxSize() : queueConfig.getMaxSize());
        auditLoggerConfig.setRetries(queueConfig.getRetries());
        auditLoggerConfig.setBackoff(queueConfig.getBackoff());
        
        auditLoggerConfig.setLevel(isAuditConfig.getLevel());
        auditLoggerConfig.setAsynchronous(loggerConfig.isAsynchronous());
        auditLoggerConfig.setEnabled(isAuditConfig.isEnabled());
        
        auditLoggerConfig.setDBDestinationName(isAuditConfig.getDBDestinationName());
        auditLoggerConfig.setDBDestinationUri(isAuditConfig.getDBDestinationUri());
        auditLoggerConfig.setFSDestinationName(isAuditConfig.getFSDestinationName());
        auditLoggerConfig.setFSDestinationUri(isAuditConfig.getFSDestinationUri());
        
        return auditLoggerConfig;
    }
    
    /**
     * Builds a view of every known logger; a logger whose view throws is logged as a warning and
     * left out, so the result can have fewer entries than the loggers map.
     */
    public Map<String, IAuditLoggerConfig> getAuditLoggers() {
        
        Map<String, IAuditLoggerConfig> mapOfLoggers = new HashMap<String, IAuditLoggerConfig>(loggers.size());
        for (Iterator<String> keys = loggers.keySet().iterator(); keys.hasNext();) {
            String loggerName = keys.next();
            try {
                IAuditLoggerConfig auditLoggerConfig = getAuditLogger(loggerName);
                mapOfLoggers.put(loggerName, auditLoggerConfig);
            } catch (Exception ex ) {
                JournalLogger.logWarning(9, 95, ex);
            }
        } 
        return mapOfLoggers;
    }
    

    /**
     * The level comes only from the stored defaults, not from the auditing config.
     */
    public String getLoggingLevel(String loggerName) {
         AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
         return isAuditConfig.getLevel();
    }
    
    /**
     * Returns null while config is unset, that is, before init() has read it.
     */
    public String getServerId() {
        
        if (config == null) {
            return null;
        } else {
            return config.getServerId();
        }
    }

    /**
     * Writes the whole in-memory config to "AuditConfig.xml", whatever changed.
     */
    private void saveAuditingConfig() {
        configurator.writeAuditingConfig(config, "AuditConfig.xml");
    }

    
    /*
     * Returns null when a database destination is requested and the
     * database is not available.
     */
    private synchronized IWmDestinationConfig createDestinationCfg(String destName, String destUri, boolean isFS) {
        
       // Database availability is checked before anything is built, so no object is made for an
       // unreachable database.
       if ( !isFS && !AuditConfigRule.isDatabaseAvailable(destUri)) {
           return null;
       }
       IWmDestinationConfig destinationConfig = configurator.createDestinationConfig();
       destinationConfig.setName(destName);
       destinationConfig.setUri(destUri);
       
       if (isFS ) {
           // make it rollover daily
          IWmRolloverConfig rollOverConfig = configurator.createRolloverConfig();
          // File-system destinations roll over daily with threshold 0, the same settings the
          // generated config file writes.
          rollOverConfig.setFrequency(IWmRolloverConfig.RolloverFreq.DAILY);
          rollOverConfig.setThreshold(0L);
          destinationConfig.setRolloverConfig(new IWmRolloverConfig[] {rollOverConfig});
       } else if ( useTimeZone ) {
           // Database destinations get a "GMT" timestamp zone only while useTimeZone is true.
           destinationConfig.setTSTimeZone("GMT");
       }
        
        return destinationConfig;
    }

    // Returns true if something was updated
    public boolean updateLogger(AuditLoggerDefaultConfig loggerConfig) throws IOException {
        // Compares the request with the saved queue, destination, logger and defaults; queue
        // fields are changed on the saved queue object, the logger object is replaced when its
        // direct destination must change, and each store is written only when something in it
        // changed. Returns true when anything changed, and throws IOException when a needed
        // destination cannot be built.
        boolean hasChanges = false;
        boolean recreateLogger = false;
        boolean reinitialize = false;
        
        String loggerName = loggerConfig.getLoggerName();
        
        IWmLoggerConfig savedLoggerConfig = loggers.get(loggerName);
        
        // The replacement logger copies the saved queue name and validate flag; it is used only if
        // recreateLogger becomes true below.
        IWmLoggerConfig newLogger = configurator.createLoggerConfig();
        newLogger.setName(loggerName);
        newLogger.setQueue(savedLoggerConfig.getQueue());
        newLogger.setValidate(savedLoggerConfig.getValidate());
        
        
        IWmQueueConfig savedQueueConfig = queues.get(savedLoggerConfig.getQueue());
        
        long backOffTime = loggerConfig.getBackoff();
        if (backOffTime != savedQueueConfig.getBackoff()) {
            savedQueueConfig.setBackoff(backOffTime);
            hasChanges = true;
        }

        // A stored size of 0 means the default applies, so the request is compared with the
        // default. Example: stored 0, default 100000, request 100000 means no change; request 5000
        // stores 5000; stored 2000 with request 2000 means no change.
        if (   (savedQueueConfig.getMaxSize() == 0 
                    && loggerConfig.getQueueSize() != config.getDefaultMaxSize())
               || 
               (savedQueueConfig.getMaxSize() != 0 
                    && loggerConfig.getQueueSize() != savedQueueConfig.getMaxSize())) { 
            
            savedQueueConfig.setMaxSize(loggerConfig.getQueueSize());
            hasChanges = true;
        }
        
        if (loggerConfig.getRetries() != savedQueueConfig.getRetries()) {
            savedQueueConfig.setRetries(loggerConfig.getRetries());
            hasChanges = true;
        }
        
        if (loggerConfig.isGuaranteed() != savedQueueConfig.isGuaranteed() ) {
            if (loggerConfig.isGuaranteed()) {
                savedQueueConfig.setType(IWmQueueConfig.QueueType.GUARANTEED);
            } else {
                savedQueueConfig.setType(IWmQueueConfig.QueueType.VOLATILE);
            }
            hasChanges = true;
        }
               
        // The current destination is reached through the queue, not through the logger.
        IWmDestinationConfig destinationConfig = destinations.get(savedQueueConfig.getDestination());
        boolean hasDestChanged = false;
        
        /*
         *  The destination is missing, or its kind (database or file system)
         *  differs from the requested one.
         */
        
        if (destinationConfig == null || 
                (AuditConfigRule.isDestinationDatabase(loggerName, 
                                                       destinationConfig.getName()) != loggerConfig.isDestinationDatabase())) {
            
            // A destination change later forces a synchronous logger to be rebuilt so its direct
            // destination follows the queue.
            hasDestChanged = true;
           
             String destName = null;
             String destUri  = null;
             boolean isDestinationFS = false;
            // Names and URIs resolve as in getDestinationName and getDestinationURI: the value in
            // the request first, then the logger's default.
            if (loggerConfig.isDestinationDatabase()) {
               destName = loggerConfig.getDBDestinationName();
               if (destName == null) {
                   destName =  AuditConfigRule.getDefaultDatabaseName(loggerName);
               }
               destUri = loggerConfig.getDBDestinationUri();
               if (destUri == null) {
                   destUri =  AuditConfigRule.getDefaultDatabaseUri(loggerName);
               }
            } else {
                destName = loggerConfig.getFSDestinationName();
                if (destName == null) {
                    destName =  AuditConfigRule.getDefaultFSName(loggerName);
                }
                destUri = loggerConfig.getFSDestinationUri();
                if (destUri == null) {
                    destUri =  AuditConfigRule.getDefaultFSUri(loggerName);
                }

                isDestinationFS = true;
            }
            
            // now check if the configured destinations are present, else
            //   create new destinations.
            destinationConfig = destinations.get(destName);
            
            // An existing destination of that name is reused; otherwise a new one is built, and a
            // database that cannot be reached makes createDestinationCfg return null, which is
            // thrown as IOException before anything is written.
            if (destinationConfig == null) {
               destinationConfig = createDestinationCfg(destName, 
                                                                         destUri, isDestinationFS);
               if (destinationConfig == null) {
                   throw new IOException("Could not create destination " + destName + " for logger " + loggerName + ".");
               }
               config.addDestination(destinationConfig);
               // The new destination goes into the config but not into the destinations map;
               // reinitialize rebuilds the maps at the end.
               reinitialize = true;
             } 
            // The queue is repointed whether the destination was reused or newly built.
            savedQueueConfig.setDestination(destName);
            hasChanges = true;
        }
        
            // The logger is rebuilt when it becomes synchronous, when it stays synchronous but its
            // destination changed, or when it turns asynchronous; an asynchronous logger whose
            // destination changes needs nothing new because it reaches the destination through its
            // queue.
            if (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous() 
                    || hasDestChanged) {
                
                // The new logger takes the queue's destination after any change made above.
                if (!loggerConfig.isAsynchronous()) {
                    // a synchronous logger writes directly to the
                    // destination of its queue
                    newLogger.setDestination(savedQueueConfig.getDestination());
                    recreateLogger = true;
                } else {
                    // If logger was saved on main destination, and now
                    // it changes to queue 
                    if (loggerConfig.isAsynchronous() != savedLoggerConfig.isAsynchronous()) {
                       // Going from synchronous to asynchronous rebuilds the logger without a
                       // destination, dropping its direct link.
                       recreateLogger = true;
                    }
                }
            }

        // Locks on this instance, which the other synchronized methods also use, so config and
        // defaults writes do not interleave with theirs.
        synchronized (this) {
            if (recreateLogger) {
                // delete old logger and add new one
                config.deleteLogger(savedLoggerConfig);
                config.addLogger(newLogger);
                loggers.put(newLogger.getName(), newLogger);
                hasChanges = true;
            }
            
            if (hasChanges) {
                saveAuditingConfig();
            }
            
            boolean saveDefaults = false;
            AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
            // With no stored default, one is built from the request and is saved only if a check
            // below finds a difference.
            if (isAuditConfig == null) {
                isAuditConfig = new AuditLoggerConfigExt(loggerConfig);
            }
            
            if (isAuditConfig != null && isAuditConfig.isEnabled() != loggerConfig.isEnabled()) {
               
                isAuditConfig.setEnabled(loggerConfig.isEnabled());
                
                saveDefaults = true;
            }
            
            // The level changes only when the request gives one, AuditConfigRule says the logger
            // has levels, and the value differs from the stored one.
            if (loggerConfig.getLevel() != null 
                && AuditConfigRule.hasLevel(loggerName) 
                && !loggerConfig.getLevel().equals(isAuditConfig.getLevel())) {
                // we modify the level only if logger can have a level and the level 
                // has been changed.  
                
                isAuditConfig.setLevel(loggerConfig.getLevel());
                saveDefaults = true;
            }
            
            if (saveDefaults) {
                // The defaults store is updated and saved, and this counts as a change in the
                // result.
                configuratorToStoreDefaults.updateLogger(isAuditConfig);
                configuratorToStoreDefaults.save();
                hasChanges = true;
            }
            
            // The maps are rebuilt last, after all writes, so they include the new destination;
            // the loggers entry put above is replaced by the object read from the config.
            if (reinitialize) {
                initConfigInMemory();
            }
        }
        return hasChanges;
    }
    
    
    /**
     * Changes the flag only for a logger with a stored default and does not save; a logger without
     * one is left as it is.
     */
    private void enableLogger(String loggerName, boolean enable) throws IOException {
        AuditLoggerConfigExt isAuditConfig = configuratorToStoreDefaults.getLogger(loggerName);
        
        if (isAuditConfig != null && isAuditConfig.isEnabled() != enable) {
            isAuditConfig.setEnabled(enable);
        }
    }
    
    /**
     * The save step is optional, so several changes can be made before one save.
     */
    public void enableLogger(String loggerName, boolean enable, boolean save) throws IOException {
        enableLogger(loggerName, enable);
        if (save) {
            configuratorToStoreDefaults.save();
        }
    }
    
    /**
     * The first call constructs the instance; init() still has to be called separately before the
     * maps and config are usable.
     */
    public static AuditConfigurator instance() {
        if (auditConfigurator == null ) {
            auditConfigurator = new AuditConfigurator();
        }
        
        return auditConfigurator;
    }
    
    /**
     * Copies each argument into a new logger view, with waitTime becoming the backoff; nothing is
     * checked or stored.
     */
    public IAuditLoggerConfig 
       createAuditLoggerConfig(String loggerName, String queueName, 
                                                         boolean isDatabase, boolean isGuaranteed, int queueSize, 
                                                         int retries, long waitTime,
                                                         String level, boolean isAsynchronous, boolean isEnabled, 
                                                         String defaultDBName, String defaultDBUri, 
                                                         String defaultFSName, String defaultFSUri) {
       AuditLoggerDefaultConfig auditLoggerConfig = new  AuditLoggerDefaultConfig(loggerName);
       
       auditLoggerConfig.setQueueName(queueName);
       auditLoggerConfig.setDestinationDatabase(isDatabase);
       auditLoggerConfig.setGuaranteed(isGuaranteed);
       auditLoggerConfig.setQueueSize(queueSize);
       auditLoggerConfig.setRetries(retries);
       auditLoggerConfig.setBackoff(waitTime);
       auditLoggerConfig.setLevel(level);
       auditLoggerConfig.setAsynchronous(isAsynchronous);
       auditLoggerConfig.setEnabled(isEnabled);
       auditLoggerConfig.setDBDestinationName(defaultDBName);
       auditLoggerConfig.setDBDestinationUri(defaultDBUri);
       auditLoggerConfig.setFSDestinationName(defaultFSName);
       auditLoggerConfig.setFSDestinationUri(defaultFSUri);
       
       return auditLoggerConfig;
    }
    
    /**
     * Writes the initial "AuditConfig.xml" when that file is missing and the defaults file when it
     * is missing. When the ISCoreAudit data source is available, database destinations and two
     * extra loggers are included and the loggers' queues point to database destinations; otherwise
     * every logger queue points to AuditFSDest. The obsolete system properties are removed at the
     * end of every call.
     */
    public void createAuditConfigFile(File file, File defaultsFile) throws IOException {
        
        // auditDbExists must be set here, before getDestinationName(String) is called below.
        if (AuditConfigRule.isDatabaseAvailable(ISCOREAUDIT_DSNAME)) {
            auditDbExists = true;
        } else {
            auditDbExists = false;
        }
        
        boolean createAuditConfig = false;
        boolean createAuditDefaults = false;
        
        // createNewFile leaves an empty file; the flag decides whether the XML below is written
        // into it.
        if (!file.exists()) {
            file.createNewFile();
            createAuditConfig = true;
        }
        
        if (!defaultsFile.exists()) {
            defaultsFile.createNewFile();
            createAuditDefaults = true;
        }
        
        Writer writer = null;
        
        List<AuditLoggerConfigExt> auditDefaults = new ArrayList<AuditLoggerConfigExt>();
        // When the config file already exists, the XML goes into a StringWriter and is discarded,
        // while the same statements still fill auditDefaults for the defaults file.
        if (createAuditConfig) {
            writer = new FileWriter(file);   
        } else {
            writer = new StringWriter();
        }
        
        PrintWriter pw = new PrintWriter(writer); 
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.println();
        pw.println("<auditingConfig>");
        pw.println();
        // The server id is the host and port, the same value setServerId compares with in init.
        pw.println("<server-id>"+AuditLogManager.getHostAndPort()+"</server-id>");
        pw.println();
        pw.println("  <logDestinations>");
        pw.println();
        pw.println("    <logDestination>");
        pw.println("      <name>FailedAuditLog</name>              <!-- required -->");
        // The failed-audit destination is the file URI of FailedAudit.log in the server log
        // directory.
        File f = new File(Server.getLogDir(),"FailedAudit.log");
        pw.println("      <uri>"+ f.toURI() +"</uri> ");
        pw.println("      <rollover frequency=\"daily\" threshold=\"0\"/>");
        pw.println("    </logDestination>");
        pw.println();
        pw.println("    <logDestination>");
        pw.println("   \t  <name>AuditFSDest</name>");
        // The dir: URI uses the absolute log path with backslashes turned to slashes, so
        // C:\srv\logs becomes dir:C:/srv/logs.
        pw.println("\t  <uri>"+"dir:"+Server.getLogDir().getAbsolutePath().replace('\\', '/')+"</uri>");
        pw.println("\t  <rollover frequency=\"daily\" threshold=\"0\"/>");
        pw.println("    </logDestination>");
        pw.println();
        if (auditDbExists) {
           // All four database destinations use the same ISCoreAudit data source URI and differ
           // only by name.
           pw.println("    <logDestination>");
           pw.println("   \t  <name>CoreAuditDBDest</name> ");
           pw.println("\t  <uri>"+ISCOREAUDIT_DSNAME+"</uri>");
           if (useTimeZone) {
              pw.println("\t  <tstimezone>GMT</tstimezone>");
           }
           pw.println("    </logDestination>");
           pw.println();
           pw.println("    <logDestination>");
           pw.println("   \t  <name>ServiceDBDest</name> ");
           pw.println("\t  <uri>"+ISCOREAUDIT_DSNAME+"</uri>");
           if (useTimeZone) {
               pw.println("\t  <tstimezone>GMT</tstimezone>");
           }
           pw.println("    </logDestination>");
           pw.println();
           pw.println("    <logDestination>");
           pw.println("   \t  <name>SessionDBDest</name> ");
           pw.println("\t  <uri>"+ISCOREAUDIT_DSNAME+"</uri>");
           if (useTimeZone) {
               pw.println("\t  <tstimezone>GMT</tstimezone>");
           }
           pw.println("    </logDestination>");
           pw.println();
           pw.println("    <logDestination>");
           pw.println("   \t  <name>ErrorDBDest</name> ");
           pw.println("\t  <uri>"+ISCOREAUDIT_DSNAME+"</uri>");
           if (useTimeZone) {
               pw.println("\t  <tstimezone>GMT</tstimezone>");
           }
           pw.println("    </logDestination>");
           pw.println();
        }
        pw.println("  </logDestinations> ");
        pw.println();
        pw.println("  <queues>");
        pw.println();
        // default-max-size is the value that queues with a stored size of 0 fall back to in
        // getAuditLogger and updateLogger.
        pw.println("    <default-max-size>100000</default-max-size>");
        pw.println("\t<read-timeout-millisecs>1000</read-timeout-millisecs>");
        pw.println();
        pw.println("  \t<queue>");
        pw.println("  \t  <name>GuaranteedRetryQueue</name>        <!-- required -->");
        pw.println("  \t  <type>guaranteed</type>");
        pw.println("    </queue>");
        pw.println();
        pw.println("  \t<queue>");
        pw.println("\t  <name>VolatileRetryQueue</name>         <!-- required -->");
        pw.println("  \t  <type>volatile</type>");
        pw.println("    </queue> ");
        pw.println();
       
        // now add the queues of the loggers
        pw.println("    <queue>");
        // Each logger queue is volatile, with 3 retries and 5000 ms backoff, and its destination
        // comes from getDestinationName(String).
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Service Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("Service Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        pw.println("    <queue>");
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("ServiceAssoc Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        pw.println("    <queue>");
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Error Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("Error Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        pw.println("    <queue>");
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Session Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("Session Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        pw.println("    <queue>");
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Security Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("Security Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        pw.println("    <queue>");
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("Guaranteed Delivery Inbound Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        
        pw.println("    <queue>");
        pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger")+"</name>");
        pw.println("       <type>volatile</type>");
        pw.println("       <destination>"+getDestinationName("Guaranteed Delivery Outbound Logger")+"</destination>");
        pw.println("       <num-retries>3</num-retries>");
        pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
        pw.println("    </queue>");
        pw.println();
        // Service Custom Field Logger and Document Logger get queues, loggers and defaults only
        // when the database is available.
        if (auditDbExists) {
          
          pw.println("    <queue>");
          pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Service Custom Field Logger")+"</name>");
          pw.println("       <type>volatile</type>");
          pw.println("       <destination>"+getDestinationName("Service Custom Field Logger")+"</destination>");
          pw.println("       <num-retries>3</num-retries>");
          pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
          pw.println("    </queue>");
          pw.println();
          pw.println("    <queue>");
          pw.println("       <name>"+AuditConfigRule.getDefaultQueueName("Document Logger")+"</name>");
          pw.println("       <type>volatile</type>");
          pw.println("       <destination>"+getDestinationName("Document Logger")+"</destination>");
          pw.println("       <num-retries>3</num-retries>");
          pw.println("       <backoff-millisecs>5000</backoff-millisecs>");
          pw.println("    </queue>");
          pw.println();
        }
        
        pw.println("  </queues>");
        pw.println();
        pw.println("  <loggers>");
        pw.println();
        // Logger entries give only the name, queue and validate flag, with no destination element.
        pw.println("\t<logger>");
        pw.println("\t\t<name>Service Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Service Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        
        // The enabled flag comes from the fallback map's enabler; the service loggers use the
        // constructor that also takes true and the current level. The file-system URI here is
        // "dir:./logs", not the absolute path written to the XML.
        AuditLoggerConfigExt auditConfig = new AuditLoggerConfigExt("Service Logger",
                                                                    (loggersToPropertyMap.get("Service Logger")).isEnabled(),
                                                                    true, AuditLevelProvider.getLevel(),
                                                                    "ServiceDBDest",ISCOREAUDIT_DSNAME,
                                                                    "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        pw.println("\t<logger>");
        pw.println("\t\t<name>ServiceAssoc Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("ServiceAssoc Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        
        auditConfig = new AuditLoggerConfigExt("ServiceAssoc Logger",
                                               (loggersToPropertyMap.get("ServiceAssoc Logger")).isEnabled(),
                                               true, AuditLevelProvider.getLevel(),
                                               "ServiceDBDest",ISCOREAUDIT_DSNAME,
                                               "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        
        
        pw.println("\t<logger>");
        pw.println("\t\t<name>Session Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Session Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        // Session, Error, Security and both guaranteed-delivery loggers use the constructor
        // without the true flag and level.
        auditConfig = new AuditLoggerConfigExt("Session Logger",
                                               (loggersToPropertyMap.get("Session Logger")).isEnabled(),
                                               "SessionDBDest",ISCOREAUDIT_DSNAME,
                                               "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        
        
        pw.println("\t<logger>");
        pw.println("\t\t<name>Error Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Error Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        auditConfig = new AuditLoggerConfigExt("Error Logger",
                                               (loggersToPropertyMap.get("Error Logger")).isEnabled(),
                                               "ErrorDBDest",ISCOREAUDIT_DSNAME,
                                               "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        
        pw.println("\t<logger>");
        pw.println("\t\t<name>Security Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Security Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        
        auditConfig = new AuditLoggerConfigExt("Security Logger",
                                               (loggersToPropertyMap.get("Security Logger")).isEnabled(),
                                               "CoreAuditDBDest",ISCOREAUDIT_DSNAME,
                                               "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        pw.println("\t<logger>");
        pw.println("\t\t<name>Guaranteed Delivery Inbound Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Inbound Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        
        auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Inbound Logger",
                                               (loggersToPropertyMap.get("Guaranteed Delivery Inbound Logger")).isEnabled(),
                                               "CoreAuditDBDest",ISCOREAUDIT_DSNAME,
                                               "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        
        pw.println("\t<logger>");
        pw.println("\t\t<name>Guaranteed Delivery Outbound Logger</name>\t");
        pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Guaranteed Delivery Outbound Logger")+"</queue>");
        pw.println("\t\t<validate>false</validate>");
        pw.println("\t</logger>");
        pw.println();
        
        
        auditConfig = new AuditLoggerConfigExt("Guaranteed Delivery Outbound Logger",
                                               (loggersToPropertyMap.get("Guaranteed Delivery Outbound Logger")).isEnabled(),
                                               "CoreAuditDBDest",ISCOREAUDIT_DSNAME,
                                               "AuditFSDest", "dir:./logs");
        auditDefaults.add(auditConfig);
        
        
        if (auditDbExists) {
           pw.println("\t<logger>");
           pw.println("\t\t<name>Service Custom Field Logger</name>\t");
           pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Service Custom Field Logger")+"</queue>");
           pw.println("\t\t<validate>false</validate>");
           pw.println("\t</logger>");
           pw.println();
           auditConfig = new AuditLoggerConfigExt("Service Custom Field Logger",
                                                  (loggersToPropertyMap.get("Service Custom Field Logger")).isEnabled(),
                                                  true, AuditLevelProvider.getLevel(),
                                                  "ServiceDBDest",ISCOREAUDIT_DSNAME,
                                                  "AuditFSDest", "dir:./logs");
           auditDefaults.add(auditConfig);
           
           pw.println("\t<logger>");
           pw.println("\t\t<name>Document Logger</name>\t");
           pw.println("\t\t<queue>"+AuditConfigRule.getDefaultQueueName("Document Logger")+"</queue>");
           pw.println("\t\t<validate>false</validate>");
           pw.println("\t</logger>");
           pw.println();
           // Document Logger's defaults have no file-system name or URI.
           auditConfig = new AuditLoggerConfigExt("Document Logger",
                                                  (loggersToPropertyMap.get("Document Logger")).isEnabled(),
                                                  "CoreAuditDBDest",ISCOREAUDIT_DSNAME,null, null);
           auditDefaults.add(auditConfig);
        }
        
        pw.println("  </loggers>");
        pw.println();
        pw.println("</auditingConfig>");
        pw.close();
        // Defaults are written only when the defaults file was missing; an existing defaults file
        // is left untouched even when the config file was just created.
        if (createAuditDefaults) {
            configuratorToStoreDefaults.addLogger(auditDefaults);
            configuratorToStoreDefaults.save(defaultsFile);
        }
        // Runs on every call, after all enablers have been consulted above.
        removeObsoleteProperties();
    }

    
    /**
     * Gives the destination name the generated config uses for a logger: with the database,
     * Service, ServiceAssoc and Service Custom Field loggers map to ServiceDBDest, Session to
     * SessionDBDest, Error to ErrorDBDest, and any other name to CoreAuditDBDest; without it,
     * every logger maps to AuditFSDest.
     */
    private String getDestinationName(String logger) {
       if (auditDbExists) {
          if ("Service Logger".equals(logger) || "ServiceAssoc Logger".equals(logger) 
                  || "Service Custom Field Logger".equals(logger)) {
              return "ServiceDBDest";
          } else if ("Session Logger".equals(logger)) { 
              return "SessionDBDest";
          } else if ("Error Logger".equals(logger)) {
              return "ErrorDBDest";
          } else {
              return "CoreAuditDBDest";
          }
       } else {
           return "AuditFSDest";
       }
    }

}
