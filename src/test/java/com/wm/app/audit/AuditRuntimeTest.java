/*
 * Drives AuditRuntime end to end through the auditing component. Loggers are registered through a
 * test configurator that writes a minimal configuration into the working directory. Records go to
 * file destinations under auditlogs and to an in-memory Derby database. The tests check field
 * truncation, column renaming, server and context ids, per-type logger routing, the failed-audit
 * log, the error ids for unwritable or untyped records and the context stack's rules. Each test
 * uses its own record type subclass so its logger and destination stay apart from the others.
 */
package com.wm.app.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.WmAuditRecordType;
import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.wm.app.audit.config.IAuditConfigurator;
import com.wm.app.audit.config.IAuditLoggerConfig;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditFieldType;
import com.wm.app.audit.impl.AuditLoggerDefaultConfig;
import com.wm.app.audit.impl.AuditLoggerRegistrar;
import com.wm.app.audit.impl.AuditRuntime;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.BasisRuntimeException;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The audit runtime publishes records through the auditing component to a directory and to a
 * Derby table; the context stack rules and the failure path are checked beside it.
 */
public class AuditRuntimeTest
{
    /** A record type with a short text column and a number column. */
    public static class TestRecordType extends WmAuditRecordType
    {
        public TestRecordType()
        {
            // Named TSTAUDIT, with a VARCHAR userId limited to 10 characters and a DECIMAL count
            // written to column CNT; files get TSTAUDIT.log and the database a TSTAUDIT table.
            super("TSTAUDIT", new IWmAuditFieldType[] {
                new AuditFieldType("userId", Types.VARCHAR, true, 10),
                new AuditFieldType("count", "CNT", Types.DECIMAL, true, 10) });
        }
    }

    /**
     * The subclasses share fields and record name but have their own class names, which loggers
     * are registered under, so each can be routed to a different destination.
     */
    public static class DbRecordType extends TestRecordType
    {
    }

    public static class BadRecordType extends TestRecordType
    {
    }

    public static class FirstDirRecordType extends TestRecordType
    {
    }

    public static class SecondDirRecordType extends TestRecordType
    {
    }

    /**
     * Root of every file destination and of FailedAudit.log, which the tests read back.
     */
    static final File LOGDIR = new File("auditlogs").getAbsoluteFile();

    /** Adds loggers the way the server's configurator does: a synchronous logger on its destination. */
    static class TestConfigurator implements IAuditConfigurator
    {
        public boolean loggerExists(String loggerName)
        {
            // A logger exists when the administrator has a logger admin of that name.
            return WmAuditingComponent.getAdministrator().getAuditLoggerAdmin(loggerName) != null;
        }

        public void addLogger(IAuditLoggerConfig cfg)
        {
            // Each logger gets a destination named after it plus Dest, pointing at the database or
            // file URI by the config's flag; both are saved to AuditConfig.xml, which the first
            // test reads back.
            IWmAuditingConfigurator c = WmAuditingComponent.getConfigurator();
            IWmDestinationConfig d = c.createDestinationConfig();
            d.setName(cfg.getLoggerName() + "Dest");
            d.setUri(cfg.isDestinationDatabase() ? cfg.getDBDestinationUri() : cfg.getFSDestinationUri());
            IWmLoggerConfig l = c.createLoggerConfig();
            l.setName(cfg.getLoggerName());
            l.setQueue(cfg.getQueueName());
            l.setDestination(d.getName());
            c.addAndSaveNewConfig("AuditConfig.xml", l, null, d);
        }

        public void createAuditConfigFile(File file, File defaultsFile) throws java.io.IOException
        {
            // The configuration fixes server-id, checked as SERVERID in the file record, and a
            // FailedAuditLog destination that the failure test reads; the defaults file is left
            // empty.
            Files.write(file.toPath(), ("<auditingConfig><server-id>testhost:5555</server-id><logDestinations>"
                + "<logDestination><name>FailedAuditLog</name><uri>" + new File(LOGDIR, "FailedAudit.log").toURI()
                + "</uri></logDestination></logDestinations><queues/><loggers/></auditingConfig>").getBytes("UTF-8"));
            Files.write(defaultsFile.toPath(), new byte[0]);
        }

