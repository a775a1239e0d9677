package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.AuditRuntimeInfo;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageStore;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.UnknownServiceException;
import com.wm.app.b2b.server.dispatcher.JoinDBUtil;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.JNDIConnectionAlias;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.message.JMSMessage;
import com.wm.app.b2b.server.jms.message.MessageCoder;
import com.wm.app.b2b.server.jms.message.SimpleMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.b2b.server.resources.UnknownServiceExceptionBundle;
import com.wm.app.b2b.server.wss.JMSMessageConsumer;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.g11n.util.iContext;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.msg.IMessage;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import javax.jms.Message;

/**
 * A JMS trigger that consumes messages through one or more consumers and
 * invokes the matching services.
 */
public class JMSTrigger extends NSJMSTrigger {

	/** Enabled Trigger. */
	public static final int STATE_ENABLED = 0;
	/** Disabled Trigger. */
	public static final int STATE_DISABLED = 1;
	/** Suspended Trigger. */
	public static final int STATE_SUSPENDED_TEMP = 2;
	/**
	 * @see #stopTrigger(boolean)
	 */
	public static final int TRIGGER_STOP_EVENT = 0;
	/**
	 * @see #notifyThrottleChange()
	 */
	public static final int TRIGGER_THROTTLE_CHANGE_EVENT = 1;

	public static final String CONNECTION_ID = "_WMIS_CONNECTION_ID";

	// xml node markers
	private static final String KEY_TOTAL_THROTTLED_SESSIONS = "totalThrottledSessions";
	private static final String KEY_JMS_CONNECTION_ALIAS_TYPE = "aliasType";
	private static final String KEY_JMS_WSE_ALIAS = "wseAlias";

	private static final int MAX_CONNECTION_COUNT = 10;

	private Session serverSession;

	private Throwable lastError;

	private IData nodeData;

	// consumer threads
	private ArrayList<Consumer> consumerList = null;

	private Object consumerLock = new Object();

	private boolean consumersReady = false;

	private Object andJoinLock = new Object();

	private String wseAliasName;

	private Session session;

	private NSName tempResourceMonitoringSvcName = null;

	private static RuntimeConfiguration runtimeConfiguration;

	private static JMSTriggerConfiguration jmsTriggerConfig;

	private static final String STOP_REQUEST_TIMEOUT_PROPERTY = "watt.server.jms.trigger.stopRequestTimeout";

	private static final int STOP_REQUEST_TIMEOUT_DEFAULT = 3;

	private static final int STOP_REQUEST_TIMEOUT;

	private static final int TEST_CON_COUNT;

	// join state keys
	public static final String STATE = "state";
	public static final String TIMESTAMP = "timestamp";
	public static final String NAME = "name";
	public static final String TIMEOUT = "timeout";
	public static final String SERVERID = "serverid";
	public static final String VIRTUALDOCUMENT = "virtualdoc";

	// join states
	public static final int PENDING_STATE = 1;
	public static final int PROCESSING_STATE = 2;
	public static final int COMPLETE_STATE = 3;
	public static final int FINISH_STATE = 4;

	static {

		// When the package manager is offline both configurations stay null.
		if (!PackageManager.isOffline()) {
			runtimeConfiguration = JMSSubsystem.getInstance()
					.getRuntimeConfiguration();
			jmsTriggerConfig = JMSSubsystem.getInstance()
					.getJMSTriggerConfiguration();
		}

		// Positive int from the server property, defaulting to 3; passed to stopConsumer on normal
		// stops.
		STOP_REQUEST_TIMEOUT = Config.getPositiveIntProperty(
				STOP_REQUEST_TIMEOUT_DEFAULT, STOP_REQUEST_TIMEOUT_PROPERTY);

		TEST_CON_COUNT = Config.getPositiveIntProperty(1,
				"watt.server.jms.test.connectionCountOverride");
	}

	/**
	 * Creates a trigger from its IData description.
	 * 
	 */
	public JMSTrigger(IData data) {
		this(null, data);
	}

	/**
	 * Creates a trigger in the given namespace from its IData description.
	 * 
	 */
	public JMSTrigger(Namespace ns, IData data) {
		super(ns, data);
		init();
	}

	/**
	 * Initializes the JMSTrigger instance.
	 * 
	 */
	synchronized protected void init() {
		if (initialized) {
			return;
		}
		super.init();

		initialized = true;
	}

	/** gets the WSE alias value */
	protected String getWseAliasName() {
		return wseAliasName;
	}

	/** sets the WSE alias value */
	protected void setWseAliasName(String wseAliasName) {
		this.wseAliasName = wseAliasName;
	}

