/*
 * Registers static methods of this class as services through MsgServer, builds JMS triggers from
 * node definitions that route to those services, and sends messages with ProducerFacade. The
 * services run on the server's trigger threads. They report back through static atomic counters
 * and volatile flags, which the test threads poll with await. Aliases and services are declared
 * once before all tests. Each test then builds its own trigger on its own queue, so each counter
 * is touched by one test only.
 */
package com.wm.app.b2b.server.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.TriggerFactory;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMS triggers: a serial trigger's service answers a request sent with sendAndWait and the reply
 * comes back; a concurrent trigger runs its service for every message; on an alias with local
 * transactions and on one with XA transactions, a service error rolls the transaction back and the
 * message comes again; once the service succeeds the transaction is committed and it comes no more;
 * with in-doubt detection and history, a message that comes again after it was processed is not
 * run again.
 */
public class JMSTriggerTest {

    /**
     * The services increment these counters on trigger threads and the test thread polls them.
     * They are atomic so that each update is seen.
     */
    static final AtomicInteger concurrent = new AtomicInteger();
    static final AtomicInteger localTx = new AtomicInteger();
    static final AtomicInteger xaTx = new AtomicInteger();
    static final AtomicInteger inDoubt = new AtomicInteger();
    /**
     * Set on the second run from the message header. The field is volatile so the test thread sees
     * the value written on the trigger thread.
     */
    static volatile boolean localRedelivered;
    static volatile boolean xaRedelivered;

    /**
     * Reads JMSMessage, then body, then string, which is the shape a message sent with body(...)
     * arrives in.
     */
    private static String text(IData pipeline) {
        IData msg = IDataUtil.getIData(pipeline.getCursor(), "JMSMessage");
        IData body = IDataUtil.getIData(msg.getCursor(), "body");
        return IDataUtil.getString(body.getCursor(), "string");
    }

    private static boolean redelivered(IData pipeline) {
        IData msg = IDataUtil.getIData(pipeline.getCursor(), "JMSMessage");
        IData header = IDataUtil.getIData(msg.getCursor(), "header");
        // String.valueOf lets the header match whether it arrives as a Boolean or as the string
        // "true".
        return "true".equals(String.valueOf(IDataUtil.get(header.getCursor(), "JMSRedelivered")));
    }

    /** Replies to the request with its text reversed. */
    public static IData answer(IData pipeline) throws Exception {
        // For the request "ping", the reply body carries "gnip", which the sendAndWait test
        // checks.
        String s = new StringBuffer(text(pipeline)).reverse().toString();
        ProducerFacade.sendReplyFromTrigger(null, null, IDataFactory.create(new Object[][] {{"string", s}}));
        return pipeline;
    }

    public static IData count(IData pipeline) {
        concurrent.incrementAndGet();
        return pipeline;
    }

    /**
     * Worked run: the counter reaches 1 and the service throws, so the transaction rolls back. The
     * redelivered message brings the counter to 2, and this run records whether the header marked
     * it redelivered.
     */
    public static IData failFirstLocal(IData pipeline) throws Exception {
        if (localTx.incrementAndGet() == 1)
            throw new ServiceException("first attempt fails");
        localRedelivered = redelivered(pipeline);
        return pipeline;
    }

    /**
     * Works like failFirstLocal, with its own counter and flag, for the XA alias.
     */
    public static IData failFirstXA(IData pipeline) throws Exception {
        if (xaTx.incrementAndGet() == 1)
            throw new ServiceException("first attempt fails");
        xaRedelivered = redelivered(pipeline);
        return pipeline;
    }

    /** Always fails with an error that is not transient. */
    public static IData alwaysFail(IData pipeline) throws Exception {
        // The counter rises before the throw, so it shows how many times the message ran.
        inDoubt.incrementAndGet();
        throw new ServiceException("not transient");
    }

    /**
     * Builds the definition a package would hold: one destination with type "0", one routing rule
     * to the service, and any extra settings from more put over these. The trigger must come out
     * enabled.
     */
    static JMSTrigger trigger(String name, String alias, String queue, String service, Object[][] more) {
        IData t = IDataFactory.create(new Object[][] {{"aliasName", alias}, {"enabled", "true"},
            {"executeUser", "Administrator"}, {"uniqueId", name},
            {"destinationFilterPairs", new IData[] {IDataFactory.create(new Object[][] {
                {"destinationName", queue}, {"destinationType", "0"}})}},
            {"routingRules", new IData[] {IDataFactory.create(new Object[][] {{"name", "rule"}, {"serviceName", service}})}}});
        IDataCursor c = t.getCursor();
        for (int i = 0; i < more.length; i++)
            IDataUtil.put(c, (String) more[i][0], more[i][1]);
        c.destroy();
        IData node = IDataFactory.create(new Object[][] {{"trigger_type", "jms-trigger"}, {"trigger", t}});
        JMSTrigger trigger = (JMSTrigger) new TriggerFactory().createFromNodeDef(null, NSName.create(name), Values.use(node));
        // as a package load does: the node goes into the namespace, which registers it
        Namespace.current().putNode(trigger);
        assertTrue(trigger.isEnabled());
        return trigger;
    }

