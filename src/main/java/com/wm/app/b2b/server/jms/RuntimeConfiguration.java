package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.dispatcher.BrokerDetector;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The component in the server that handles the runtime acitivity such as starting the alias
 * resources  at startup, keeping them alive, refreshing them when the configuration changes,
 * and shutting the resources down at shutdown.
 * <p>
 * <p><b>Special Note:</b>  All of the update methods for this class <u>must</u> use synchronized
 * (_connectionAliases) to concurrency because there are several methods that loop over that
 * list.  This is both for the client calls and the package listener updates.</p>
 *
 */
public class RuntimeConfiguration {


    /*----------------------------------------------------------------------*
     * Member variables
     *----------------------------------------------------------------------*/

    /**
     * The list of connection aliases
     */
    private HashMap<String, ConnectionAlias> _connectionAliases;


    /**
     * Object lock for starting/stopping so we don't lose anything as it is updated.
     */
    private Object _readLock;


    /**
     * Class that knows how to bootstrap itself.
     */
    private ConfigurationIO _jmsConfig;


    /**
     * A thread dispatcher for connection start and monitors
     */
    private ScheduledExecutorService _scheduler;


    /**
     * Pointer to the current monitor thread.
     */
    private ScheduledFuture _monitorHandle;


    /**
     * Flag indicating whether we have ever been started on this server.
     */
    private boolean _started;


    /*----------------------------------------------------------------------*
     * Contstants
     *----------------------------------------------------------------------*/

    // Monitor modes
    private static final int MONITOR_MODE = 0;
    private static final int RETRY_MODE = 1;
    private static final int CANCEL_MODE = 9;


    // Intervals used by the monitor.  In seconds.
    private static final String RETRY_PERIOD_PROPERTY = "watt.server.jms.connection.retryPeriod";
    private static final int RETRY_PERIOD_DEFAULT = 20;
    private static final int RETRY_PERIOD = Config.getPositiveIntProperty(RETRY_PERIOD_DEFAULT, RETRY_PERIOD_PROPERTY);

    private static final String PING_PERIOD_PROPERTY = "watt.server.jms.connection.pingPeriod";
    private static final int PING_PERIOD_DEFAULT = 300;
    private static final int PING_PERIOD = Config.getPositiveIntProperty(PING_PERIOD_DEFAULT, PING_PERIOD_PROPERTY);

    private static final String MONITOR_PERIOD_PROPERTY = "watt.server.jms.connection.monitorPeriod";
    private static final int MONITOR_PERIOD_DEFAULT = 45;
    private static final int MONITOR_PERIOD = Config.getPositiveIntProperty(MONITOR_PERIOD_DEFAULT, MONITOR_PERIOD_PROPERTY);


    // Strings used to identifiy the default JMS Connection Aliases
    public static final String DEFAULT_CONNECTION_ALIAS = "DEFAULT_IS_JMS_CONNECTION";
    public static final String DEFAULT_CLIENT_ID = "DEFAULT_IS_JMS_CLIENT";
    public static final String DEFAULT_CLIENT_GROUP = "IS-JMS";
    public static final String DEFAULT_PE_CONNECTION_ALIAS = "PE_NONTRANSACTIONAL_ALIAS";
    public static final String DEFAULT_PE_CLIENT_ID = "DEFAULT_IS_JMS_PE_CLIENT";

    // Audit logging event type
    private static final String secEventType = "CONFIGURATION";
    private static final String SUCCESS = "SUCCESS";


    /*----------------------------------------------------------------------*/


