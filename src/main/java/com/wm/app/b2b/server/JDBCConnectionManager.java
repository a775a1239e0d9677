/*
 * Keeps the server's JDBC pools. init loads driver, pool and function-alias configs from XML files
 * under the server home into a repository-backed admin, builds a pool for each function alias
 * whose pool and driver resolve, starts the pool manager and binds a data source for each live
 * pool into an in-process JNDI tree under java:webmethods/jdbc. The static manager, admin and
 * initial context are shared state set by init, and the pass-through methods and getPoolInfo
 * depend on it having run. Separate readers parse single config files from working-directory paths
 * without touching the pools.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.jdbc.JDBCConnPoolAdmin;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnPoolMgr;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCConnPoolMgr;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;

public class JDBCConnectionManager {
    private static final String SYSTEM_DIR = "System";
    private static final String CONN_POOL_DIR = "JDBCConnectionServices";
    private static final String JNDI_PROVIDER_PKG = "org.jnp.interfaces";
    private static final String JNDI_INIT_CTX_FACT = "org.jnp.interfaces.NamingContextFactory";
    /**
     * Created by the first init call and left in place by later ones; every delegating method
     * below dereferences the manager, so init must run first.
     */
    private static IJDBCConnPoolMgr _jdbcPoolMgr = null;
    private static IJDBCConnPoolAdmin _jdbcPoolAdmin = null;
    /**
     * Initial context over the local naming server installed by init; bindToJNDIContext and
     * getJNDIContext read it.
     */
    private static InitialContext _initialCtx = null;
    private static final String JNDI_DELIM = "/";
    private static final String ROOT_JNDI_CONTEXT = "java:";
    private static final String WEBM_JNDI_DIR = "webmethods";
    private static final String JDBC_JNDI_DIR = "jdbc";
    /**
     * Parent JNDI name for every pooled data source; composeDataSourceName and
     * getFunctionalAliasName convert between it and bare alias names.
     */
    public static final String JDBC_JNDI_CONTEXT = "java:webmethods/jdbc";
    private static final String secEventType = "JDBC Pools";
    private static final String SUCCESS = "SUCCESS";
    private static final String FAILURE = "FAILURE";

    public static IJDBCConnPoolMgr getConnPoolMgr() {
        return _jdbcPoolMgr;
    }

    public static IJDBCConnPoolAdmin getConnPoolAdmin() {
        return _jdbcPoolAdmin;
    }

    public static IJDBCConnPool getConnPool(String alias) throws Exception {
        return _jdbcPoolMgr.getConnPool(alias);
    }

    public static Connection getConnection(String alias) throws SQLException {
        return _jdbcPoolMgr.getConnection(alias);
    }

    public static Connection getConnection(String alias, int t) throws SQLException {
        return _jdbcPoolMgr.getConnection(alias, t);
    }

    public static void releaseConnection(String alias, Connection conn) throws SQLException {
        _jdbcPoolMgr.releaseConnection(alias, conn);
    }

    public static void removeConnection(String alias, Connection conn) throws SQLException {
        _jdbcPoolMgr.removeConnection(alias, conn);
    }

    public static void addCacheStatement(String alias, String handle, Connection conn, Statement stmt) throws SQLException {
        _jdbcPoolMgr.addCacheStatement(alias, handle, conn, stmt);
    }

    public static Statement getCacheStatement(String alias, String handle, Connection conn) throws SQLException {
        return _jdbcPoolMgr.getCacheStatement(alias, handle, conn);
    }

    public static void removeCacheStatement(String alias, String handle, Connection conn) throws SQLException {
        _jdbcPoolMgr.removeCacheStatement(alias, handle, conn);
    }

    /**
     * Only the manager is cleared; the admin field and any JNDI bindings stay, and the next init
     * rebuilds the manager, admin and repository directory because the manager is null.
     */
    public static void close() throws SQLException {
        _jdbcPoolMgr.close();
        _jdbcPoolMgr = null;
    }

    public static void removeConnPool(String alias) throws SQLException {
        _jdbcPoolMgr.removeConnPool(alias);
    }

    public static void reinitAllPools() throws SQLException {
        _jdbcPoolMgr.reinitAllPools();
    }

    public static void reinitPool(String alias) throws SQLException {
        _jdbcPoolMgr.reinitPool(alias);
    }

    /**
     * Builds and registers a live pool; testConnPool differs only in passing true as the last
     * flag.
     */
    public static void createConnPool(IJDBCDriverConfig dConfig, IJDBCConnPoolConfig cpConfig, IJDBCFunctionConfig fConfig) throws SQLException {
        _jdbcPoolMgr.createConnPool(dConfig, cpConfig, fConfig, false);
    }

    public static void testConnPool(IJDBCDriverConfig dConfig, IJDBCConnPoolConfig cpConfig, IJDBCFunctionConfig fConfig) throws SQLException {
        _jdbcPoolMgr.createConnPool(dConfig, cpConfig, fConfig, true);
    }

    /**
     * May be called more than once: the repository directory, naming server, admin and manager are
     * set up only while no manager exists, but the config files are reloaded and pools created on
     * every call. Failures inside the loop are logged per alias; an exception escaping the
     * sequence rolls back the admin, still starts the manager if one exists and logs each alias
     * left without a pool.
     */
    public static void init() throws Exception {
        IRepository repo = null;
        boolean createdDerbyTables = false;
        IRepoDirectory dir = null;
        try {
            if (_jdbcPoolMgr == null) {
                repo = RepositoryManager.getCurrent().getDefaultRepoLogon();
                IRepoDirectory root = repo.getRootDirectory();
                dir = root.containsKey("System") ? root.getDirectory("System") : root.createDirectory("System");
                root.destroy();
                root = dir.containsKey("JDBCConnectionServices") ? dir.getDirectory("JDBCConnectionServices") : dir.createDirectory("JDBCConnectionServices");
                String serverId = AuditLogManager.getAuditServerId();
                // The per-server directory System/JDBCConnectionServices/<serverId> is deleted and
                // recreated, so configuration from an earlier run is dropped and rebuilt from the
                // XML files.
                if (root.containsKey(serverId)) {
                    root.delete(serverId);
                }
                IRepoDirectory dir2 = root.createDirectory(serverId);
                root.destroy();
                dir.destroy();
                repo.commit();
                // The naming server and initial context are created with the server class loader
                // as context loader, so the JNP factory classes resolve through it; the previous
                // loader is restored even if setup throws.
                ClassLoader save = Thread.currentThread().getContextClassLoader();
                Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
                try {
                    NamingContext.setLocal(new NamingServer());
                    Hashtable<String, String> env = JDBCConnectionManager.getJNDIEnvironment();
                    _initialCtx = new InitialContext(env);
                    _initialCtx.removeFromEnvironment("java.naming.provider.url");
                }
                finally {
                    Thread.currentThread().setContextClassLoader(save);
                }
                _jdbcPoolAdmin = new JDBCConnPoolAdmin(repo, dir2);
                _jdbcPoolAdmin.setPasswordManager(OutboundPasswordManager.getPasswordManager());
                _jdbcPoolMgr = new JDBCConnPoolMgr();
                // Login timeout in seconds: default 30, overridden by
                // watt.server.jdbc.loginTimeout when set and non-empty; a value such as "abc"
                // throws NumberFormatException and leaves 30. DriverManager holds it process-wide,
                // so it applies to every DriverManager login in the JVM.
                int timeout = 30;
                try {
                    String sTimeout = Config.getProperty("watt.server.jdbc.loginTimeout");
                    if (null != sTimeout && sTimeout.length() > 0) {
                        timeout = Integer.parseInt(sTimeout);
                    }
                }
                catch (NumberFormatException nfe) {
                    // keep the default timeout
                }
                DriverManager.setLoginTimeout(timeout);
            }
            // Loads the files into the admin and returns every function alias it now holds,
            // including those whose pool alias was cleared for not resolving.
            IJDBCFunctionConfig[] funcalias = JDBCConnectionManager.initJDBCConnConfig(_jdbcPoolAdmin);
            boolean isSafeBoot = Server.isSafeBoot();
            for (int i = 0; i < funcalias.length; ++i) {
                boolean funcRc = false;
                String poolalias = funcalias[i].getConnPoolAlias();
                // In safe boot the pool alias is ignored, which sends each alias to the else
                // branch: it counts as success, and the embedded fallback is skipped too because
                // isSafeBoot is part of its condition.
                if (isSafeBoot) {
                    poolalias = null;
                }
                IJDBCConnPoolConfig pconfig = null;
                if (poolalias != null && poolalias.length() > 0) {
                    try {
                        pconfig = _jdbcPoolAdmin.getConnPoolConfig(poolalias);
                    }
                    catch (Exception e) {
                        // An unknown pool alias is cleared on the function config so it is treated
                        // as unpooled afterwards, and funcRc stays false so the alias is logged as
                        // failed.
                        funcalias[i].setConnPoolAlias(null);
                        pconfig = null;
                    }
                    if (pconfig != null) {
                        String driveralias = pconfig.getDriverAlias();
                        if (driveralias != null && driveralias.length() > 0) {
                            IJDBCDriverConfig dconfig = null;
                            try {
                                dconfig = _jdbcPoolAdmin.getDriverConfig(driveralias);
                            }
                            catch (Exception e) {
                                pconfig.setDriverAlias(null);
                                dconfig = null;
                            }
                            // Only a fully resolved chain of function alias, pool and driver
                            // reaches createConnPool; any break leaves funcRc false.
                            if (dconfig != null) {
                                try {
                                    _jdbcPoolMgr.createConnPool(dconfig, pconfig, funcalias[i], false);
                                    funcRc = true;
                                }
                                catch (Exception e) {
                                    // reported below as a failed alias
                                }
                            }
                        }
                    }
                } else {
                    funcRc = true;
                    // Internal aliases without a pool fall back to the embedded database
                    if (!(isSafeBoot || !"ISInternal".equals(funcalias[i].getName()) && !"Xref".equals(funcalias[i].getName()))) {
                        // The embedded database is initialized at most once per init call even
                        // when both ISInternal and Xref need it.
                        if (!createdDerbyTables) {
                            EmbeddedDBCreator.initializeEmbeddedDatabase(null);
                            createdDerbyTables = true;
                        }
                        JournalLogger.logWarning(2, 96, funcalias[i].getName());
                        EmbeddedDBCreator.createEmbeddedPool(funcalias[i].getName());
                    }
                }
                if (!funcRc) {
                    JournalLogger.logCritical(1, 96, funcalias[i].getName());
                }
            }
            JDBCConnectionManager._jdbcPoolAdmin.commit();
            JDBCConnectionManager._jdbcPoolMgr.start();
            // Runs after start and binds only aliases that ended up with a pool; a null from
            // getConnPool skips unpooled or failed aliases.
            for (int i = 0; i < funcalias.length; ++i) {
                String aliasNm = funcalias[i].getName();
                IJDBCConnPool pool = JDBCConnectionManager.getConnPool(aliasNm);
                if (pool == null) continue;
                JDBCConnDataSource ds = new JDBCConnDataSource(aliasNm);
                // Each data source goes under java:webmethods/jdbc/<alias>, replacing an existing
                // binding, so a repeated init rebinds rather than failing.
                JDBCConnectionManager.bindToJNDIContext(aliasNm, ds);
                JournalLogger.logDebugPlus(6, 9999, 96, funcalias[i].getName());
            }
            // Locking tables are created only when this call initialized the embedded database.
            if (createdDerbyTables) {
                DataStore.createDistributedLockingTables();
            }
        }
        catch (Exception ex) {
            JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
            if (_jdbcPoolAdmin != null) {
                try {
                    _jdbcPoolAdmin.rollback();
                }
                catch (Exception e) {
                    // rollback failure is ignored
                }
            }
            // With a manager present, startup goes on in degraded form: the manager is started
            // anyway and each admin alias without a pool is logged; with no manager at all a
            // single failure naming All is logged.
            if (_jdbcPoolMgr != null) {
                _jdbcPoolMgr.start();
                if (_jdbcPoolAdmin == null) return;
                String[] aliases = _jdbcPoolAdmin.getAllFunctionAliases();
                for (int i = 0; i < aliases.length; ++i) {
                    if (_jdbcPoolMgr.getConnPool(aliases[i]) != null) continue;
                    JournalLogger.logCritical(1, 96, aliases[i]);
                }
                JDBCConnectionManager._jdbcPoolAdmin.commit();
                return;
            }
            JournalLogger.logCritical(1, 96, "All");
            return;
        }
        JournalLogger.logInfo(24, 25);
    }

    /**
     * Selects the JNP naming context factory and URL package prefix; init builds its initial
     * context from these same settings.
     */
    public static Hashtable<String, String> getJNDIEnvironment() {
        Hashtable<String, String> env = new Hashtable<String, String>();
        env.put("java.naming.factory.initial", JNDI_INIT_CTX_FACT);
        env.put("java.naming.factory.url.pkgs", JNDI_PROVIDER_PKG);
        return env;
    }

    /**
     * Example: alias "Xref" becomes "java:webmethods/jdbc/Xref".
     */
    public static String composeDataSourceName(String alias) {
        StringBuffer sb = new StringBuffer(JDBC_JNDI_CONTEXT);
        sb.append('/');
        sb.append(alias);
        return sb.toString();
    }

    /**
     * Inverse of composeDataSourceName: the prefix and the following separator are cut, so
     * "java:webmethods/jdbc/Xref" gives "Xref"; a null uri or one without the prefix comes back
     * unchanged.
     */
    public static String getFunctionalAliasName(String uri) {
        if (uri != null && uri.startsWith(JDBC_JNDI_CONTEXT)) {
            return uri.substring(JDBC_JNDI_CONTEXT.length() + 1);
        }
        return uri;
    }

    /**
     * Reads three folders in a fixed order, drivers, then pools, then functions, because each
     * later kind names an earlier one by alias and is resolved against what the admin already
     * holds; the admin is committed after each pass. Missing folders are created, and a file is
     * read when its name contains .xml anywhere, so notes.xml.bak counts too. A config whose add
     * fails is logged and skipped while the rest continue.
     */
    private static IJDBCFunctionConfig[] initJDBCConnConfig(IJDBCConnPoolAdmin admin) throws SQLException, IOException {
        File sdir;
        File[] f;
        int i;
        IDataXMLCoder coder;
        String path = "./config/jdbc/driver";
        path = path.replace('/', File.separatorChar);
        sdir = new File(Server.getHomeDir(), path);
        if (!sdir.exists()) {
            sdir.mkdirs();
        }
        if ((f = sdir.listFiles()) != null) {
            for (i = 0; i < f.length; ++i) {
                if (f[i].getName().indexOf(".xml") < 0) continue;
                coder = new IDataXMLCoder();
                IData data = coder.readFromFile(f[i]);
                IJDBCDriverConfig driver = new JDBCDriverConfig();
                driver.setFromData(data);
                try {
                    admin.addDriverConfig(driver);
                }
                catch (Exception ex) {
                    JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
                }
            }
        }
        admin.commit();
        path = "./config/jdbc/pool";
        path = path.replace('/', File.separatorChar);
        sdir = new File(Server.getHomeDir(), path);
        if (!sdir.exists()) {
            sdir.mkdirs();
        }
        f = sdir.listFiles();
        PasswordManager pwMgr = admin.getPasswordManager();
        if (f != null) {
            i = 0;
            while (i < f.length) {
                if (f[i].getName().indexOf(".xml") >= 0) {
                    coder = new IDataXMLCoder();
                    IData data = coder.readFromFile(f[i]);
                    IJDBCConnPoolConfig pool = new JDBCConnPoolConfig();
                    IJDBCDriverConfig dvrcfg = null;
                    pool.setPasswordManager(pwMgr);
                    pool.setFromData(data);
                    // A pool whose driver alias does not resolve is still added, with the alias
                    // cleared and no driver association.
                    String dvralias = pool.getDriverAlias();
                    if (dvralias != null && dvralias.length() > 0) {
                        try {
                            dvrcfg = admin.getDriverConfig(dvralias);
                        }
                        catch (Exception e) {
                            pool.setDriverAlias(null);
                            dvrcfg = null;
                        }
                    }
                    try {
                        admin.addConnPoolConfig(pool);
                        if (dvrcfg != null) {
                            admin.associateConnPool(pool, dvrcfg);
                        }
                    }
                    catch (Exception ex) {
                        JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
                    }
                }
                ++i;
            }
        }
        admin.commit();
        path = "./config/jdbc/function";
        path = path.replace('/', File.separatorChar);
        sdir = new File(Server.getHomeDir(), path);
        if (!sdir.exists()) {
            sdir.mkdirs();
        }
        if ((f = sdir.listFiles()) != null) {
            for (i = 0; i < f.length; ++i) {
                if (f[i].getName().indexOf(".xml") < 0) continue;
                coder = new IDataXMLCoder();
                IData data = coder.readFromFile(f[i]);
                IJDBCFunctionConfig function = new JDBCFunctionConfig();
                IJDBCConnPoolConfig poolcfg = null;
                function.setFromData(data);
                String falias = function.getConnPoolAlias();
                // The function stays pooled only when both its pool and that pool's driver
                // resolve; if either lookup throws, the pool alias is cleared and the function is
                // added unassociated.
                if (falias != null && falias.length() > 0) {
                    String dvralias = null;
                    try {
                        poolcfg = admin.getConnPoolConfig(falias);
                        dvralias = poolcfg.getDriverAlias();
                        admin.getDriverConfig(dvralias);
                    }
                    catch (Exception e) {
                        function.setConnPoolAlias(null);
                        poolcfg = null;
                    }
                }
                try {
                    admin.addFunctionConfig(function);
                    if (poolcfg != null) {
                        admin.associateFunction(function, poolcfg);
                    }
                }
                catch (Exception ex) {
                    JournalLogger.logCritical(5, 96, ex.getLocalizedMessage());
                }
            }
        }
        // Every function config the admin holds is returned, not only those read in this pass.
        IJDBCFunctionConfig[] functions = admin.getAllFunctionConfig();
        admin.commit();
        return functions;
    }

    /**
     * Unlike init, the folder is resolved against the working directory rather than the server
     * home, files are chosen by an OnlyExt filter instead of the .xml substring test, no pool or
     * driver lookups are made, and each file name is printed to standard output.
     */
    public static IJDBCFunctionConfig[] getAllJDBCFunctionConfigFromFile() throws SQLException, IOException {
        String path = "./config/jdbc/function";
        path = path.replace('/', File.separatorChar);
        File sdir = new File(path);
        if (!sdir.exists()) {
            sdir.mkdirs();
        }
        File[] f = sdir.listFiles(new OnlyExt("xml"));
        // Sized to the file count, so an empty folder, or one listFiles cannot read, yields a
        // zero-length array rather than null.
        IJDBCFunctionConfig[] functions = new IJDBCFunctionConfig[f == null ? 0 : f.length];
        if (f != null) {
            for (int i = 0; i < f.length; ++i) {
                System.out.println(f[i].getName());
                IDataXMLCoder coder = new IDataXMLCoder();
                IData data = coder.readFromFile(f[i]);
                IJDBCFunctionConfig function = new JDBCFunctionConfig();
                IJDBCConnPoolConfig poolcfg = null;
                function.setFromData(data);
                function.getConnPoolAlias();
                functions[i] = function;
            }
        }
        return functions;
    }

    /**
     * Reads <alias>.xml from config/jdbc/function relative to the working directory; through
     * String.valueOf a null alias names the file null.xml.
     */
    public static IJDBCFunctionConfig getJDBCFunctionConfigFromFile(String functionAlias) throws SQLException, IOException {
        String path = "./config/jdbc/function";
        path = path.replace('/', File.separatorChar);
        File f = new File(path, String.valueOf(functionAlias) + ".xml");
        IJDBCFunctionConfig function = null;
        if (f != null) {
            IDataXMLCoder coder = new IDataXMLCoder();
            IData data = coder.readFromFile(f);
            function = new JDBCFunctionConfig();
            function.setFromData(data);
        }
        return function;
    }

    /**
     * Needs init to have run, because the password manager comes from the shared admin and is set
     * on the config before its data is applied; reads <alias>.xml from config/jdbc/pool relative
     * to the working directory.
     */
    public static IJDBCConnPoolConfig getJDBCConnPoolConfigFromFile(String poolAlias) throws SQLException, IOException {
        IJDBCConnPoolConfig connpool;
        PasswordManager pwMgr = JDBCConnectionManager._jdbcPoolAdmin.getPasswordManager();
        String path = "./config/jdbc/pool";
        path = path.replace('/', File.separatorChar);
        File f = new File(path, String.valueOf(poolAlias) + ".xml");
        connpool = null;
        if (f != null) {
            IDataXMLCoder coder = new IDataXMLCoder();
            IData data = coder.readFromFile(f);
            connpool = new JDBCConnPoolConfig();
            connpool.setPasswordManager(pwMgr);
            connpool.setFromData(data);
        }
        return connpool;
    }

    /**
     * Same pattern for config/jdbc/driver/<alias>.xml, with no password manager involved.
     */
    public static IJDBCDriverConfig getJDBCDriverConfigFromFile(String driverAlias) throws SQLException, IOException {
        String path = "./config/jdbc/driver";
        path = path.replace('/', File.separatorChar);
        File f = new File(path, String.valueOf(driverAlias) + ".xml");
        IJDBCDriverConfig driver = null;
        if (f != null) {
            IDataXMLCoder coder = new IDataXMLCoder();
            IData data = coder.readFromFile(f);
            driver = new JDBCDriverConfig();
            driver.setFromData(data);
        }
        return driver;
    }

    /**
     * Walks java:, java:webmethods and java:webmethods/jdbc in turn; at the first missing level it
     * creates that level and all below it, binds the data source there and returns at once. When
     * all levels exist, an existing name is rebound and a new one bound, so a second call for an
     * alias replaces the first data source.
     */
    public static void bindToJNDIContext(String alias, JDBCConnDataSource ds) throws NamingException {
        Context rootCtx = (Context)JDBCConnectionManager._initialCtx.lookup("java:");
        Context ctx = rootCtx;
        // The context class loader is switched to the server loader for the naming calls and
        // restored in finally on every path, including the early returns.
        ClassLoader save = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(ServerClassLoader.getCurrent());
        try {
            try {
                ctx = (Context)rootCtx.lookup("java:");
            }
            catch (NameNotFoundException e) {
                ctx.createSubcontext("java:").createSubcontext("webmethods").createSubcontext("jdbc").bind(alias, ds);
                return;
            }
            try {
                ctx = (Context)rootCtx.lookup("java:webmethods");
            }
            catch (NameNotFoundException e) {
                ctx.createSubcontext("webmethods").createSubcontext("jdbc").bind(alias, ds);
                return;
            }
            try {
                ctx = (Context)rootCtx.lookup("java:webmethods/jdbc");
            }
            catch (NameNotFoundException e) {
                ctx.createSubcontext("jdbc").bind(alias, ds);
                return;
            }
            try {
                rootCtx.lookup("java:webmethods/jdbc/" + alias);
                ctx.rebind(alias, ds);
            }
            catch (NameNotFoundException e) {
                ctx.bind(alias, ds);
            }
        }
        finally {
            Thread.currentThread().setContextClassLoader(save);
        }
    }

    /**
     * Fills the pipeline with status, plus a message on the two early exits or the pool counts
     * otherwise. The alias is matched case-insensitively against the admin's names and replaced by
     * the stored spelling, so "xref" finds a pool registered as "Xref".
     */
    public static void getPoolInfo(String fnAlias, int waitTime, IData pipeline) throws Exception {
        Connection conn = null;
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        String[] aliases = admin.getAllFunctionAliases();
        boolean found = false;
        ResourceBundle bundle = BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle");
        for (String alias : aliases) {
            if (!fnAlias.equalsIgnoreCase(alias)) continue;
            fnAlias = alias;
            found = true;
            break;
        }
        IDataCursor ic = pipeline.getCursor();
        if (!found) {
            ic.insertAfter("status", "Inactive");
            String msg = BundleUtil.getString(bundle, "96.6");
            ic.insertAfter("message", msg);
            ic.destroy();
            return;
        }
        IJDBCConnPool pool = JDBCConnectionManager.getConnPool(fnAlias);
        if (pool == null) {
            ic.insertAfter("status", "Inactive");
            String msg = BundleUtil.getString(bundle, "96.7");
            ic.insertAfter("message", msg);
            ic.destroy();
            return;
        }
        // Borrowing one connection within waitTime is the activity probe; a borrowed connection is
        // returned in finally, and on failure the counts are still written before the exception is
        // rethrown.
        try {
            conn = pool.getConnection(waitTime);
            ic.insertAfter("status", "Active");
        }
        catch (Exception e) {
            ic.insertAfter("status", "Inactive");
            ic.insertAfter("minConnections", pool.getMinConnections());
            ic.insertAfter("maxConnections", pool.getMaxConnections());
            ic.insertAfter("totalConnections", pool.size());
            ic.insertAfter("availableConnections", pool.avail());
            ic.destroy();
            throw e;
        }
        finally {
            if (conn != null) {
                pool.releaseConnection(conn);
            }
        }
        ic.insertAfter("minConnections", pool.getMinConnections());
        ic.insertAfter("maxConnections", pool.getMaxConnections());
        ic.insertAfter("totalConnections", pool.size());
        ic.insertAfter("availableConnections", pool.avail());
        ic.destroy();
    }

    public static Context getJNDIContext() {
        return _initialCtx;
    }
}
