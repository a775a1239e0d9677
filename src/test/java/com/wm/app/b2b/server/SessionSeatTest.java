package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.stats.Statistics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Session seats: a session of a user who is not an administrator takes a licence seat while it
 * lives, an administrator's takes none, and a quiesced server starts no sessions but
 * administrators'.
 */
public class SessionSeatTest {

    static SessionManager sm;

    @BeforeClass
    public static void start() throws Exception {
        // Each test class uses its own home, so users and sessions of other classes are not seen.
        AuthHome.make("auth-sessions");
        UserManager.init();
        Statistics.init();
        // sessions made outside any invoke: no user left on this thread by an earlier test
        InvokeState.setCurrentUser(null);
        sm = SessionManager.create();
    }

    @Test
    public void seats() throws Exception {
        User dev = UserManager.getUser("Developer");
        User admin = UserManager.getUser("Administrator");
        // The seat count is compared with its value before the test, not with 0.
        int used = LicenseManager.getUsed();

        Session s = sm.createContext("dev session", dev);
        assertNotNull(s);
        assertSame(s, sm.getSession(s.getSessionID()));
        assertEquals(used + 1, LicenseManager.getUsed());
        // An administrator's session takes no seat, so the count stays at used + 1.
        Session a = sm.createContext("admin session", admin);
        assertSame(admin, a.getUser());
        assertEquals(used + 1, LicenseManager.getUsed());

        // the administrator's session gives back no seat, as it took none
        sm.deleteContext(a.getSessionID());
        assertEquals(used + 1, LicenseManager.getUsed());
        sm.deleteContext(s.getSessionID());
        // A deleted session is no longer current and gives its seat back.
        assertFalse(sm.isCurrent(s.getSessionID()));
        assertEquals(used, LicenseManager.getUsed());

        // While quiesced only administrators get sessions; the administrator's session still takes
        // no seat.
        sm.setQuiesced(true);
        try {
            assertNull(sm.createContext("refused", dev));
            assertNotNull(sm.createContext("admin while quiesced", admin));
            assertEquals(used, LicenseManager.getUsed());
        } finally {
            // Quiescing is switched off again even if an assertion fails, since sm is shared.
            sm.setQuiesced(false);
        }
    }

    @Test
    public void expiredSessionGivesSeatBack() throws Exception {
        int used = LicenseManager.getUsed();
        Session s = sm.createContext(1L, "short", UserManager.getUser("Developer"));
        assertEquals(used + 1, LicenseManager.getUsed());
        // Gives the session made with 1L time to lapse before run() sweeps the sessions.
        Thread.sleep(5);
        sm.run();
        assertFalse(sm.isCurrent(s.getSessionID()));
        assertEquals(used, LicenseManager.getUsed());
    }
}