	/**
	 * checks if the consumer is started
	 * 
	 */
	public boolean isConsumerStarted() {
		// True only when every consumer is running. With consumersReady set and an empty list it
		// returns true.
		if (consumersReady && consumerList != null) {

			Iterator<Consumer> it = consumerList.iterator();
			while (it.hasNext()) {
				Consumer c = it.next();
				if (!c.isRunning()) {
					return false;
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * checks if the consumer is started or currently in the process of
	 * starting/starting by means of resume
	 * 
	 */
	public boolean isConsumerStartedOrStarting() {

		if (consumersReady && consumerList != null) {

			Iterator<Consumer> it = consumerList.iterator();
			while (it.hasNext()) {
				Consumer c = it.next();
				if (c.isStopped()) {
					return false;
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * checks if the consumer is suspended.
	 * 
	 */
	public boolean isConsumerSuspended() {
		if (consumersReady && consumerList != null) {

			Iterator<Consumer> it = consumerList.iterator();
			while (it.hasNext()) {
				Consumer c = it.next();
				if (!c.isSuspended()) {
					return false;
				}
			}
			return true;
		}
		return false;

	}

	/**
	 * Returns the total consumers current thread count
	 * 
	 */
	public int getConsumersCurrentThreadCount() {
		if (isConsumerStarted()) {
			// -1 means not started, or started with no consumers.
			if (consumerList.isEmpty())
				return -1;

			int count = 0;
			Iterator<Consumer> it = consumerList.iterator();
			while (it.hasNext()) {
				Consumer c = it.next();
				count += c.getCurrentThreadCount();
			}
			return count;
		}
		return -1;
	}

	/**
	 * Returns the state value for this trigger.
	 * 
	 * @return int
	 * 
	 * @see #STATE_ENABLED
	 * @see #STATE_DISABLED
	 * @see #STATE_SUSPENDED_TEMP
	 */
	public int getState() {
		if (!enabled)
			return STATE_DISABLED;
		// Disabled takes precedence. Suspended is reported only when every consumer is suspended.
		if (isConsumerSuspended())
			return STATE_SUSPENDED_TEMP;
		return STATE_ENABLED;
	}

	public NSName getResourceMonitoringSvcName() {
		// A temporary override set through overrideResourceMonitoringSvcName wins until reset.
		if (tempResourceMonitoringSvcName != null)
			return tempResourceMonitoringSvcName;

		return super.getResourceMonitoringSvcName();
	}

	public void overrideResourceMonitoringSvcName(NSName tempResourceMonitoringSvcName) {
		this.tempResourceMonitoringSvcName = tempResourceMonitoringSvcName;
	}

	public void resetResourceMonitoringSvcName() {
		this.tempResourceMonitoringSvcName = null;
	}
	/**
	 * Get last error.
	 * 
	 * @return Throwable thrown by system while trying to process the message.
	 */
	public Throwable getLastError() {
		return lastError;
	}

	/**
	 * Returns the server session, creating it on first use.
	 * 
	 * @return Session
	 */

	public synchronized Session getServerSession() {
		if (serverSession == null)
			serverSession = new Session(getName());
		return serverSession;
	}

	/**
	 * Returns the throttled sessions for one consumer of this trigger.
	 * 
	 * @return int
	 */
	public int getTotalThrottledThreads(int consumerIndex) {
		// Splits the trigger's thread budget across its connections. Consumer i gets the base
		// share plus one extra thread while i is below the remainder. For 7 threads over 3
		// connections, r = 1 and the base is 2, so consumer 0 gets 3 and consumers 1 and 2 get 2
		// each, 7 in all. When there are no more threads than connections, each consumer gets 1,
		// so the total can exceed the budget: 2 threads over 3 connections gives 3. An alias
		// lookup failure leaves the budget unsplit.
		int possibleThreads = getTotalThrottledThreads();
		ConnectionAlias alias = null;
		try {
			alias = runtimeConfiguration.getConnectionAlias(getAliasName());
		} catch (JMSSubsystemException e) {

		}
		// split the threads up over the connections
		if (alias != null && alias.getAllowNewConnectionPerTrigger()
				&& connectionCount > 1) {
			if (possibleThreads <= connectionCount)
				possibleThreads = 1;
			else {
				int r = possibleThreads % connectionCount;
				possibleThreads = (possibleThreads / connectionCount);
				if (consumerIndex + 1 <= r)
					++possibleThreads; // 0 based...
			}
		}
		return possibleThreads;
	}

	/**
	 * Returns the total throttled sessions for this trigger.
	 * 
	 * @return int
	 */
	public int getTotalThrottledThreads() {
		if (!isConcurrent)
			return 1;

		// A throttle strictly between 0 and 100 is a percentage of the configured maximum, rounded
		// to the nearest thread. For example, 10 threads at 25 gives round(2.5) = 3. Any other
		// throttle value leaves the maximum unchanged. The result is never below 1, and a
		// non-concurrent trigger always gets exactly 1.
		int total = getMaxConcurrentThreads();
		int throttle = jmsTriggerConfig.getProcessingThrottle();
		if (throttle > 0 && throttle < 100) {
			total = Math.round((float) total * (float) (throttle * .01));
		}
		if (total < 1)
			total = 1;

		return total;
	}

	/**
	 * Returns the name of this trigger.
	 * 
	 * @return String
	 */
	public String getName() {
		return getNSName().getFullName();
	}

	/**
	 * gets a service given the specified message.
	 * 
	 * @param message
	 *            com.wm.msg.IMessage
	 * @return NSName of Service.
	 */
	public NSName getService(IMessage message) {

		return getService(message, null);
	}

	private NSName getService(IMessage message, Locale locale) {
		Iterator<JMSRoutingRule> iter = routingRules.iterator();
		while (iter.hasNext()) {
			JMSRoutingRule rule = iter.next();
			if (rule.isSatisfied(message, locale))
				return rule.getServiceName();
		}
		return null;
	}

	/**
	 * Get session.
	 * 
	 * @return Session
	 */

	public synchronized Session getSession() {
		// Created once with the default locale context and reused for every later call.
		if (session == null) {
			session = new Session(getNSName().getFullName());

			iContext ic = iContext.getDefault();

			session.setIContext(ic);
		}
		return session;
	}

	/**
	 * Set last error.
	 * 
	 * @param lastError
	 *            the last error raised by this trigger.
	 */
	protected void setLastError(Throwable lastError) {
		this.lastError = lastError;
	}

	/**
	 * Registers this trigger.
	 * 
	 */
	public boolean register() {

		// the alias name is required
		if (aliasName != null && aliasName.length() > 0) {
			ConnectionAlias alias = null;
			// Consumers start only for an enabled trigger whose alias is already connected. A
			// start failure is logged and recorded but registration still proceeds; false comes
			// only from a missing alias name or a failed registration.
			if (enabled) {

				try {
					alias = runtimeConfiguration
							.getConnectionAlias(getAliasName());

					if (alias != null && alias.isConnected()) {
						startTrigger(alias, jmsTriggerConfig.getThreadPool());
					}

				} catch (Exception ex) {
					JournalLogger.logDebug(53, 134, getName(), ex);
					setLastError(ex);
				}

			}

			try {
				jmsTriggerConfig.registerTrigger(this);
			} catch (Exception ex) {
				JournalLogger.logError(64, 134, getName(), ex);
				return false;
			}

			return true;
		}

		return false;
	}

	/**
	 * Unregisters this trigger.
	 * 
	 */
	public boolean unregister() {

		if (aliasName != null && aliasName.length() > 0) {
			// Stop errors are ignored so unregistration still runs.
			if (enabled && isConsumerStartedOrStarting()) {
				try {
					stopTrigger(true);
				} catch (Exception ex) {
				}
			}

			try {
				jmsTriggerConfig.unregisterTrigger(this);
			} catch (Exception ex) {
				JournalLogger.logError(65, 134, getName(), ex);
				return false;
			}
			return true;
		}

		return false;
	}

	/**
	 * Enable Trigger.
	 * 
	 * @throws Exception
	 *             if trigger cannot be started.
	 */
	synchronized void enableTrigger() throws Exception {
		if (enabled && isConsumerStartedOrStarting())
			return;

		synchronized (nodeData) {
			// Enabled must be set before validate(), which returns immediately for a disabled
			// trigger. On failure it is cleared again and the first recorded error is kept.
			setEnabled(true);

			try {
				validate();
				ConnectionAlias alias = runtimeConfiguration
						.getConnectionAlias(getAliasName());
				if (alias.isConnected())
					startTrigger(alias, jmsTriggerConfig.getThreadPool());

			} catch (Exception ex) {
				setEnabled(false);
				if (getLastError() == null)
					setLastError(ex);
				throw ex;
			}
			// Update the trigger node
			if (!isEnabledOnDisk()) {
				setEnabledOnDisk(true);
				updateNode();
			}
		}
	}

	/**
	 * Disable the trigger.
	 *  
	 */
	void disableTrigger(boolean force) throws Exception {
		synchronized (nodeData) {
			enabled = false;
			stopTrigger(force);
			if (isEnabledOnDisk()) {
				setEnabledOnDisk(false);
				updateNode();
			}
		}
	}

	/**
	 * Start the trigger.
	 *  
	 */
	void startTrigger(ConnectionAlias alias, ControlledConsumerThreadPool threadPool)
			throws Exception {

		synchronized (consumerLock) {
			// A running or starting trigger is left as is. This check plus consumerLock keep two
			// starts from building two consumer lists.
			if (isConsumerStartedOrStarting()) {
				return;
			}
			JMSSubsystemException jmse = null;

			// Transacted aliases are rejected when they use a cluster policy.
			if (alias.isTransacted() && alias.isUsingClusterPolicy()) {
				jmse = new JMSSubsystemException(
						JMSBundle.WM_NO_TX_FOR_CLUSTER_POLICY);
				setLastError(jmse);
				throw jmse;
			}
			ClassLoader savedClassLoader = null;
			// Consumers for an alias with its own class loader are created under that package
			// loader. The caller's loader is restored in the finally block.
			if (!alias.getClassLoaderName().equals("INTEGRATION_SERVER")) {
				savedClassLoader = Thread.currentThread()
						.getContextClassLoader();
				ClassLoader classLoader = ServerClassLoader
						.getPackageLoader(alias.getClassLoaderName());
				Thread.currentThread().setContextClassLoader(classLoader);
			}

			try {
				consumerList = new ArrayList<Consumer>();
				// One consumer per connection, only for concurrent triggers, capped at
				// MAX_CONNECTION_COUNT. The test property overrides the count after the cap, so it
				// can exceed 10.
				int count = ((isConcurrent && connectionCount > 1)) ? connectionCount
						: 1;

				if (count > MAX_CONNECTION_COUNT)
					count = MAX_CONNECTION_COUNT;

				if (isConcurrent && TEST_CON_COUNT > 1) {
					count = TEST_CON_COUNT; // test override of the connection count
				}

				for (int i = 0; i < count; ++i) {
					try {
						Consumer c = ConsumerFactory.createConsumer(alias,
								this, CONNECTION_ID + i, threadPool);
						String threadID = threadPool.runTarget(c);
						c.setThreadID(threadID);

						consumerList.add(c);
					} catch (NullPointerException npe) {
						try {
							// Consumers already started in this attempt are stopped before the
							// failure is rethrown. Errors while stopping or reading pool state are
							// ignored so the report still goes out.
							if (!consumerList.isEmpty()) {
								Iterator<Consumer> it = consumerList
										.iterator();
								while (it.hasNext()) {
									Consumer c = it.next();
									c.stopConsumer(STOP_REQUEST_TIMEOUT_DEFAULT);
								}
							}
						} catch (Throwable t) {
						}
						String tpActive = "unknown";
						String tpSuspended = "unknown";
						String tpMin = "unknown";
						String tpMax = "unknown";
						try {
							tpActive = String.valueOf(threadPool.isActive());
							tpSuspended = String.valueOf(threadPool
									.isSuspended());
							tpMin = String.valueOf(threadPool.getMin());
							tpMax = String.valueOf(threadPool.getMax());
						} catch (Throwable t) {
						}
						String msg = "Unexpected error occurred while trigger attempted to start thread:\n"
								+ "Trigger name = "
								+ getName()
								+ "\n"
								+ "Server running = "
								+ Server.isRunning()
								+ "\n"
								+ "Server shutting down = "
								+ Server.isShuttingDown()
								+ "\n"
								+ "Threadpool active = "
								+ tpActive
								+ "\n"
								+ "Threadpool suspended = "
								+ tpSuspended
								+ "\n"
								+ "Threadpool min = "
								+ tpMin
								+ "\n"
								+ "Threadpool max = " + tpMax;
						System.out.println(msg);
						throw new Exception(npe);
					} catch (Exception ex) {
						if (!consumerList.isEmpty()) {
							Iterator<Consumer> it = consumerList.iterator();
							while (it.hasNext()) {
								Consumer c = it.next();
								c.stopConsumer(STOP_REQUEST_TIMEOUT_DEFAULT);
							}
						}
						throw ex;
					}
				}

				// consumersReady is set only after every consumer started. A failed start leaves
				// the status checks above returning false.
				consumersReady = true;
				setLastError(null);
				JournalLogger.logDebugPlus(1, 66, 134, getName());

			} catch (Exception ex) {
				setLastError(ex);
				throw ex;
			} catch (Throwable t) {
				setLastError(t);
				t.printStackTrace();
				Server.logError(t);
				throw new Exception("JMSTrigger.startTrigger: " + t);
			} finally {
				if (savedClassLoader != null) {
					Thread.currentThread().setContextClassLoader(
							savedClassLoader);
				}
			}
		}
	}

	/**
	 * Prepare the trigger for the broker stopping
	 */
	void prepareToStopTrigger() {
		synchronized (consumerLock) {
			Iterator<Consumer> it = consumerList.iterator();
			while (it.hasNext()) {
				Consumer c = it.next();

				// Suspended consumers stop polling but keep their place in the list, so they can
				// be resumed or stopped later.
				c.suspendConsumer(); // suspend the consumers so they stop polling
			}
		}
	}

	/**
	 * Stop the trigger. Note this method preserves the current enabled state of
	 * the trigger.
	 */

	void stopTrigger(boolean force) {
		// Stops every consumer but keeps the enabled flag. A forced stop uses the fixed default
		// timeout instead of the configured one. The alias is told this trigger's connection use
		// is closing.
		if (consumersReady && !consumerList.isEmpty()) {

			int timeout = STOP_REQUEST_TIMEOUT;
			if (force)
				timeout = STOP_REQUEST_TIMEOUT_DEFAULT;

			synchronized (consumerLock) {
				Iterator<Consumer> it = consumerList.iterator();
				while (it.hasNext()) {
					Consumer c = it.next();
					c.stopConsumer(timeout);
				}
				try {
					ConnectionAlias alias = runtimeConfiguration
							.getConnectionAlias(getAliasName());
					alias.notifyAssetClosing(getName());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				consumersReady = false;
			}

			JournalLogger.logDebugPlus(1, 67, 134, getName());
		}
	}

	/**
	 * Suspend the trigger by suspending underlying {@link Consumer}s.
	 *  
	 */
	void suspendTrigger() {
		if (consumersReady && !consumerList.isEmpty()) {
			synchronized (consumerLock) {
				Iterator<Consumer> it = consumerList.iterator();
				while (it.hasNext()) {
					Consumer c = it.next();
					c.suspendConsumer();
				}
			}
			JournalLogger.logDebug(68, 134, getName());
		}
	}

	/**
	 * Temporarily suspend the trigger.
	 * 
	 * acutally simply sets the lastError, and calls suspendTrigger()
	 */
	void suspendTrigger(Throwable t) {
		suspendTrigger();
		setLastError(t);
	}

	/**
	 * Resume the trigger by resuming the suspended underlying {@link Consumer}s.
	 * 
	 */
	void resumeTrigger() {
		if (consumersReady && !consumerList.isEmpty()) {
			int resumeCount = 0;
			synchronized (consumerLock) {
				Iterator<Consumer> it = consumerList.iterator();
				while (it.hasNext()) {
					Consumer c = it.next();

					if (c.isSuspended()) {
						// Only suspended consumers are resumed, and the resume is logged only if
						// at least one was.
						c.resumeConsumer();
						resumeCount += 1;
					}
				}
			}
			if (resumeCount > 0) {
				JournalLogger.logDebug(69, 134, getName());
			}
		}
	}

	/**
	 * Notify the trigger the throttle limits have changed so check throttle
	 * limits and update if needed
	 */
	void notifyThrottleChange() {
		synchronized (consumerLock) {
			if (isConsumerStarted()) {
				Iterator<Consumer> it = consumerList.iterator();
				while (it.hasNext()) {
					Consumer c = it.next();
					c.notifyThrottleChange();
				}
			}
		}
	}

	/**
	 * Returns this trigger as IData document.
	 * 
	 * @return data.
	 */
	public IData getAsData() {
		IData data = super.getAsData();
		IDataCursor dc = data.getCursor();

		// No "trigger" node means nothing to extend, and null is returned.
		if (!dc.first("trigger")) {
			return null;
		}
		IData localInfo = (IData) dc.getValue();
		dc.destroy();
		dc = localInfo.getCursor();
		if (wseAliasName != null && wseAliasName.length() > 0)
			dc.insertAfter(KEY_JMS_WSE_ALIAS, wseAliasName);

		int throttle = 0;
		// The throttled session count is reported only while consumers run, else 0.
		if (isConsumerStarted()) { // active
			throttle = getTotalThrottledThreads();
		}
		dc.insertAfter(KEY_TOTAL_THROTTLED_SESSIONS, throttle);

		ConnectionAlias alias = null;
		try {
			alias = runtimeConfiguration.getConnectionAlias(getAliasName());
		} catch (JMSSubsystemException jmse) {
			// alias does not exist
		}
		// A missing alias is reported as "native".
		if (alias != null && (alias instanceof JNDIConnectionAlias)) {
			dc.insertAfter(KEY_JMS_CONNECTION_ALIAS_TYPE, "jndi");
		} else {
			dc.insertAfter(KEY_JMS_CONNECTION_ALIAS_TYPE, "native");
		}

		dc.destroy();

		return data;
	}

	/**
	 * Set this trigger from an IData document.
	 * 
	 * @param data
	 *            that represents this trigger.
	 */
	public void setFromData(IData data) {
		super.setFromData(data);
		IDataCursor dc = data.getCursor();
		if (!dc.first("trigger")) {
			return;
		}

		IData localInfo = (IData) dc.getValue();
		dc.destroy();
		dc = localInfo.getCursor();
		wseAliasName = IDataUtil.getString(dc, KEY_JMS_WSE_ALIAS);
		dc.destroy();
		
		try {
			// The whole description is kept as a deep copy, so later enabled-flag updates write
			// this copy, not the caller's object. If copying fails, the previous nodeData stays in
			// place.
			nodeData = IDataUtil.deepClone(data);
		} catch (IOException ioe) {
			JournalLogger.logError(999, 134,
					"[JMSTrigger#setFromData] " + ioe);
		}

	}
	
	private boolean isEnabledOnDisk() {
		synchronized (nodeData) {
			IDataCursor dc = nodeData.getCursor();
			// A malformed stored node reads as disabled.
			if (!dc.first("trigger")) {
				JournalLogger
						.logError(
								999,
								134,
								"[JMSTrigger#isEnabledOnDisk] nodedata not formatted properly.");
				return false;
			}
			IData localInfo = (IData) dc.getValue();
			dc.destroy();
			dc = localInfo.getCursor();
			boolean activeValue = IDataUtil.getBoolean(dc, "enabled");
			dc.destroy();
			return activeValue;
		}
	}
	
	private void setEnabledOnDisk(boolean enabledValue) throws Exception {
		synchronized (nodeData) {
			IDataCursor dc = nodeData.getCursor();
			if (!dc.first("trigger")) {
				throw new JMSSubsystemException(
						JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] {
								getName(),
								"[JMSTrigger#setEnabledOnDisk] nodedata not formatted correctly." });
			}
			IData localInfo = (IData) dc.getValue();
			dc.destroy();
			dc = localInfo.getCursor();
			IDataUtil.put(dc, "enabled", enabledValue);
			dc.destroy();
		}
	}

	/**
	 * Update the underlying trigger node.
	 * 
	 */
	private void updateNode() {
		synchronized (nodeData) {
			// Triggers tied to a web service endpoint alias are stored through the endpoint
			// manager; others through their package's store.
			if (wseAliasName != null && wseAliasName.length() > 0) {
				WSEndpointManagerFacade.updateJMSEndpointInfo(wseAliasName, nodeData);
			} else {
				com.wm.app.b2b.server.Package pkg = PackageManager
						.getPackage(getPackage().getName());
				PackageStore pkgStore = pkg.getStore();
				pkgStore.updateDescription(getNSName(), nodeData);
			}
		}
	}

	/**
	 * Set the nodeData.
	 * 
	 * @param data
	 *            <code>IData</code> instance.
	 */
	public synchronized void setNodeData(IData data) {
		if (data != null) {
			nodeData = data;
		}
	}
	
	/**
	 * Update the node description.
	 * 
	 * @param data
	 *            the new trigger description.
	 */
	void updateTriggerData(IData data) {
		synchronized (nodeData) {
			// Unregister stops the consumers under the old settings before the new description is
			// applied, stored and registered.
			unregister();
			setFromData(data);
			updateNode();
			register();
		}
	}

	/**
	 * Get message coder.
	 * 
	 * @return com.wm.app.b2b.server.jms.message.MessageCoder
	 */
	public MessageCoder getMessageCoder() {

		// Type 0 uses the default coder, any other type the simple one. A new coder is made per
		// call.
		if (jmsTriggerType == 0) {
			return new DefaultMessageCoder();
		}
		return new SimpleMessageCoder();
	}

	/**
	 * Process message. The processMessage takes an array of JMS messages and
	 * determines how many invocation to use based on batchSize and join. If the
	 * trigger isn't using a JMS Bridge type trigger, it will use the JMS Trigger'
	 * service setup IData (JMSMessage, aggregate, XOR, etc).
	 * 
	 * @param messages
	 *            JMS messages
	 * @throws Exception
	 * @see #processSingleMessage(JMSMessage)
	 * @see #processSingleANDMessage(JMSMessage)
	 * @see #processSingleXORMessage(JMSMessage)
	 * @see #processBatchOfMessages(JMSMessage[])
	 */

	public void processMessage(JMSMessage[] messages) throws Exception {

		// Dispatch order: SOAP/JMS triggers first, then batches, then XOR (joinType 2), AND
		// (joinType 1). Every other join type, including 3, runs as a single message. Outside
		// batching only the first message is used.
		if (messages == null || messages.length < 1)
			return;

		if (getJmsTriggerType() == 1) {
			processSOAPMessage(messages);
		} else if (getBatchSize() > 1)
			processBatchOfMessages(messages);
		else if (joinType == 2)
			processSingleXORMessage(messages[0]);
		else if (joinType == 1)
			processSingleANDMessage(messages[0]);
		else
			processSingleMessage(messages[0]);
		return;
	}

	private void processSOAPMessage(JMSMessage[] jmsMessages) throws Exception {
		// SOAP/JMS triggers take one message at a time and need the raw JMS message.
		if (jmsMessages.length > 1)
			throw new JMSSubsystemException(
					JMSBundle.SOAPJMS_TRIGGER_FAILED_NO_BATCH, getName());

		Message message = jmsMessages[0].getMessage();

		if (message == null)
			throw new JMSSubsystemException(
					JMSBundle.SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE,
					getName());

		JMSMessageConsumer consumer = JMSMessageConsumer.getInstance();
		if (consumer == null)
			throw new JMSSubsystemException(
					JMSBundle.SOAPJMS_TRANSPORT_LISTENER_NOT_INIT, getName());

		consumer.processMessage(message, this);
	}

	// Process a message when join is not activated.
	private void processSingleMessage(JMSMessage message) throws Exception {
		NSName service = getService(message);
		if (service != null) {
			invokeService(service, createPipeline(message));
		} else {
			JournalLogger.logError(70, 134,
					getName(), message.getMsgID());
		}
	}

	// Process a batch of messages
	private void processBatchOfMessages(JMSMessage[] messages) throws Exception {

		// The whole batch goes to the service chosen by the first message.
		NSName service = getService(messages[0]);
		if (service != null) {
			invokeService(service, createPipeline(messages));
		} else {
			JournalLogger.logError(70, 134,
					getName());
		}
	}

	// Process a message when an AND join condition has been specified.
	private void processSingleANDMessage(JMSMessage message) throws Exception {
		boolean invokeSvc = false;
		boolean updatedoc = false;
		boolean updatestate = false;
		Values docs = null;
		Values state = null;
		int status = -1;
		String key = getTriggerStateKey(message);

		// AND join. State is kept per trigger and activation, with status 0 (freshly created,
		// unclaimed), then PENDING, PROCESSING, COMPLETE or FINISH. This lock only serializes
		// threads in this server. Across servers, the check of addTriggerState's isNew result plus
		// the re-read below decide who claimed a new state.
		synchronized (andJoinLock) {
			state = JoinDBUtil.getTriggerState(key);
			status = -1;
			if (state != null) {
				status = state.getInt("state");

				if (status == 0) {
					status = waitForStatusChange(key);
				}
			} else {
				state = createTriggerState();

				boolean isNew = JoinDBUtil.addTriggerState(key, null, state);

				// Another thread may have filled this value between last get
				// and the insert
				status = JoinDBUtil.getTriggerState(key).getInt("state");

				// Another thread inserted the row first and has not yet moved it off 0, so poll
				// until it does.
				if (status == 0 && isNew == false) {
					status = waitForStatusChange(key);
				}
			}

			// A new or finished activation starts a fresh PENDING join holding only this message's
			// document.
			if (status == 0 || status == FINISH_STATE) {
				state = createTriggerState();
				state.put("state", PENDING_STATE);
				state.put(message.getType(), message.getMsgID());
				state.put("virtualdoc", "");
				docs = new Values();
				docs.put(message.getType(), message.getValues());
				updatedoc = true;
				updatestate = true;
			} else if (status == PROCESSING_STATE) {
				String vdocid = state.getString("virtualdoc");
				// virtualdoc holds the id of the message that completed the join, so only a
				// redelivery of that same message can re-run the service here.
				if (vdocid != null && vdocid.equals(message.getMsgID())) {
					// trigger is active with the matching doc id
					docs = JoinDBUtil.getTriggerDoc(key);
					if (docs != null && lastDoc(docs) == 1) {
						invokeSvc = true;
					}
					JournalLogger.logDebug(3, 106, "AND", key);
				} else {
					JournalLogger.logDebug(6, 106,
							key, message.getType());
				}
			} else if (status == COMPLETE_STATE) {
				if (!isTriggerTimedOut(state)) {
					JournalLogger.logDebug(7, 106,
							key, message.getType());
				} else {
					// timed out
					String activationKey = message.getActivationID();
					String triggerName = getName();

					JournalLogger.logDebug(10, 106,
							new String[] { activationKey, triggerName });

					state = createTriggerState();
					state.put("state", PENDING_STATE);
					state.put(message.getType(), message.getMsgID());
					state.put("virtualdoc", "");
					docs = new Values();
					docs.put(message.getType(), message.getValues());

					// Delete the corrupt trigger document which will be
					// replaced with
					// the timed-out join document
					JoinDBUtil.deleteTriggerDoc(key);

					updatedoc = true;
					updatestate = true;
				}
			} else if (status == PENDING_STATE) {
				if (!isTriggerTimedOut(state)) {
					docs = JoinDBUtil.getTriggerDoc(key);

					boolean gotdoc = false;
					if (docs != null) {
						gotdoc = (docs.get(message.getType()) != null);
					}

					// lastDoc > 1 means other slots besides this message's are still empty, so
					// store it and keep waiting. A second message of a type already stored is
					// dropped.
					if (docs != null && lastDoc(docs) > 1) {
						if (gotdoc == false) {
							docs.put(message.getType(), message.getValues());
							state.put(message.getType(), message.getMsgID());
							updatedoc = true;
							updatestate = true;
						} else {
							// Duplicate doc type. Log that we are
							// discarding the message
							JournalLogger.logDebug(4, 106,
									message.getType(), key);
						}
					} else {
						// This message is the last one missing. It is not written to the stored
						// docs; createJoinPipeline takes it from the message itself. The state
						// moves to PROCESSING under this message id before the service runs.
						if (gotdoc == false) {
							// Wait up to two seconds for the trigger document
							if (docs == null) {

								// The stored docs may not be visible yet. Poll every 100 ms for up
								// to 2 s; after that the join runs with whatever was found.
								long currentTime = System.currentTimeMillis();
								long finalTime = currentTime + 2000L;
								while (currentTime < finalTime) {
									Thread.sleep(100L);
									docs = JoinDBUtil.getTriggerDoc(key);

									if (docs != null)
										break;

									currentTime = System.currentTimeMillis();
								}
							}
							state.put("virtualdoc", message.getMsgID());
							state.put("state", PROCESSING_STATE);
							invokeSvc = true;
						} else {
							// Duplicate doc type. Log that we are
							// discarding the message
							JournalLogger.logDebug(4, 106,
									message.getType(), key);
						}
					}
				} else {
					// timed out
					String activationKey = message.getActivationID();
					String triggerName = getName();

					JournalLogger.logDebug(10, 106,
							new String[] { activationKey, triggerName });

					state = createTriggerState();
					state.put("state", PENDING_STATE);
					state.put(message.getType(), message.getMsgID());
					state.put("virtualdoc", "");
					docs = new Values();
					docs.put(message.getType(), message.getValues());
					// Delete the corrupt trigger document which will be
					// replaced with
					// the timed-out join document
					JoinDBUtil.deleteTriggerDoc(key);
					updatedoc = true;
					updatestate = true;
				}
			}

			// An invocation always persists the state so other threads and servers see PROCESSING
			// before the service runs.
			if (invokeSvc || updatestate)
				JoinDBUtil.putTriggerState(key, message.getType(), state);

			if (updatedoc)
				JoinDBUtil.putTriggerDoc(key, message.getType(), docs);
		}

		// The service runs outside andJoinLock, so joins for different activations are not
		// serialized behind it. Afterwards the docs are removed and a fresh FINISH state lets the
		// activation start over.
		if (invokeSvc) {
			NSName service = getService(message);
			if (service == null) {
				JournalLogger.logError(70, 134,
						getName(), message.getMsgID());
			}

			if (service != null) {
				IData inputs = createJoinPipeline(docs, message);
				invokeService(service, inputs);
			}
			JoinDBUtil.deleteTriggerDoc(key);
			if (JoinDBUtil.triggerStateExists(key))
				setStateFinished(key);

		}
	}

	/**
	 * Polls every 100 ms for up to 3 s while the status is still 0. It returns 0 if nothing
	 * changed in time, which callers treat like a new join. An interrupt does not end the wait
	 * early.
	 */
	private int waitForStatusChange(String key) throws SQLException {
		int status = 0;
		long currentTime = System.currentTimeMillis();
		long finalTime = currentTime + 3000L;
		while (currentTime < finalTime) {
			try {
				Thread.sleep(100L);
			} catch (InterruptedException i) {
			}
			status = JoinDBUtil.getTriggerState(key).getInt("state");
			if (status != 0)
				break;

			currentTime = System.currentTimeMillis();
		}
		return status;
	}

	// Process a message when an XOR join condition has been specified.
	private void processSingleXORMessage(JMSMessage message) throws Exception {
		boolean invokeSvc = false;
		Values state = null;
		int status = -1;
		String key = getTriggerStateKey(message);

		// Create the state if it is not there yet
		try {
			state = JoinDBUtil.getTriggerState(key);
			if (state == null) {
				state = createTriggerState();
				JoinDBUtil.insertTriggerState(key, null, state);
			}
		} catch (Exception e) {
			throw e;
		}

		status = state.getInt("state");
		if (status == 0 || status == FINISH_STATE) {
			state = createTriggerState();
			state.put("state", PROCESSING_STATE);
			state.put("virtualdoc", message.getMsgID());
			invokeSvc = true;
		} else if (status == PROCESSING_STATE) {
			String vdocid = state.getString("virtualdoc");
			if (vdocid != null && vdocid.equals(message.getMsgID())) {
				// We are OK, trigger is active with the matching doc id
				// =>ignore the join check and let the svc be invoked
				JournalLogger.logDebug(3, 106,
						"XOR", key);
				invokeSvc = true;
			} else {
				// The trigger is active with a differnt instance of the doc id
				// We need to ignore this message
				JournalLogger.logDebug(8, 106,
						key, message.getType());
			}
		} else if (status == PENDING_STATE) {

			// The same doc may have timed out which would simply be
			// lazy-evaluated at this point
			// However, ignore any other partial docs which is taken care of if
			// we invoke the the trigger svc
			if (isTriggerTimedOut(state)) {
				String activationKey = message.getActivationID();
				String triggerName = getNSName().getFullName();
				JournalLogger.logDebug(10, 106,
						new String[] { activationKey, triggerName });

				state = createTriggerState();
				state.put("state", PROCESSING_STATE);
				// This will essentially ignore any other partial docs
				state.put(message.getType(), message.getMsgID());
				state.put("virtualdoc", message.getMsgID());

				JoinDBUtil.deleteTriggerDoc(key);

				invokeSvc = true;
			}

		} else if (status == COMPLETE_STATE) {
			if (!isTriggerTimedOut(state)) {
				JournalLogger.logDebug(5, 106,
						key, message.getType());
			} else {
				// timed out
				String activationKey = message.getActivationID();
				String triggerName = getNSName().getFullName();
				JournalLogger.logDebug(10, 106,
						new String[] { activationKey, triggerName });

				state = createTriggerState();
				state.put("state", PROCESSING_STATE);

				state.put(message.getType(), message.getMsgID());
				state.put("virtualdoc", message.getMsgID());
				// the timed-out document may still occupy the space
				JoinDBUtil.deleteTriggerDoc(key);

				invokeSvc = true;
			}
		}

		if (invokeSvc == true) {
			NSName service = getService(message);
			if (service == null) {
				JournalLogger.logError(70, 134,
						getName(), message.getMsgID());
			}
			// After the service returns, the state is re-read and marked COMPLETE; it stays
			// COMPLETE until it times out.
			JoinDBUtil.putTriggerState(key, message.getType(), state);
			if (service != null) {
				IData inputs = createPipeline(message);
				invokeService(service, inputs);
			}

			JoinDBUtil.deleteTriggerDoc(key);

			state = JoinDBUtil.getTriggerState(key);
			if (state != null) {
				state.put("state", COMPLETE_STATE);
				JoinDBUtil.putTriggerState(key, message.getType(), state);
			}
		}
	}

	// Determine if all the messages have arrived
	private int lastDoc(Values doc) throws Exception {
		// Counts destination slots ("JMS:0", "JMS:1", ...) still missing from the stored docs. For
		// 3 destinations with JMS:0 and JMS:2 present, it returns 1. A lookup that throws counts
		// as missing.
		ArrayList<JMSDestinationFilterPair> destinations = getDestinationFilterPairs();
		int remaining = destinations.size();
		for (int i = 0; i < destinations.size(); i++) {
			Object id = null;
			try {
				id = doc.get("JMS:" + i);
			} catch (Exception e) {
			}

			if (id != null) {
				remaining--;
			}
		}

		return remaining;
	}

	// Constructs the pipeline for arrays of messages
	private IData createPipeline(JMSMessage[] messages) {
		IData[] messageDataAry = new IData[messages.length];
		for (int i = 0; i < messages.length; i++) {
			messageDataAry[i] = messages[i].getIData();
		}
		IData inputs = IDataFactory.create();
		IDataCursor inputsCr = inputs.getCursor();
		inputsCr.insertAfter("JMSMessage", messageDataAry);

		inputsCr.destroy();

		return inputs;
	}

	// Construct the pipeline for join conditions
	private IData createJoinPipeline(Values docs, JMSMessage msg) {
		// The array is indexed by destination position, and slots never received stay null. Stored
		// docs are unwrapped from their "data" entry, while the current message's slot uses the
		// live message.
		int count = getDestinationFilterPairsCount();
		IData[] messageDataAry = new IData[count];
		for (int i = 0; i < count; i++) {
			if (msg.getType().equals("JMS:" + i)) {
				// Use the last message instead
				messageDataAry[i] = msg.getIData();
			} else {
				Values val = docs.getValues("JMS:" + i);
				if (val != null) {
					IData valData = val.getIData();
					IDataCursor valCur = valData.getCursor();
					IData data = IDataUtil.getIData(valCur, "data");
					valCur.destroy();
					messageDataAry[i] = data;
				}
			}
		}

		IData inputs = IDataFactory.create();
		IDataCursor inputsCr = inputs.getCursor();
		inputsCr.insertAfter("JMSMessage", messageDataAry);

		inputsCr.destroy();

		return inputs;
	}

	// Construct the pipeline for a single message
	private IData createPipeline(JMSMessage message) {
		return message.getIDataContainer();
	}

	private void setStateFinished(String key) throws Exception {
		Values state = createTriggerState();
		state.put("state", FINISH_STATE);
		JoinDBUtil.putTriggerState(key, null, state);
	}

	// just invoke the service
	private void invokeService(NSName svc, IData inputs) throws Exception {
		InvokeManager invokeManager = InvokeManager.getDefault();
		// An unknown service fails before invocation. The audit info ties the invocation to this
		// trigger.
		BaseService bsvc = Namespace.getService(svc);
		if (bsvc == null) {
			// throw an UnknownServiceException
			throw new UnknownServiceException(
					UnknownServiceExceptionBundle.class,
					UnknownServiceExceptionBundle.UNKNOWN_SERVICE, "", svc
							.toString());
		}
		if (invokeManager != null) {
			// audit info carries the trigger that invoked the service
			AuditRuntimeInfo art = AuditRuntimeInfo.createAuditRuntimeInfo(
					this, bsvc);
			invokeManager.invoke(svc, inputs, art);
		} else {
			throw new JMSSubsystemException(
					JMSBundle.JMS_TRIGGER_UNEXPECTED_ERROR, new String[] {
							getName(),
							"[JMSTrigger#invokeService] can't get a reference to the InvokeManager." });
		}
	}

	/**
	 * Creates a copy of this trigger from its IData description.
	 * 
	 * @return the copy, or <b>null</b> if it cannot be created.
	 */
	public Object deepClone() {

		JMSTrigger newTrigger = null;

		try {
			// Copies by a round trip through getAsData, so only state present in that document is
			// carried over; null when it cannot be built.
			IData data = this.getAsData();
			newTrigger = (JMSTrigger) PackageManager.createNode(
					(com.wm.app.b2b.server.Package) getPackage(), getNSName(),
					Values.use(data));
		} catch (Exception e) {
		}

		return newTrigger;
	}

	/**
	 * Destroy the Trigger properly.
	 */
	public void destroy() {

		// Message history is removed only when in-doubt detection resolves with history. Failures
		// are ignored so destroy never throws.
		if (getInDoubtDetection() && getResolveWithHistory()) {

			try {

				MessageHistoryJDBCHandler jdbcHandler = MessageHistoryJDBCHandler
						.getInstance(null);
				jdbcHandler.deleteUUID(getUniqueId(), null);
			} catch (Exception e) {
				// errors while removing the history are ignored
			}

		}

	}

	/**
	 * Set trigger properties from Value object.
	 * <p>
	 * 
	 * @param vals
	 *            <code>Values</code> instance.
	 */
	public void setValues(Values vals) {
		if (vals != null) {
			setFromData(vals.getIData());
		}
	}

	/**
	 * Compare another JMSTrigger instance with this JMSTrigger instance.
	 * <p>
	 * 
	 * @return <b>true</b> if <b>other</b> has the same NSName, <b>false</b>
	 *         otherwise.
	 * @param o
	 *            the <b>JMSTrigger</b> instance to compare.
	 */
	public boolean equals(Object o) {

		if (this == o)
			return true;

		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		JMSTrigger trigger = (JMSTrigger) o;

		// NSName instances are compared with ==, so two triggers are equal only when they share
		// the same NSName object. hashCode uses the full name.
		if (getNSName() == trigger.getNSName()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns unique hashCode for this instance.
	 * <p>
	 * 
	 * @return int.
	 */
	public int hashCode() {
		return getNSName().getFullName().hashCode();
	}

	/**
	 * Method nodeChanged.
	 * 
	 * @param oldName
	 * @param newName
	 * @return boolean
	 */
	public boolean nodeChanged(NSName oldName, NSName newName) {
		boolean changed = super.nodeChanged(oldName, newName);
		if (changed) {
			// rename it
			unregister();
			register();
		}
		return changed;
	}

	// join helper methods
	private String getTriggerStateKey(JMSMessage msg) throws Exception {
		// Join state is keyed by activation, so a message without one cannot take part in a join.
		// Example key: trigger "a.b:t" with activation "42" gives "a.b:t:42".
		if (msg.getActivationID() == null) {
			// throw a new exception
			JournalLogger.logDebug(9, 106,
					msg.getType());
			throw new CommException(DispatchExceptionBundle.class,
					DispatchExceptionBundle.JOIN_NULL_ACTIVATION, "", msg
							.getType());
		}

		return getName() + ":" + msg.getActivationID();
	}

	private Values createTriggerState() {
		Values state = new Values();
		state.put("state", 0);
		state.put("name", getName());
		state.put("timestamp", System.currentTimeMillis());
		state.put("timeout", getJoinTimeout());
		state.put("serverid", AuditLogManager.getAuditServerId());
		return state;
	}

	/**
	 * A timeout of -1 never expires. Otherwise the join expires once now >= timestamp + timeout,
	 * timestamp being in milliseconds. For example, timestamp 1000 with timeout 500 has expired
	 * from 1500 on.
	 */
	private boolean isTriggerTimedOut(Values state) {
		long to = state.getLong("timeout");
		if (to == -1)
			// never timeout
			return false;

		long stime = state.getLong("timestamp");

		long ttl = System.currentTimeMillis() - (stime + to);
		return (ttl >= 0);
	}

	public void validate() throws JMSSubsystemException {

		if (!enabled)
			return;

		if (jmsTriggerType == 1) {
			if (batchSize > 1)
				throw new JMSSubsystemException(
						JMSBundle.SOAPJMS_TRIGGER_NO_BATCH);
		} else if (getName().startsWith("wm.namespace.ws:"))
			throw new JMSSubsystemException(
					JMSBundle.WSE_TRIGGER_MUST_BE_SOAPJMS);

		if (aliasName == null || aliasName.length() < 1)
			throw new JMSSubsystemException(
					JMSBundle.MISSING_REQUIRED_TRIGGER_PARAMETER, "aliasName");

		// Acknowledge modes 1, 2 and 3 are accepted.
		if ((acknowledgeMode != 3)
				&& (acknowledgeMode != 1)
				&& (acknowledgeMode != 2))
			throw new JMSSubsystemException(
					JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {
							"acknowledgeMode",
							String.valueOf(acknowledgeMode) });

		if (batchSize < 0)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"batchSize", "0" });

		if (joinTimeout < -1)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"joinTimeout", "-1" });

		// Join types 1, 2 and 3 are accepted.
		if ((joinType != 1)
				&& (joinType != 3)
				&& (joinType != 2))
			throw new JMSSubsystemException(
					JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] { "joinType",
							String.valueOf(joinType) });

		if (maxConcurrentThreads < 1)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"maxConcurrentThreads", "1" });

		// Each connection needs at least one thread, so the maximum thread count may not be below
		// the connection count.
		if (connectionCount < 1 || connectionCount > MAX_CONNECTION_COUNT)
			throw new JMSSubsystemException(
					JMSBundle.INVALID_CONNECTION_COUNT, String.valueOf(MAX_CONNECTION_COUNT));
		else if (maxConcurrentThreads < connectionCount)
			throw new JMSSubsystemException(
					JMSBundle.MAX_THREADS_LT_CONNECTION_COUNT);

		if (deliveryMax < 0)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"deliveryMax", "0" });

		if (redeliveryDelay < 0)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"redeliveryDelay", "0" });