    /**
     * Polls every 50 ms and returns when the count is reached or the deadline passes, without
     * failing. The caller asserts the count.
     */
    static void await(AtomicInteger counter, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (counter.get() < n && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }

    @BeforeClass
    public static void start() throws Exception {
        MsgServer.jmsAlias("msgtest_trig", 0);
        MsgServer.jmsAlias("msgtest_local", 1);
        MsgServer.jmsAlias("msgtest_xa", 2);
        MsgServer.service("jmstest.svc:answer", JMSTriggerTest.class, "answer");
        MsgServer.service("jmstest.svc:count", JMSTriggerTest.class, "count");
        MsgServer.service("jmstest.svc:failFirstLocal", JMSTriggerTest.class, "failFirstLocal");
        MsgServer.service("jmstest.svc:failFirstXA", JMSTriggerTest.class, "failFirstXA");
        MsgServer.service("jmstest.svc:alwaysFail", JMSTriggerTest.class, "alwaysFail");
    }

    private static IData body(String s) {
        return IDataFactory.create(new Object[][] {{"string", s}});
    }

    @Test
    public void triggerServiceReplyReturnsToSendAndWait() throws Exception {
        trigger("jmstest.triggers:answer", "msgtest_trig", "requests", "jmstest.svc:answer", new Object[0][]);
        // Blocks until the reply arrives or the wait ends. Any reply is under JMSReplyMessage.
        IData out = ProducerFacade.sendAndWait("msgtest_trig", "requests", 0, null, 0, 20000, null, null, body("ping"), false);
        IData reply = IDataUtil.getIData(out.getCursor(), "JMSReplyMessage");
        assertNotNull("a reply within the wait: " + out, reply);
        IData b = IDataUtil.getIData(reply.getCursor(), "body");
        assertEquals("gnip", IDataUtil.getString(b.getCursor(), "string"));
    }

    @Test
    public void concurrentTriggerRunsServiceForEachMessage() throws Exception {
        // Up to three threads may run the service at once, but the counter must still reach five,
        // one per message.
        trigger("jmstest.triggers:concurrent", "msgtest_trig", "work", "jmstest.svc:count",
                new Object[][] {{"isConcurrent", "true"}, {"maxConcurrentThreads", "3"}});
        for (int i = 0; i < 5; i++)
            ProducerFacade.send("msgtest_trig", "work", 0, null, null, body("w" + i), false);
        await(concurrent, 5, 15000);
        assertEquals(5, concurrent.get());
    }

    @Test
    public void localTransactionRolledBackOnServiceError() throws Exception {
        trigger("jmstest.triggers:localTx", "msgtest_local", "txLocal", "jmstest.svc:failFirstLocal", new Object[0][]);
        // The message is sent through msgtest_trig to the queue that the trigger reads through
        // msgtest_local.
        ProducerFacade.send("msgtest_trig", "txLocal", 0, null, null, body("tx"), false);
        await(localTx, 2, 15000);
        // The extra pause gives a third delivery time to show up. The count must stay at two once
        // the second run has committed.
        Thread.sleep(1500);
        assertEquals("the failed attempt and the redelivery, committed then", 2, localTx.get());
        assertTrue("the message came again after the rollback", localRedelivered);
    }

    @Test
    public void xaTransactionRolledBackOnServiceError() throws Exception {
        trigger("jmstest.triggers:xaTx", "msgtest_xa", "txXA", "jmstest.svc:failFirstXA", new Object[0][]);
        ProducerFacade.send("msgtest_trig", "txXA", 0, null, null, body("xa"), false);
        await(xaTx, 2, 15000);
        Thread.sleep(1500);
        assertEquals("the failed attempt and the redelivery, committed then", 2, xaTx.get());
        assertTrue("the message came again after the rollback", xaRedelivered);
    }

    @Test
    public void inDoubtDetectionSkipsMessageAlreadyProcessed() throws Exception {
        // a service error that is not transient completes the message in the document history;
        // its rollback brings it again, and the history shows it was processed
        trigger("jmstest.triggers:inDoubt", "msgtest_local", "txInDoubt", "jmstest.svc:alwaysFail",
                new Object[][] {{"inDoubtDetection", "true"}, {"resolveWithHistory", "true"},
                                {"resolutionHistoryTTL", "600000"}});
        ProducerFacade.send("msgtest_trig", "txInDoubt", 0, null, null, body("once"), false);
        // Waits for the first run, then leaves time for the rolled-back message to come again. The
        // history must stop it from running a second time, so the count stays at one.
        await(inDoubt, 1, 15000);
        Thread.sleep(2000);
        assertEquals("the redelivered message is not run again", 1, inDoubt.get());
    }
}
