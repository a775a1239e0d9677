/*
 * Starts the dispatcher once, registers one document type and one static service method for each
 * rule under test, and leaves each test to register its own trigger, publish documents, and poll
 * the shared counters with Triggers.await. The service methods count their calls, and the slow
 * ones also record the highest number of calls running at the same time. After the expected count
 * is reached, most tests sleep briefly so that an extra call would show up before the exact count
 * is asserted. The last test drives the trigger Timer directly, without the dispatcher.
 */
package com.wm.app.b2b.server.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.control.Timer;
import com.wm.app.b2b.server.dispatcher.trigger.control.TimerTask;
import com.wm.app.b2b.server.dispatcher.trigger.control.TriggerDispatcherStrategy;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of document triggers: a service failing with ISRuntimeException is retried up to the
 * trigger's retry count; with duplicate detection and document history, a document with the id
 * of one already processed is not processed again; the execution-threads throttle keeps a
 * concurrent trigger to its share of threads.
 */
public class TriggerRulesTest {

    /**
     * The dispatcher's threads update these counters while the test thread reads them, so they are
     * atomic or volatile. The peak values are raised only under the class lock.
     */
    static final AtomicInteger retried = new AtomicInteger();
    static final AtomicInteger dedup = new AtomicInteger();
    static final AtomicInteger throttledDone = new AtomicInteger();
    static final AtomicInteger freeDone = new AtomicInteger();
    static final AtomicInteger running = new AtomicInteger();
    /**
     * Peak concurrency across slowThrottled and slowFree, which both go through slow(). The
     * throttle test resets it between its two phases.
     */
    static volatile int maxRunning;
    static final AtomicInteger serialDone = new AtomicInteger();
    static final AtomicInteger serialRunning = new AtomicInteger();
    static volatile int serialMax;

    /** Fails twice with a transient error, then succeeds. */
    public static IData flaky(IData pipeline) {
        // Calls 1 and 2 throw and call 3 returns. With maxRetryAttempts 3 the counter should
        // therefore stop at exactly 3.
        if (retried.incrementAndGet() < 3)
            throw new ISRuntimeException();
        return pipeline;
    }

    public static IData once(IData pipeline) {
        dedup.incrementAndGet();
        return pipeline;
    }

    public static IData slowThrottled(IData pipeline) throws Exception {
        slow();
        throttledDone.incrementAndGet();
        return pipeline;
    }

    public static IData slowFree(IData pipeline) throws Exception {
        slow();
        freeDone.incrementAndGet();
        return pipeline;
    }

    public static IData slowSerial(IData pipeline) throws Exception {
        int now = serialRunning.incrementAndGet();
        // The compare and update run under the class lock, so two threads cannot both read an old
        // peak and lose the higher value. The 200 ms sleep keeps calls long enough to overlap if
        // they run side by side.
        synchronized (TriggerRulesTest.class) {
            if (now > serialMax)
                serialMax = now;
        }
        Thread.sleep(200);
        serialRunning.decrementAndGet();
        serialDone.incrementAndGet();
        return pipeline;
    }

    private static void slow() throws InterruptedException {
        int now = running.incrementAndGet();
        synchronized (TriggerRulesTest.class) {
            if (now > maxRunning)
                maxRunning = now;
        }
        Thread.sleep(200);
        running.decrementAndGet();
    }

    @BeforeClass
    public static void start() throws Exception {
        // The dispatcher is started before the document types and services are registered.
        // Triggers are registered inside each test.
        MsgServer.startDispatcher();
        String[] types = {"rulestest.docs:retry", "rulestest.docs:dup", "rulestest.docs:throttled", "rulestest.docs:free",
            "rulestest.docs:serial"};
        for (int i = 0; i < types.length; i++)
            MsgServer.documentType(types[i]);
        MsgServer.service("rulestest.svc:flaky", TriggerRulesTest.class, "flaky");
        MsgServer.service("rulestest.svc:once", TriggerRulesTest.class, "once");
        MsgServer.service("rulestest.svc:slowThrottled", TriggerRulesTest.class, "slowThrottled");
        MsgServer.service("rulestest.svc:slowFree", TriggerRulesTest.class, "slowFree");
        MsgServer.service("rulestest.svc:slowSerial", TriggerRulesTest.class, "slowSerial");
    }

    @Test
    public void transientErrorIsRetried() throws Exception {
        Triggers.register("rulestest.triggers:retry", new Object[][] {{"maxRetryAttempts", "3"}, {"retryInterval", "100"}},
            new IData[] {Triggers.condition("c", "rulestest.svc:flaky", 0, new String[] {"rulestest.docs:retry"})});
        // A last argument of true publishes locally, as opposed to the broker publish that
        // BrokerPublishTest makes with false.
        DispatchFacade.publish(NSName.create("rulestest.docs:retry"), Triggers.doc(new Object[][] {{"a", "1"}}, null), true);
        Triggers.await(retried, 3, 10000);
        // This pause gives a fourth, unexpected call time to arrive before exactly 3 is asserted.
        Thread.sleep(500);
        assertEquals("two failures, then success on the third attempt", 3, retried.get());
    }

