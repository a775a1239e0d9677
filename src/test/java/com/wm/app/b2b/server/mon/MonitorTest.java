/*
 * Sets up the journal log, statistics and event manager once for the class, then uses the
 * monitoring API over them. One test checks the JVM memory and thread figures; the other
 * subscribes for package events filtered by name, sets the server-started callback, writes three
 * journal entries and waits for the subscriber.
 */
package com.wm.app.b2b.server.mon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.JournalLog;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.mon.event.ISEvent;
import com.wm.app.b2b.server.mon.event.ISEventSubscriber;
import com.wm.app.b2b.server.mon.event.ISMonEvtMgr;
import com.wm.app.b2b.server.mon.event.ISPackageEvent;
import com.wm.app.b2b.server.mon.event.IServInit;
import com.wm.app.b2b.server.mon.event.MatchEventByName;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monitoring API in the server's process: it reads the server's statistics, and a subscriber
 * receives the package events the server's journal log reports (only those of the package it
 * asked for), and the server-started callback.
 */
public class MonitorTest {

    @BeforeClass
    public static void start() {
        // JournalLog must be initialized first: JournalLogger.init takes its producer and handler.
        JournalLog.init(new String[] { "-log", "none" });
        JournalLogger.init(JournalLog.newProducer(), JournalLog.getHandler(), new File("config"));
        Statistics.init();
        EventManager.init();
    }

    @Test
    public void readsStatistics() throws Exception {
        StructStats stats = StructStats.create();
        assertTrue(stats.getUsedMemory() > 0);
        assertTrue(stats.getTotalMemory() >= stats.getUsedMemory());
        assertTrue(stats.getCurrentNumVMThreads() > 0);
        assertTrue(stats.getPeakNumVMThreads() >= stats.getCurrentNumVMThreads());
    }

    @Test
    public void receivesPackageEventsAndStartCallback() throws Exception {
        final List<ISEvent> got = new ArrayList<ISEvent>();
        ISMonEvtMgr mgr = ISMonEvtMgr.create();
        // MatchEventByName passes on only events named "Audited" to the wrapped subscriber.
        mgr.subscribe(ISMonEvtMgr.IS_PACKAGE_EVENT, new MatchEventByName(new ISEventSubscriber() {
            public void processEvent(ISEvent ise) {
                // Guarded by the list's monitor because the event can arrive on another thread
                // than the test's.
                synchronized (got) {
                    got.add(ise);
                    got.notifyAll();
                }
            }
        }, "Audited"));
        // A one-element array, since the anonymous callback can only capture a final local yet
        // must record the call.
        final boolean[] started = new boolean[1];
        mgr.setServInitCallback(new IServInit() {
            public void ISisInitialized() {
                started[0] = true;
            }
        });

        JournalLogger.logInfo(5, 28, "Other");      // another package starts: not asked for
        JournalLogger.logInfo(5, 28, "Audited");    // the package starts
        JournalLogger.logCritical(2, 14, "1");      // initialization completed
        synchronized (got) {
            // At most 40 waits of 250 ms, about 10 seconds; it stops as soon as one event is in,
            // and the loop also covers spurious wakeups.
            for (int i = 0; i < 40 && got.isEmpty(); i++) {
                got.wait(250);
            }
        }
        // The extra pause leaves time for a wrongly passed "Other" event and for the callback to
        // arrive before the counts are checked.
        Thread.sleep(500);
        assertEquals(1, got.size());
        ISPackageEvent e = (ISPackageEvent) got.get(0);
        assertEquals("Audited", e.getName());
        assertTrue(e.isStarting());
        assertEquals(ISMonEvtMgr.IS_PACKAGE_EVENT, e.getEventCode());
        assertNotNull(e.getEventType());
        assertTrue(started[0]);
    }
}
