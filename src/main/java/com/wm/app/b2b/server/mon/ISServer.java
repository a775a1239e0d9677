package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.IServInit;
import com.wm.app.b2b.server.mon.event.MatchAllEvents;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.tspace.ReservationAgent;

import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the monitoring view of this server. Read accessors check the svc_getSettings permission
 * (or a more specific service) and write an audit entry before returning data. Setters check
 * svc_setSettings, validate their input, write Config and save.
 */
public class ISServer extends OMISystemResource
                          implements  IOMISystemProcess,
                                      IOMIProductResource,
                                      IOMIPlatformServer,
                                      IOMIHost,
                                      IOMIPhysicalResource {

    // Java Service NSNames  
    static final NSName svc_shutdown = NSName.create("wm.server.admin:shutdown");
    static final NSName svc_cancelshutdown =
        NSName.create("wm.server.admin:cancelPendingShutdown");
    static final NSName svc_getStats =  
        NSName.create("wm.server.query:getStats");
    static final NSName svc_getSysAttrs = 
        NSName.create("wm.server.query:getSystemAttributes");
    static final NSName svc_pkgList =
        NSName.create("wm.server.packages:packageList");
    static final NSName svc_getSettings = 
        NSName.create("wm.server.query:getSettings");   
    static final NSName svc_setSettings =
        NSName.create("wm.server.admin:setSettings");
    static final NSName svc_getUsers =
        NSName.create("wm.server.access:userList");
    static final NSName svc_getSessionList =
        NSName.create("wm.server.query:getSessionList");
    static final NSName svc_getKeyInfo =
        NSName.create("wm.server.query:getKeyInfo");
    static final NSName svc_getClusterInfo =
        NSName.create("wm.server.query:getClusterSettings");
    static final NSName svc_getRepoInfo = 
        NSName.create("wm.server.query:getRepoSettings");
    
    static final String PACKAGES_FIELD = "packages";
    static final String PKG_NAME_FIELD = "name";
    
    // A IData constructed with the result returned by getSystemAttributes()
    IData gSystemProps;
    Properties gJavaProps;
    /**
     * This holds the single instance built by create(). It stays null until the first successful
     * call.
     */
    static ISServer gServer = null;

    private final static String CONNECTIONS_FIELD = "connections";
    private final static String HOSTNAME_FIELD = "hostname";
    private final static String PORT_FIELD = "port";
    private final static String REMOTE_FIELD = "remote";
    
    // Factory method
    /**
     * do the job ofcreating server instance
     * 
     * @throws ISMException
     *             thrown if server cannot be created.
     */
    public static synchronized ISServer create() throws ISMException {
        // This is a synchronized lazy singleton. The first successful call fixes every field,
        // including status and status-change time, and later calls return that same instance
        // unchanged. If construction throws, gServer stays null and the next call tries again.
        if (gServer != null) {
            return gServer;
        }
        String systemName = getServerLocation(true).getValue();
        MessageKey displayName = new MessageKey(systemName);

        MessageKey objectDescription = new MessageKey(
                Util.getStringFromBundle(ISMExceptionBundle.IS_SERVER),
                ISMExceptionBundle.IS_SERVER);

        MessageKey contactInfo = new MessageKey(
                Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
                ISMExceptionBundle.CONTACT_LOCATION);

        MessageKey objectLocation = getServerLocation();

        MessageKey implementationVendor = new MessageKey(
                Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
                ISMExceptionBundle.IMPL_VENDOR);

        MessageKey implementationVersion = new MessageKey(Build.getVersion());

        MessageKey objectStatus = getServerStatus();
        
        long lastStatusChanged = System.currentTimeMillis();
        
        gServer = new ISServer(systemName,
                               displayName,
                               objectDescription,
                               contactInfo,
                               objectLocation,
                               implementationVendor,
                               implementationVersion,
                               objectStatus,
                               lastStatusChanged);
        return gServer;
    }

    /**
     * Return a MessageKey encapsulating the server location This is a
     * placeholder implementation that uses the local host address and primary
     * listener port.
     * 
     * @return MessageKey
     */
    public static MessageKey getServerLocation() {
        return getServerLocation(false);
    }

    static MessageKey getServerLocation(boolean useHost) {
        String host;
        try {
            if (useHost) {
                host = InetAddress.getLocalHost().getHostName();
            } else {
                host = InetAddress.getLocalHost().getHostAddress();
            }
        } catch (Exception e) {
            host = "127.0.0.1";
        }

        ServerListenerIf sli = ListenerAdmin.getPrimaryListener();
        String port = "5555";
        if (sli == null) {
            // Hmm.. no primary listener. Use the first listener's port number.
            ServerListenerIf[] slis = ListenerAdmin.listListeners();
            if (slis != null && slis.length > 0) {
                port = Integer.toString(slis[0].getPort());
            }
        } else {
            port = Integer.toString(sli.getPort());
        }
        
        String defaultValue = host + ":" + port;
        Object[] params = { host, port };
        return new MessageKey(defaultValue,
                              Util.getLocale(),
                              ISMExceptionBundle.OBJECT_LOCATION,
                              params);
    }

    static MessageKey getServerStatus() {
        if (Server.isRunning()) {
            return new MessageKey("OPERATIONAL", 
                                  ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
        } else {
            return new MessageKey("INACTIVE",
                                  ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
        }
    }

    
    /**
     * We use a package private constructor call this at all the apporpriate places.
     * 
     * @throws ISMException
     */
    ISServer(String systemName,
            MessageKey displayName,
            MessageKey objectDescription,
            MessageKey contactInfo,
            MessageKey objectLocation,
            MessageKey implementationVendor,
            MessageKey implementationVersion,
            MessageKey objectStatus,
            long lastStatusChange) throws ISMException {
        super(displayName,
              objectDescription,
              contactInfo,
              implementationVendor,
              implementationVersion,
              objectStatus,
              lastStatusChange,
              systemName
              );
        // Util.init() runs after the superclass fields are set and before init(), so it comes
        // before the service call made there.
        Util.init();
        init();
    }
    
    void init() throws ISMException {
        // The system attributes are fetched once, at construction. getVersion, getBuild and
        // doesSupportStrongSSL read this snapshot, so they do not pick up later changes.
        gSystemProps = Util.serviceInvoke(svc_getSysAttrs,
                                          null
                                          );
        // System.getProperties() returns the live JVM property set rather than a snapshot, so
        // later System.setProperty calls show up in the os/java getters.
        gJavaProps = System.getProperties();
    }
    @Override
    public String getObjectStatus() throws ISMException {
        // The status is computed fresh on every call. getLastStatusChange, by contrast, still
        // returns the time captured in create().
        return getServerStatus().getDefaultValue();
    }

    @Override
    public long getLastStatusChange() {
        return gLastStatusChange;
    }

    /**
     * @return the procId for this server.
     * @throws ISMException
     *             owing to permission errors, as server is always running.
     */
    public LString getProcessId() throws ISMException {
        // This always returns null once the permission check passes.
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return null;
    }

    /**
     * @return the command line this server was started witj
     */
    public LString getCommandLine() throws ISMException {
        // This always returns null once the permission check passes.
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return null;
    }

    /**
     * get the producd vendor name.
     * 
     * @return product vendor name
     */
    public String getVendor() throws ISMException {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
    }

    /**
     * get the suite name this resource belongs to.
     * 
     * @return suite name
     */
    public LString getProductSuiteName() throws ISMException {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return new LString(
                Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_SUITE));
    }

    /**
     * get resource name
     * 
     * @return product resource name
     */
    public LString getProductResourceName() throws ISMException {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return new LString(
                Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_RESOURCE));
    }

    /**
     * @return the patch level or null if none
     */
    public String getPatchLevel() throws ISMException {
        // This always returns null once the permission check passes.
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // TODO get the patch level
        return null;
    }

    /**
     * @return the version EE SP dotted decuttal
     */
    public String getVersion() throws ISMException {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return (String) getFromProps("version");
    }

    /**
     * get the id for this server
     * 
     * @return name of this server
     */
    public LString getServerId() throws ISMException {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // The id is the display name, which create() sets to the host-name based system name.
        String serverID = gDisplayName.getValue();
        return new LString(serverID);
    }

    /**
     * get the primary port for this server.
     * 
     * @return primary port
     */
    public int getServerPort() throws ISMException {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // This reads the primary listener directly, without the fallbacks used in
        // getServerLocation.
        return ListenerAdmin.getPrimaryListener().getPort();
    }

    /**
     * start the server; not supported.
     * 
     * @return always false.
     */
    @Override
    public boolean start() throws ISMException {
        return false;
    }

    /**
     * stop the server.
     * 
     * @return true if stop completed, else false.
     */
    @Override
    public boolean stop() throws ISMException {
        // This is an immediate forced stop (stopServer(true, 0)). An ISMException propagates to
        // the caller. Any other exception, which can only be unchecked here, is turned into a
        // false return.
        try {
            stopServer(true, 0);
            return true;
        } catch (ISMException isme) {
            throw isme;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * restart the server.
     * 
     * @return true if restart completed, else false.
     */
    @Override
    public boolean restart() throws ISMException {
        // This is an immediate forced restart (stopServer(false, 0)). It handles exceptions the
        // same way as stop(): ISMException is rethrown and anything else returns false.
        try {
            stopServer(false, 0);
            return true;
        } catch (ISMException isme) {
            throw isme;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * get the enabled state of server
     */
    public boolean getEnabled() {
        // the ServerIF interface does not support enable/disable.
        return true;
    }

    /**
     * enable interface not supported, hence, this is a
     * no-op.
     */
    public void setEnabled(boolean enabled) {
        // This is a no-op
    }

    /**
     * get the IP address of this host
     * 
     * @return IPAddress
     */
    public String getIpAddress() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            host = "127.0.0.1";
        }
        return host;
    }
    
    /**
     * get hostname for this host
     * @return hostname
     */
    public String getHostname() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            host = "127.0.0.1";
        }
        return host;
    }

    /**
     * returns the build number
     * 
     * @return build number
     */
    public String getBuild() throws ResourceAccessException, ISMException {
        // The build is read from the system-attribute snapshot taken in init(). The audit entry is
        // written before the read, even if the value is absent.
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return (String) getFromProps("build");
    }

    /**
     * returns the operating system name
     * 
     * @return OS name
     */
    public String getOS() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);

        return gJavaProps.getProperty("os.name");
    }

    /**
     * returns the operating ssytem
     * 
     * @return OS Platform
     */
    public String getOSPlatform() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return gJavaProps.getProperty("os.arch");
    }

    /**
     * returns the operating system version
     * 
     * @return OS version (not hotfix/patch level)
     */
    public String getOSVersion() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);

        return gJavaProps.getProperty("os.version");
    }

    /**
     * returns the Java VM vendor information
     * 
     * @return java vendor name
     */
    public String getJavaVendor() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return gJavaProps.getProperty("java.vendor");
    }

    /**
     * returns the JVM version information
     * 
     * @return java version
     */
    public String getJavaVersion() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        // The result combines the two properties, for example version X and class version Y give
        // "X (Y)". A missing property shows as "null".
        return gJavaProps.getProperty("java.version") +
               " (" +
               gJavaProps.getProperty("java.class.version") +
               ")";
    }

    /**
     * returns the JVM home directory
     * 
     * @return java home
     */
    public String getJavaHome() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return gJavaProps.getProperty("java.home");
    }

    /**
     * Returns the java.class.path system property
     * 
     * @return classpath
     */
    public String getClasspath() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return gJavaProps.getProperty("java.class.path");
    }

    /**
     * get current working directory
     * 
     * @return current working directory
     */
    public String getWorkingDirectory() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return gJavaProps.getProperty("user.dir");
    }

    /**
     * retrun whether the server can support strong SSL security
     * 
     * @return true if server supports strong SSL security
     */
    public Boolean doesSupportStrongSSL() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        // Boolean.valueOf gives true only for "true" in any letter case. A missing "ssl" entry
        // (null) or any other text gives false.
        return Boolean.valueOf((String) getFromProps("ssl"));
    }

    /**
     * get the statistics referenced in StructStats
     * 
     * @return statistics
     */
    public StructStats getCurrentStats() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getStats)) {
            throw new ResourceAccessException(svc_getStats.toString());
        }
        Util.auditLog(svc_getStats);
        return StructStats.create();
    }

    /**
     * get the key generation statistics
     * 
     * @return key gen stats
     */
    public StructKeyInfo getKeyInfo() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getKeyInfo)) {
            throw new ResourceAccessException(svc_getKeyInfo.toString());
        }
        Util.auditLog(svc_getKeyInfo);
        return StructKeyInfo.create();
    }

    /**
     * returns the server Default locale
     * 
     * @return default server locale
     */
    public Locale getServerDefaultLocale() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return Locale.getDefault();
    }

    /**
     * returns an array of Locales. Currently the server does not support
     * multi-lingual. So for now it just returns the server's default locale.
     * 
     * @return list of all locales supported by the server
     */
    public Locale[] getServerIntalledLocales() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        // The result is always a one-element array holding the JVM default locale.
        Locale[] installed = { Locale.getDefault() };
        return installed;
    }

    /**
     * returns information on all current sessions.
     * 
     * @return array of current session info
     */
    public StructSessionInfo[] getSessionInfo() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getSessionList)) {
            throw new ResourceAccessException(svc_getSessionList.toString());
        }
        Util.auditLog(svc_getSessionList);
        return StructSessionInfo.create();
    }

    /**
     * returns information on the server's users.
     * 
     * @return user info
     */
    public StructUserInfo[] getUserInfo() throws ResourceAccessException,
            ISMException {
        return StructUserInfo.create();
    }

    /**
     * returns information on the Proxy server for HTTP connections
     * 
     * @return structoutboundproxy for HTTP connections
     */
    public StructOutboundProxy getHTTPProxy() throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return StructOutboundProxy.create(1);
    }

    /**
     * returns information on the Proxy server for HTTPs connections
     * 
     * @return structoutboundproxy for HTTPs connections
     */
    public StructOutboundProxy getHTTPSProxy() throws ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return StructOutboundProxy.create(3);
    }

    /**
     * returns information on the Proxy server for FTP connections
     * 
     * @return structoutboundproxy for FTP connections
     */
    public StructOutboundProxy getFTPProxy() throws ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return StructOutboundProxy.create(2);
    }

    /**
     * returns array of Servers that are by passed by the proxy.
     * 
     * @return an array of serers that should be bypassed
     */
    public String[] getBypassProxy() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);

        // The list is split on commas and spaces, and runs of delimiters yield no empty entries.
        // "hostA, hostB" gives ["hostA", "hostB"], and an empty string gives an empty array.
        String servers = Config.getProperty("watt.net.proxySkipList");
        StringTokenizer st = new StringTokenizer(servers, ", ");
        String[] bypass = new String[st.countTokens()];
        int i = 0;
        while (st.hasMoreTokens()) {
            bypass[i++] = (String) st.nextElement();
        }

        return bypass;
    }

    /**
     * returns the RIP configuration information
     * 
     * @return ripinfo
     */
    public StructRIPInfo getRIPConfiguration() throws ISMException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return StructRIPInfo.create();
    }

    /**
     * 
     * @return hardware vendor for SSL Accelerator used by webMehtods.
     */
    public String getHWSSLAccelVendor() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return Config.getProperty("watt.security.hw.accelerator");
    }

    /**
     * Getter for the current key value pairs in the webMethods configuration
     * file
     * 
     * @return a two dimensional array of key value pairs found in the
     *         configuration file
     */
    public String[][] getConfProps() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);

        // Each row is {key, value}. The array is sized from size() before enumerating, and row
        // order follows Hashtable enumeration, which is unspecified.
        Properties props = Config.getProperties();
        int size = props.size();
        String[][] wattProps = new String[size][2];
        int i = 0;
        Enumeration en = props.keys();
        while (en.hasMoreElements()) {
            String prop = (String) en.nextElement();
            wattProps[i][0] = prop;
            wattProps[i++][1] = (String) props.get(prop);
        }
        return wattProps;
    }

    /**
     * returns the max number of threads that can be used to service requests
     * 
     * @return max number of threads
     */
    public int getMaxServiceThread() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return ThreadManager.getPoolMax();
    }

    /**
     * the server thread max thread pool size.
     * 
     * @param numThread
     *            new max thread size
     */
    public void setMaxServiceThread(int numThread)
            throws ISMInvParamException, ISMException {
        if (!Util.permitInvoke(svc_setSettings)) {
            throw new ResourceAccessException(svc_setSettings.toString());
        }
        Util.auditLog(svc_setSettings);
        // The new maximum must be at least the configured threadPoolMin; for example, with a
        // minimum of 10, 9 is rejected and 10 is accepted. parseInt throws NumberFormatException
        // if the stored minimum is not numeric.
        int min = Integer.parseInt(Config.getProperty("0", "watt.server.threadPoolMin"));
        if (numThread < min) {
            throw new ISMInvParamException(new Integer(numThread));
        }
        // The property is changed in memory before it is saved. If saving fails, the in-memory
        // value stays changed, ThreadManager is not updated and an ISMException is raised.
        Config.setProperty("watt.server.threadPool", Integer.toString(numThread));
        try {
            Server.saveConfiguration();
            ThreadManager.setPoolMax(numThread);
        } catch (Exception e) {
            throw new ISMException(e);
        }
    }

    /**
     * returns the min number of threads that can be used to service requests
     * 
     * @return min number of threads
     */
    public int getMinServiceThread() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return ThreadManager.getPoolMin();
    }

    /**
     * sets the minimum number of service threads for the server
     * 
     * @param numThread
     *            : new min thread size
     */
    public void setMinServiceThread(int numThread)
            throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_setSettings)) {
            throw new ResourceAccessException(svc_setSettings.toString());
        }
        Util.auditLog(svc_setSettings);
        // Only zero and negative values are rejected. The new minimum is not compared against the
        // current maximum.
        if (numThread <= 0) {
            throw new ISMInvParamException(new Integer(numThread));
        }
        // This follows the same order as the max setter: Config, then save, then ThreadManager. A
        // save failure leaves the pool untouched.
        Config.setProperty("watt.server.threadPoolMin", Integer.toString(numThread));
        try {
            Server.saveConfiguration();
            ThreadManager.setPoolMin(numThread);
        } catch (Exception e) {
            throw new ISMException(e);
        }   
    }

    /**
     * returns the filter level of the Server Log
     * 
     * @return level
     */
    public int getServerLogLevel() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        return JournalLog.getHandler().getFilterLevel();
    }

    /**
     * This method sets the server debug level (1 to 10).
     * 
     * @param level
     *            integer
     */
    public void setServerLogLevel(int level) throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_setSettings)) {
            throw new ResourceAccessException(svc_setSettings.toString());
        }
        Util.auditLog(svc_setSettings);

        // Only 1 through 10 are accepted, so 0 and 11 both raise ISMInvParamException. The value
        // is written to watt.debug.level and saved.
        if ((level <= 0) || (level > 10)) {
            throw new ISMInvParamException(new Integer(level));
        }
        Config.setProperty("watt.debug.level", Integer.toString(level));
        try {
            Server.saveConfiguration();
        } catch (Exception e) {
            throw new ISMException(e);
        }
    }

    /**
     * returns the session timeout
     * 
     * @return timeout
     */
    public int getSessionTimeout() throws ResourceAccessException {
        if (!Util.permitInvoke(svc_getSettings)) {           
            throw new ResourceAccessException(svc_getSettings.toString());
        }
        Util.auditLog(svc_getSettings);
        // parseInt throws NumberFormatException if the stored value is not numeric.
        return Integer.parseInt(Config.getProperty("10", "watt.server.clientTimeout"));
    }

    /**
     * sets the value of the client timeout property.
     * 
     * @param timeout
     *            the new client timeout
     */
    public void setSessionTimeout(int timeout) throws ResourceAccessException,
            ISMException {
        if (!Util.permitInvoke(svc_setSettings)) {
            throw new ResourceAccessException(svc_setSettings.toString());
        }
        Util.auditLog(svc_setSettings);
        // Zero and negative timeouts are rejected. The value is stored as a string in
        // watt.server.clientTimeout.
        if (timeout <= 0) {
            throw new ISMInvParamException(new Integer(timeout));
        }
        Config.setProperty("watt.server.clientTimeout", Integer.toString(timeout));
        try {
            Server.saveConfiguration();
        } catch (Exception e) {
            throw new ISMException(e);
        } 
    }

    /**
     * This method shutsdown or restarts serrver enabling the user to define
     * various shutdown parameters.
     * 
     * @param stop
     *            boolean-If true shutsdown the server if false restarts the
     *            server.
     * @param waitMinute
     *            integer-Defines the shutdown timeout. If 0 forces the
     *            shutdown immediately, if 1 or more drains the server for
     *            that many minutes before the shutdown or restart. Negative
     *            values are rejected.
     */
    public void stopServer(boolean stop, int waitMinute)
            throws ISMInvParamException, ResourceAccessException, ISMException {

        // Negative waits are rejected up front. Zero sends option "force" with timeout "0", and
        // any positive value sends "drain" with that many minutes; for example, waitMinute 5 gives
        // option "drain" and timeout "5". The stop flag is inverted into "bounce": stop=true sends
        // "no", stop=false sends "yes".
        if ((waitMinute < 0)) {
            throw new ISMInvParamException(new Integer(waitMinute));
        }
        String ForceOrDrain = (waitMinute == 0) ? "force" : "drain";
        String bounce = stop ? "no" : "yes";
        Object[][] args = { { "bounce", bounce },
                            { "option", ForceOrDrain },
                            { "timeout", Integer.toString(waitMinute) } };
        IData input = IDataFactory.create(args);
        Util.serviceInvoke(svc_shutdown, input);

    }

    /**
     * This method cancels a pending stop/restart.
     */
    public void cancelServerShutdownOrRestart() throws ISMException {

        IData input = IDataFactory.create();
        Util.serviceInvoke(svc_cancelshutdown, input);

    }

    /**
     * This method turns on full logging for all facilities.
     */
    public void turnOnFullLogging() throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_setSettings)) {
            throw new ResourceAccessException(svc_setSettings.toString());
        }
        Util.auditLog(svc_setSettings);
        
        // This raises the level and enables every facility before saving, so the change applies
        // even if saving then throws.
        JournalLogger.setLevel(9);
        JournalLogger.enableAllFacilities();
        try {
            Server.saveConfiguration();
        } catch (Exception e) {
            throw new ISMException(e);
        }       
    }

    /**
     * This method sets a server specific property.
     */
    public void setExtendedProperty(String key, String value)
            throws ResourceAccessException, ISMException {
        if (!Util.permitInvoke(svc_setSettings)) {
            throw new ResourceAccessException(svc_setSettings.toString());
        }
        Util.auditLog(svc_setSettings);
        
        // Neither the key nor the value is validated here. Whatever is passed is written into the
        // configuration and saved.
        Config.setProperty(key, value);
        try {
            Server.saveConfiguration();
        } catch (Exception e) {
            throw new ISMException(e);
        }
    }

    /**
     * returns available HTTPs ports of the server
     * 
     * @return ISPort[] for HTTPs server
     */
    public HTTPSPort[] getHTTPSPorts() throws ResourceAccessException,
            ISMException {
        ISPort.getListenerList("HTTPS"); 
        
        Vector vec = new Vector();
        ServerListenerIf[] sli = ListenerAdmin.listListeners();
        if (null == sli || 0 == sli.length) {
            return null;
        }
        // getVersion() is called once per HTTPS listener. Each call repeats the get-permission
        // check and audit log, and can throw ResourceAccessException.
        for (int i = 0; i < sli.length; i++) {
            if ("HTTPS".equalsIgnoreCase(sli[i].getProtocol())) {
                vec.addElement(HTTPSPort.create(sli[i], getVersion()));
            }
        }
        // No listeners, or no HTTPS ones, give null, not an empty array.
        if (vec.size() > 0) {
            HTTPSPort[] hp = new HTTPSPort[vec.size()];
            vec.copyInto(hp);
            return hp;
        }
        return null;
    }

    /**
     * returns available HTTP ports of the server
     * 
     * @return ISPort[] for HTTP server
     */
    public HTTPPort[] getHTTPPorts() throws ResourceAccessException,
            ISMException {
        ISPort.getListenerList("HTTP"); 
        
        Vector vec = new Vector();
        ServerListenerIf[] sli = ListenerAdmin.listListeners();
        if (null == sli || 0 == sli.length) {
            return null;
        }
        for (int i = 0; i < sli.length; i++) {
            // HTTP listeners reporting port -1 are left out. The HTTPS loop has no such filter.
            if ("HTTP".equalsIgnoreCase(sli[i].getProtocol())
                    && sli[i].getPort() != -1) {
                vec.addElement(HTTPPort.create(sli[i], getVersion()));
            }
        }
        if (vec.size() > 0) {
            HTTPPort[] hp = new HTTPPort[vec.size()];
            vec.copyInto(hp);
            return hp;
        }
        return null;
    }

    /**
     * returns all socket ports available to the server
     * 
     * @return ISPort[] for socket server
     */
    public SocketPort[] getSocketPorts() throws ResourceAccessException,
            ISMException {
        // The table maps listener key to package name. An empty table gives null, and entry order
        // is Hashtable enumeration order.
        Hashtable listeners = ISPort.getListenerList("SOCK");
        if (listeners.isEmpty()) {
            return null;
        }
        Vector socketPorts = new Vector();
        for (Enumeration en = listeners.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            String pkg = (String) listeners.get(key);
            IData props = ISPort.getListenerProps(key, pkg);
            SocketPort sp = SocketPort.create(key, pkg, props, getVersion());
            socketPorts.addElement(sp);   
        }
        SocketPort[] spp = new SocketPort[socketPorts.size()];
        socketPorts.copyInto(spp);
        return spp;
    }

    /**
     * returns all FTP ports available to the server
     * 
     * @return ISPort[] for FTP server
     */
    public FTPPort[] getFTPPorts() throws ResourceAccessException, ISMException
    {
        // This works like getSocketPorts: an empty table gives null, and otherwise there is one
        // entry per listener key with its package properties.
        Hashtable listeners = ISPort.getListenerList("FTP");
        if (listeners.isEmpty()) {
            return null;
        }
        Vector ftpPorts = new Vector();
        for (Enumeration en = listeners.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            String pkg = (String) listeners.get(key);
            IData props = ISPort.getListenerProps(key, pkg);
            FTPPort fpp = FTPPort.create(key, pkg, props, getVersion());
            ftpPorts.addElement(fpp);
        } 
        FTPPort[] fp = new FTPPort[ftpPorts.size()];
        ftpPorts.copyInto(fp);
        return fp;
    }

    /**
     * returns all Email listeners available to the server
     * 
     * @return ISPort[]
     */
    public EMailPort[] getEMailPorts() throws ResourceAccessException,
            ISMException {
        // This works like getSocketPorts: an empty table gives null, and otherwise there is one
        // entry per listener key with its package properties.
        Hashtable listeners = ISPort.getListenerList("Email");
        if (listeners.isEmpty()) {
            return null;
        }
        Vector emailPorts = new Vector();
        for (Enumeration en = listeners.keys(); en.hasMoreElements();) {
            String key = (String) en.nextElement();
            String pkg = (String) listeners.get(key);
            IData props = ISPort.getListenerProps(key, pkg);
            EMailPort emp = EMailPort.create(key, pkg, props, getVersion());
            emailPorts.addElement(emp);
        }
        EMailPort[] ep = new EMailPort[emailPorts.size()];
        emailPorts.copyInto(ep);
        return ep;
    } 

    /**
     * returns all packages available to the server. This is a 1 time array of
     * the packages that are installed when this service is invoked.
     * 
     * @return ISPackage[] All the packages installed on the server
     */
    public ISPackage[] getPackages() throws ISMException {
        IData in, out;
        in = IDataFactory.create();
        out = Util.serviceInvoke(svc_pkgList, in);
        IDataCursor idc = out.getCursor();
        Values[] pkgs = null;
        // A missing "packages" field or an empty list both give null. Each element is created from
        // its "name" field only.
        if (idc.first(PACKAGES_FIELD)) {
            pkgs = (Values[]) idc.getValue();
        }

        if (null == pkgs || 0 == pkgs.length) {
            return null;
        }
        ISPackage[] isp = new ISPackage[pkgs.length];
        for (int i = 0; i < pkgs.length; i++) {
            isp[i] = ISPackage.create(pkgs[i].getString(PKG_NAME_FIELD));
        }
        return isp;
    }

    /**
     * return a package deployed with the name pkgName in the server.
     * 
     * @param pkgName
     *            name of the package
     * @return a deployed package
     */
    public ISPackage getPackage(String pkgName) throws InexistentPackageException,
            ISMException {
        com.wm.app.b2b.server.Package pkg = PackageManager.getPackage(pkgName);
        // The package is looked up only to confirm it exists. The result is then built from the
        // name that was passed in.
        if (null == pkg) {
            throw new InexistentPackageException(pkgName);
        }
        return ISPackage.create(pkgName);
    }

    /**
     * suscribe to an event
     * 
     * @param eventType
     *            of event getting suscribed.
     * @param ise
     *            class that implements call back when event occurs.
     */
    public void subscribe(int eventType, ISEventSubscriber ise)
        throws ISMInvParamException {
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        // The subscriber is wrapped so that every event of the given type reaches it.
        MatchAllEvents mae = new MatchAllEvents(ise);
        evtMgr.subscribe(eventType, mae);
    }

    /**
     * susbscribe to WSDL events
     * 
     * @param ise
     *            oject that implements ISEventSubscriber
     */
    public void subscribeWSDLEvent(ISEventSubscriber ise)
            throws ISMInvParamException {
        subscribe(6, ise);
    }

    /**
     * unsuscribe all event.
     * 
     * @param eventType
     *            of event getting suscribed.
     */
    public void unsubscribe(int eventType) throws ISMInvParamException {
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        // Passing null, not a particular subscriber, is how this overload covers all subscribers
        // of the type.
        evtMgr.unsubscribe(eventType, null);
    }

    /**
     * @param eventType
     *            of event getting suscribed.
     * @param ise
     *            class that implements call back when event occurs.
     */
    public void unsubscribe(int eventType, ISEventSubscriber ise)
        throws ISMInvParamException {
        ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
        // A new wrapper is created here, separate from the one built in subscribe.
        MatchAllEvents mae = new MatchAllEvents(ise);
        evtMgr.unsubscribe(eventType, mae);
    }

    /**
     * unsuscribe all WSDL events
     */
    public void unsubscribeWSDLEvent() throws ISMInvParamException {
        unsubscribe(6);
    }

    /**
     * unsuscribe WSDL event.
     * 
     * @param ise
     *            oject that implements ISEventSubscriber
     */
    public void unsubscribeWSDLEvent(ISEventSubscriber ise)
            throws ISMInvParamException {
        unsubscribe(6, ise);
    }

    /**
     * returns the cluster information of this server.
     */
    public ISCluster getCluster() throws ISMException {
        if (!Util.permitInvoke(svc_getClusterInfo)) {
            throw new ResourceAccessException(svc_getClusterInfo.toString());
        }
        Util.auditLog(svc_getClusterInfo);
        return ISCluster.create();
    }

    /**
     * returns server node identity.
     */
    public String getNodeIdentity() {
        // Null is returned when the server is not cluster-aware, when there is no cluster object,
        // and on any exception, including a denied permission in getCluster.
        if (!ClusterManager.isClusterAware()){
            return null;
        }
        try {
            ISCluster isc = getCluster();  
            if (null == isc) {
                return null;
            }
            return isc.getNodeIdentity();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * This always returns null.
     */
    public ISRepoV2[] getRepoV2Servers() throws ISMException {
        return null;
    }
    
    Object getFromProps(String key) {
        // A missing key gives null. Callers cast the result to String.
        IDataCursor idc = gSystemProps.getCursor();
        if (idc.first(key)) {
            return idc.getValue();
        }
        return null;
    }
    
    // package private method for permission checking on reads.
    @Override
    boolean permitGet() {
        // The audit entry is written only when permission is granted. Denied reads leave no audit
        // record here.
        if (!Util.permitInvoke(svc_getSettings)) {
            return false;
        }
        Util.auditLog(svc_getSettings);
        return true;
    }

    @Override
    boolean permitSet() {
        // Writes are always permitted at this level. The setters above make their own
        // svc_setSettings check.
        return true;
    }
    
    @Override
    String getResourceName() {
        return gSystemName;
    }
    
    //non-exposed events
    
    public void registerServerIsReadyCallback(IServInit callback) {
        // If the server is already running, the callback runs at once on the caller's thread, and
        // a null callback is ignored. Otherwise the callback, even a null one, is handed to the
        // event manager to be called later.
        if (Server.isRunning()) {
            if (null != callback) {
               callback.ISisInitialized();
            } 
        } else {
            ISMonEvtMgr evtMgr = ISMonEvtMgr.create();
            evtMgr.setServInitCallback(callback);
        }
    }
    
    public String getSystemName() {
        return gSystemName;
    }

    public static long getTSpaceMaxSize() {
        // This reads the current ReservationAgent on every call. No instance state is involved.
        return ReservationAgent.current().getStorageMax();
    }

    public static long getTSpaceUsedSize() {
        return ReservationAgent.current().getStorageInUse();
    }

    public static String getTSpacePath() {
        return ReservationAgent.current().getStorageLocation();
    }

}