		if ((redeliveryFailureAction != 1)
				&& (redeliveryFailureAction != 0))
			throw new JMSSubsystemException(
					JMSBundle.INVALID_TRIGGER_PARAMETER, new String[] {
							"redeliveryFailureAction",
							String.valueOf(redeliveryFailureAction) });

		if (resolutionHistoryTTL < 0)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"resolutionHistoryTTL", "0" });

		if (resolverSvcName != null) {
			if (Namespace.getService(resolverSvcName) == null)
				throw new JMSSubsystemException(
						JMSBundle.INVALID_TRIGGER_SERVICE_NAME, new String[] {
								"resolverSvcName",
								resolverSvcName.toString() });
		}

		if (resolutionHistoryTTL < 0)
			throw new JMSSubsystemException(
					JMSBundle.TRIGGER_VALUE_CANNOT_BE_LT, new String[] {
							"resolutionHistoryTTL", "0" });
		// validate 'resourceMonitoringSvcName'
		if (resourceMonitoringSvcName != null) {
			if (Namespace.getService(resourceMonitoringSvcName) == null)
				throw new JMSSubsystemException(
						JMSBundle.INVALID_TRIGGER_SERVICE_NAME, new String[] {
								"resourceMonitoringSvcName",
								resourceMonitoringSvcName.toString() });
		}

		ConnectionAlias alias = runtimeConfiguration
				.getConnectionAlias(getAliasName());

		// Transacted aliases allow neither joins nor batches.
		if (alias.isTransacted()) {
			if (joinType == 2
					|| joinType == 1)
				throw new JMSSubsystemException(
						JMSBundle.TX_AND_JOIN_NOT_SUPPORTED);

			if (batchSize > 1)
				throw new JMSSubsystemException(
						JMSBundle.TX_AND_BATCH_NOT_SUPPORTED);
		}

		validateDestinations();

		// Bridge triggers don't use routing rules
		if (jmsTriggerType == 0)
			validateRoutingRules();
	}

	private void validateDestinations() throws JMSSubsystemException {

		ArrayList<String> destinationsWoFilters = new ArrayList<String>();

		if (destinationFilterPairs == null || destinationFilterPairs.size() < 1
				|| ((JMSDestinationFilterPair) destinationFilterPairs.get(0))
						.getDestinationName() == null
				|| ((JMSDestinationFilterPair) destinationFilterPairs.get(0))
						.getDestinationName().length() < 1) {
			throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION);
		}

		for (int i = 0; i < destinationFilterPairs.size(); i++) {

			String destinationName = ((JMSDestinationFilterPair) destinationFilterPairs
					.get(i)).getDestinationName();
			int destinationType = ((JMSDestinationFilterPair) destinationFilterPairs
					.get(i)).getDestinationType();
			String messageSelector = ((JMSDestinationFilterPair) destinationFilterPairs
					.get(i)).getMesageSelector();
			String durableSubName = ((JMSDestinationFilterPair) destinationFilterPairs
					.get(i)).getDurableSubscriberName();

			if (destinationName == null || destinationName.length() < 1)
				throw new JMSSubsystemException(JMSBundle.MISSING_DESTINATION_NAME);

			// At most one selector-less entry per destination name.
			if (messageSelector == null || messageSelector.length() < 1) {
				if (destinationsWoFilters.contains(destinationName))
					throw new JMSSubsystemException(JMSBundle.MISSING_MESSAGE_SELECTORS);
				destinationsWoFilters.add(destinationName);
			}

			// non-durable topics allow only a single connection
			if ((destinationType == 2)
					&& (durableSubName == null || durableSubName.length() < 1)) {
				if (connectionCount > 1)
					throw new JMSSubsystemException(JMSBundle.CONNECTION_COUNT_NO_TOPICS);
			}
		}
	}

	private void validateRoutingRules() throws JMSSubsystemException {
		if (routingRules == null || routingRules.size() < 1
				|| ((JMSRoutingRule) routingRules.get(0)).getServiceName() == null) {
			throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE);
		}

		for (int i = 0; i < routingRules.size(); i++) {

			NSName serviceName = ((JMSRoutingRule) routingRules.get(i))
					.getServiceName();
			Filter filter = ((JMSRoutingRule) routingRules.get(i)).getFilter();

			if (serviceName == null)
				throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE_SERVICE);
			BaseService baseService = Namespace.getService(serviceName);
			if (baseService == null || baseService instanceof SpecService)
				throw new JMSSubsystemException(JMSBundle.MISSING_ROUTING_RULE_SERVICE);

			// NO fall through rules allowed
			if ((i + 1) != routingRules.size()) {
				if (filter == null || filter.getSource() == null
						|| filter.getSource().length() < 1) // later rules can't ever be
															// reached
					throw new JMSSubsystemException(JMSBundle.UNREACHABLE_ROUTING_RULE,
							serviceName.getFullName());
			}
		}
	}

	/**
	 * The server should reload the WSD if the trigger is changing the alias
	 * or the destination
	 * 
	 */
	public boolean shouldForceWSDReload(JMSTrigger newTrigger) {
		// Only a new SOAP/JMS trigger can force a reload. A changed alias name or changed first
		// destination does; a missing first destination on the new trigger does not.
		if (newTrigger == null
				|| (newTrigger.getJmsTriggerType() != 1))
			return false;

		if (aliasName == null)
			return true;

		// reload if the alias name has changed
		if (aliasName.equals(newTrigger.getAliasName()) == false)
			return true;

		String thisDestination = null;
		String newDestination = null;

		// grab the first destination in this trigger
		ArrayList<JMSDestinationFilterPair> thisPair = getDestinationFilterPairs();
		if (thisPair != null && !thisPair.isEmpty())
			thisDestination = thisPair.get(0).getDestinationName();

		// grab the first destination in the new trigger
		ArrayList<JMSDestinationFilterPair> newPair = newTrigger.getDestinationFilterPairs();
		if (newPair != null && !newPair.isEmpty())
			newDestination = newPair.get(0).getDestinationName();

		// check if the first destinations are different
		if (newDestination != null && newDestination.equals(thisDestination) == false)
			return true;

		return false;
	}

}
