/*
 * Starts, runs and stops the integration server on one dedicated thread. start creates that thread
 * and joins it. run brings up configuration, logging, licensing, security, repositories, users,
 * threads, clustering, listeners, services, messaging, the web-service stack and packages in a
 * fixed order, marks the server running, wakes threads blocked in waitForStartup, and then waits
 * on its own monitor. shutdownSequence stops those subsystems, clears the running flag and
 * notifies that monitor so run can finish. Shared static state holds the server.cnf configuration,
 * the host allow and deny rules read by connectAllowed, the mail settings used by sendMail, and
 * the pending license re-check task.
 */
package com.wm.app.b2b.server;

import com.entrust.toolkit.security.fips.SecurityEngine;
import com.entrust.toolkit.security.provider.Initializer;
import com.zallador.is.eda.EDAManager;
import com.zallador.wsstack.client.api.AbstractClientFactory;
import com.zallador.wsstack.client.api.WSClientException;
import com.zallador.wsstack.commons.config.DeployerConfigurationContext;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.zallador.wsstack.deployer.impl.policy.PolicyRepoFactory;
import com.talrero.sc.distributedlocking.LockManager;
import com.talrero.sc.distributedlocking.LockManagerConfig;
import com.talrero.sc.distributedlocking.util.ConfigHelper;
import com.wm.app.Application;
import com.wm.app.b2b.broker.sync.SyncManager;
import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.server.auth.saml.ServiceUtils;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.control.MemorySensor;
import com.wm.app.b2b.server.control.ServerController;
import com.wm.app.b2b.server.control.ThreadPoolSensor;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.indoubtresolver.jdbc.MessageHistoryJDBCHandler;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.jca.transactions.TimeoutManager;
import com.wm.app.b2b.server.jca.transactions.recovery.RecoveryManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.lic.ComponentInfo;
import com.wm.app.b2b.server.lic.ISComponentInfo;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.lic.LicMessage;
import com.wm.app.b2b.server.lic.OperationNotSupportedException;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.scheduler.ScheduleManager;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.security.ExpiredMasterChecker;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandler;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.app.b2b.server.wss.policy.ISWSSPolicyRepoListener;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.ext.iaik.IaikSecureSocket;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.xml.Document;
import com.wm.net.NetURLConnection;
import com.wm.net.mime.DataContentHandlerFactory_WM;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.security.TrustDeciderManager;
import com.wm.security.TrustManager;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.StringMatcher;
import com.wm.util.lifecycle.LifecycleManager;

import iaik.utils.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.sql.DriverManager;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

public final class Server extends Thread {

	static final String fs = File.separator;

	static final String eol = System.getProperty("line.separator");

	/**
	 * Configuration key that sendMail reads when a caller gives no sender address.
	 */
	static final String EMAIL_FROM_PROPERTY = "watt.server.email.from";

	/**
	 * Set only through setListenersAvailable. run abandons startup unless this is true once
	 * listeners have been initialized.
	 */
	private static boolean gCanListen = false;

	/**
	 * Name of the main configuration file in the config directory. loadConfiguration reads it and
	 * saveConfiguration rewrites it from the watt.* system properties.
	 */
	private static String SERVER_CONFIG_FILENAME = "server.cnf"; 

	private static Resources gResources = null;

	/**
	 * Becomes true only at the end of a successful startup in run and false in shutdownSequence.
	 * waitForStartup, saveConfiguration and the shutdown guard all read it.
	 */
	protected static boolean gRunning = false;

	/**
	 * Set by bounce and reported by restart(). run clears it on every start, so a restart request
	 * applies only to the shutdown that follows it.
	 */
	private static boolean gRestart = false;

	/**
	 * Set by shutdownSequence. Together with _abort it keeps an aborted startup from running the
	 * shutdown steps twice.
	 */
	private static boolean gInShutdown = false;

	/**
	 * Read from watt.server.service.lazyEval by checkProperties and exposed through isLazyEval.
	 */
	private static boolean gLazyEval = false;

	/**
	 * Fallback sender for sendMail. checkProperties replaces it with "Integration-Server@"
	 * followed by the local host name.
	 */
	private static String gServerName = "b2bserver";

	/**
	 * Recipient used by the two-argument sendMail. checkProperties overrides it with
	 * watt.server.errorMail.
	 */
	private static String gMailTo = "root";

	private static String gSMTPServer = "localhost";

	/**
	 * Kept as a string. checkProperties sets it to null when it does not parse as an integer, so
	 * Mailer receives either null or a numeric string.
	 */
	private static String gSMTPServerPort = null;

	/**
	 * Lowercased host or address patterns that refuse connections in include mode. The list is
	 * null until setupIPRules creates it.
	 */
	private static Vector<String> gIPDeny = null;

	/**
	 * Lowercased host or address patterns that admit connections in exclude mode. The list is null
	 * until setupIPRules creates it.
	 */
	private static Vector<String> gIPAllow = null;

	/**
	 * True means include mode: every host is admitted unless it matches gIPDeny. False means
	 * exclude mode: only hosts matching gIPAllow are admitted.
	 */
	private static boolean gAccessMode = true;

	/**
	 * The single server thread. shutdownSequence notifies its monitor to release the wait at the
	 * end of run.
	 */
	private static Server gServer = null;

	/**
	 * Local interface that getServerSocket binds to. It is set only when watt.server.inetaddress
	 * resolves; when null, ServerSocket binds to all interfaces.
	 */
	private static InetAddress gInet = null;

	/**
	 * True when -safeboot is on the command line or the outbound password store fails its sanity
	 * check. In safe boot, initMAPI turns monitoring optimization off.
	 */
	private static boolean isSafeBoot = false;

	private static final String secEventType = "CONFIG";

	private static final String SUCCESS = "SUCCESS";

	/**
	 * Axis2 server-side context built by initWSStack from conf/wss.
	 */
	private static ConfigurationContext configContext;

	/**
	 * Axis2 listener manager from configContext. Startup starts it, and shutdownSequence stops it
	 * and sets it to null.
	 */
	private static org.apache.axis2.engine.ListenerManager listenerManager;

	/**
	 * Client factory built from conf/wssClient by initWSStack. It stays null if startup fails
	 * before that point.
	 */
	private static AbstractClientFactory clientFactory;

	/**
	 * Records whether DispatchFacade.init succeeded, so the facade is started only once, either
	 * during startup or when a new license enables it.
	 */
	private static boolean dispatcherCorrectlyInit = false;

	/**
	 * Keeps the guaranteed-delivery engine from starting twice between startup and
	 * setLicenseKeyFile.
	 */
	private static boolean isGDRunning = false;

	/**
	 * Created in run before JDBCConnectionManager.init. shutdownSequence shuts it down near the
	 * end.
	 */
	private static RepositoryManagerImpl repoImpl;

	static {
		// Registers the MIME content handlers once, when the class is loaded, before any server
		// thread exists.
		DataContentHandlerFactory_WM.init();
	}

	/**
	 * Names the thread and keeps the command-line arguments. run passes them to Config, JournalLog
	 * and setSafeBoot.
	 */
	public Server(String[] args) {
		super("webMethods Integration Server");
		this.args = args;
	}

	/**
	 * Blocks the caller until run returns. That happens after shutdownSequence notifies the server
	 * thread, or earlier if startup gives up. An interrupt during the join is ignored.
	 */
	public static void start(String[] args) {
		gServer = new Server(args);
		gServer.start();
		try {
			gServer.join();
		} catch (Exception e) {
		}
	}

	private String[] args;

	/**
	 * Returns at once once the server is running. Otherwise it waits on gStartupLock until
	 * notifyForStartup. run sets gRunning before it takes the lock to notify, so a caller that saw
	 * false under the lock is already waiting when the notify comes. A call from the server thread
	 * itself returns immediately, because waiting there would wait for its own notify.
	 */
	public static void waitForStartup() {
		synchronized (gStartupLock) {
			if (gRunning) return;		
			if (Thread.currentThread() == gServer) {
				System.err.println("You called Server.waitForStartup() in a method that is called by the main Server thread during Server initialization!  You shouldn't do that -- only call this method at the beginning of a run loop in a separate thread that needs to wait for all the initializations to be done.");
				return;
			}
			try {
				gStartupLock.wait();
			} catch (Exception e) {
			}
			return;
		}
	}

	private static Object gStartupLock = new Object();

	/**
	 * Wakes every thread waiting in waitForStartup. run calls it only after setRunning(true).
	 */
	private static void notifyForStartup() {
		synchronized (gStartupLock) {
			gStartupLock.notifyAll();
		}
	}