    @Test
    public void duplicateIsDetected() throws Exception {
        // Duplicate detection with a document history that keeps ids for 600000 ms, which is ten
        // minutes.
        Triggers.register("rulestest.triggers:dup", new Object[][] {{"dupDetection", "true"}, {"dupHistory", "true"},
                {"dupHistoryTTL", "600000"}},
            new IData[] {Triggers.condition("c", "rulestest.svc:once", 0, new String[] {"rulestest.docs:dup"})});
        NSName type = NSName.create("rulestest.docs:dup");
        // the history stays in the internal database between runs: ids of this run
        String id1 = "dup-" + System.currentTimeMillis() + "-1";
        String id2 = "dup-" + System.currentTimeMillis() + "-2";
        DispatchFacade.publish(type, id1, Triggers.doc(new Object[][] {{"a", "1"}}, null), true);
        Triggers.await(dedup, 1, 10000);
        // The pause gives id1's history entry time to settle before the same id is published
        // again.
        Thread.sleep(300);
        DispatchFacade.publish(type, id1, Triggers.doc(new Object[][] {{"a", "1"}}, null), true);
        DispatchFacade.publish(type, id2, Triggers.doc(new Object[][] {{"a", "2"}}, null), true);
        Triggers.await(dedup, 2, 10000);
        Thread.sleep(500);
        // The expected total is 2: the first id1 and then id2. The repeated id1 must be skipped.
        assertEquals("the second document with the same id is not processed", 2, dedup.get());
    }

    @Test
    public void executionThrottleLimitsThreads() throws Exception {
        Object[][] concurrent = {{"isConcurrent", "true"}, {"maxConcurrentThreads", "4"}};
        TriggerDispatcherStrategy tds = TriggerDispatcherStrategy.getInstance();
        // The strategy's max is set to 25 only while the throttled trigger is registered and
        // restored in finally, so the free trigger below registers under the saved value. 25% of 4
        // threads gives 1.
        int saved = tds.getMax();
        tds.setMax(25);
        try {
            Triggers.register("rulestest.triggers:throttled", concurrent,
                new IData[] {Triggers.condition("c", "rulestest.svc:slowThrottled", 0, new String[] {"rulestest.docs:throttled"})});
        } finally {
            tds.setMax(saved);
        }
        for (int i = 0; i < 6; i++)
            DispatchFacade.publish(NSName.create("rulestest.docs:throttled"), Triggers.doc(new Object[][] {{"i", "" + i}}, null), true);
        Triggers.await(throttledDone, 6, 20000);
        assertEquals(6, throttledDone.get());
        // Six documents of 200 ms each must still have run one at a time.
        assertEquals("25% of 4 threads", 1, maxRunning);

        // The peak is reset so the free phase measures only slowFree.
        maxRunning = 0;
        Triggers.register("rulestest.triggers:free", concurrent,
            new IData[] {Triggers.condition("c", "rulestest.svc:slowFree", 0, new String[] {"rulestest.docs:free"})});
        for (int i = 0; i < 6; i++)
            DispatchFacade.publish(NSName.create("rulestest.docs:free"), Triggers.doc(new Object[][] {{"i", "" + i}}, null), true);
        Triggers.await(freeDone, 6, 20000);
        assertEquals(6, freeDone.get());
        assertTrue("without the throttle the trigger runs documents side by side: " + maxRunning, maxRunning > 1);
    }

    @Test
    public void serialTriggerStaysSerialAfterResume() throws Exception {
        // A non-concurrent trigger with maxConcurrentThreads 4. It is suspended and then resumed
        // before any documents are published. Its peak of running calls must stay at 1 after the
        // resume.
        Triggers.register("rulestest.triggers:serial", new Object[][] {{"isConcurrent", "false"}, {"maxConcurrentThreads", "4"}},
            new IData[] {Triggers.condition("c", "rulestest.svc:slowSerial", 0, new String[] {"rulestest.docs:serial"})});
        TriggerFacade facade = new TriggerFacade("rulestest.triggers:serial");
        facade.setProcessingSuspended(true, false, true);
        facade.setProcessingSuspended(false, false, true);
        for (int i = 0; i < 4; i++)
            DispatchFacade.publish(NSName.create("rulestest.docs:serial"), Triggers.doc(new Object[][] {{"i", "" + i}}, null), true);
        Triggers.await(serialDone, 4, 20000);
        assertEquals(4, serialDone.get());
        assertEquals("a serial trigger runs one document at a time", 1, serialMax);
    }

    @Test
    public void timerGoesOnAfterAFailingTask() throws Exception {
        final AtomicInteger ran = new AtomicInteger();
        Timer timer = new Timer();
        // The timer is started before any task is scheduled. The first task throws, and the second
        // must still run within 5 s. cancel() in finally stops the timer even when the assertion
        // fails.
        timer.start();
        try {
            timer.schedule(new TimerTask() {
                public void run() {
                    throw new IllegalStateException("retrieval failed");
                }
            });
            timer.schedule(new TimerTask() {
                public void run() {
                    ran.incrementAndGet();
                }
            });
            Triggers.await(ran, 1, 5000);
            assertEquals("the task after a failing one still runs", 1, ran.get());
        } finally {
            timer.cancel();
        }
    }
}
