/*
 * Sets up a fresh server home with the shipped password manager configuration, then drives the
 * outbound password store through OutboundPasswordManager and OutboundPasswordAdministrator. start
 * runs once and leaves conf pointing at the config directory that both tests use. One test stores,
 * lists, retrieves and removes passwords around a master password change and a re-initialisation.
 * The other sets the master password's expiration interval to zero and checks that
 * ExpiredMasterChecker logs a critical journal entry.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.util.security.ExpiredMasterChecker;
import com.wm.app.log.JournalLogEntry;
import com.wm.app.log.JournalLogProducer;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The outbound password store as the server sets it up from the shipped configPassman.cnf:
 * passwords kept under handles, a master password change that keeps them, and the warning of an
 * expired master password.
 */
public class OutboundPasswordTest {

    /**
     * Config directory of the home that start makes; set once and read by both tests, including
     * when the store is initialised again.
     */
    static File conf;

    @BeforeClass
    public static void start() throws Exception {
        AuthHome.make("auth-passman");
        conf = Server.getConfDir();
        AuthHome.copy(new File("../../home/config/configPassman.cnf"), new File(conf, "configPassman.cnf"));
        // The passman configuration goes into a subdirectory that a freshly made home lacks, so
        // the directories are made before the copy.
        new File(conf, "security/passman").mkdirs();
        AuthHome.copy(new File("../../home/config/security/passman/scPassMan.config.xml"),
                      new File(conf, "security/passman/scPassMan.config.xml"));
        // Must come after every copy above, since initialisation reads the files just placed under
        // conf.
        OutboundPasswordAdministrator.initWithAbsolutePathnames(conf);
    }

    @Test
    public void storeRetrieveAndChangeMaster() throws Exception {
        assertTrue(OutboundPasswordManager.storePassword("jdbc.pool", new WmSecureString("s3cret")));
        // Stored with an explicit "AES" argument; the two list calls below show this handle
        // appears only in listAdminHandles and jdbc.pool only in listHandles.
        assertTrue(OutboundPasswordManager.storePassword("wm.is.admin.ldap", new WmSecureString("x"), "AES"));
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword("jdbc.pool").toString());
        assertArrayEquals(new String[] { "jdbc.pool" }, OutboundPasswordAdministrator.listHandles());
        assertArrayEquals(new String[] { "wm.is.admin.ldap" }, OutboundPasswordAdministrator.listAdminHandles());
        assertTrue(new File(conf, "txnPassStore.dat").exists());

        // The old master password must match, and with two passwords stored at this point the call
        // must return 2.
        assertEquals(2, OutboundPasswordAdministrator.updateMasterPassword(new WmSecureString("manage"),
                                                                          new WmSecureString("n3w-master")));
        assertTrue(OutboundPasswordAdministrator.verifyMasterPassword(new WmSecureString("n3w-master")));
        assertFalse(OutboundPasswordAdministrator.verifyMasterPassword(new WmSecureString("manage")));
        try {
            // The old password is now stale, so this change must throw PasswordManagerException;
            // if it returns, the AssertionError fails the test.
            OutboundPasswordAdministrator.updateMasterPassword(new WmSecureString("manage"), new WmSecureString("y"));
            throw new AssertionError("changed the master password without the old one");
        } catch (PasswordManagerException expected) {
        }
        // as after a restart: the new master password comes from its file and opens the store
        OutboundPasswordAdministrator.initWithAbsolutePathnames(conf);
        // After initialising again, the sanity flag must be set and the stored password still
        // readable under the new master password.
        assertTrue(OutboundPasswordAdministrator.getSanityFlag());
        assertEquals("s3cret", OutboundPasswordManager.retrievePassword("jdbc.pool").toString());
        assertTrue(OutboundPasswordManager.removePassword("jdbc.pool"));
        // Once removed, the handle is free and retrieval gives null rather than throwing.
        assertFalse(OutboundPasswordManager.handleInUse("jdbc.pool"));
        assertNull(OutboundPasswordManager.retrievePassword("jdbc.pool"));
    }

    @Test
    public void expiredMasterIsReported() throws Exception {
        final List<JournalLogEntry> log = new ArrayList<JournalLogEntry>();
        // An anonymous producer collects every journal entry into log, so the test can read what
        // the checker reports.
        JournalLogger.init(new JournalLogProducer(null) {
            public void logEntry(JournalLogEntry e) {
                log.add(e);
            }
        }, null, conf);
        try {
            new ExpiredMasterChecker().run();
            // With the interval as start left it, the first check must log nothing at all.
            assertTrue(log.isEmpty());
            // An interval of 0 makes the master password count as expired at once.
            OutboundPasswordAdministrator.setMasterExpirationInterval(0);
            assertTrue(OutboundPasswordAdministrator.isMasterExpired());
            new ExpiredMasterChecker().run();
            boolean warned = false;
            for (JournalLogEntry e : log)
                warned |= e.getMajor() == 14 && e.getMinor() == 25 && e.getLevel() == JournalLogger.CRITICAL;
            assertTrue(log.toString(), warned);
        } finally {
            // Puts the interval back to 90 and clears the journal logger, so later code no longer
            // logs into the capturing producer.
            OutboundPasswordAdministrator.setMasterExpirationInterval(90);
            JournalLogger.init(null, null, null);
        }
    }
}