	public void run() {
		// Runs first so that every subsystem initialized below, and any thread it creates (those
		// threads inherit the context loader), resolves classes through the application class
		// loader.
		useApplicationClassLoader();
		try {
			long start = System.currentTimeMillis();
			(new File("LOCKFILE")).deleteOnExit();
			// If the JVM exits without an explicit shutdown, the hook registered here still gets a
			// chance to run.
			Runtime.getRuntime().addShutdownHook(new ServerShutDownHook());
			Config.setProperty("watt.server", "true");
			// Both flags are static, so they are reset here so that a new start in the same JVM
			// does not inherit a previous restart request or shutdown state.
			gRestart = false;
			gInShutdown = false;
			// Resources must exist before loadConfiguration and before every directory accessor
			// below, since all of them dereference gResources.
			Server.gResources = new Resources(System.getProperty("watt.server.homeDir", "."), true);
			loadConfiguration();
			setEntrustProperties();
			gResources.getUserFtpRootDir();
			// Sets the embedded Derby home to <home>/db before loading the driver class, because
			// Derby reads derby.system.home when the engine boots.
			String dbRoot = getHomeDir().getAbsolutePath()
			+ File.separatorChar + "db";
			System.setProperty("derby.system.home", dbRoot);
			Class.forName("org.apache.derby.jdbc.EmbeddedDriver").newInstance();
			Scheduler.init();
			// Throughout this class, Config.getProperty takes the default value first and the key
			// second. Here the memory sensor starts only when the property is "true".
			String tmp = Config.getProperty("false", "watt.server.control.runMemorySensor");
			if (Boolean.valueOf(tmp)) {
				MemorySensor.init(ServerController.getInstance());
			}
			checkProperties();
			Config.processCmdLine(args);
			Config.setupSystemProperties();
			Config.setupReAuthAgentList();
			JournalLog.init(args);
			JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), getConfDir());
			JournalLogger.logCritical(1, 25, Build.getVersion(), Build.getBuild());
			// Loads conf/licenseKey.xml and runs checkKey without an immediate shutdown. An
			// invalid key only logs, mails and schedules a re-check in 30 minutes.
			updateKey(false, getConfDir().getAbsolutePath() + File.separator + "licenseKey.xml");
			// Without a working license manager, startup stops here and no later subsystem is
			// initialized.
			if (!LicenseManager.init()) {
				JournalLogger.logCritical(1, 14);
				return;
			}
			logUnlicensedFuncs();
			// The unlimited-policy check must come before initFIPSMode, because FIPS mode is
			// enabled only when that policy is present.
			boolean unlimitedPolicyFound = isUnlimitedSecurityPolicyConfigured();
			initFIPSMode(unlimitedPolicyFound);
			Util.setEncoding("ISO8859_1");
			OutboundPasswordAdministrator.init();
			// Must follow OutboundPasswordAdministrator.init, since a failed sanity flag from that
			// store forces safe boot.
			setSafeBoot(args);
			if (isSafeBoot) {
				JournalLogger.logCritical(43, 25);
			}
			repoImpl = new RepositoryManagerImpl(); 
			JDBCConnectionManager.init();
			// Startup stops if the audit log manager cannot be initialized.
			if (initAuditLogManager() == false) {
				return;
			}
			setupIPRules();
			UserManager.init();
			ACLManager.init();
			ThreadManager.init();
			ThreadPoolSensor.init(ServerController.getInstance());
			Statistics.init();
			initCluster();
			StateManager.init();
			ListenerAdmin.init();
			ServiceManager.init();
			InvokeManager.init();
			NetURLConnection.init();
			ContentManager.init();
			CacheManager.init();
			// The DispatchFacade is initialized only with a publish-subscribe license. The result
			// decides whether it is started after packages load, and lets setLicenseKeyFile retry
			// later.
			if (KeyInfo.getISComponentInfo().isPubSubLicensed()) {
				dispatcherCorrectlyInit = initDispatchFacade();
			}
			JMSSubsystem.getInstance().statup();
			XARecoveryStore.init();
			RecoveryManager recoveryManager = RecoveryManager.getInstance();
			recoveryManager.init();
			initMAPI();
			// Any code above may call abort(). In that case every step in this block is skipped
			// and the server goes straight to shutdownSequence.
			if (!_abort) {
				EventManager.init();
				EDAManager.init();
				try {
					// Failures in the fabric agent, lock manager and data store steps are logged
					// and startup continues.
					FabricAgentManager.init();
				} catch (Exception e) {
					JournalLogger.logError(54, 25, e);
				}
				initLockManager();
				try {
					DataStore.init();
				} catch (Exception e) {
					JournalLogger.logError(54, 14, e.getMessage());
				}
				try {
					// A failure here ends startup, because listenerManager would still be null
					// when it is started below.
					initWSStack();
				} catch (Exception e) {
					JournalLogger.logCritical(62, 25, e);
					e.printStackTrace();
					return;
				}
				WSEndpointManagerFacade.initializeEndpointManager(); 
				PackageManager.init();
				MessageHistoryJDBCHandler.getInstance(null);
				initDependencyManager();
				// The dispatcher starts only after PackageManager.init has loaded the packages.
				if (dispatcherCorrectlyInit) {
					startDispatchFacade();
				}
				MimeTypes.init();
				HTTPDispatch.init();
				listenerManager.start();
				CacheManager.startSweeper();
				Document.setHostServices(new ServerXmlHostServices());
				if (KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
					startGuaranteedDeliveryEngine();
					isGDRunning = true;
				}
				setTrustDecider();
				// Without a ready listener subsystem, or without setListenersAvailable(true) from
				// some listener, startup stops before the server is marked running.
				if (!ListenerAdmin.isReady() || !gCanListen) {
					JournalLogger.logCritical(4, 14);
					return;
				}
				scheduleRecurringTasks();
				try {
					ScheduleManager.init();
				} catch (Exception e) {
					JournalLogger.logError(6, 137, e.getMessage());
				}
				getSystemInfo();  
				// With a broker configured, the sync manager is fully initialized. Otherwise only
				// document status is updated.
				if (Configurator.isBrokerConfigured()) {
					SyncManager.init();
				} else {
					SyncManager.updateDocStatus();
				}
				recoveryManager.start();
				ServiceUtils.init();
				JournalLog.refreshRootLogLevel();
				// gRunning is set before notifyForStartup, so every woken thread sees the server
				// as running.
				Server.setRunning(true);
				notifyForStartup();
				// Elapsed time is logged in whole seconds; for example, 47,900 ms logs as 47.
				long startTimeSeconds = (System.currentTimeMillis() - start) / 1000l;
				JournalLogger.logCritical(2, 14, Long.toString(startTimeSeconds));
				boolean isThreadKillEnabled = Boolean.valueOf(System.getProperty("watt.server.threadKill.enabled", "true"));
				boolean isTimeoutEnabled = Boolean.valueOf(System.getProperty("watt.server.threadKill.timeout.enabled", "true"));
				// Both properties default to true. A warning is logged only when the timeout is on
				// while thread kill is off.
				if (isTimeoutEnabled && !isThreadKillEnabled) {
					JournalLogger.logError(18, 142);				
				}
			}
			if(_abort == true) {
				JournalLogger.logCritical(24, 14);
				// Call made with gRunning still false. shutdownSequence proceeds anyway because
				// _abort is set and no shutdown is in progress yet.
				shutdownSequence(null); 
			} else {
				// Unless watt.server.saveConfigFiles is "false", the config directory is copied to
				// config/backup after each successful start.
				String sc = Config.getProperty("true", "watt.server.saveConfigFiles");
				if (new Boolean(sc).booleanValue())
					saveConfigFiles();
				// keep the server thread alive until shutdownSequence notifies it
				synchronized (this) {
					try {
						wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} catch (Throwable t) {
			t.printStackTrace();
			StringBuffer msg = new StringBuffer(t.toString());
			StackTraceElement[] stack = t.getStackTrace();
			if (stack != null) {
				for (int i = 0; i < stack.length; i++) {
					msg.append("\tat " + stack[i]);
				}
			}
			JournalLogger.logCritical(54, 14, msg.toString());
		}
		try {
			// Waits one second before JournalLog.unInit, which runs whether or not the sleep is
			// interrupted.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		} finally {
			JournalLog.unInit();
		}
	}

	/**
	 * Filled by processSysInfo on a background thread started near the end of startup, so it is
	 * null until that thread finishes.
	 */
	private static IData sysInfoIData;

	public static IData getSysInfoIData() {
		return sysInfoIData;
	}

	/**
	 * Holds the same values as sysInfoIData, but keyed by the labels from SupportInfoBundle
	 * instead of the raw property names.
	 */
	private static IData sysInfoIDataWithLocalizedKeys;

	public static IData getSysInfoIDataWithLocalizedKeys() {
		return sysInfoIDataWithLocalizedKeys;
	}

	/**
	 * XML rendering of the same product and OS data, built by processSysInfo.
	 */
	private static String sysInfoXML;

	public static String getSysInfoXML() {
		return sysInfoXML;
	}

	/**
	 * Runs the OS probe on its own thread, so startup does not wait for the external process.
	 */
	private static void getSystemInfo() {
		Thread t = new Thread() {
			public void run() {
				getOSInfo();
			}
		};
		t.start();
	}

	/**
	 * Collects the probe's stderr text, any non-zero exit code, or an exception message. A
	 * non-empty value makes processSysInfo use the JVM's OS properties instead.
	 */
	private static String error = "";

	/**
	 * Runs the executable Licenses/sagosch in the parent of the home directory and parses its
	 * stdout as a properties file. For a home of /opt/x/IS, the path is /opt/x/Licenses/sagosch.
	 */
	private static void getOSInfo() {
		Properties infoOS = new Properties();
		Process process = null;
		String libPath = "";
		Runtime rt = Runtime.getRuntime();
		try {

			String is_dir = getHomeDir().getCanonicalPath();		

			// A canonical path has no trailing separator, so cutting at the last separator leaves
			// the parent directory.
			String webM_dir = is_dir.substring(0,is_dir.lastIndexOf(File.separator));
			libPath = webM_dir + File.separator + "Licenses"	+ File.separator
			+ "sagosch";

			process = rt.exec(libPath);
			InputStream stdin = process.getInputStream();
			InputStream stderr = process.getErrorStream();
			// stdout is read to the end before stderr is read.
			infoOS.load(stdin);

			InputStreamReader inputstreamreader = new InputStreamReader(stderr);

			BufferedReader bufferedreader = new BufferedReader(inputstreamreader);

			String line;
			while ((line = bufferedreader.readLine()) != null) {
				error = error + line;
			}

			try {
				// A non-zero exit status is appended on a new line after any stderr text.
				if (process.waitFor() != 0) {
					error = error + "\n" + process.exitValue();
				}
			} catch (InterruptedException e) {
				error = e.getLocalizedMessage();
			}

			try {
				process.waitFor();   
			} catch (InterruptedException e) {
				e.getLocalizedMessage();
			}
		} catch (Exception e) {
			error = e.getLocalizedMessage();
		} finally {
			// The process is destroyed whether or not reading or waiting failed.
			if (process != null) {
				process.destroy();
			}
		}

		// Always runs, even after a failure, so the system-info fields are filled in every case.
		processSysInfo(infoOS,libPath);
	}

	/**
	 * Builds the XML string and the two IData maps from one set of OS properties. When error is
	 * non-empty, it first replaces those properties with os.name, os.arch and os.version from the
	 * JVM.
	 */
	private static final void processSysInfo(Properties infoOS,String libpath) {
		StringBuffer result = new StringBuffer("");

		String key = "";
		String value = "";

		String EOL = System.getProperty("line.separator");

		result.append("<SupportInformation version=\"1.0\">" + EOL);
		result.append("  <ProductInformation>" + EOL);
		result.append("    <property name=\"Product.Name\">" + "webMethods Integration Server" + "</property>" + EOL);
		result.append("    <property name=\"Product.Version\">" + Build.getVersion() + "</property>" + EOL);
		result.append("    <property name=\"Product.Build\">" + Build.getBuild() + "</property>" + EOL);
		result.append("  </ProductInformation>" + EOL);
		result.append("  <OSInformation>" + EOL);

		boolean logError = false;
		if (error.length() > 0) {
			// fall back to the JVM's view of the operating system
			Properties props = System.getProperties();
			String localOSName = props.getProperty("os.name");
			localOSName = localOSName.toUpperCase();
			logError = true;

			// On Mac OS and OS/400, the fallback is expected, so only a debug message is logged
			// instead of an error.
			if (localOSName.startsWith("MAC OS") || localOSName.equalsIgnoreCase("OS/400"))
			{
				logError = false;			
			}
			infoOS = new Properties();
			infoOS.setProperty("OS.Name", props.getProperty("os.name"));
			infoOS.setProperty("Architecture", props.getProperty("os.arch"));
			infoOS.setProperty("OS.Release", props.getProperty("os.version"));
		} 

		sysInfoIDataWithLocalizedKeys = IDataFactory.create();
		IDataCursor localizedCur = sysInfoIDataWithLocalizedKeys.getCursor();
		sysInfoIData = IDataFactory.create();
		IDataCursor cur = sysInfoIData.getCursor();
		ResourceBundle bundle = BundleUtil.getBundle("com.wm.app.b2b.util.resources.SupportInfoBundle");
		// Each property is written into the XML, into the localized map under its bundle label,
		// and into the raw map under its own key.
		Enumeration<?> it = infoOS.propertyNames();
		while (it.hasMoreElements()) {
			key = (String) it.nextElement();
			value = infoOS.getProperty(key);
			result.append("    <property name=\"" + key + "\">" + value + "</property>" + EOL);
			IDataUtil.put(localizedCur, BundleUtil.getString(bundle, key), value);
			IDataUtil.put(cur, key, value);
		}
		localizedCur.destroy();
		cur.destroy();
		result.append("  </OSInformation>" + EOL);
		result.append("</SupportInformation>" + EOL);
		Server.sysInfoXML = result.toString();

		if (logError) {
			JournalLogger.logError(58, 25, error);
		} else {
			JournalLogger.logDebug(57, 25);
		}

	}

	/**
	 * The trust decider is loaded by name only when SSL support is present. Any failure leaves the
	 * current TrustManager untouched.
	 */
	private static void setTrustDecider() {
		if (com.wm.security.Config.isSSLPresent()) {
			try {
				TrustDeciderManager tdm = (TrustDeciderManager) Class.forName("com.wm.app.b2b.server.ServerTrustDeciderManager").newInstance();
				TrustManager.setManager(tdm);
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * Key update and expired-master checks are given start time 0 and repeat every 86,400,000 ms
	 * (24 hours). Log recycling is given an absolute first run time of now plus the delay from
	 * ArchiveLogJob.
	 */
	@SuppressWarnings("deprecation")
	private static void scheduleRecurringTasks() {

		Scheduler.scheduleTask("Key Update", new KeyUpdate(), 0, 24L * 60L * 60L * 1000L);
		Scheduler.scheduleTask("Expired Master Check", new ExpiredMasterChecker(), 0, 24L * 60L * 60L * 1000L);
		Scheduler.scheduleTask("Log Recycle", new ArchiveLogJob(), System.currentTimeMillis() + ArchiveLogJob.getTimeUntilFirstRecycle(), ArchiveLogJob.getInterval());
	}

	/**
	 * Only logs whether namespace dependency tracking is enabled. A null manager counts as
	 * disabled.
	 */
	private static void initDependencyManager() {

		DependencyManager dm = NSDependencyManager.current();
		if (dm != null && dm.isEnabled()) {
			JournalLogger.logDebugPlus(3, 14, 25);
		} else {
			JournalLogger.logDebugPlus(3, 15, 25);
		}
	}

	/**
	 * Builds the Axis2 server context from conf/wss and the client factory from conf/wssClient.
	 * Both share the role player and MTOM attachment manager.
	 */
	private static void initWSStack() throws Exception {

		String configRoot = getConfDir().getAbsolutePath();
		String wssConfig = configRoot + File.separator + "wss";
		String wssClientConfig = configRoot + File.separator + "wssClient";
		configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(wssConfig,null);
		configContext.getAxisConfiguration().addParameter("rolePlayer", new GlobalServiceHandler.ISHandlerRolePlayer());
		configContext.getAxisConfiguration().addParameter(WSConstants.MTOM_STREAMING_ATTACHMENTS_LIFECYCLE_MANAGER, MTOMCachedFilesManager.current());
		DeployerConfigurationContext.setConfigurationContext(configContext);
		listenerManager = configContext.getListenerManager();
		// If the context has no listener manager, one is created and bound to it. Axis2's static
		// default context is then set so that later listener code finds this context.
		if (listenerManager == null) {
			listenerManager = new org.apache.axis2.engine.ListenerManager();
			listenerManager.init(configContext);
		}
		org.apache.axis2.engine.ListenerManager.defaultConfigurationContext = configContext;
		clientFactory = AbstractClientFactory.getFactoryWithRepo(wssClientConfig);
		clientFactory.getProperties().put("reuse.config.context", true);
		clientFactory.getProperties().put(WSConstants.MTOM_STREAMING_ATTACHMENTS_LIFECYCLE_MANAGER, MTOMCachedFilesManager.current());
		// Registers the server's listener on the policy repository before the policy manager is
		// first created.
		PolicyRepoFactory.newInstance().getPolicyRepository().addRepositoryListener(new ISWSSPolicyRepoListener());
		PolicyManagerFactory.newInstance().getPolicyManager();
	}

	/**
	 * Reads conf/locking/DBLockConfig.xml and uses JDBCConnectionManager's JNDI context, so it
	 * must run after JDBCConnectionManager.init.
	 */
	private static void initLockManager() {

		File lockCfgDir = new File(getConfDir(), "locking");
		String cfgFileNm = lockCfgDir.getPath() + File.separator+ "DBLockConfig.xml";
		LockManagerConfig config = ConfigHelper.loadLockManagerConfigFromFile(cfgFileNm);
		LockManager.initDefaultInstance(config, JDBCConnectionManager.getJNDIContext());
		JournalLogger.logInfo(55, 25);
	}

	/**
	 * Safe boot forces watt.server.optimize.monitoring to false. Otherwise MAPI is switched on
	 * only when that property is true, and a failure resets it to false so later readers see it
	 * off.
	 */
	private static void initMAPI() {
		if (isSafeBoot) {
			System.setProperty("watt.server.optimize.monitoring", "false");
		} else if (Boolean.getBoolean("watt.server.optimize.monitoring")) {
			try {
				MapiInitialization.switchOnMAPIInitialization();
			} catch (Exception ex) {
				System.setProperty("watt.server.optimize.monitoring", "false");
				JournalLogger.logError(47, 14, ex);
			}
		}
	}

	/**
	 * Logs the logical server name, then passes the clustering license flag to ClusterManager
	 * before init. Errors in either step are logged and startup continues.
	 */
	private static void initCluster() {
		try {
			JournalLogger.logCritical(168, 33, ClusterManager.getLogicalServerName());
		} catch (Exception e) {
			JournalLogger.logError(59, 25, e);
		}

		try {
			ClusterManager.setClusteringLicensed(KeyInfo.getISComponentInfo().isClusteringLicensed());
			ClusterManager.init();
		} catch (Exception e) {
			JournalLogger.logWarning(103, 33, e.getMessage());
		}
	}

	/**
	 * Passes the security-auditing and guaranteed-delivery license flags to the audit log.
	 * Returning false makes run stop startup.
	 */
	private static boolean initAuditLogManager() {

		try {
			AuditLogManager.init();
			if (KeyInfo.getISComponentInfo().isSecurityAuditingLicensed()) {
				AuditLogManager.setSecurityLogLicensed(true);
			} else {
				AuditLogManager.setSecurityLogLicensed(false);
			}
			if (KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
				AuditLogManager.setGDLogLicensed(true);
			} else {
				AuditLogManager.setGDLogLicensed(false);
			}
			return true;
		} catch (Exception e) {
			JournalLogger.logCritical(9998, 95, new Object[]{e, getErrorText(e)});
			return false;
		}
	}

	/**
	 * With watt.security.fips.mode set, the FIPS engine starts only when the unlimited policy was
	 * found. Without that policy, a critical message is logged and startup continues without FIPS.
	 * A SecurityException is logged and rethrown, ending startup through run's catch.
	 */
	private static void initFIPSMode(boolean unlimitedPolicyFound) throws SecurityException {

		if (Boolean.getBoolean("watt.security.fips.mode")) {
			try {
				if (unlimitedPolicyFound) {
					SecurityEngine.initialize(true);
					JournalLogger.logWarning(40, 25);
					IaikSecureSocket.setRunningInFipsMode(true);
				} else {
					JournalLogger.logCritical(56, 25);
				}
			} catch (SecurityException se) {
				JournalLogger.logCritical(42, 25, se.getMessage());
				throw se;
			}
		} else {
			Initializer.getInstance().setProviders(4);
			JournalLogger.logInfo(41, 25);
		}
	}

	/**
	 * Sets the provider ordering property before testing for strong cryptography. If the toolkit
	 * lacks the assertion method, the result is false with an info message rather than a warning.
	 * The result is also passed to IaikSecureSocket.
	 */
	private static boolean isUnlimitedSecurityPolicyConfigured() {
		System.setProperty("com.entrust.toolkit.security.provider.Initializer.defaultMode", "MODE_ENTRUST_LAST");
		boolean unlimitedPolicyFound = false;
		try {
			Initializer.assertVeryStrongCryptoAllowed();
			unlimitedPolicyFound = true;
			JournalLogger.logInfo(49, 25);
		} catch (Exception ex) {
			JournalLogger.logWarning(50, 25);
		} catch (NoSuchMethodError nsme) {
			JournalLogger.logInfo(51, 25);
		}
		IaikSecureSocket.setUnlimitedPolicyFound(unlimitedPolicyFound);
		return unlimitedPolicyFound;
	}

	private static void setEntrustProperties() {
		com.wm.util.Config.setProperty("com.entrust.toolkit.chainVerifierV1", "true");
	}

	/**
	 * Returns false on any exception, with nothing logged. The caller keeps the result to decide
	 * whether to start or retry.
	 */
	private static boolean initDispatchFacade() {
		boolean status = false;
		try {
			DispatchFacade.init(); 
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	private static void startDispatchFacade() {
		try {
			DispatchFacade.start(); 
		} catch (Exception ce) {
			JournalLogger.logError(35, 25, ce);
		}
	}

	/**
	 * The job directory defaults to logs/jobsout. A ServiceException is only logged, and callers
	 * set isGDRunning afterwards whether or not this call succeeded.
	 */
	private static void startGuaranteedDeliveryEngine() {
		try {
			String jobDir = Config.getProperty("logs/jobsout","watt.tx.jobdir");
			TContext.init(jobDir);
		} catch (com.wm.app.b2b.client.ServiceException e) {
			JournalLogger.logDebugPlus(3, 9998, 36, e);
		}
	}

	/**
	 * Set through abort(). run checks it after initMAPI and again before deciding between shutdown
	 * and waiting.
	 */
	private static boolean _abort = false;

	public static void abort() {
		_abort = true;
	}

	/**
	 * Must be called with true by listener code during startup, or run refuses to mark the server
	 * running.
	 */
	public static void setListenersAvailable(boolean b) {
		gCanListen = b;
	}

	public static boolean isSafeBoot() {
		return isSafeBoot;
	}

	/**
	 * The -safeboot flag is matched case-insensitively and returns at once. Otherwise a failed
	 * outbound-password sanity flag switches safe boot on.
	 */
	private static void setSafeBoot(String[] args) {
		for (int i = 0; i < args.length; i++) {
			if (args[i].equalsIgnoreCase("-safeboot")) {
				isSafeBoot = true;
				return; 
			}
		}
		if (! OutboundPasswordAdministrator.getSanityFlag()) {
			isSafeBoot = true;
		} 
	}

	private void useApplicationClassLoader() {
		Thread.currentThread().setContextClassLoader(Application.getApplicationClassLoader());
	}

	/**
	 * Runs the Shutdown task on a new thread, so the caller returns immediately.
	 */
	public static void shutdown(String reason) {
		(new Thread(new Shutdown(reason))).start();
	}

	/**
	 * Serializes shutdownSequence. A second caller waits for the first to finish, then returns at
	 * the guard because gRunning is false.
	 */
	static private Object gShutdownLock = new Object();

	@SuppressWarnings("deprecation")
	public static void shutdownSequence(String reason) {
		synchronized (gShutdownLock) {
			JournalLogger.logInfo(5, 14, reason);
			if (gRunning == false && !(_abort && !gInShutdown))
				return;
			gInShutdown = true;			
			try {
				PackageManager.runShutdownServices();	
			} catch (Throwable t) {
			}
			try {
				SyncManager.shutdown();										
			} catch (Throwable t) {
			}
			try {
				EventManager.shutdown();
			} catch (Throwable t) {
			}
			try {
				LicenseManager.terminate();
			} catch (Throwable t) {
			}
			try {
				CacheManager.terminate();
			} catch (Throwable t) {
			}

			try {
				TContext.shutdown(true);	
			} catch (Throwable t) {
			}
			try {
				JMSSubsystem.getInstance().shutdown();
			} catch (Throwable t) {
			}
			try {
				DispatchFacade.shutDown();
			} catch (Throwable t) {
			}
			try {
				ClusterManager.shutdown();
			} catch (Throwable t) {
			}
			try {
				AuditLogManager.stop();
			} catch (Throwable t) {
			}
			try {
				RepositoryManager.getCurrent().shutdown();
			} catch (Throwable t) {
			}
			try {
				XARecoveryStore.shutdown();
			} catch (Throwable t) {
			}
			try {
				SocketPoolManager.getCurrent().shutdown();	
			} catch (Throwable t) {
			}
			try {
				ThreadPoolSensor.terminate();
			} catch (Throwable t) {
			}
			try {
				if (ISMonEvtMgr.getInstance() != null) {
					ISMonEvtMgr.getInstance().shutdown();
				}
			} catch (Throwable t) {
			}
			try {
				Scheduler.shutdown();
			} catch (Throwable t) {
			}
			try {
				DataStore.shutdown();
			} catch (Throwable t) {
			}
			try {
				JDBCConnectionManager.close();
			} catch (Throwable t) {
			}
			try {
				ListenerAdmin.shutdown();
			} catch (Throwable t) {
			}
			try {
				repoImpl.shutdown();
			} catch (Throwable t) {
			}
			try {
				TimeoutManager.getInstance(0).cancel();
			} catch (Throwable t) {
			}
			try {
				LifecycleManager.close();
			} catch (Throwable t) {
			}
			try {
				InvokeManager.terminate();
			} catch (Throwable t) {
			}
			try {
				MTOMCachedFilesManager.current().setRunning(false);
			} catch (Throwable t) {
			}
			try {
				listenerManager.stop();
				listenerManager.getConfigctx().cleanupContexts();
				listenerManager.getConfigctx().terminate(); 
				listenerManager.destroy();
			} catch (Throwable t) {
			} finally {
				// The field is cleared even if stopping failed, so a later startup builds a fresh
				// listener manager.
				listenerManager = null;
			}
			try {
				if (clientFactory != null) {
					clientFactory.cleanup();
				}
			} catch (Throwable t) {
			}
			try {
				ScheduleManager.shutdown();
			} catch (Throwable t) {
			}
			try {
				if (HTTPMessageHandler.getRemoteHTTPEventHandler() != null) {
					HTTPMessageHandler.getRemoteHTTPEventHandler().shutdown();
				}
			} catch (Throwable t) {
			}
			try {
				// Shuts down the embedded Derby engine. Derby reports a successful shutdown by
				// throwing an SQLException, which the catch absorbs.
				DriverManager.getConnection("jdbc:derby:;shutdown=true");
			} catch (Throwable t) {
			}
			// The running flag is cleared before the server thread is notified, so run wakes with
			// the server already marked stopped. The thread manager is stopped last.
			setRunning(false);
			synchronized (gServer) {
				gServer.notifyAll();
			}
			try {
				ThreadManager.shutdown(); 
			} catch (Throwable t) {
			}
		}
	}

	/**
	 * A null listener throws. Registration is made under the WmRoot package, and failures are only
	 * logged.
	 */
	public static void addListener(ServerListenerIf l) {
		if (l == null) {
			throw new NullPointerException();
		}
		try {
			ListenerAdmin.registerListener(l, "WmRoot");
		} catch (Exception e) {
			JournalLogger.logDebugPlus(2, 20, 70, l.getKey(), e.getMessage());
		}
	}

	/**
	 * Lists keys of enabled listeners only. The enumeration is empty when ListenerAdmin has none.
	 */
	public static Enumeration<String> getListenerKeys() {
		ServerListenerIf[] listeners = ListenerAdmin.listListeners();
		Vector<String> v = new Vector<String>();
		if (listeners != null) {
			for (int i = 0; i < listeners.length; i++) {
				if (listeners[i].isEnabled()) {
					v.addElement(listeners[i].getKey());
				}
			}
		}
		return v.elements();
	}

	public static ServerListenerIf getListener(String key) {
		return ListenerAdmin.getListener(key);
	}

	/**
	 * Unregisters with the listener's own key and package, so a listener from any package can be
	 * removed. Failures and unknown keys are only logged or ignored.
	 */
	public static void removeListener(String key) {
		if (key == null) {
			JournalLogger.logDebugPlus(3, 22, 70);
		}
		try {
			ServerListenerIf listener = ListenerAdmin.getListener(key);
			if (listener != null) {
				ListenerAdmin.unregisterListener(listener.getKey(), listener.getPackage());
			}
		} catch (Exception e) {
			JournalLogger.logDebugPlus(2, 21, 70, key, e.getMessage());
		}
	}

	public final static void setResources(Resources res) {
		gResources = res;
	}

	public final static Resources getResources() {
		return gResources;
	}

	/**
	 * Every directory accessor below reads gResources, so none can be used before run has created
	 * it.
	 */
	public final static File getHomeDir() {
		return gResources.getRootDir();
	}

	public final static File getConfDir() {
		return gResources.getConfigDir();
	}

	public final static File getLogDir() {
		return gResources.getLogDir();
	}

	public final static File getLibDir() {
		return gResources.getLibDir();
	}

	public final static File getDatastoreDir() {
		return gResources.getDatastoreDir();
	}

	public final static File getPkgHubDir() {
		return gResources.getReplicateDir();
	}

	public final static File getPipelineDir() {
		return gResources.getPipelineDir();
	}

	public final static File getSvcLogDir() {
		return gResources.getLogServiceDir();
	}

	/**
	 * Always returns null, as does getJobsoutLogDir.
	 */
	public final static File getJobsinLogDir() {
		return null;
	}

	public final static File getJobsoutLogDir() {
		return null;
	}

	public final static File getPkgInDir() {
		return gResources.getReplicateInDir();
	}

	public final static File getPkgOutDir() {
		return gResources.getReplicateOutDir();
	}

	public final static File getPkgSalvageDir() {
		return gResources.getReplicateSaveDir();
	}

	public final static File getPkgArchiveDir() {
		return gResources.getReplicateArchiveDir();
	}

	public final static File getPkgDeployerDir() {
		return gResources.getReplicateDeployerDir();
	}

	public static void sendMail(String subject, String body) {
		sendMail(gMailTo, subject, body);
	}

	public static void sendMail(String to, String subject, String body) {
		sendMail(to, null, subject, body);
	}

	/**
	 * Without an explicit sender, watt.server.email.from is used if it parses as an address;
	 * otherwise the property value plus "@" and the local host name is tried. If neither gives a
	 * sender, gServerName is used. Nothing is sent without an SMTP server or a recipient. Mail
	 * goes out asynchronously as a scheduled task with start time 0.
	 */
	public static void sendMail(String to, String from, String subject, String body) {
		if (from == null || from.length() == 0) {
			String propFrom = Config.getProperty(EMAIL_FROM_PROPERTY);
			if (propFrom != null) {
				try {
					new InternetAddress(propFrom);	
					from = propFrom;
				} catch (AddressException ae) {
					try {
						from = propFrom + "@" + Config.getLocalHost().getHostName();	
						new InternetAddress(propFrom);	
					} catch (Exception e) {			
						from = null;
					}
				}
			}
			if (from == null) {							
				from = gServerName;																		
			}
		}
		if (gSMTPServer == null || gSMTPServer.length() == 0 || to == null || to.length() == 0) {
			return;
		}

		Scheduler.scheduleTask("Send Server Mail", new Mailer(gSMTPServer, gSMTPServerPort, to, from, subject, body), 0);
	}

	/**
	 * Uses a backlog of 10 connections and binds to gInet.
	 */
	public static ServerSocket getServerSocket(int port) throws IOException {
		return getServerSocket(port, 10);
	}

	public static ServerSocket getServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog, gInet);
	}

	/**
	 * activeCount and enumerate work on the calling thread's group. The array is sized at twice
	 * the estimate to leave room for threads started meanwhile, then trimmed to the number
	 * actually filled.
	 */
	public static Thread[] getThreadList() {
		int count = activeCount() * 2;
		Thread[] list = new Thread[count];
		int got = enumerate(list);
		Thread[] newList = new Thread[got];
		System.arraycopy(list, 0, newList, 0, got);
		return newList;
	}

	/**
	 * Renders the full stack trace and decodes it with the platform default charset.
	 */
	static public String getErrorText(Throwable t) {
		ByteOutputBuffer b = new ByteOutputBuffer();
		PrintWriter ps = new PrintWriter(b);
		t.printStackTrace(ps);
		ps.flush();
		return new String(b.toByteArray());
	}

	/**
	 * Each error is counted in Statistics, written to the audit error log and logged at debug
	 * level.
	 */
	public static void logError(String stackTrace, String message) {
		Statistics.addUnknownError();
		AuditLogManager.errorLog(stackTrace, message);
		JournalLogger.logDebugPlus(3, 9999, 48, message);
	}

	public static void logError(Throwable t) {
		Statistics.addUnknownError();
		AuditLogManager.errorLog(t);
		String m = t.getMessage();
		// The message is logged when non-empty; otherwise the throwable itself is logged.
		if (m != null && m.length() != 0) {
			JournalLogger.logDebugPlus(3, 9999, 48, m);
		} else {
			JournalLogger.logDebugPlus(3, 9998, 48, t);
		}
	}

	/**
	 * Recreates both lists and reloads only the one the mode uses. Any mode other than exactly
	 * "exclude" means include, so "EXCLUDE" still gives include mode.
	 */
	final static void setupIPRules() {
		gIPAllow = new Vector<String>();
		gIPDeny = new Vector<String>();
		String mode = Config.getProperty("include", "watt.server.hostAccessMode");
		gAccessMode = !"exclude".equals(mode);
		if (gAccessMode) {
			addIPAccessRule(Config.getProperty("watt.server.hostDeny"), false);
		} else {
			addIPAccessRule(Config.getProperty("watt.server.hostAllow"), true);
		}
	}

	/**
	 * Joins elements with commas and no spaces: [a, b, c] becomes "a,b,c". A null or empty vector
	 * gives "".
	 */
	private final static String vectorToStringList(Vector<String> v) {
		String s = "";
		if ((v == null) || (v.size() == 0)) {
			return s;
		}
		for ( int i = 0; i < v.size(); i++ ) {
			if ( i < ( v.size() - 1 ) ) {
				s += v.elementAt( i ) + ",";
			} else {
				s += v.elementAt( i );
			}
		}
		return s;
	}

	/**
	 * Copies every file in the config directory into config/backup with a 256-byte buffer, and
	 * copies subdirectories other than backup recursively. An IOException ends the copy silently,
	 * and only a completed copy is logged.
	 */
	final static void saveConfigFiles() {
		File configDir = gResources.getConfigDir();
		File bkupDir = new File(configDir,"backup");

		if (!bkupDir.exists()) {
			bkupDir.mkdir();
		}
		try {
			String[] filenames = configDir.list();
			for (int i = 0; i < filenames.length; i++) {
				File curfile = new File(configDir,(filenames[i]));
				if (curfile.isFile())
				{
					InputStream in = new FileInputStream(curfile);
					File bkupfile = new File(bkupDir,(filenames[i]));
					OutputStream out = new FileOutputStream(bkupfile);
					int bytesread;
					byte[] buf = new byte[256];
					while ((bytesread = in.read(buf))!=-1)
					{
						out.write(buf,0,bytesread);
					}
					in.close();
					out.close();
				} else if (curfile.isDirectory()) {
					String absPath = curfile.getAbsolutePath();
					// The last segment of the absolute path equals filenames[i]. The check keeps
					// backup from being copied into itself.
					int idx = absPath.lastIndexOf(File.separatorChar);
					String child = absPath.substring(idx+1);
					if (!child.equals("backup"))
					{
						File desDir = new File(bkupDir,child);	
						FileUtil.copyTo(curfile, desDir);										
					}
				}
			}
		}
		catch (java.io.IOException ex) {
			return;
		}
		JournalLogger.logInfo(16, 25);

	}

	/**
	 * Stores the host rules as comma-separated strings and the mode as include or exclude, then
	 * writes every watt.* system property except watt.updateManager* to server.cnf, sorted. If
	 * writing fails, the previous file content is written back and the error is rethrown as an
	 * IOException.
	 */
	public final static void saveConfiguration() throws IOException {
		Properties backupConfig = null;
		synchronized (gSaveConfigLock) {
			try {
				String allowList = vectorToStringList( gIPAllow );
				String denyList = vectorToStringList( gIPDeny );
				Config.setProperty("watt.server.hostAllow", allowList);
				Config.setProperty("watt.server.hostDeny", denyList);
				Config.setProperty("watt.server.hostAccessMode", gAccessMode ? "include" : "exclude");
				// Security audit entries for host-rule changes are attempted only while the server
				// is running.
				if (isRunning()) {
					if (!Config.getProperty("watt.server.hostAllow").equals(allowList))
						if(AuditLogManager.isSecurityLogEnabled()) { 
							AuditLogManager.securityLog(secEventType, "148", SUCCESS, new Object[]{"watt.server.hostAllow", allowList});
						}
					if (!Config.getProperty("watt.server.hostDeny").equals(denyList))
						if(AuditLogManager.isSecurityLogEnabled()) {
							AuditLogManager.securityLog(secEventType, "148", SUCCESS, new Object[]{"watt.server.hostDeny", denyList});
						}
				}
				Properties wattProps = new Properties();
				Properties sysProps = System.getProperties();
				Enumeration<Object> e = sysProps.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					if(key.startsWith("watt.updateManager") ) {  
						// update manager properties are not persisted to server.cnf
					} else if (key.startsWith("watt.") ){
						wattProps.put(key, sysProps.get(key));
					}
				}

				// Null when server.cnf does not exist yet. In that case a failed write cannot be
				// rolled back.
				backupConfig = getServerCNFProperties();
				File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
				FileOutputStream svrcnfOs = new FileOutputStream(confFile);
				SortedPropertiesWriter spw = new SortedPropertiesWriter(wattProps);
				spw.store(svrcnfOs, "webMethods Integration Server Configuration");
				svrcnfOs.close();
			} catch (Exception e) {
				e.printStackTrace(System.out);
				JournalLogger.logDebug(9998, 27, e);
				if (backupConfig != null) {  
					File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
					FileOutputStream svrcnfOs = new FileOutputStream(confFile);
					SortedPropertiesWriter spw = new SortedPropertiesWriter(backupConfig);
					spw.store(svrcnfOs, "webMethods Integration Server Configuration");
					svrcnfOs.close();
				}
				throw new IOException(e.getLocalizedMessage());
			}          
		}
	}

	private static Object gSaveConfigLock = new Object();

	/**
	 * Returns null when the file is missing or cannot be read.
	 */
	private static Properties getServerCNFProperties() {
		Properties p = null;
		try {
			File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
			if (confFile.exists()) {
				p = new Properties();
				FileInputStream fis = new FileInputStream(confFile);
				p.load(fis);
				fis.close();
			}			
		} catch (Exception x) {
		}              
		return p;
	}

	/**
	 * Without server.cnf, the defaults are merged into the system properties and saved. With it,
	 * every entry goes into Config, and any default whose key is still missing is added and saved.
	 * A present install.cnf is then applied once and deleted. Config.processProperties runs even
	 * after an I/O error.
	 */
	public final static void loadConfiguration() {
		try {   
			File confFile = gResources.getConfigFile(SERVER_CONFIG_FILENAME);
			if (confFile.exists() == false) {
				Properties p = System.getProperties();
				Map<String, String> defProps = ServerConfiguration.getDefaults(gResources);
				p.putAll(defProps);
				saveConfiguration();
			} else {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(confFile);
				Map<String, String> defProps = ServerConfiguration.getDefaults(gResources);
				p.load(fis);
				fis.close();
				Enumeration<Object> e = p.keys();
				while (e.hasMoreElements()) {
					String key = (String) e.nextElement();
					String key1 = "";
					Object val = p.get(key);

					// These two keys are also copied under their iaik.security.ssl names, so the
					// SSL layer sees them.
					if( key.equals( "watt.ssl.iaik.serverAllowUnboundRenegotiate" ) ) {
						key1 = "iaik.security.ssl.serverAllowUnboundRenegotiate";
						Config.setProperty(key1, val);
					} else if( key.equals( "watt.ssl.iaik.clientAllowUnboundRenegotiate" ) ) {
						key1 = "iaik.security.ssl.clientAllowUnboundRenegotiate";
						Config.setProperty(key1, val);
					}

					Config.setProperty(key, val);
				}

				boolean needSave = false;
				for (String name : defProps.keySet()) {
					if (Config.getProperty(name) == null) {
						Config.setProperty(name, defProps.get(name));
						needSave = true;
					}
				}
				if (needSave) {
					// Rebuilds the host lists from the loaded properties before saving; otherwise
					// saveConfiguration would write the null lists as empty strings.
					setupIPRules();
					saveConfiguration();
				}
			}   
			File installerConfig = gResources.getConfigFile( "install.cnf" );
			if ( installerConfig.exists() ) {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream( installerConfig );
				p.load( fis );
				fis.close();
				Enumeration<Object> e = p.keys();
				while ( e.hasMoreElements() ) {
					String key = (String)e.nextElement();
					String value = p.getProperty( key );                   
					Config.setProperty( key, value );
				} 
				saveConfiguration();
				// Deleting the file after saving means its overrides are applied only once.
				installerConfig.delete();
			}
		} catch (java.io.IOException e) {
			JournalLogger.logDebugPlus(3, 9998, 27, e);
		}
		Config.processProperties();
	}

	/**
	 * Derives the server name, lazy evaluation, bind address and mail settings from configuration.
	 * Each encoding property is checked by decoding an empty byte array with it, and an
	 * unsupported one is removed so later readers see it unset.
	 */
	public final static void checkProperties() {
		try {
			gServerName = "Integration-Server@" + Config.getLocalHost().getHostName();
		} catch (Exception e) {
			JournalLogger.logError(9, 14);
		}
		gLazyEval = new Boolean(Config.getProperty("false", "watt.server.service.lazyEval")).booleanValue();
		try {
			String localIf = Config.getProperty("watt.server.inetaddress");
			if (localIf != null) {
				gInet = InetAddress.getByName(localIf);
			}
		} catch (Exception e) {
			
		}
		gSMTPServer = Config.getProperty(gSMTPServer, "watt.server.smtpServer");
		gSMTPServerPort = Config.getProperty("watt.server.smtpServerPort");
		if (gSMTPServerPort != null && gSMTPServerPort.length() > 0) {
			try
			{
				// A port such as "25a" fails to parse, leaving gSMTPServerPort null.
				new Integer(gSMTPServerPort);
			}
			catch (Exception e)
			{
				gSMTPServerPort = null;
			}
		}
		gMailTo = Config.getProperty(gMailTo, "watt.server.errorMail");
		String tenc;
		try {
			tenc = Config.getProperty("watt.server.fileEncoding");
			if (tenc != null) {
				new String(new byte[0], tenc);
			}
		}
		catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.fileEncoding");
			JournalLogger.logCritical(12, 14);
		}
		try {
			tenc = Config.getProperty("watt.server.netEncoding");
			if (tenc != null) {
				new String(new byte[0], tenc);
			}
		}
		catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.netEncoding");
			JournalLogger.logCritical(13, 14);
		}
		try {
			tenc = Config.getProperty("watt.server.logEncoding");
			if (tenc != null) {
				new String(new byte[0], tenc);
			}
		}
		catch (UnsupportedEncodingException ex) {
			Config.getProperties().remove("watt.server.logEncoding");
			JournalLogger.logCritical(14, 14);
		}
	}

	/**
	 * At startup it only warns when conf/licenseKey.xml is not writable. On an admin change, the
	 * new file is copied over it only when the target is writable. The key file is then loaded and
	 * checked with checkKey(false), which never shuts down immediately.
	 */
	static final void updateKey(boolean isAdminChange, String newLicenseKeyFile) {
		String keyFile = getConfDir().getAbsolutePath() + File.separator + "licenseKey.xml";
		if (!isAdminChange) {
			try {
				File licKeyFile = new File(keyFile).getCanonicalFile();
				if (licKeyFile != null && !licKeyFile.canWrite()) {
					JournalLogger.logWarning(9, 1);
				}
			} catch (IOException io) {
			}
		}
		try {
			if (isAdminChange) {
				File src = new File(newLicenseKeyFile).getCanonicalFile();
				File dest = new File(keyFile).getCanonicalFile();
				if (dest.canWrite()) {
					byte[] buf = Files.readFully(src);
					Files.write(dest, buf);
				}
			}
		} catch (IOException io) {
			keyFile = "";
		}
		KeyInfo.setKeyInfo(keyFile);
		checkKey(false);
	}

	/**
	 * Applies a new key at runtime. Clustering and security-log flags follow the key both ways,
	 * while the dispatcher and guaranteed-delivery engine are only started here, never stopped.
	 */
	public final static void setLicenseKeyFile(String licenseKeyFile) {
		updateKey(true, licenseKeyFile);
		ClusterManager.setClusteringLicensed(KeyInfo.getISComponentInfo().isClusteringLicensed());
		if (KeyInfo.getISComponentInfo().isPubSubLicensed()) {
			if (dispatcherCorrectlyInit == false) {
				dispatcherCorrectlyInit = initDispatchFacade();
				if (dispatcherCorrectlyInit) {
					startDispatchFacade();
				}
			}
		}
		if (KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed()) {
			if (isGDRunning == false) {
				startGuaranteedDeliveryEngine();
				isGDRunning = true;
				AuditLogManager.setGDLogLicensed(true);
			}
		}
		AuditLogManager.setSecurityLogLicensed(KeyInfo.getISComponentInfo().isSecurityAuditingLicensed());
		if (KeyInfo.getISComponentInfo().isReverseGatewayLicensed()) {
			ServerListenerIf[] listeners = ListenerAdmin.listListeners();
			for (ServerListenerIf listener : listeners) {
				if (listener instanceof HTTPServerListenerIf) {
					if (((HTTPServerListenerIf) listener).isRegularInternalListener() 
							|| (((HTTPServerListenerIf) listener).isReverseInvokeInternalListener())
							|| (((HTTPServerListenerIf) listener).isReverseInvokeListener()) ) {
						if (!listener.isListening()) {
							listener.setEnabled(true);
							// The local variable is the server's own ListenerManager type and
							// shadows the static Axis2 listenerManager field.
							ListenerManager listenerManager = ListenerAdmin.getManagerByListener(listener.getKey());
							if (listenerManager != null) {
								listenerManager.startListener(listener);
							}
						}
					}
				}
			}
		}
		PackageLicenseManager.handleNewKeys();
	}

	/**
	 * A missing component list or missing Integration Server component starts the shutdown path.
	 * ProductInfo expiry or a version mismatch for the Integration Server component does the same.
	 * Other components only get near-expiry notices. If a component throws
	 * OperationNotSupportedException, expired and expiryDate keep the previous component's values,
	 * which start as false and null.
	 */
	final static void checkKey(boolean shutdown) {
		ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.EmailMessageBundle");
		ComponentInfo componentInfo = null;
		String componentName = null;
		Date expiryDate = null;
		boolean expired = false;
		List<ComponentInfo> components = KeyInfo.getComponentInfo();
		if (components == null || components.size() == 0) {
			scheduleShutdownOrShutdownNow((2), 1, new String[]{"Integration Server"}, bundle, shutdown);
		} else if (KeyInfo.isISComponentPresent() == false) {
			scheduleShutdownOrShutdownNow((11), 1, null, bundle, shutdown);
		}
		if (components == null) {
			return;
		}
		Iterator<ComponentInfo> iter = components.iterator();
		while (iter.hasNext()) {
			componentInfo = iter.next();
			componentName = componentInfo.getComponentName();
			try {
				expired = componentInfo.isExpired();
				expiryDate = componentInfo.getExpiryDate();
			} catch (OperationNotSupportedException e) {
			}
			if ("ProductInfo".equals(componentName)) {
				if (expired) {
					scheduleShutdownOrShutdownNow((2), 1, new String[]{"Integration Server"}, bundle, shutdown);
				} else {
					sendNotificationIfNearExpiry(expiryDate, bundle, "Integration Server");
				}
			} else if ("Integration Server".equals(componentName)) {
				if (!KeyInfo.isCorrectVersion()) {
					String[] msgParams = new String[]{((ISComponentInfo) componentInfo).getISVersion(), Build.getVersion()};
					scheduleShutdownOrShutdownNow((10), 1, msgParams, bundle, shutdown);
				}
			} else if (!expired) {
				sendNotificationIfNearExpiry(expiryDate, bundle, componentName);
			}
			// The pending re-check is cancelled as soon as any single component in the list is
			// unexpired while the key version matches.
			if (!expired && KeyInfo.isCorrectVersion() && checkBack != null) {
				Scheduler.cancelTask(checkBack);
				checkBack = null;
			}
		}
	}

	/**
	 * The first problem logs, mails and schedules a re-check. Once a re-check is pending, only a
	 * call with shutdown true actually stops the server.
	 */
	private final static void scheduleShutdownOrShutdownNow(int code, int facility, String[] msgParams, ResourceBundle bundle, boolean shutdown) {
		if (checkBack == null) {
			JournalLogger.logCritical(code, facility, msgParams);
			JournalLogger.logCritical(4, 1);
			scheduleRecheckKey(bundle);
		} else if (shutdown) {
			performShutDown(bundle);
		}
	}

	/**
	 * The KeyShutdown re-check runs once, 1,800,000 ms (30 minutes) from now.
	 */
	private final static void scheduleRecheckKey(ResourceBundle bundle) {
		String subject = bundle.getString(EmailMessageBundle.INVALID_SVRKEY_SUBJECT);
		String body = bundle.getString(EmailMessageBundle.INVALID_SVRKEY_BODY);
		sendMail(subject, body);
		checkBack = Scheduler.scheduleTask("Key Check", new KeyShutdown(), System.currentTimeMillis() + 30L * 60L * 1000L);    
	}

	static CronJob checkBack = null;

	private final static void performShutDown(ResourceBundle bundle) {
		String subject = bundle.getString(EmailMessageBundle.INVALID_SVRKEY_SUBJECT);
		String body = bundle.getString(EmailMessageBundle.SVR_SHUTDOWN_BODY);
		sendMail(subject, body);
		shutdown("No valid key was found.");
	}

	/**
	 * Whole days are truncated toward zero. For example, 29.9 days remaining gives 29, so mail is
	 * sent; 45 days sends nothing; 2 days past expiry gives -2, which is below 30 and is also
	 * reported. A null date sends nothing.
	 */
	private final static void sendNotificationIfNearExpiry(java.util.Date date, ResourceBundle bundle, String componentName) {
		if (date == null) {
			return;
		}
		long willExpire = date.getTime() - System.currentTimeMillis();
		long days = willExpire / (24L * 60L * 60L * 1000L);
		if (days < 30L) {
			String subject = bundle.getString(EmailMessageBundle.EXPIRE_SVRKEY_SUBJECT);
			String body = bundle.getString(EmailMessageBundle.EXPIRE_SVRKEY_BODY);
			Object[] subs = {componentName, new Long(days).toString()};                     
			subject = MessageFormat.format(subject, subs);
			body = MessageFormat.format(body, subs);
			sendMail(subject, body);
			String[] params = {componentName, new Long(days).toString()};
			JournalLogger.logCritical(3, 1, params);
		}
	}

	/**
	 * Logs a warning for each licensed function whose value is the string "false". An empty map
	 * logs nothing.
	 */
	static private void logUnlicensedFuncs() {
		IData licensedFuncs = KeyInfo.getISComponentInfo().getLicenseInfo();
		IDataCursor licensedFuncsCursor = licensedFuncs.getCursor();
		String key = null;
		if (!licensedFuncsCursor.first()) {
			return;
		}
		do {
			key = licensedFuncsCursor.getKey();
			if ("false".equals(licensedFuncsCursor.getValue())) {
				JournalLogger.logWarning(8, 1, LicMessage.getMessage(key));
			}
		} while (licensedFuncsCursor.next());
	}

	public static final boolean isRunning() {
		return gRunning;
	}

	public final static boolean isShuttingDown() {
		return gInShutdown;
	}

	public final static boolean isLazyEval() {
		return gLazyEval;
	}

	public static final boolean restart() {
		return gRestart;
	}

	/**
	 * Also publishes the state as the system property sag.is.status: "started" or "shutdown".
	 */
	final static private void setRunning(boolean flag) {
		gRunning = flag;
		if (flag) {
			System.setProperty("sag.is.status", "started");
		} else {
			System.setProperty("sag.is.status", "shutdown");
		}
	}

	/**
	 * Marks the coming shutdown as a restart, which callers can read through restart().
	 */
	public static final void bounce() {
		gRestart = true;
		shutdown("Restarting.");
	}

	public static final boolean getIPAccessMode() {
		return (gAccessMode);
	}

	public static final void setIPAccessMode(boolean accessMode) {
		gAccessMode = accessMode;
	}

	/**
	 * Lowercases the pattern to match the stored form; only an exact match is removed.
	 */
	public static final void deleteIPAccessRule(String hostMatch, boolean allowed) {
		if (allowed) {
			gIPAllow.removeElement(hostMatch.toLowerCase());
		} else {
			gIPDeny.removeElement(hostMatch.toLowerCase());
		}
	}

	/**
	 * Splits on commas, trims and lowercases each token, and skips duplicates. For example,
	 * "Alpha, 10.1.*" adds "alpha" and "10.1.*".
	 */
	public static final void addIPAccessRule(String hostMatch, boolean allowed) {

		if (hostMatch == null) {
			return;
		}       
		StringTokenizer st = new StringTokenizer(hostMatch, ",");

		while (st.hasMoreTokens()) {
			String nextHost = st.nextToken().trim().toLowerCase();              
			if (allowed) {
				if (gIPAllow.indexOf(nextHost) == -1) { 		
					gIPAllow.addElement(nextHost.toLowerCase());
					JournalLogger.logDebugPlus(2, 10, 14, nextHost);
				}
			} else {
				if (gIPDeny.indexOf(nextHost) == -1) { 		
					gIPDeny.addElement(nextHost.toLowerCase());
					JournalLogger.logDebugPlus(2, 11, 14, nextHost); 
				}
			}
		} 
	}

	public static ConfigurationContext getAxisConfigContext() {
		return configContext;
	}

	/**
	 * Null until initWSStack has run.
	 */
	public static AbstractClientFactory getAxisClientFactory() throws WSClientException {
		return clientFactory;
	}	 

	/**
	 * Same path that initWSStack uses for the client factory.
	 */
	public static String getAxisClientRepoPath() {
		String configRoot = getConfDir().getAbsolutePath();
		return configRoot + File.separator + "wssClient";
	}

	/**
	 * Returns the live list, so changes made through it affect connectAllowed directly.
	 */
	public final static Vector<String> getIPAllow() {
		return (gIPAllow);
	}

	public final static Vector<String> getIPDeny() {
		return (gIPDeny);
	}

	public final static boolean connectAllowed(Socket conn) {
		InetAddress client = conn.getInetAddress();
		return (connectAllowed(client, client.getHostAddress()));
	}

	/**
	 * Builds a dotted IPv4 string from the first four bytes, masking each to 0-255; byte -56
	 * becomes 200. It resolves the host by name, falls back to the raw address, and denies the
	 * connection if neither works.
	 */
	public final static boolean connectAllowed(String host, byte[] addr) {
		String address = (addr[0] & 0xFF) + "." + (addr[1] & 0xFF) + "."
		+ (addr[2] & 0xFF) + "." + (addr[3] & 0xFF);
		try {
			return (connectAllowed(InetAddress.getByName(host), address));
		} catch (UnknownHostException uhe) {
			try {
				return (connectAllowed(InetAddress.getByAddress(addr), address));
			} catch (UnknownHostException e) {
				return (false);
			}
		}
	}

	public final static boolean connectAllowed(InetAddress iAddress) {
		return (connectAllowed(iAddress, iAddress.getHostAddress()));
	}

	/**
	 * Each pattern is matched against the lowercased host name, which may need a reverse lookup,
	 * and against the dotted address. In exclude mode an empty allow list admits no one; in
	 * include mode an empty deny list admits everyone.
	 */
	protected final static boolean connectAllowed(InetAddress hostInet, String address) {
		if (gAccessMode){ 
			// include mode: everyone is allowed unless matched by a deny rule
			if (gIPDeny.size() > 0) {
				String host = hostInet.getHostName();
				for (int i = 0; i < gIPDeny.size(); i++) {
					StringMatcher sm = new StringMatcher(gIPDeny.elementAt(i));
					if (sm.match(host.toLowerCase()) || sm.match(address)) return (false);
				}       
			}
			return (true);
		}
		if (gIPAllow.size() > 0) {
			String host = hostInet.getHostName(); 
			for (int i = 0; i < gIPAllow.size(); i++) {
				StringMatcher sm = new StringMatcher(gIPAllow.elementAt(i));
				if (sm.match(host.toLowerCase()) || sm.match(address)) return (true);
			}       
		}
		return (false);
	}
}
