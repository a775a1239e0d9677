/*
 * Manages a JMS connection alias whose connection factory and destinations are found through a
 * named JNDI configuration, trying alternate JNDI property sets when the primary context cannot be
 * created. startConnection builds the InitialContext before the parent starts the connection.
 * setFromData and checkLastUpdate use the _areJNDIPropertiesNew flag to decide when refreshWSD
 * must run again. Depending on UpdateType, a changed factory is detected by timed fresh lookups
 * compared against the last used factory, or by a JNDI ObjectChangeListener. Both paths end in
 * updateConnection, which restarts the connection under a latch that isUpdating waits on.
 * Destination creation and listing bind or enumerate entries in the same context and cross-check
 * them against the connection handle.
 */
package com.wm.app.b2b.server.jms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClientInfo;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownClientIdException;

import com.talrero.jms.WmConnectionFactory;
import com.talrero.jms.WmQueue;
import com.talrero.jms.WmTopic;
import com.talrero.jms.impl.WmConnectionFactoryImpl;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.event.EventContext;
import javax.naming.event.NamingEvent;
import javax.naming.event.NamingExceptionEvent;
import javax.naming.event.ObjectChangeListener;

public class JNDIConnectionAlias extends ConnectionAlias {
    
    /**
     * IData keys read by setFromData and written back by getAsData.
     */
    private static final String JNDI_JNDI_ALIAS_NAME = "jndi_jndiAliasName";
    private static final String JNDI_CONNECTION_FACTORY_NAME = "jndi_connectionFactoryLookupName";
    private static final String JNDI_CONNECTION_FACTORY_UPDATE_TYPE = "jndi_connectionFactoryUpdateType";
    private static final String JNDI_UPDATE_POLLING_INTERVAL = "jndi_connectionFactoryPollingInterval";
    /**
     * A single shared configuration manager supplies the primary and failover JNDI properties for
     * every alias.
     */
    private static JNDIConfigurationManager _jndiConfig = JNDIConfigurationManager.getInstance();
    /**
     * Recreated on each startConnection and then reused for factory, destination and listing
     * lookups and for rebinds.
     */
    private InitialContext _jndiContext = null;
    /**
     * The root context returned by lookup(""), kept so stopConnection can remove the listener from
     * the same context it was added to.
     */
    private EventContext _jndiEventContext = null;
    /**
     * Wall-clock time of the last checkLastUpdate call, compared against the configuration
     * manager's update time for this JNDI alias.
     */
    private long _lastUpdateTimestamp;
    /**
     * Selects how a change to the looked-up connection factory is detected: not at all, by timed
     * re-lookup, or by JNDI event notification.
     */
    public enum UpdateType {
	NONE, CLIENT_POLL, JNDI_POLL, NOTIFICATION;
	/**
	 * Case-insensitive mapping, for example "client_poll" gives CLIENT_POLL; null or an
	 * unrecognised value gives NONE.
	 */
	public static UpdateType toType(String value) {
		if(value != null) {
			try {
				// valueOf throws for an unknown name, and the empty catch lets that case fall
				// through to NONE.
				return UpdateType.valueOf(value.toUpperCase());
			} catch(Exception ex) { }
		}
		return UpdateType.NONE;
	}
    }
    /**
     * Set when the alias or factory name, or the JNDI configuration, changed since the last check;
     * cleared at the point where refreshWSD is called.
     */
    private boolean _areJNDIPropertiesNew = false;
    
    private String _jndiAliasName;
    private String _connectionFactoryName;
    /**
     * Configured interval in minutes; 0 for modes that do not poll.
     */
    private int _updatePollingInterval;
    /**
     * Milliseconds between polls, derived from the minute setting or, for JNDI_POLL, from the
     * factory's cluster refresh interval.
     */
    private long _runtimePollingInterval;
    private UpdateType _updateType = UpdateType.NONE;
    private static final int DEFAULT_UPDATE_POLLING_INTERVAL = 60;
    /**
     * Baseline factory recorded by checkForPolicy and compared against fresh lookups; while it is
     * null, pollForUpdate does nothing.
     */
    private WmConnectionFactoryImpl _lastUsedConnectionFactory = null;
    /**
     * Time of the last poll attempt. It starts at 0, so the first poll is due as soon as a
     * baseline factory exists.
     */
    private long _lastCheckForUpdate;
    private JNDIEventListener _jndiEventListener = new JNDIEventListener();
    /**
     * True only while a naming listener is registered; cleared by unregistering, by a naming error
     * event, or before re-registering in startConnection.
     */
    private boolean _isJndiEventListenerActive;
    private boolean _isUpdating = false;
    /**
     * Reset when updateConnection begins and posted when it ends, so isUpdating can wait for a
     * restart in progress.
     */
    private LatchedSemaphore _updateLatch = new LatchedSemaphore();
    /**
     * Delay in milliseconds passed to stopConnectionWithDelay during an update.
     */
    private static int _restartTime = 500;
    /**
     * Longest time in milliseconds isUpdating waits for an update to finish.
     */
    private static int _blockingTime = 1000;
    static {
	// Configured values above 10000 fall back to the defaults; for example a restart delay of
	// 20000 becomes 500, while 3000 is kept.
	int restartTime = Config.getPositiveIntProperty(500, "watt.server.jms.connection.update.restartDelay");
	int blockingTime = Config.getPositiveIntProperty(1000, "watt.server.jms.connection.update.blockingTime");
	if(restartTime > 10000) {
	    _restartTime = 500;
	} else {
	    _restartTime = restartTime;
	}
	if(blockingTime > 10000) {
	    _blockingTime = 1000;
	} else {
	    _blockingTime = blockingTime;
	}
    }

    /**
     * Constructor with metadata.
     */
    protected JNDIConnectionAlias(IData data) throws Exception {
        super(data);
        // Runs this class's setFromData after the parent constructor, so the JNDI alias, factory
        // name and update settings are read and validated at creation.
        setFromData(data);
    }
    
