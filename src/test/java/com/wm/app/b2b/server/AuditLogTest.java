/*
 * Starts audit logging the way the server does, on a home made by AuthHome with the embedded
 * database bound in JNDI as ISCoreAudit. It then checks the session, error and security logs
 * through AuditLogManager's readers. Setup works in this order: clear leftover audit config,
 * create the pool and bind it, write secAudit.cnf, reset the cached security config, switch
 * security auditing on, and init users, statistics and audit logging. Records are queued, so find
 * polls until they appear. errorRecordReadBackFromFile restarts the manager with the error logger
 * moved to files.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.b2b.server.audit.config.AuditConfigurator;
import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.jdbc.InternalDB;
import com.wm.app.b2b.server.jdbc.JDBCConnDataSource;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.app.b2b.server.util.security.SecurityEventConf;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.naming.InitialContext;

import org.jnp.interfaces.NamingContext;
import org.jnp.server.NamingServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's audit logging as Server.run starts it, with the ISCoreAudit database: a login's
 * session record and an error record are read back by the audit log readers (from the database
 * tables, and from the logs directory once the error logger is moved there), and the security
 * log lets through only what its licence and config/secAudit.cnf allow.
 */
public class AuditLogTest {

    @BeforeClass
    public static void start() throws Exception {
        AuthHome.make("audit-home");
        // Removes any audit configuration left by earlier runs or by the audit runtime tests
        // before logging starts.
        clean();
        coreAuditPool();
        IData conf = IDataFactory.create();
        IDataCursor c = conf.getCursor();
        c.insertAfter("AUTHENTICATION", "FAILURE");
        c.destroy();
        // The config has a single key, AUTHENTICATION, with the value FAILURE.
        new IDataXMLCoder().writeToFile(new File(Server.getConfDir(), SecurityEventConf.CONFIG_FILE), conf);
        Field f = SecurityEventConf.class.getDeclaredField("gInstance");
        f.setAccessible(true);
        // Clearing gInstance drops any cached SecurityEventConf, so the next getInstance builds a
        // new one after the file was written.
        f.set(null, null);
        // This switches security audit logging on. The licence check still applies, as
        // securityLogFiltering shows.
        System.setProperty("watt.server.auditlog.security", "true");
        UserManager.init();
        Statistics.init();
        AuditLogManager.init();
    }

    @AfterClass
    public static void stop() {
        AuditLogManager.stop();
        // Resets the licence flag and clears the config, so later test classes start without
        // either.
        AuditLogManager.setSecurityLogLicensed(false);
        clean();
    }

    /** The audit configuration lives in ./config/auditing, shared with the audit runtime tests. */
    static void clean() {
        // Deletes config/auditing and config/lwq and stops auditing, which leaves no logger
        // running.
        AuthHome.delete(new File("config/auditing"));
        AuthHome.delete(new File("config/lwq"));
        WmAuditingComponent.getAdministrator().stopAuditing();
    }

    /** The ISCoreAudit functional alias on the embedded database, bound in JNDI as init binds it. */
    static void coreAuditPool() throws Exception {
        InternalDB.init();
        JDBCDriverConfig d = new JDBCDriverConfig();
        d.setName(EmbeddedDBCreator.DERBY_DRV_NM);
        d.setDriverClass(EmbeddedDBCreator.DERBY_DRIVER);
        JDBCConnPoolConfig p = new JDBCConnPoolConfig(true);
        p.setName(EmbeddedDBCreator.DERBY_POOL);
        p.setURL(EmbeddedDBCreator.DERBY_URL);
        p.setUserid(EmbeddedDBCreator.DERBY_USERNAME);
        p.setPassword(EmbeddedDBCreator.DERBY_PASSWORD);
        p.setMinConn(0);
        p.setMaxConn(10);
        p.setIdleTimeout(60000);
        p.setDriverAlias(d.getName());
        JDBCFunctionConfig fc = new JDBCFunctionConfig();
        fc.setName("ISCoreAudit");
        fc.setConnPoolAlias(p.getName());
        JDBCConnectionManager.createConnPool(d, p, fc);
        // A local naming server is installed, and JDBCConnectionManager's private _initialCtx is
        // replaced with a context on its JNDI environment. The binding below goes into that
        // context.
        NamingContext.setLocal(new NamingServer());
        Field f = JDBCConnectionManager.class.getDeclaredField("_initialCtx");
        f.setAccessible(true);
        f.set(null, new InitialContext(JDBCConnectionManager.getJNDIEnvironment()));
        JDBCConnectionManager.bindToJNDIContext("ISCoreAudit", new JDBCConnDataSource("ISCoreAudit"));
    }