        public IAuditLoggerConfig createAuditLoggerConfig(String loggerName, String queueName, boolean isDatabase,
            boolean isGuaranteed, int queueSize, int retries, long backoff, String level, boolean isAsynchronous,
            boolean isEnabled, String dbName, String dbUri, String fsName, String fsUri)
        {
            // Only the queue name, destination kind and the two URIs are kept; the other arguments
            // are ignored by this configurator.
            AuditLoggerDefaultConfig cfg = new AuditLoggerDefaultConfig(loggerName);
            cfg.setQueueName(queueName);
            cfg.setDestinationDatabase(isDatabase);
            cfg.setDBDestinationUri(dbUri);
            cfg.setFSDestinationUri(fsUri);
            return cfg;
        }
    }

    @BeforeClass
    public static void setUp() throws Exception
    {
        // The configuration files are written under config, so the directory must exist before
        // ensureConfigFilesExist runs with the test configurator in place.
        new File("config").mkdirs();
        AuditConfigUtil.setAuditConfigurator(new TestConfigurator());
        AuditConfigUtil.ensureConfigFilesExist();
    }

    @AfterClass
    public static void tearDown()
    {
        // Stops the auditing component that the tests started.
        WmAuditingComponent.getAdministrator().stopAuditing();
    }

    static IData event(String recordType, String user, Integer count)
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        c.insertAfter("AuditRecordType", recordType);
        c.insertAfter("userId", user);
        // A null count leaves the field out, as for the eve record, which must still be written.
        if (count != null)
            c.insertAfter("count", count);
        c.destroy();
        return d;
    }

    static void register(String recordType, String logger, boolean db, String uri) throws AuditException
    {
        // The db flag chooses which slot gets uri, the database slot for true and the file-system
        // slot otherwise; the queue is the logger name plus Q.
        AuditLoggerRegistrar.registerLogger(recordType, (AuditLoggerDefaultConfig) AuditConfigUtil
            .createAuditLoggerConfig(logger, logger + "Q", db, false, 10, 0, 0, null, false, true,
                                     null, db ? uri : null, null, db ? null : uri));
    }

    @Test
    public void publishesToDirectoryAndDatabase() throws Exception
    {
        // setUp's ensureConfigFilesExist must have written these three files.
        File cfgDir = new File("config/auditing");
        assertTrue(new File(cfgDir, "AuditConfig.xml").isFile());
        assertTrue(new File(cfgDir, "transient.sql.errors.xml").isFile());
        assertTrue(new File("config/lwq/AuditingLwqConfig.xml").isFile());

        register(TestRecordType.class.getName(), "Test Logger", false, "dir:" + LOGDIR.getPath());
        AuditRuntime rt = new AuditRuntime();
        // The pushed context id must appear as CONTEXTID in the written line.
        String ctx = rt.pushContext();
        rt.publishAudit(event(TestRecordType.class.getName(), "a-very-long-user", new Integer(7)));

        List<String> lines = Files.readAllLines(new File(LOGDIR, "TSTAUDIT.log").toPath());
        // The last line of the file is taken as the record just published.
        String line = lines.get(lines.size() - 1);
        assertTrue(line, line.contains("CONTEXTID=" + ctx));
        // 10 characters allowed: cut to 6 and "..."
        assertTrue(line, line.contains("USERID=a-very..."));
        assertTrue(line, line.contains("CNT=7"));
        assertTrue(line, line.contains("SERVERID=testhost:5555"));
        // the logger is in the saved configuration, so a new engine finds it too
        assertTrue(new String(Files.readAllBytes(new File(cfgDir, "AuditConfig.xml").toPath()), "UTF-8")
                   .contains("Test Logger"));

        // create=true makes the in-memory Derby database on first connect, so the later plain
        // connection finds it in this JVM.
        register(DbRecordType.class.getName(), "Db Logger", true, "jdbc:derby:memory:auditdb;create=true");
        // The clone keeps rt's context stack, so after the push, ctx is both root and parent of
        // the child's records, as the row checks expect.
        AuditRuntime child = (AuditRuntime) rt.clone();
        child.pushContext();
        child.publishAudit(new IData[] { event(DbRecordType.class.getName(), "bob", new Integer(3)),
                                         event(DbRecordType.class.getName(), "eve", null) });
        Connection conn = DriverManager.getConnection("jdbc:derby:memory:auditdb");
        ResultSet rs = conn.createStatement().executeQuery(
            "SELECT USERID, CNT, ROOTCONTEXTID, PARENTCONTEXTID FROM TSTAUDIT ORDER BY USERID");
        assertTrue(rs.next());
        assertEquals("bob", rs.getString(1));
        assertEquals(3, rs.getInt(2));
        // Compared after trim so padding in the stored column does not fail the match.
        assertEquals(ctx, rs.getString(3).trim());
        assertEquals(ctx, rs.getString(4).trim());
        assertTrue(rs.next());
        assertEquals("eve", rs.getString(1));
        // Exactly two rows: both records of the batch were written.
        assertFalse(rs.next());
        conn.close();
    }

    @Test
    public void aBatchWhoseRecordTypesHaveDifferentLoggersIsWrittenThroughEachTypesOwnLogger() throws Exception
    {
        // Two record types with two file loggers go in one batch; each record must appear in its
        // own logger's directory.
        register(FirstDirRecordType.class.getName(), "First Dir Logger", false, "dir:" + new File(LOGDIR, "first").getPath());
        register(SecondDirRecordType.class.getName(), "Second Dir Logger", false, "dir:" + new File(LOGDIR, "second").getPath());
        new AuditRuntime().publishAudit(new IData[] { event(FirstDirRecordType.class.getName(), "ann", new Integer(1)),
                                                      event(SecondDirRecordType.class.getName(), "ben", new Integer(2)) });
        String first = new String(Files.readAllBytes(new File(LOGDIR, "first/TSTAUDIT.log").toPath()), "UTF-8");
        String second = new String(Files.readAllBytes(new File(LOGDIR, "second/TSTAUDIT.log").toPath()), "UTF-8");
        assertTrue(first, first.contains("USERID=ann"));
        assertTrue(second, second.contains("USERID=ben"));
    }

    @Test
    public void failedWriteGoesToFailedAuditLog() throws Exception
    {
        // Without create=true this in-memory database does not exist, so the write fails.
        register(BadRecordType.class.getName(), "Bad Logger", true, "jdbc:derby:memory:nosuchdb");
        try
        {
            new AuditRuntime().publishAudit(event(BadRecordType.class.getName(), "zed", null));
            fail("written to a database that does not exist");
        }
        catch (AuditException e)
        {
            // handed to failRecord, which wrote it
            assertEquals("BAA.0000.0057", e.getMsgId());
        }
        // The failed record is written to the FailedAuditLog destination from the configuration
        // file.
        String failed = new String(Files.readAllBytes(new File(LOGDIR, "FailedAudit.log").toPath()), "UTF-8");
        assertTrue(failed, failed.contains("USERID=zed"));

        // A record with no AuditRecordType is refused with its own message id.
        IData noType = IDataFactory.create();
        try
        {
            new AuditRuntime().publishAudit(noType);
            fail("published without AuditRecordType");
        }
        catch (AuditException e)
        {
            assertEquals("BAA.0000.0053", e.getMsgId());
        }
    }

    @Test
    public void contextStackRules()
    {
        AuditRuntime rt = new AuditRuntime();
        String id = rt.pushContext();
        try
        {
            // Pushing the id already on top of the stack is refused.
            rt.pushContext(id);
            fail("duplicate context pushed");
        }
        catch (BasisRuntimeException e)
        {
            assertEquals("BAA.0000.0061", e.getMsgId());
        }
        try
        {
            // A context id must have the UUID form.
            rt.pushContext("not-a-uuid");
            fail("bad context pushed");
        }
        catch (BasisRuntimeException e)
        {
            assertEquals("BAA.0000.0037", e.getMsgId());
        }
        // an undashed id is taken in its dashed form
        String[] stack = { id.replace("-", "") };
        rt.setContextStack(stack);
        assertEquals(id, rt.getContextStack()[0]);
        assertEquals(id, rt.popContext());
        // Popping past the last context gives null rather than throwing.
        assertEquals(null, rt.popContext());
        // A new id can still be generated once the stack is empty.
        assertNotNull(rt.generateContextId());
    }
}
