/*
 * Publishes two session audit records through the audit runtime into a directory destination, then
 * reads them back with the server's file reader. It checks field values, order, the count limit
 * and both date bounds. Setup installs AuditRuntimeTest's configurator and registers the Session
 * Logger with a "dir:" destination. Teardown stops auditing.
 */
package com.wm.app.audit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.talrero.sc.auditing.api.WmAuditingComponent;
import com.wm.app.audit.impl.AuditConfigUtil;
import com.wm.app.audit.impl.AuditRuntime;
import com.wm.app.b2b.server.audit.reader.AuditLogFileReader;
import com.wm.app.b2b.server.audit.type.SessionRecordType;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Session records, written the way the server's session logger writes them into a directory
 * destination, are read back by the server's file reader: its keys, order, count and date bounds.
 */
public class AuditFileReadBackTest
{
    /**
     * An absolute path means the logger's destination and the directory given to the reader name
     * the same place.
     */
    static final File DIR = new File("auditread").getAbsoluteFile();

    @BeforeClass
    public static void setUp() throws Exception
    {
        new File("config").mkdirs();
        AuditConfigUtil.setAuditConfigurator(new AuditRuntimeTest.TestConfigurator());
        AuditConfigUtil.ensureConfigFilesExist();
        AuditRuntimeTest.register(SessionRecordType.class.getName(), "Session Logger", false, "dir:" + DIR.getPath());
    }

    @AfterClass
    public static void tearDown()
    {
        WmAuditingComponent.getAdministrator().stopAuditing();
    }

    /**
     * Builds the record with its keys in insertion order. SessionState is an int and Age a long.
     * The cursor is destroyed before publishing.
     */
    static void session(AuditRuntime rt, int status, String id, String user) throws AuditException
    {
        IData audit = IDataFactory.create();
        IDataCursor c = audit.getCursor();
        c.insertAfter("AuditRecordType", SessionRecordType.class.getName());
        c.insertAfter("SessionID", id);
        c.insertAfter("SessionState", status);
        c.insertAfter("UserID", user);
        c.insertAfter("Rpcs", 0);
        c.insertAfter("Age", 0L);
        c.destroy();
        rt.publishAudit(audit);
    }

    @Test
    public void sessionRecordsReadBack() throws Exception
    {
        // One second in the past, so both records fall after this start bound, which is exclusive.
        Date before = new Date(System.currentTimeMillis() - 1000);
        AuditRuntime rt = new AuditRuntime();
        // pushContext returns the context ID the records carry as ContextID. There is no parent
        // context, so ParentContextID is present with a null value.
        String ctx = rt.pushContext();
        session(rt, 1, "s1", "Administrator");
        // The short sleep gives the second record a later time, so the newest-first order is well
        // defined.
        Thread.sleep(5);
        // A tab inside the user ID must come back unchanged.
        session(rt, 2, "s1", "tab\tuser");

        AuditLogFileReader reader = new AuditLogFileReader("Session Logger", new SessionRecordType());
        List<IData> all = reader.readDirectory(DIR, 100, false, before, null);
        assertEquals(2, all.size());
        IDataCursor c = all.get(0).getCursor();
        assertEquals("s1", IDataUtil.getString(c, "SessionID"));
        // The int status 1 comes back as the string "1".
        assertEquals("1", IDataUtil.getString(c, "SessionState"));
        assertEquals("Administrator", IDataUtil.getString(c, "UserID"));
        assertEquals(ctx, IDataUtil.getString(c, "ContextID"));
        assertTrue(c.first("ParentContextID"));
        assertEquals(null, c.getValue());
        c.destroy();
        c = all.get(1).getCursor();
        assertEquals("tab\tuser", IDataUtil.getString(c, "UserID"));
        c.destroy();

        // newest first, cut to the count asked for
        List<IData> last = reader.readDirectory(DIR, 1, true, before, null);
        assertEquals(1, last.size());
        assertEquals("2", IDataUtil.getString(last.get(0).getCursor(), "SessionState"));

        // both bounds are exclusive
        assertEquals(0, reader.readDirectory(DIR, 100, false, new Date(System.currentTimeMillis() + 1000), null).size());
        // With start and end both set to the same moment, exclusive bounds leave nothing.
        assertEquals(0, reader.readDirectory(DIR, 100, false, before, before).size());
    }
}