    /**
     * Create an instance of this class for managing run time resources used by the JMS client/provider.
     */
    RuntimeConfiguration() {

        /* Instantiate the hash map */
        _connectionAliases = new HashMap<String, ConnectionAlias>();

        /* Instantiate the lock object */
        _readLock = new Object();

        /* Instantiate the configuration persistence class */
        _jmsConfig = new ConfigurationIO();

        /* Instantiate the thread scheduler */
        _scheduler = Executors.newSingleThreadScheduledExecutor();

        /* Load the stored configuration, or create the default aliases if there is none */
        if (_jmsConfig.isConfigured()) {
            // Each stored alias is added on its own, so one bad or duplicate entry is logged and
            // skipped without stopping the rest.
            ConnectionAlias[] aliases = _jmsConfig.loadJMSConfiguration();
            if (aliases != null) {
                for (int i = 0; i < aliases.length; i++) {
                    try {
                        addToCache(aliases[i]);
                    } catch (Exception ex) {
                        // Report and keep on going.
                        JournalLogger.logError(3, 134, ex);
                    }
                }

                // startup runs only when loading produced an array. The package listener below is
                // registered either way, so aliases that depend on a package start when that
                // package loads later.
                this.startup();
            }

            // Since there is already configuration, add a packagelistener to restart bad aliases if needed.
            PackageListener packageListener = new PackageListenerImpl();
            PackageManager.addPackageListener(packageListener);
        } else {
            JournalLogger.logDebug(10, 134);
            // On a first run with no stored configuration the defaults are created through
            // createConnectionAlias. That stores the file and calls startup once per alias.
            createDefaultConnectionAlias();
        }
    }