    /**
     * Open the connection factory associated with this alias.
     */
    protected synchronized void startConnection() throws Exception {
        // check to see if this resource has been updated recently
        checkLastUpdate();
	// The finally block clears the new-properties flag and calls refreshWSD even when context
	// creation or the parent start fails.
	try {
            // Get the initial context
            _jndiContext = initJNDIContext();
            // Start the connection
            super.startConnection();
            // Only NOTIFICATION mode registers a listener. The active flag is cleared first so
            // registerJndiEventListener does not skip registration because of an earlier one.
            if(!_updateType.equals(UpdateType.NONE) && _updateType.equals(UpdateType.NOTIFICATION)) {
		_isJndiEventListenerActive = false;
        	registerJndiEventListener();
            }
	} finally {
	    // after we restart, we can turn the new properties flag off
	    if(_areJNDIPropertiesNew) {
		_areJNDIPropertiesNew = false;
		refreshWSD();
	    }
	}
    }
    
    /**
     * Marks properties as new when the manager reports a later update than this alias last saw;
     * for example, last seen 1000 and reported 1500 sets the flag. Once set, the flag stays until
     * a caller clears it, while the timestamp advances on every call.
     */
    private void checkLastUpdate() {
	if(!_areJNDIPropertiesNew) {
	    long lastJNDIUpdateTimestamp = JNDIConfigurationManager.getInstance()
		.getLastUpdateTimestamp(getJNDIAliasName());
	    if(lastJNDIUpdateTimestamp > _lastUpdateTimestamp) {
		_areJNDIPropertiesNew = true;
	    }
	}
	_lastUpdateTimestamp = System.currentTimeMillis();
    }
    
    /**
     * Tries the primary properties first. On failure it tries each failover set in array order and
     * returns the first context that opens. If there are no failover sets, or all of them fail,
     * the primary error is rethrown.
     */
    private InitialContext initJNDIContext() throws JMSSubsystemException {
	// get the JNDI properties
	try {
	    Properties jndiProperties = _jndiConfig.getJNDIConfiguration(_jndiAliasName);
	    return initJNDIContext(jndiProperties);
        } catch(JMSSubsystemException e) {
            // fail over if available
            Properties[] jndiFailoverProperties = _jndiConfig.getJNDIConfigurationForFailover(_jndiAliasName);
            if (jndiFailoverProperties != null) {
                JournalLogger.logError(110, 134, e);
                for(int i = 0; i < jndiFailoverProperties.length; i++) {
                    try {
                        String url = jndiFailoverProperties[i].getProperty("java.naming.provider.url");
                        JournalLogger.logInfo(112, 134, url);
                        return initJNDIContext(jndiFailoverProperties[i]);
                    } catch (JMSSubsystemException subE) {
                        JournalLogger.logError(111, 134, subE);
                    }
                }
            }
            // Failover failures are only logged; the caller sees the error from the primary
            // configuration.
            throw e;
        }
    }

    /**
     * Null properties mean the alias has no configuration and raise
     * UNABLE_TO_LOAD_JNDI_PROPERTIES. Any Throwable from context creation is wrapped as
     * UNABLE_TO_RETRIEVE_CONTEXT. The context class loader is swapped to the server loader only
     * around the constructor and restored even on failure.
     */
    private InitialContext initJNDIContext(Properties jndiProperties) throws JMSSubsystemException {
    	// if that doesn't exist, throw an exception
    	if(jndiProperties == null) {
    	    throw new JMSSubsystemException(
    		JMSBundle.UNABLE_TO_LOAD_JNDI_PROPERTIES, _jndiAliasName);
    	}
    	// Use the server class loader as context class loader while creating the context.
    	Thread thread = Thread.currentThread();
    	ClassLoader save = thread.getContextClassLoader();
    	thread.setContextClassLoader(ServerClassLoader.getCurrent());
    	try {
    	    // Get the initial context
            return new InitialContext(jndiProperties);
    	} catch (Throwable ex) {
    	    throw new JMSSubsystemException(
    			JMSBundle.UNABLE_TO_RETRIEVE_CONTEXT, ex.toString());
        } finally {
            // Set the context class loader back
            thread.setContextClassLoader(save);
        }
    }