    /** Waits for the queued records: the entry of the log whose key has the value. */
    static IData find(String log, String key, String value) throws Exception {
        // Polls up to 80 times, 250 ms apart, which is about 20 seconds, each time reading the
        // newest 100 entries. Returns null if the record never shows up.
        for (int i = 0; i < 80; i++) {
            IData[] entries = "session".equals(log) ? AuditLogManager.getSessionLog(100, true, null, null)
                : "error".equals(log) ? AuditLogManager.getErrorLog(100, true, null, null)
                : AuditLogManager.getSecurityLog(100, true, null, null);
            for (int j = 0; entries != null && j < entries.length; j++) {
                IDataCursor c = entries[j].getCursor();
                Object v = IDataUtil.get(c, key);
                c.destroy();
                // A String[] value matches when its first element contains the text. Any other
                // value must equal it exactly, so a missing key (null) never matches.
                if (v instanceof String[] ? ((String[]) v).length > 0 && ((String[]) v)[0].contains(value)
                                          : value.equals(v)) {
                    return entries[j];
                }
            }
            Thread.sleep(250);
        }
        return null;
    }

    static String get(IData d, String key) {
        IDataCursor c = d.getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        return v;
    }

    @Test
    public void loginRecordReadBackFromDatabase() throws Exception {
        assertTrue(AuditConfigurator.instance().getAuditLogger("Session Logger").isDestinationDatabase());
        // Creating a session context for Administrator produces the session record, which is found
        // by its session ID.
        Session s = SessionManager.create().createContext("audited login", UserManager.getUser("Administrator"));
        IData e = find("session", "SessionID", s.getSessionID());
        assertNotNull("no session record of the login", e);
        assertEquals("Administrator", get(e, "UserID"));
        assertEquals("Started", get(e, "SessionState"));
        assertEquals(AuditLogManager.getAuditServerId(), get(e, "ServerID"));
        // a time after the record leaves it out
        String later = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + 60000));
        assertEquals(0, AuditLogManager.getSessionLog(100, true, later, null).length);
    }

    @Test
    public void errorRecordReadBackFromFile() throws Exception {
        AuditConfigurator cfg = AuditConfigurator.instance();
        AuditLoggerDefaultConfig error = cfg.getAuditLogger("Error Logger");
        error.setDestinationDatabase(false);
        // updateLogger saves the change. The restart makes the manager use the file destination,
        // and the next assertion confirms the reloaded config.
        assertTrue(cfg.updateLogger(error));
        AuditLogManager.stop();
        AuditLogManager.init();
        assertFalse(cfg.getAuditLogger("Error Logger").isDestinationDatabase());

        AuditLogManager.errorLog(new IllegalStateException("audited failure"));
        // ErrorMessage may be a String[], so find matches on the message text it contains.
        IData e = find("error", "ErrorMessage", "audited failure");
        assertNotNull("no error record in the logs directory", e);
        File[] logs = Server.getLogDir().listFiles();
        boolean found = false;
        for (int i = 0; logs != null && i < logs.length; i++) {
            // An error log file under the expected name prefix must exist in the logs directory.
            found |= logs[i].getName().startsWith("WMERROR");
        }
        assertTrue(found);
    }

    @Test
    public void securityLogFiltering() throws Exception {
        // not licensed (the licence engine refuses every key): nothing is written
        assertFalse(AuditLogManager.isSecurityLogEnabled());
        // The same user is added twice, and the second add fails and is ignored. After 500 ms the
        // security log must still hold as many entries as before.
        int before = AuditLogManager.getSecurityLog(100, true, null, null).length;
        UserManager.addUser("unlicensed");
        try {
            UserManager.addUser("unlicensed");
        } catch (Exception expected) {
        }
        Thread.sleep(500);
        assertEquals(before, AuditLogManager.getSecurityLog(100, true, null, null).length);
        // behind the check: secAudit.cnf keeps only the failures of AUTHENTICATION
        SecurityEventConf conf = SecurityEventConf.getInstance();
        // Only the FAILURE outcome of AUTHENTICATION is allowed, matching the file written in
        // start.
        assertTrue(conf.isEventAllowed("AUTHENTICATION", "FAILURE"));
        assertFalse(conf.isEventAllowed("AUTHENTICATION", "SUCCESS"));
    }
}