    /**
     * Create and start the new connection alias.  If the alias cannot be started it is stored anyway
     * so the administrator can correct the data.  If it cannot be stored an error is thrown.
     *
     * @param associationType Type of client.
     * @param data            The configuration parameters for the new alias.  See {@link ConnectionAlias#createConnectionAlias(int, IData)} for details.
     * @throws Exception if the alias parameters are bad or the alias name already exists or the file cannot be written to disk.
     */
    public void createConnectionAlias(int associationType, IData data) throws Exception {
        /* Create the enabled allias from the parameter data; which will validate it */
        ConnectionAlias newAlias = ConnectionAlias.createConnectionAlias(associationType, data);

        // Since we made it this far without an error.  The new client is good; so log that action.
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "266", SUCCESS, new Object[]{newAlias.getName()});
        }

        //below lock will prevent multiple client updates(create/update/enable/delete/etc) happening
        //simultaneously. Released when this method completes.
        synchronized (_connectionAliases) {
            /* Add the new alias to the list and save the file */
            addToCache(newAlias);
            // The whole sorted set is written to disk after every change, so the file always
            // mirrors the map while the lock is held.
            _jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());

            // Now that we changed the config, make sure all the connections are started
            startup();
        }

        // Lastly, if this is running we must refresh the WSDs...do that outside the concurrency lock
        if (Server.isRunning()) {
            // The WSD refresh runs outside the lock, so it does not block other alias updates.
            newAlias.refreshWSD();
        }
    }


    /**
     * Create a default connection alias if one hasn't been defined.
     */
    public void createDefaultConnectionAliasIfNone() {
        synchronized (_connectionAliases) {
            if (!_connectionAliases.containsKey(DEFAULT_CONNECTION_ALIAS)) {
                createDefaultConnectionAlias();
            }
        }
    }

    /**
     * Create default connection aliases using sensible default values.
     */
    private void createDefaultConnectionAlias() {

        /* get broker installation configuration */
        BrokerDetector _brokerDetector = BrokerDetector.getInstance();
        String host = _brokerDetector.getBrokerHost();
        String name = _brokerDetector.getBrokerName();
        // The defaults are created enabled only when a broker is configured. Otherwise they are
        // stored disabled for the administrator to complete.
        String enabled = String.valueOf(_brokerDetector.isBrokerConfigured()); //default to enabled if broker configured.


        // If the detector reports nothing, placeholder name and host values let the default
        // aliases pass validation and be stored.
        if (name == null) {
            name = "Broker #1";
        }

        if (host == null) {
            host = "YourProvider:6849";
        }

        /* create and install the Package Enablement alias */
        IData input1 = IDataFactory.create();
        IDataCursor ic1 = input1.getCursor();

        IDataUtil.put(ic1, "aliasName", DEFAULT_PE_CONNECTION_ALIAS);
        IDataUtil.put(ic1, "description", "system generated JMS connection alias");
        IDataUtil.put(ic1, "clientID", DEFAULT_PE_CLIENT_ID);
        IDataUtil.put(ic1, "transactionType", 0); // Non-transactional
        IDataUtil.put(ic1, "nwm_brokerHost", host);
        IDataUtil.put(ic1, "nwm_brokerName", name);
        IDataUtil.put(ic1, "nwm_clientGroup", DEFAULT_CLIENT_GROUP);
        IDataUtil.put(ic1, "enabled", enabled);
        IDataUtil.put(ic1, "systemGenerated", Boolean.toString(true));
        ic1.destroy();

        // Each default alias is created on its own, so a failure on the first one does not prevent
        // the second.
        try {
            createConnectionAlias(1, input1);
        } catch (Exception ex) {
            Server.logError(ex);  //log the error and continue
        }

        /* create and install the Default Is alias */
        IData input2 = IDataFactory.create();
        IDataCursor ic2 = input2.getCursor();

        IDataUtil.put(ic2, "aliasName", DEFAULT_CONNECTION_ALIAS);
        IDataUtil.put(ic2, "description", "system generated JMS connection alias");
        IDataUtil.put(ic2, "clientID", DEFAULT_CLIENT_ID);
        IDataUtil.put(ic2, "transactionType", 0); // Non-transactional
        IDataUtil.put(ic2, "nwm_brokerHost", host);
        IDataUtil.put(ic2, "nwm_brokerName", name);
        IDataUtil.put(ic2, "nwm_clientGroup", DEFAULT_CLIENT_GROUP);
        IDataUtil.put(ic2, "enabled", enabled);
        IDataUtil.put(ic2, "systemGenerated", Boolean.toString(true));
        ic2.destroy();

        try {
            createConnectionAlias(1, input2);
        } catch (Exception ex) {
            Server.logError(ex);  //log the error and continue
        }
    }


    /**
     * Update based on alias type.  The associationType cannot be changed.  If the alias associates
     * with a running service, then the calling client must restart or refresh (based on the change)
     * the service.
     *
     * @param associationType the association type of the existing alias.
     * @param aliasName       the name of the alias to update.
     * @param data            The new configuration parameters.  See {@link ConnectionAlias#setFromData(IData)} for details.
     * @throws Exception if a failure occurs during processing.
     */
    public void updateConnectionAlias(int associationType, String aliasName, IData data) throws Exception {

        // Null and empty names are both rejected before the lock is taken.
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias;

        synchronized (_connectionAliases) {
            alias = getConnectionAlias(aliasName);
            if (alias == null) {
                throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
            }
            // The association type is fixed once an alias is created. Only its other parameters
            // can change.
            if (alias.getAssociationType() != associationType) {
                throw new Exception("Changes to the associationType are not allowed.");
            }

            // Actually load the data
            alias.setFromData(data);
            // Write it out.
            _jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
        }

        // Log the security
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "268", SUCCESS, new Object[]{alias.getName()});
        }
    }

    /**
     * Enable a connection alias and start it.  If the start fails, the alias is disabled again and the
     * error is rethrown.  The configuration is stored in either case.
     *
     * @param aliasName the name of an existing alias.
     * @throws Exception if the alias does not exist, if the start fails, or if the file update fails.
     */
    public void enableConnectionAlias(String aliasName) throws Exception {

        /* Validate arguments */
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias = null;

        //below lock will prevent multiple client updates(create/update/enable/delete/etc) happening
        //simultaneously.  Released at end of this method when execution leaves the sync block.
        synchronized (_connectionAliases) {

            /* Get the connection alias */
            alias = getConnectionAlias(aliasName);
            if (alias == null) {
                throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
            }

            /* Set enable to true and start the client.  Invalidate lastError and failedAttempts on success. */
            alias.setEnabled(true);
            // The old error is cleared before the attempt, so after this call lastError reflects
            // only this start.
            alias.setLastError(null);

            try {
                /* Start the client */
                startConnectionAlias(alias);
            }

            /* If start connection fails, set error and disable the client. */
            catch (Exception ex) {
                // If the start fails, the alias is disabled again before the error is rethrown.
                // The finally block still stores this disabled state.
                alias.setEnabled(false);
                alias.setLastError(ex);

                String[] msg = {alias.getName(), ex.toString()};
                JournalLogger.logError(5, 134, msg);

                throw ex;
            } finally {
    
                /* Write the new file */
                _jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
            }

            // If enabling the first alias succeeds while no monitor exists, a monitor is started
            // so the alias is kept alive.
            if (_monitorHandle == null) {
                monitorConnectionAliases(MONITOR_MODE);
            }
        }

        // Log the security
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "269", SUCCESS, new Object[]{alias.getName()});
        }

    }


    /**
     * Delete a connection alias.  The alias is disabled, stopped, destroyed and removed from the list.
     *
     * @param aliasName the name of an existing alias.
     * @throws Exception if the alias does not exist, or if the file update fails.
     */
    public void deleteConnectionAlias(String aliasName) throws Exception {

        /* Validate arguments */
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        //prevent multiple client updates from happening simultaneously
        ConnectionAlias alias = null;

        synchronized (_connectionAliases) {
            /* Get the connection alias from the list by name */
            alias = _connectionAliases.get(aliasName);
            if (alias == null) {
                throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
            }

            /* Disable the alias, shutdown, and remove from the list */
            alias.setEnabled(false);
            alias.stopConnection();
            alias.destroy();

            // The removal is made under _readLock, like every other map change, so snapshot
            // readers stay consistent.
            synchronized (_readLock) {
                _connectionAliases.remove(aliasName);
            }
            // The WSDs are refreshed after removal, so they no longer see the deleted alias.
            alias.refreshWSD();

            /* Write the new file */
            _jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
        }

        // Log the security
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "267", SUCCESS, new Object[]{alias.getName()});
        }
    }


    /**
     * Stop the connection alias, and optionally disable the connection.
     *
     * @param aliasName the connection alias to update.
     * @param disable   set whether or not this connection is disabled upon startup.
     * @throws Exception on any failure.
     */
    public void stopConnectionAlias(String aliasName, boolean disable) throws Exception {

        /* Validate arguments */
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        ConnectionAlias alias = null;

        //prevent multiple client updates from happening simultaneously
        synchronized (_connectionAliases) {

            /* Get the connection alias */
            alias = getConnectionAlias(aliasName);

            if (alias == null) {
                throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
            }

            /* Set enabled */
            if (disable) {
                alias.setEnabled(false);
                _jmsConfig.storeJMSConfiguration(getSortedConnectionAliases());
            }

            // Stop the client
            alias.stopConnection();
        }

        // Log the security
        if (AuditLogManager.isSecurityLogEnabled()) {
            AuditLogManager.securityLog(secEventType, "270", SUCCESS, new Object[]{alias.getName()});
        }
    }


    /**
     * The method used by external internal code to get the list of aliases.
     *
     * @return the sorted list of all the alias names. If no aliases exist, the length will be zero.
     */
    public String[] getConnectionAliasList() {

        /* Get the list of alias names */
        String aliasList[];
        // The names are copied and sorted under the lock, so the caller gets a stable snapshot.
        // The array has zero length when there are no aliases.
        synchronized (_connectionAliases) {
            aliasList = new String[_connectionAliases.size()];
            _connectionAliases.keySet().toArray(aliasList);
            Arrays.sort(aliasList);
        }
        return aliasList;
    }

    /**
     * The method used by external internal code to fetch the raw ConnectionAlias object.
     *
     * @param aliasName the name of the alias to get
     * @return a reference to the ConnectionAlias cached object.
     * @throws JMSSubsystemException if the name is missing or no alias with that name exists.
     */
    public ConnectionAlias getConnectionAlias(String aliasName) throws JMSSubsystemException {

        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "aliasName");
        }

        /* Get the connection alias from the list by name */
        ConnectionAlias alias = _connectionAliases.get(aliasName);
        if (alias == null) {
            throw new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, aliasName);
        }

        return alias;
    }


    /**
     * Returns true if this client exists in the cache
     *
     * @param aliasName the name of the alias to look for
     * @return true if the alias exists, false otherwise or if the name is empty
     */
    public boolean doesConnectionAliasExist(String aliasName) {
        // Null or empty names report false instead of throwing, unlike getConnectionAlias.
        if (aliasName == null || aliasName.length() <= 0) {
            return false;
        } else {
            return (_connectionAliases.containsKey(aliasName));
        }
    }


    /**
     * The method used by external internal code to get the connection alias list.  The configuration
     * of each alias is placed in an array under the key "aliasDataList".
     *
     * @return an IData holding the alias configurations sorted by alias.  If no aliases exist, the array is empty.
     */
    public IData getAsData() {

        /* Create the return value */
        IData out = IDataFactory.create();
        IDataCursor ic = out.getCursor();


        // Need to save these here so they don't keep changing out from under us.
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        IData[] aliasDataAry = new IData[aliases.length];

        // Create IData populated with the cursor data
        for (int i = 0; i < aliases.length; i++) {
            // Each alias is asked for its data with the flag set to true.
            aliasDataAry[i] = aliases[i].getAsData(true);
        }

        IDataUtil.put(ic, "aliasDataList", aliasDataAry);
        ic.destroy();

        return out;
    }


    /**
     * The method used by external internal code to get the metadata for the connections.  The metadata
     * of each alias is placed in an array under the key "metaDataList".
     *
     * @return the IData object as described above.
     */
    public IData getConnectionMetaDataAsData() {

        /* Get the list of alias names */
        IData out = IDataFactory.create();
        IDataCursor ic = out.getCursor();

        // Need to save these here so they don't keep changing out from under us.
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        IData[] aliasDataAry = new IData[aliases.length];

        /* Create IData populated with the cursor data */
        for (int i = 0; i < aliases.length; i++) {
            aliasDataAry[i] = aliases[i].getConnectionMetaDataAsData();
        }

        IDataUtil.put(ic, "metaDataList", aliasDataAry);
        ic.destroy();

        return out;
    }


    /**
     * Start the connection aliases and the monitor process; retry mode if some aliases failed to connect.
     */
    private void startup() {
        /* Start everything we can, and start the monitor if we are successful */
        if (startConnectionAliases()) {
            monitorConnectionAliases(MONITOR_MODE);
        } else {
            monitorConnectionAliases(RETRY_MODE);
        }

        // The started message is logged only on the first startup. Later calls from updates only
        // reschedule the monitor.
        if (_started == false) {
            JournalLogger.logInfo(0, 134);
            _started = true;
        }
    }

    /**
     * Shutdown the connection aliases.
     */
    void shutdown() {
        /* Make sure the monitor is off */
        monitorConnectionAliases(CANCEL_MODE);

        synchronized (_connectionAliases) {
            /* Shutdown all of the connections */
            ConnectionAlias[] aliases = new ConnectionAlias[_connectionAliases.size()];
            _connectionAliases.values().toArray(aliases);
            for (int i = 0; i < aliases.length; i++) {
                // Every alias, enabled or not, is stopped and then shut down.
                aliases[i].stopConnection();
                aliases[i].shutdown();
            }
        }
    }


    /**
     * Start all of the client connections that we can.  Errors are passed up so the calling methods
     * can manage the retry loop.  The incrementing of the error count bypasses the more generic handling
     * to keep this log clean.  Also, the lastError is adjusted.
     *
     * @return true on complete sccess, otherwise false.
     */
    private boolean startConnectionAliases() {
        return startConnectionAliases(null);
    }


    /**
     * Start all of the connections associated with a specific package.
     *
     * @param classLoaderName the package name to use or null.
     * @return true if all aliases started, and false otherwise.
     */
    private boolean startConnectionAliases(String classLoaderName) {
        // Default return
        boolean isTotalSuccess = true;

        // Quit now if we are shutting down...very unlikely
        if (Server.isShuttingDown()) {
            return isTotalSuccess;
        }

        //below lock will prevent multiple client updates(create/update/enable/delete/etc) happening
        //simultaneously. Released when this method completes.
        synchronized (_connectionAliases) {

            /* Start each connection if it is enabled and not started  */
            ConnectionAlias[] aliases = getSortedConnectionAliases(classLoaderName);

            for (int i = 0; i < aliases.length; i++) {
                // Disabled aliases are skipped entirely. They never count against total success,
                // so they never force retry mode.
                if (aliases[i].isEnabled() == true) {
                    try {
                        startConnectionAlias(aliases[i]);
                    } catch (Exception ex) {
                        // The failure count decides the log level. The first failure is logged as
                        // an error. The second is logged once as "stopped trying" with the retry
                        // period. Later failures go only to the debug log, so a dead provider does
                        // not flood the error log every 20 seconds.
                        switch (aliases[i].getFailedAttempts(ex)) {
                            case 0: {
                                // Setting the retry count to 1 means that it was here that I found the problem
                                aliases[i].setFailedAttempts(1);
                                JournalLogger.logError(4, 134, new String[]{aliases[i].getName(), ex.toString()});
                                break;
                            }

                            case 1: {
                                // Setting the retry count to 2 means that this time we have "stopped trying"
                                aliases[i].setFailedAttempts(2);
                                JournalLogger.logError(94, 134, new String[]{aliases[i].getName(), String.valueOf(RETRY_PERIOD), ex.toString()});
                                break;
                            }

                            // Just insure any continuing messages go to the debug log
                            default: {
                                JournalLogger.logDebugPlus(5, 4, 134, new String[]{aliases[i].getName(), ex.toString()});
                                break;
                            }

                        }
                        isTotalSuccess = false;
                        // Save this
                        aliases[i].setLastError(ex);
                    }
                }
            }
        }
        return isTotalSuccess;
    }


    /**
     * Start the actual JMS client.  Any exceptions thrown up to the calling method.
     *
     * @param alias the alias configuration to use.
     * @throws Exception if the client cannot be connected.
     */
    private void startConnectionAlias(ConnectionAlias alias) throws Exception {
        /* Skip if already connected   */
        if (alias.isConnected() == true) {
            if (Server.isRunning()) {
                // refresh the connection status
                alias.checkUpdateStatus();
            }
            //done for this round
            return;
        }

        /* If the transaction type is XA make sure the WmART package is on */
        if (alias.getTransactionType() == ConnectionAlias.TRANSACTION_TYPE_XA || alias.isXAMultisend()) {
            if (!PackageManager.isEnabled("WmART")) {
                if (Server.isRunning()) {
                    // Disable it
                    alias.setEnabled(false);
                    throw new JMSSubsystemException(JMSBundle.CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, "WmART");
                }
                // skip for now
                JournalLogger.logDebugPlus(2, 82, 134, new String[]{alias.getName(), "WmART"});
                return;
            }
        }

        /* If there is a package dependency...make sure the package is enabled   */
        /* If it isn't  clean up what ever and push on  */
        ClassLoader savedClassLoader = null;
        // Aliases bound to INTEGRATION_SERVER use the server class loader. Any other name must be
        // an enabled package, and that package's loader becomes the thread context loader while
        // the connection starts.
        if (alias.getClassLoaderName().equals("INTEGRATION_SERVER") == false) {
            if (PackageManager.isEnabled(alias.getClassLoaderName()) == false) {
                if (Server.isRunning()) {
                    // Disable it
                    alias.setEnabled(false);
                    throw new JMSSubsystemException(JMSBundle.CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, alias.getClassLoaderName());
                }
                // skip for now
                JournalLogger.logDebugPlus(2, 82, 134, new String[]{alias.getName(), alias.getClassLoaderName()});
                return;
            } else {
                // Each alias could be provided by a different package so set the context classLoader
                savedClassLoader = Thread.currentThread().getContextClassLoader();
                ClassLoader classLoader = com.wm.app.b2b.server.ServerClassLoader.getPackageLoader(alias.getClassLoaderName());
                Thread.currentThread().setContextClassLoader(classLoader);
            }
        } else {
            savedClassLoader = Thread.currentThread().getContextClassLoader();
            ClassLoader classLoader = com.wm.app.b2b.server.ServerClassLoader.getCurrent();
            Thread.currentThread().setContextClassLoader(classLoader);
        }


        try {
            /* Actually start the client and clean up */
            alias.startConnection();
            // A successful start clears the error and the failure count, so the next failure is
            // again logged at error level.
            alias.setLastError(null);
            alias.setFailedAttempts(0);
            JournalLogger.logInfo(7, 134, alias.getName());
        } finally {
            // The caller's context class loader is always restored, even when startConnection
            // throws. Without this the scheduler thread would keep a package loader from one alias
            // into the next.
            if (savedClassLoader != null) {
                Thread.currentThread().setContextClassLoader(savedClassLoader);
            }
        }
    }


    /**
     * Call all enabled connections to ensure they each have a valid connection.
     *
     * @return true if all enabled clients are connected and alive, and false otherwise.
     */
    private boolean pingAllConnectionAliases() {

        // Returning true during shutdown means a ping never reports a failure then.
        if (Server.isShuttingDown()) {
            return true;
        }

        // Validate all connections
        ConnectionAlias[] aliases = getSortedConnectionAliases();
        boolean completeSuccess = true;
        for (int i = 0; i < aliases.length; i++) {
            if (aliases[i].isEnabled()) {
                // An enabled alias that is not connected counts as a failure without being pinged.
                // The result is not used by run(), which relies on startConnectionAliases to
                // reconnect.
                if (aliases[i].isConnected() == false) {
                    completeSuccess = false;
                } else {
                   if (aliases[i].keepAlive() == false) {
                       completeSuccess = false;
                   }
                }
            }
        }
        return completeSuccess;
    }


    /**
     * Return an array file packed with all of the connection aliases sorted.  If no elements exist, a zero length array is returned.
     *
     * @return the array of {@link ConnectionAlias} alias objects.
     */
    private ConnectionAlias[] getSortedConnectionAliases() {
        return getSortedConnectionAliases(null);
    }

    /**
     * Return an array file packed with all of the connection aliases sorted.  Optionally, you can specify
     * a classLoaderName to limit the aliases returned.
     *
     * @param classLoaderName the package name to filter on, or null for all names.
     * @return the array of {@link ConnectionAlias} alias objects.  For an empty list a zero length array is returned.
     */
    private ConnectionAlias[] getSortedConnectionAliases(String classLoaderName) {

        /* Pack the array in sorted order   */
        ConnectionAlias[] aliases = null;
        // Every read and write of the map goes through _readLock, so this snapshot never sees a
        // half-done put or remove. Callers get a sorted copy they can loop over without holding
        // any lock.
        synchronized (_readLock) {
            if (classLoaderName == null) {
                aliases = new ConnectionAlias[_connectionAliases.size()];
                _connectionAliases.values().toArray(aliases);
            } else {
                ArrayList<ConnectionAlias> tempAliases = new ArrayList<ConnectionAlias>();
                Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
                while (it.hasNext()) {
                    ConnectionAlias alias = it.next().getValue();
                    if (classLoaderName.equals(alias.getClassLoaderName())) {
                        tempAliases.add(alias);
                    }
                }
                if (!tempAliases.isEmpty()) {
                    aliases = new ConnectionAlias[tempAliases.size()];
                    tempAliases.toArray(aliases);
                }
            }

            // A filter that matches nothing, or an empty map, gives a zero-length array, never
            // null.
            if (aliases == null) {
                return new ConnectionAlias[0];
            }

            // Sort it.
            Arrays.sort(aliases);

            return aliases;
        }
    }


    /**
     * Add a new ConnectionAlias to the map.  If the client name exists, fail and throw an exception.
     *
     * @param newAlias is the client alias instance to add.
     * @throws Exception if the client name already exist in the list.
     */
    private void addToCache(ConnectionAlias newAlias) throws Exception {
        /* Insure the name doesn't already exist   */
        if (_connectionAliases.containsKey(newAlias.getName())) {
            throw new JMSSubsystemException(JMSBundle.CONNECTION_ALIAS_ALREADY_EXISTS, newAlias.getName());
        } else {
            JournalLogger.logDebugPlus(1, 13, 134, newAlias.getName());
        }

        newAlias.checkDependencies();

        // Write to the map
        synchronized (_readLock) {
            _connectionAliases.put(newAlias.getName(), newAlias);
        }
    }


    /**
     * Start a new monitor of the given type.  Passing a CANCEL_MODE will cancel the monitor and set it to null.
     *
     * @param mode the mode of this monitor...MONITOR_MODE, RETRY_MODE, or CANCEL_MODE
     */
    private synchronized void monitorConnectionAliases(int mode) {
        /* Clear out the old one */
        if (_monitorHandle != null) {
            // Any scheduled monitor is always cancelled before a new one is scheduled, so at most
            // one monitor is scheduled at a time. CANCEL_MODE stops here and leaves the handle
            // null.
            _monitorHandle.cancel(false); //false says do not interrupt any in progress threads
            _monitorHandle = null;
        }

        /* Schedule the new one */
        if (mode == MONITOR_MODE) {
            // Fixed delay, not fixed rate: the next run is timed from the end of the previous one,
            // so a slow connection attempt never stacks up runs. The first run waits one full
            // period, 45 seconds by default, before it fires.
            _monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), MONITOR_PERIOD, MONITOR_PERIOD, TimeUnit.SECONDS);
        } else if (mode == RETRY_MODE) {
            _monitorHandle = _scheduler.scheduleWithFixedDelay(new ConnectionAliasMonitor(mode), RETRY_PERIOD, RETRY_PERIOD, TimeUnit.SECONDS);
        }
    }

    /*----------------------------------------------------------------------*
     * Semi-public inner classes
     *----------------------------------------------------------------------*/


    /**
     * Implementation of the {@link Runnable} interface used to drive the monitoring process when it is
     * called by the thread scheduler.  This must be instantiated to report a mode.
     */
    class ConnectionAliasMonitor implements Runnable {

        /* Custom member variables... */
        private long _lastPing;
        private int _mode;

        /**
         * Build the monitor for the given mode.
         */
        ConnectionAliasMonitor(int mode) {
            super();
            _mode = mode;
        }


        /**
         * This is the thread run loop.  Call the correct methods based on the mode and force the next mode by changing the monitor.
         */
        public void run() {
            // The monitor does nothing until the server is running. It stays scheduled and tries
            // again each period.
            if (!Server.isRunning()) {
                // don't do anything if the server isn't running
                return;
            }

            //check if we need to ping connections
            long deadline = _lastPing + PING_PERIOD * 1000;
            // _lastPing starts at zero, so the first run of every new monitor pings at once. Each
            // mode switch builds a new monitor, so a switch also triggers a ping on its first run.
            // With the default of 300 seconds, a monitor running every 45 seconds pings on every
            // seventh run after the first.
            if (deadline <= System.currentTimeMillis()) {
                pingAllConnectionAliases();
                _lastPing = System.currentTimeMillis();
            }

            // For retry mode try to connect...if success switch to monitor mode
            if (_mode == MONITOR_MODE) {
                // A monitor that finds a failure replaces itself with a retry monitor. The run
                // that is under way goes on to the end, because cancel(false) in
                // monitorConnectionAliases does not interrupt it.
                if (startConnectionAliases() == false) {
                    monitorConnectionAliases(RETRY_MODE);
                }
            } else {
                // A retry monitor switches back to the slower monitor period only after a pass in
                // which every enabled alias started.
                if (startConnectionAliases() == true) {
                    monitorConnectionAliases(MONITOR_MODE);
                }
            }
        }
    }

    /**
     * Publicly visible listener for package events.
     */
    public class PackageListenerImpl implements PackageListener {

        public void preunload(String pkgName) throws Exception {
            // NOP
        }

        public void preload(String pkgName) throws Exception {
            // NOP
        }

        /**
         * When a package loads, only the aliases bound to it are restarted. A failure here does
         * not change the monitor mode.
         */
        public void postload(String pkgName) throws Exception {
            if (hasPackageDependency(pkgName)) {
                startConnectionAliases(pkgName);
            }
        }

        public void postunload(String pkgName) throws Exception {
            // NOP
        }
    }

    /**
     * Does this package have anything that depends on it.
     *
     * @param packageName the package name to check
     * @return true if an alias uses this package as its class loader
     */
    private boolean hasPackageDependency(String packageName) {
        // A null package name matches no alias.
        if (packageName == null) {
            return false;
        } else {
            synchronized (_connectionAliases) {
                Iterator<Map.Entry<String, ConnectionAlias>> it = _connectionAliases.entrySet().iterator();
                while (it.hasNext()) {
                    ConnectionAlias alias = it.next().getValue();
                    if (packageName.equals(alias.getClassLoaderName())) {
                        return true;
                    }
                }
                return false;
            }
        }
    }
}