    /**
     * Close the connection factory associated with this alias.
     */
    synchronized void stopConnection() {
        // The naming listener is removed before the parent closes the connection, so objectChanged
        // no longer triggers updateConnection for this context.
        if (_updateType.equals(UpdateType.NOTIFICATION)) {
            unregisterJndiEventListener();
        }   
        super.stopConnection();
    }
    /**
     * Set object attributes from a map.
     *
     * @param data IData containing updated alias attributes
     */
    protected void setFromData(IData data) throws JMSSubsystemException {
        // Values are read and the update mode is applied before the required names are validated,
        // so a missing name throws after _updateType has already changed.
        IDataCursor cr = data.getCursor();
        String jndiAliasName = IDataUtil.getString(cr, JNDI_JNDI_ALIAS_NAME);
        String connectionFactoryName = IDataUtil.getString(cr, JNDI_CONNECTION_FACTORY_NAME);
	_updateType = UpdateType.toType(IDataUtil.getString(cr, JNDI_CONNECTION_FACTORY_UPDATE_TYPE));
	if(_updateType.equals(UpdateType.CLIENT_POLL)) {
	    // Update polling is enabled
	    _updatePollingInterval = IDataUtil.getInt(cr, JNDI_UPDATE_POLLING_INTERVAL, DEFAULT_UPDATE_POLLING_INTERVAL);
	    if(_updatePollingInterval < 1) _updatePollingInterval = DEFAULT_UPDATE_POLLING_INTERVAL;
	    // The product is computed in int arithmetic before widening to long, so it stays exact
	    // only up to 35791 minutes.
	    _runtimePollingInterval = _updatePollingInterval * 60 * 1000;
	
	} else if(_updateType.equals(UpdateType.JNDI_POLL)) {
	    // Update polling is enabled
	    _updatePollingInterval = DEFAULT_UPDATE_POLLING_INTERVAL;
	    // JNDI_POLL starts at 60 minutes (3600000 ms); checkForPolicy later replaces this with a
	    // value based on the cluster refresh interval.
	    _runtimePollingInterval = _updatePollingInterval * 60 * 1000;
	
	} else {
	    // For NONE and NOTIFICATION, _runtimePollingInterval keeps whatever value it last had, 0
	    // if it was never set.
	    _updatePollingInterval = 0;
	}
	cr.destroy();
        
        if(jndiAliasName == null || jndiAliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, JNDI_JNDI_ALIAS_NAME);
        }
        if(connectionFactoryName == null || connectionFactoryName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, JNDI_CONNECTION_FACTORY_NAME);
        }
        
	// call the parent implementation of setFromData so internal data is updated with appropriate data
	super.setFromData(data);
        
	// check if we've been updated
	if(_jndiAliasName != null &&
	   _connectionFactoryName != null &&
	   (!_jndiAliasName.equals(jndiAliasName) ||
	    !_connectionFactoryName.equals(connectionFactoryName)
	)) {
	    // the JNDI alias or connection factory name has changed.
	    _areJNDIPropertiesNew = true;
	}
	
	// Save the Alias and connection factory names
        _jndiAliasName = jndiAliasName;
        _connectionFactoryName = connectionFactoryName;
        
        // although super.setFromData may have already updated the WSD, we want
        // it to happen again in the case that any JNDI Properties has changed
        checkLastUpdate();
        if(_areJNDIPropertiesNew) {
            _areJNDIPropertiesNew = false;
    	    refreshWSD();
        }
    }
    
    public IData getAsData(boolean includeRuntimeData) {
	// Adds the JNDI settings to the parent's data. associationType "0" matches getAssociationType.
	// Without a provider name, only providerName is written, as "(Not Connected)".
	IData data = super.getAsData(includeRuntimeData);
	if(data != null) {
	    IDataCursor cr = data.getCursor();
	    IDataUtil.put(cr, "associationType", String.valueOf(0));
	    IDataUtil.put(cr, JNDI_JNDI_ALIAS_NAME, _jndiAliasName);
	    IDataUtil.put(cr, JNDI_CONNECTION_FACTORY_NAME, _connectionFactoryName);
	    IDataUtil.put(cr, JNDI_CONNECTION_FACTORY_UPDATE_TYPE, _updateType.toString());
	    IDataUtil.put(cr, JNDI_UPDATE_POLLING_INTERVAL, _updatePollingInterval);
	    if(getProviderName() == null) {
		IDataUtil.put(cr, "providerName", "(Not Connected)");
	    } else {
		IDataUtil.put(cr, "providerName", getProviderName());
		IDataUtil.put(cr, "providerVersion", getProviderVersion());
		IDataUtil.put(cr, "providerMajorVersion", getProviderMajorVersion());
		IDataUtil.put(cr, "providerMinorVersion", getProviderMinorVersion());
	    }
	    cr.destroy();
	}
	return data;
    }
    
    
    public ConnectionFactory lookupConnectionFactory() throws Exception {
        // Uses the long-lived context and leaves the inherited cluster fields untouched.
        return lookupConnectionFactory(_jndiContext, false);
    }
    public ConnectionFactory lookupConnectionFactoryAndInitVars() throws Exception {
        // Same lookup, but copies the cluster policy results into the inherited fields.
        return lookupConnectionFactory(_jndiContext, true);
    }
    /**
     * Builds a separate context, with failover, so a poll sees current JNDI contents. It runs the
     * lookup under the server loader for "INTEGRATION_SERVER" and otherwise under the named
     * package loader. It then closes that context, ignoring errors, and restores the previous
     * loader.
     */
    private ConnectionFactory lookupConnectionFactoryFresh() throws Exception {
        ClassLoader savedClassLoader = Thread.currentThread().getContextClassLoader();
        ClassLoader classLoader = null;

        // Created before the try block: if this throws, the class loader has not been changed yet
        // and there is no context to close.
        InitialContext context = initJNDIContext();
        try {
            String classLoaderName = getClassLoaderName();
            if ("INTEGRATION_SERVER".equals(classLoaderName)) {
                classLoader = ServerClassLoader.getCurrent();
            } else {
                classLoader = ServerClassLoader.getPackageLoader(classLoaderName);
            }
            Thread.currentThread().setContextClassLoader(classLoader);
            return lookupConnectionFactory(context, false);
        } finally {
            try {
                context.close();
            } catch (Throwable t) {
            }

            if (savedClassLoader != null)
                Thread.currentThread().setContextClassLoader(savedClassLoader);
        }
    }
    /**
     * A null result or an object that is not a ConnectionFactory throws, and the message carries
     * "null" or the object's class name. A plain ConnectionFactory is returned without cluster
     * checks. For a WmConnectionFactory, cluster and composite-cluster factories set the cluster
     * flags and policy. Policy 4 sets isXAMultiSend, and policy 5 on a transactional alias throws.
     */
    private ConnectionFactory lookupConnectionFactory(InitialContext context, boolean initVars) throws Exception {
	ConnectionFactory factory = null;
	boolean isUsingClusterPolicy = false;
        boolean isXAMultiSend = false;
	boolean isClusterPolicyOverride = false;
	int clusterPolicy = 0; 
	Object found = context.lookup(_connectionFactoryName);
	if (found == null)
	    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_CONNECTION_FACTORY
		, new Object[] { _name, _connectionFactoryName, "null" });
	else if (found instanceof WmConnectionFactory) {
	    factory = (WmConnectionFactory)found; 
            try { 
        	if(((WmConnectionFactory)factory).isClusterFactory() || ((WmConnectionFactory)factory).isCompositeClusterFactory()) { 
        	    isUsingClusterPolicy = true;
        	    // A client library without this method leaves the override flag false instead of
        	    // failing the lookup.
        	    try { isClusterPolicyOverride = ((WmConnectionFactory)factory).getClusterPolicyOverride(); } catch(NoSuchMethodError e) {} 
        	    clusterPolicy = ((WmConnectionFactory)factory).getClusterPolicy();
        	    // Policy 4 marks XA multisend. Policy 5 cannot be combined with a transactional
        	    // alias (_transactionType != TRANSACTION_TYPE_NONE) and is rejected here.
        	    if(clusterPolicy == 4) {
        		isXAMultiSend = true;
        	    } else if(clusterPolicy == 5 && _transactionType != TRANSACTION_TYPE_NONE) {
        		throw new JMSSubsystemException(JMSBundle.CANNOT_USE_BEST_EFFORT_AND_TX);
        	    }
        	    // The debug entry is built only when that log level is enabled. Composite
        	    // factories log just the policy; other factories also log the cluster and the
        	    // multi-send count, or "NA" when the policy is not 4.
        	    if(JournalLogger.isLogEnabledDebugPlus(4, 107, 134)) {
        		if(((WmConnectionFactory)factory).isCompositeClusterFactory()) {
        		    JournalLogger.logDebugPlus(4, 108, 134, new String[] { String.valueOf(clusterPolicy) });
        		} else {
        		    String multisendCount = 
        			(clusterPolicy == 4)? 
        			String.valueOf(((WmConnectionFactory)factory).getMultiSendCount()) : "NA";
        		    JournalLogger.logDebugPlus(4, 107, 134 , new String[] {

                        String.valueOf(clusterPolicy)	
                            , ((WmConnectionFactory)factory).getBrokerCluster().toString() 
                            , multisendCount });
        		}

        	    }
        	} 
                if (isUsingClusterPolicy) {
                    clusterPolicy = ((WmConnectionFactory)factory).getClusterPolicy();
                    if(clusterPolicy == 4) {
                        isXAMultiSend = true;
                    } else if(clusterPolicy == 5 && _transactionType != TRANSACTION_TYPE_NONE) {
                        throw new JMSSubsystemException(JMSBundle.CANNOT_USE_BEST_EFFORT_AND_TX);
                    }
                }
            } catch (NoSuchMethodError e) {} 
	} else if(found instanceof ConnectionFactory) {
	    factory = (ConnectionFactory)found;
	} else {
	    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_CONNECTION_FACTORY
		, new Object[] { _name, _connectionFactoryName, found.getClass().getName() });
	} 
	
	// Only the initVars path changes alias state. Polling and client-info lookups pass false, so
	// they never change the active cluster settings.
	if (initVars) {
	    _isUsingClusterPolicy = isUsingClusterPolicy;
	    _isXAMultiSend = isXAMultiSend;
	    _isClusterPolicyOverride = isClusterPolicyOverride;
	    _clusterPolicy= clusterPolicy;
	}
	return factory;
    }
    /**
     * Tries the long-lived context first. On a NamingException it retries once with a fresh
     * context, which is always closed afterwards. If the retry fails, the first exception is
     * thrown. A result that is null or not a Destination raises UNABLE_TO_RETRIEVE_DESTINATION.
     */
    public Destination lookupDestination(String destinationName, int destinationType) throws Exception {
        Destination dest = null;
        Object found = null;
        try {
            found = _jndiContext.lookup(destinationName);
        } catch(NamingException ne) {
            InitialContext tempContext = null;
            try {
                tempContext = initJNDIContext();
                found = tempContext.lookup(destinationName);
            } catch(NamingException ne2) {
                // both context failed, throw the ORIGINAL error message but log the SECOND failure
                JournalLogger.logError(113, 134, new String[] {"destinationName", _name, ne2.toString()});
                throw ne;
            } catch (Throwable t) {
                // any other failure, so throw the first exception
                throw ne;
            } finally {
                if(tempContext!=null) {
                    try {
                        tempContext.close();
                    } catch(NamingException ne2) {
                        // don't care
                    }
                }
            }
        }
        if (found == null || !(found instanceof Destination)) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RETRIEVE_DESTINATION
                , new Object[] { _name, destinationName });
        }
        dest = (Destination)found;
        return dest;
    }
    /**
     * Closes the long-lived context and ignores naming errors; the next startConnection creates a
     * new one.
     */
    public void releasesContextResources() {
        try {
            // close the context to close underlying socket resources
            _jndiContext.close();
        } catch(NamingException ne) {
            // don't care
        }
    }
    public IData getConnectionMetaDataAsData() {
	// Unlike getAsData, the not-connected case here also sets providerVersion to "(Not
	// Connected)".
	IData data = super.getConnectionMetaDataAsData();
	IDataCursor ic = data.getCursor();
	if(getProviderName() == null)
	{
	    IDataUtil.put(ic, "providerName", "(Not Connected)");
	    IDataUtil.put(ic, "providerVersion", "(Not Connected)");
	} else {
	    IDataUtil.put(ic, "providerName", getProviderName());
	    IDataUtil.put(ic, "providerVersion", getProviderVersion());
	    IDataUtil.put(ic, "providerMajorVersion", getProviderMajorVersion());
	    IDataUtil.put(ic, "providerMinorVersion", getProviderMinorVersion());
	}
	return data;
    }
    
    public Properties getJNDIProperties() {
	// Reads the configuration afresh on every call; the result reflects the manager's current
	// entry for the alias name.
	return _jndiConfig.getJNDIConfiguration(_jndiAliasName);
    }
    public String getConnectionFactoryName() {
	return _connectionFactoryName;
    }
    public String getJNDIAliasName() {
	return _jndiAliasName;
    }
    protected int getAssociationType() {
	return 0;
    }
    public long getLastUpdateTimestamp() {
        return _lastUpdateTimestamp;
    }
    public boolean areJNDIPropertiesNew() {
	return _areJNDIPropertiesNew;
    }
    protected void checkDependencies() {
	// If the named JNDI configuration does not exist, the alias logs the missing dependency and
	// disables itself.
	if(!_jndiConfig.containsJNDIConfiguration(_jndiAliasName)) {
	    String[] msg = new String[] { _jndiAliasName, getName()};
	    JournalLogger.logError(6, 134, msg);
	    setEnabled(false);
	}
    }
    /**
     * Applies to any mode other than NONE. The factory must be a WmConnectionFactory, and it
     * becomes the polling baseline. Comparing it with itself only checks that
     * compareConnectionFactory exists; a NoSuchMethodError becomes
     * JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI.
     */
    protected void checkForPolicy(ConnectionFactory connectionFactory) throws JMSSubsystemException {
	if(!_updateType.equals(UpdateType.NONE)) {
	    if(!(connectionFactory instanceof WmConnectionFactory)) {
        	throw new JMSSubsystemException(JMSBundle.JNDI_MONITOR_MUST_USE_WM);
            }
	    
	    _lastUsedConnectionFactory = (WmConnectionFactoryImpl)connectionFactory;
            /**
             * <p>Make sure the native JMS API being used supports the JMS connector's
             * newer required functions.</p>
             */
	    try {
		_lastUsedConnectionFactory.compareConnectionFactory(_lastUsedConnectionFactory);
	    } catch(NoSuchMethodError e) {
		throw new JMSSubsystemException(JMSBundle.JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI);
	    }
	    
	    // poll as often as the native cluster refresh interval indicates, but at most once a minute.
	    if(_updateType.equals(UpdateType.JNDI_POLL)) {
		try {
		    // The refresh interval is in milliseconds and is raised to at least 60000; for example
		    // 30000 becomes 60000 and 120000 is kept. If the getter is missing or fails, 60000 is
		    // used and a warning is logged.
		    if(_lastUsedConnectionFactory.getClusterRefreshInterval() < 60000) {
			_runtimePollingInterval = 60000;
		    } else {
			_runtimePollingInterval = _lastUsedConnectionFactory.getClusterRefreshInterval();
		    }
		    JournalLogger.logDebug(104, 134, _name, String.valueOf(_runtimePollingInterval));
		} catch(NoSuchMethodError e) {
		    // either we don't have the getClusterRefreshInterval() method, or this provider does not implement it.
		    _runtimePollingInterval = 60000;
		    JournalLogger.logWarning(105, 134, new String[] {_name, String.valueOf(DEFAULT_UPDATE_POLLING_INTERVAL), "Feature not supported" });
		} catch (Throwable t) {
		    _runtimePollingInterval = 60000;
		    JournalLogger.logWarning(105, 134, new String[] {_name, String.valueOf(DEFAULT_UPDATE_POLLING_INTERVAL), t.toString() });
		}
	    }
	}
    }
    /**
     * NOTIFICATION mode re-registers a listener that is no longer active and logs registration
     * errors. The two polling modes run pollForUpdate. NONE does nothing.
     */
    protected void checkUpdateStatus() {
	if(_updateType.equals(UpdateType.NOTIFICATION)) {
	    if(!_isJndiEventListenerActive) {
		try {
		    reregisterJndiEventListener();
		} catch(Exception e) {
		    // log a notification that we are not listening for updates.
		    JournalLogger.logError(102, 134, e);
		}
	    }
	} else if(_updateType.equals(UpdateType.CLIENT_POLL) || _updateType.equals(UpdateType.JNDI_POLL)) {
	    pollForUpdate();
	}
    }
    /**
     * Returns early until a baseline factory exists and the interval has elapsed. For example,
     * with the last check at 0 and an interval of 3600000, the first call polls and the next waits
     * an hour. Failures are logged at debug level, and the timestamp advances anyway, so a failed
     * check waits a full interval.
     */
    private void pollForUpdate() {
	if(_lastUsedConnectionFactory == null) {
	    return;
	} else if(System.currentTimeMillis() >= (_lastCheckForUpdate + _runtimePollingInterval)) {
	    JournalLogger.logDebugPlus(4, 97, 134, _name, _connectionFactoryName);
	} else {
	    return;
	}
	ConnectionFactory latestConnectionFactory = null;
	try {
	    // time to get an updated connection factory and see if its changed.  If so
	    // stop the connection and recreate.
	    latestConnectionFactory = lookupConnectionFactoryFresh();
	    
	    // Make sure the new lookup is still a WMConnectionFactory!
	    if(!(latestConnectionFactory instanceof com.talrero.jms.impl.WmConnectionFactoryImpl)) {
		throw new JMSSubsystemException(JMSBundle.JNDI_MONITOR_MUST_USE_WM);
	    } else if(!((WmConnectionFactoryImpl)latestConnectionFactory).compareConnectionFactory(_lastUsedConnectionFactory)) {
		// if out of date, update the connection - no need to catch the exception since
		// updateConnection() will handle the exception for us.
		JournalLogger.logDebugPlus(4, 998 , 134 , "Last used CF = " + _lastUsedConnectionFactory.toString());
		JournalLogger.logDebugPlus(4, 998 , 134 , "Latest CF = " + ((com.talrero.jms.impl.WmConnectionFactoryImpl)latestConnectionFactory).toString());

		// compareConnectionFactory returning false means the bound factory differs from the
		// baseline, so the connection is restarted.
		updateConnection();
	    } 
	} catch(Throwable ex) {
	    // log a debug warning that we were not able to check for a connection factory.
	    JournalLogger.logDebug(98, 134, new String[] { _name, _connectionFactoryName, ex.toString()});
	}
	_lastCheckForUpdate = System.currentTimeMillis();
    }
    /**
     * Does nothing if a listener is already active. A root that is not an EventContext throws
     * JMSSubsystemException to the caller. A NamingException is only logged and leaves the flag
     * false, so checkUpdateStatus retries later.
     */
    private void registerJndiEventListener() throws JMSSubsystemException {
	if(!_isJndiEventListenerActive) {
	    // Not every service provider returns an EventContext for the root lookup,
	    // so check the type before registering the listener.
	    try {
		Object lookedUp = _jndiContext.lookup("");
		if(!(lookedUp instanceof EventContext)) {
		    throw new JMSSubsystemException(JMSBundle.JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED, lookedUp.getClass().getName());
		}
        	_jndiEventContext = (EventContext)lookedUp;
        	// OBJECT_SCOPE limits events to changes of the named factory binding itself.
        	_jndiEventContext.addNamingListener(_connectionFactoryName, EventContext.OBJECT_SCOPE, _jndiEventListener);
        	_isJndiEventListenerActive = true;
	    } catch(NamingException e) {
		// log the failure; the listener stays inactive
		JournalLogger.logError(102, 134, e);
		return;
	    }
	}
    }
    /**
     * In NOTIFICATION mode _runtimePollingInterval is never assigned here, so if it is 0 this poll
     * runs on every call once a baseline factory exists.
     */
    private void reregisterJndiEventListener() throws JMSSubsystemException {
	// We will do an out-of-band check for update just in case there has
	// been a change - then we'll register a new listener.
	pollForUpdate();
	registerJndiEventListener();
    }
    private void unregisterJndiEventListener() {
	try {
	    // The flag is cleared before removal, so even a failed removal leaves checkUpdateStatus
	    // free to register again.
	    _isJndiEventListenerActive = false;
	    if(_jndiEventContext != null) {
		_jndiEventContext.removeNamingListener(_jndiEventListener);
	    }
	} catch(NamingException e) {
	    JournalLogger.logError(102, 134, e);
	}
    }
    /**
     * Any change to the factory binding runs updateConnection inside the callback itself; a naming
     * error event only marks the listener inactive.
     */
    private class JNDIEventListener implements ObjectChangeListener {
	public void objectChanged(NamingEvent evt) {
	    updateConnection();
	}
	public void namingExceptionThrown(NamingExceptionEvent evt) {
	    JournalLogger.logError(103, 134, evt);
	    _isJndiEventListenerActive = false; // the listener is registered again on the next update check
	}
    }
    /**
     * Resets the latch and sets _isUpdating, stops the connection after _restartTime ms, then
     * starts it again. Start failures are logged and stored with setLastError instead of being
     * thrown. The finally block posts the latch and clears the flag, so threads waiting in
     * isUpdating are released.
     */
    private void updateConnection() {
	// we have a new connection factory, so stop the old connection, create a new one, and start it.
	JournalLogger.logDebug(99, 134, new String[] { _name, _connectionFactoryName });
	_updateLatch.semReset();

	_isUpdating = true;
	try {
	    stopConnectionWithDelay(_restartTime);
	    try {
	        startConnection();
	    } catch(Throwable ex) {
		// log that there has been a failure creating a new connection factory.
	        JournalLogger.logError(100, 134, new String[] { _name, _connectionFactoryName, ex.getMessage() });
		setLastError(ex);
	    }
	} finally {
	    _updateLatch.semPost();
	    _isUpdating = false;
	}
    }
    /**
     * Returns false when no update is running, when _blockingTime is not positive, or when the
     * wait is interrupted. Otherwise it waits up to _blockingTime ms and returns the latch's
     * signalled state after the wait.
     */
    protected boolean isUpdating() {
	if(_isUpdating) {
	    // There is an update occuring, but, to prevent deadlock and collisions from crashing the server,
	    // we will wait up to the blocking time for the updating to complete.
	    if(_blockingTime > 0) {
		try { 
		    _updateLatch.semWait(_blockingTime);
		    return _updateLatch.isSignaled();
		} catch(InterruptedException e) { 
		    return false; 
		}
	    }
	}
	return false;
    }
    
    /**
     * Returns false unless the provider name equals the literal below; only then does the parent
     * decide.
     */
    public boolean canCreateDestinations() throws JMSSubsystemException {
    	boolean result = true;
    	if(!"webMethods JMS Provider".equals(_providerName)) {
    	    result = false;
    	} else {
    	    // Provider name specified looks OK - check parent class.
    	    result = super.canCreateDestinations();
    	}
    	return result;
        }
        /**
         * Same provider-name gate as canCreateDestinations, applied to listing.
         */
        public boolean canListDestinations() throws JMSSubsystemException {
    	boolean result = true;
    	if(!"webMethods JMS Provider".equals(_providerName)) {
    	    result = false;
    	} else {
    	    // Provider name specified looks OK - check parent class.
    	    result = super.canListDestinations();
    	}
    	return result;
        }
        /**
         * Same provider-name gate, applied to unsubscribing.
         */
        public boolean canUnsubscribe() throws JMSSubsystemException {
    	boolean result = true;
    	if(!"webMethods JMS Provider".equals(_providerName)) {
    	    result = false;
    	} else {
    	    // Provider name specified looks OK - check parent class.
    	    result = super.canUnsubscribe();
    	}
    	return result;
        }
        /**
         * The parent first creates the queue on the provider, then it is bound under key,
         * replacing any existing binding. If binding fails, the provider queue is deleted so JNDI
         * and provider stay in step, and the naming error is wrapped.
         */
        public WmQueue createQueue(String key, String queueName, boolean sharedState,
    		boolean sharedStateOrdering, boolean priorityOrdering, boolean override) throws JMSSubsystemException {
    	if(!canCreateDestinations()) {
    	    throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_QUEUE, new String[]{queueName, _name});
    	}
    	WmQueue obj = null;
    	obj = super.createQueue(
    		    key, queueName, sharedState, sharedStateOrdering, priorityOrdering, override);
    	try
    	{
    	    _jndiContext.rebind(key, obj);
    	}
    	catch (NamingException e)
    	{
    	    _connectionHandle.deleteQueue(queueName);
    	    throw new JMSSubsystemException(e);
    	}
            
    	return obj;
        }
        /**
         * Same create-then-bind sequence as createQueue: an unbindable topic is deleted from the
         * provider before the error is thrown.
         */
        public WmTopic createTopic(String key, String topicName, boolean override) throws JMSSubsystemException {
    	if(!canCreateDestinations()) {
    	    throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_CREATE_TOPIC, new String[]{topicName, _name});
    	}
    	WmTopic obj = null;
    	obj = super.createTopic(key, topicName, override);
    	try
    	{
    	    _jndiContext.rebind(key, obj);
    	}
    	catch (NamingException e)
    	{
    	    _connectionHandle.deleteTopic(topicName);
    	    throw new JMSSubsystemException(e);
    	}
    	return obj;
        }
        /**
         * Looks up every name in the context root and keeps queue and topic names alongside their
         * JNDI keys in parallel lists. Row 0 of the handle's result holds queues and row 1 topics.
         * Returns the JNDI keys whose destinations also exist on the provider: null when neither
         * kind matches, otherwise two rows that may each be null. Any failure is wrapped.
         */
        public String[][] listDestinations() throws JMSSubsystemException {
    	if(!canListDestinations()) {
    	    throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
    	}
    	String[] queueNamesArr = null;
    	String[] topicNamesArr = null;
    	try {
    	    NamingEnumeration nameEnum = _jndiContext.list("");
    	    List<String> queueNames = null;
    	    List<String> queueKeys = null;
    	    List<String> topicNames = null;
    	    List<String> topicKeys = null;
    	    while(nameEnum.hasMore()) {
    		NameClassPair ncPair = (NameClassPair)nameEnum.next();
    		String keyName = ncPair.getName();
    		Object obj = _jndiContext.lookup(keyName);
    		if(obj instanceof WmQueue) {
    		    if(queueNames == null) {
    			queueNames = new ArrayList<String>();
    			queueKeys = new ArrayList<String>();
    		    }
    		    queueNames.add(((WmQueue)obj).getQueueName());
    		    queueKeys.add(keyName);
    		} else if(obj instanceof WmTopic) {
    		    if(topicNames == null) {
    			topicNames = new ArrayList<String>();
    			topicKeys = new ArrayList<String>();
    		    }
    		    topicNames.add(((WmTopic)obj).getTopicName());
    		    topicKeys.add(keyName);
    		}
    	    }
    	    
    	    String[][] destinations = _connectionHandle.listDestinations();
    	    String[] backEndQueues = destinations[0];
    	    String[] backEndTopics = destinations[1];
    	
            queueNamesArr =  getIntersection(
                backEndQueues, queueNames, queueKeys);
            topicNamesArr = getIntersection(
                backEndTopics, topicNames, topicKeys);

    	} catch(Exception e) {
    	    // throw a new exception and include the current one as a delegate
    	    throw new JMSSubsystemException(e);
    	}
    	String[][] returnval = null;
    	if(queueNamesArr != null || topicNamesArr != null) {
    	    returnval = new String[2][];
    	    returnval[0] = queueNamesArr;
    	    returnval[1] = topicNamesArr;
    	}
    	return returnval;
        }
        /**
         * Same root walk for queues only. Returns JNDI key to queue for queues that also exist on
         * the provider, or null when none match.
         */
        public Map<String, WmQueue> listQueues() throws JMSSubsystemException {
            if(!canListDestinations()) {
                throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
            }

            Map<String, WmQueue> returnQueues = null;
            try {
                NamingEnumeration nameEnum = _jndiContext.list("");
                List<WmQueue> queues = null;
                List<String> queueKeys = null;
                while(nameEnum.hasMore()) {
                    NameClassPair ncPair = (NameClassPair)nameEnum.next();
                    String keyName = ncPair.getName();
                    Object obj = _jndiContext.lookup(keyName);
                    if(obj instanceof WmQueue) {
                        if(queues == null) {
                            queues = new ArrayList();
                            queueKeys = new ArrayList();
                        }
                        queues.add((WmQueue)obj);
                        queueKeys.add(keyName);
                    }
                }
                
                WmQueue[] backEndQueues = _connectionHandle.listQueues();
                
                returnQueues = getIntersection(backEndQueues, queues, queueKeys);
                return returnQueues;
            } catch(Exception e) {
                // throw a new exception and include the current one as a delegate
                throw new JMSSubsystemException(e);
            }
        }
        /**
         * Same root walk for topics only, returning JNDI key to topic, or null when none match.
         */
        public Map<String, WmTopic> listTopics() throws JMSSubsystemException {
            if(!canListDestinations()) {
                throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
            }

            Map<String, WmTopic> returnTopics = null;
            try {
                NamingEnumeration nameEnum = _jndiContext.list("");
                List<WmTopic> topics = null;
                List<String> topicKeys = null;
                while(nameEnum.hasMore()) {
                    NameClassPair ncPair = (NameClassPair)nameEnum.next();
                    String keyName = ncPair.getName();
                    Object obj = _jndiContext.lookup(keyName);
                    if(obj instanceof WmTopic) {
                        if(topics == null) {
                            topics = new ArrayList();
                            topicKeys = new ArrayList();
                        }
                        topics.add((WmTopic)obj);
                        topicKeys.add(keyName);
                    }
                }
                
                WmTopic[] backEndTopics = _connectionHandle.listTopics();
                
                returnTopics = getIntersection(backEndTopics, topics, topicKeys);
                return returnTopics;
            } catch(Exception e) {
                // throw a new exception and include the current one as a delegate
                throw new JMSSubsystemException(e);
            }
        }
        
        /**
         * The argument is first treated as a JNDI key. If it is bound to a WmTopic, the topic's
         * own name is used; otherwise it is passed on unchanged. An unbound name raises a
         * NamingException, which is wrapped, so the pass-through applies only to names bound to
         * non-topic objects.
         */
        public String[] listDurableSubscribers(String topicName) throws JMSSubsystemException {
    	if(!canListDestinations()) {
    	    throw new JMSSubsystemException(JMSBundle.UNSUPPORTED_ACTION_LIST_DESTINATIONS, _name);
    	}
    	try {
    	    Object topicObj = _jndiContext.lookup(topicName);
    		if(topicObj instanceof WmTopic) {
    		    topicName = ((WmTopic)topicObj).getName();
    		}
    	} catch (NamingException e) {
    	    throw new JMSSubsystemException(e);
    	} catch (JMSException je) {
    	    throw new JMSSubsystemException(je);
    	}
    	
    	String[] durableSubscribers = _connectionHandle.listDurableSubscribers(topicName);
    	return durableSubscribers;
        }
    
    	
    	/**
    	 * For each provider name, scans the JNDI names in order and adds the key of the first
    	 * match only. Both lists must be the same length, since their iterators advance together.
    	 * Example: provider ["A","B"], JNDI names ["B","A","A"] with keys ["k1","k2","k3"] gives
    	 * ["k2","k1"]. Returns null when nothing matches.
    	 */
    	private String[] getIntersection(
        	String[] backEndExistingDestinations
                        , List<String> jndiExistingDestinations
                        , List<String> jndiKeys)
    	{
    	    List<String> destinations = null;
    	    if(backEndExistingDestinations != null && backEndExistingDestinations.length > 0) {
        	if(jndiExistingDestinations != null && jndiExistingDestinations.size() > 0) {
        	    for(String destinationPossibleOnJNDI : backEndExistingDestinations) {
        		Iterator<String> lstIter = jndiExistingDestinations.iterator();
        		Iterator<String> keysIter = jndiKeys.iterator();
        		while(lstIter.hasNext()) {
        		    String destOnJNDI = lstIter.next();
        		    String keyOnJNDI = keysIter.next();
        		    if(destOnJNDI.equals(destinationPossibleOnJNDI)) {
        			if(destinations == null) {
        			    destinations = new ArrayList<String>();
        			}
        			destinations.add(keyOnJNDI);
        			break;
        		    }
        		}
        	    }
        	}
    	    }
    	    // converting destinations to string array
    	    String[] returnDestinations = (destinations != null) ? 
        	destinations.toArray(new String[destinations.size()]) : null;
    	    return returnDestinations;
    	}
        /**
         * Matches provider queues to JNDI queues by getName and maps the first matching JNDI key
         * to the JNDI object. A JMSException from getName is wrapped. Returns null when nothing
         * matches.
         */
        private Map<String, WmQueue> getIntersection(
        	WmQueue[] backEndExistingQueues
                        , List<WmQueue> jndiExistingQueues
                        , List<String> jndiKeys) throws JMSSubsystemException {
            Map<String, WmQueue> returnQueues = null;
            if(backEndExistingQueues != null && backEndExistingQueues.length > 0) {
                if(jndiExistingQueues != null && jndiExistingQueues.size() > 0) {
            	    for(WmQueue queuePossibleOnJNDI : backEndExistingQueues) {
                        try {
                            Iterator<WmQueue> lstIter = jndiExistingQueues.iterator();
                            Iterator<String> keysIter = jndiKeys.iterator();
                            while(lstIter.hasNext()) {
                        	WmQueue queueOnJNDI = lstIter.next();
                        	String keyOnJNDI = keysIter.next();
                                if(queueOnJNDI.getName().equals(queuePossibleOnJNDI.getName())) {
                                    if(returnQueues == null) {
                                        returnQueues = new HashMap<String, WmQueue>();
                                    }
                                    returnQueues.put(keyOnJNDI, queueOnJNDI);
                                    break;
                                }
                            }
                        } catch (JMSException e) {
                            throw new JMSSubsystemException(e);
                        }
            	    }
                }
            }
            return returnQueues;
        }
        /**
         * Topic version of the queue intersection: it matches by getName, keeps the first JNDI key
         * per provider topic, and returns null when nothing matches.
         */
        private Map<String, WmTopic> getIntersection(
        	WmTopic[] backEndExistingTopics
                        , List<WmTopic> jndiExistingTopics
                        , List<String> jndiKeys) throws JMSSubsystemException {
            Map<String, WmTopic> returnTopics = null;
            if(backEndExistingTopics != null && backEndExistingTopics.length > 0) {
                if(jndiExistingTopics != null && jndiExistingTopics.size() > 0) {
                    for(WmTopic topicPossibleOnJNDI : backEndExistingTopics) {
                        try {
                            Iterator<WmTopic> lstIter = jndiExistingTopics.iterator();
                            Iterator<String> keysIter = jndiKeys.iterator();
                            while(lstIter.hasNext()) {
                        	WmTopic topicOnJNDI = lstIter.next();
                        	String keyOnJNDI = keysIter.next();
                        	if(topicOnJNDI.getName().equals(topicPossibleOnJNDI.getName())) {
                                    if(returnTopics == null) {
                                	returnTopics = new HashMap<String, WmTopic>();
                                    }
                                    returnTopics.put(keyOnJNDI, topicOnJNDI);
                                    break;
                                }
                            }
                        } catch (JMSException e) {
                            throw new JMSSubsystemException(e);
                        }
                    }
                }
            }
            return returnTopics;
        }
        
        /**
         * Returns null for an empty name, a failed lookup, a non-WmConnectionFactory, an unknown
         * client id, or any other error, which is logged at debug level. The client id joins the
         * connection's client ID and the name with "##", for example "c1" and "sub" give
         * "c1##sub". The admin client is destroyed in every case once created.
         */
        public BrokerClientInfo getSubscriberClientInfo(String name) {
            if(name == null || name.length() < 1) {
                return null;
            }
            
            ConnectionFactory cf = null;
            try {
                cf = lookupConnectionFactory();
            } catch(Exception ex) {
                cf = null;
            }
            if(cf == null || !(cf instanceof WmConnectionFactory)) { 
                return null;
            }
            
            BrokerAdminClient admin = null;
            BrokerClientInfo info = null;
            try {
                String brokerHost = ((WmConnectionFactory)cf).getBrokerHost();
                String brokerName = ((WmConnectionFactory)cf).getBrokerName();
                admin = new BrokerAdminClient(brokerHost, brokerName, generateUniqueID(), "admin", "IS-JMS##Admin", null);
                info = admin.getClientInfoById(_connectionHandle.connection.getClientID() + "##" + name);
                return info;
                
            } catch(BrokerUnknownClientIdException uce) { 
                return null; // client is not active, return null;
            } catch(Exception e) { 
                JournalLogger.logDebugPlus(2, 998, 134, e.toString());
            } finally { 
                if(admin != null) {
                    try { 
                        admin.destroy();
                    } catch(BrokerException ex) { 
                        JournalLogger.logError(999, 134, "Unable to close the admin client: "+ex); 
                    }
                }
            }
            return null;
        }
}
