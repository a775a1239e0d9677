/*
 * Tests local publishing through DispatchFacade against the dispatcher that MsgServer starts.
 * One-time setup registers document types, services bound to static methods of this class, and the
 * triggers that subscribe them. Each test publishes and then polls the counter that the service
 * increments. The counters and last pipelines are static and shared by every test, so each trigger
 * is used by one test only, and the two join tests use different activation values. Two further
 * tests check that deepClone of an undecodable payload throws IOException, and that
 * DispatcherManager.create throws CommException when its coder factory property is overridden.
 */
package com.wm.app.b2b.server.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Documents published locally through DispatchFacade reach the services of the triggers that
 * subscribe to their types: a simple condition, an AND join of two documents of one activation
 * (fires once), and publishAndWait answered by the trigger's service through reply.
 */
public class PublishTest {

    /**
     * Call counts, one per trigger service. The tests wait on them through Triggers.await and then
     * assert the exact count.
     */
    static final AtomicInteger simple = new AtomicInteger();
    static final AtomicInteger joined = new AtomicInteger();
    static final AtomicInteger joinedForever = new AtomicInteger();
    /**
     * Volatile so that the pipeline the service stores can be seen by the test thread once the
     * count shows the call.
     */
    static volatile IData lastSimple;
    static volatile IData lastJoin;

    /**
     * Bound to pubtest.svc:simple. The pipeline is stored before the count rises, so when a waiter
     * sees the new count, the pipeline is already set.
     */
    public static IData simple(IData pipeline) {
        lastSimple = pipeline;
        simple.incrementAndGet();
        return pipeline;
    }

    /**
     * Keeps the pipeline of the join firing, from which the test reads both part documents.
     */
    public static IData joined(IData pipeline) {
        lastJoin = pipeline;
        joined.incrementAndGet();
        return pipeline;
    }

    /**
     * Only counts calls, for the join trigger whose joinTimeOut is -1.
     */
    public static IData joinedForever(IData pipeline) {
        joinedForever.incrementAndGet();
        return pipeline;
    }

    /** Answers a request document with the reply document type, value doubled. */
    public static IData answer(IData pipeline) throws Exception {
        // The pipeline cursor is destroyed before the request's own cursor is opened. The
        // request's _env is passed to reply together with the answer type. n arrives as a string,
        // so 21 becomes "42" in the reply.
        IDataCursor c = pipeline.getCursor();
        IData req = IDataUtil.getIData(c, "pubtest.docs:request");
        c.destroy();
        IDataCursor rc = req.getCursor();
        // parseInt throws NumberFormatException when n is absent or not numeric, so the service
        // fails and sends no reply.
        int n = Integer.parseInt(IDataUtil.getString(rc, "n"));
        IData env = IDataUtil.getIData(rc, "_env");
        rc.destroy();
        DispatchFacade.reply(env, NSName.create("pubtest.docs:answer"),
                             IDataFactory.create(new Object[][] {{"n", String.valueOf(2 * n)}}));
        return pipeline;
    }

    /**
     * Runs once for the class. The dispatcher is started first, and every type, service and
     * trigger is set up before any test publishes.
     */
    @BeforeClass
    public static void start() throws Exception {
        MsgServer.startDispatcher();
        String[] types = {"pubtest.docs:order", "pubtest.docs:part1", "pubtest.docs:part2",
                          "pubtest.docs:request", "pubtest.docs:answer", "pubtest.docs:left", "pubtest.docs:right"};
        for (int i = 0; i < types.length; i++)
            MsgServer.documentType(types[i]);
        MsgServer.service("pubtest.svc:simple", PublishTest.class, "simple");
        MsgServer.service("pubtest.svc:joined", PublishTest.class, "joined");
        MsgServer.service("pubtest.svc:answer", PublishTest.class, "answer");
        MsgServer.service("pubtest.svc:joinedForever", PublishTest.class, "joinedForever");
        // The simple and answer conditions pass 0 with one document type; the two join conditions
        // pass 1 with two types.
        Triggers.register("pubtest.triggers:simple", new Object[0][],
            new IData[] {Triggers.condition("c", "pubtest.svc:simple", 0, new String[] {"pubtest.docs:order"})});
        // This join has a joinTimeOut of 60000, while the trigger below has -1; the test of that
        // name expects the -1 join to fire when its second document comes.
        Triggers.register("pubtest.triggers:join", new Object[][] {{"joinTimeOut", "60000"}},
            new IData[] {Triggers.condition("j", "pubtest.svc:joined", 1,
                                            new String[] {"pubtest.docs:part1", "pubtest.docs:part2"})});
        Triggers.register("pubtest.triggers:joinForever", new Object[][] {{"joinTimeOut", "-1"}},
            new IData[] {Triggers.condition("f", "pubtest.svc:joinedForever", 1,
                                            new String[] {"pubtest.docs:left", "pubtest.docs:right"})});
        Triggers.register("pubtest.triggers:answer", new Object[0][],
            new IData[] {Triggers.condition("a", "pubtest.svc:answer", 0, new String[] {"pubtest.docs:request"})});
    }

    @Test
    public void publishedDocumentReachesTriggerService() throws Exception {
        // The last argument is true here; the broker test passes false so that the document goes
        // out through the broker.
        DispatchFacade.publish(NSName.create("pubtest.docs:order"),
                               Triggers.doc(new Object[][] {{"item", "nut"}}, null), true);
        // Waits up to 10 s. The exact count of 1 holds only because no other test publishes the
        // order type.
        Triggers.await(simple, 1, 10000);
        assertEquals(1, simple.get());
        IData order = IDataUtil.getIData(lastSimple.getCursor(), "pubtest.docs:order");
        assertEquals("nut", IDataUtil.getString(order.getCursor(), "item"));
        IData env = IDataUtil.getIData(order.getCursor(), "_env");
        assertNotNull("the dispatcher gives the document its envelope", IDataUtil.getString(env.getCursor(), "uuid"));
    }

    @Test
    public void joinOfTwoDocumentsFiresOnce() throws Exception {
        // Both parts carry the same activation value in their envelopes, as a join of one
        // activation needs.
        Object[][] env = {{"activation", "act-1"}};
        DispatchFacade.publish(NSName.create("pubtest.docs:part1"), Triggers.doc(new Object[][] {{"p", "1"}}, env), true);
        // The pause gives the first part time to be handled, so a count of zero shows that the
        // join waited for its partner and did not simply lag behind.
        Thread.sleep(300);
        assertEquals("one part alone does not fire the join", 0, joined.get());
        DispatchFacade.publish(NSName.create("pubtest.docs:part2"), Triggers.doc(new Object[][] {{"p", "2"}}, env), true);
        Triggers.await(joined, 1, 10000);
        // The extra half second gives a second, unwanted firing time to show before the count is
        // checked to be exactly 1.
        Thread.sleep(500);
        assertEquals(1, joined.get());
        IDataCursor c = lastJoin.getCursor();
        assertNotNull(IDataUtil.getIData(c, "pubtest.docs:part1"));
        assertNotNull(IDataUtil.getIData(c, "pubtest.docs:part2"));
        c.destroy();
    }

    @Test
    public void joinWithoutTimeoutKeepsItsStateAndFiresWhenTheSecondDocumentComes() throws Exception {
        Object[][] env = {{"activation", "act-forever"}};
        // Both documents are published back to back. The test only checks that the join with no
        // timeout fires once after both have arrived.
        DispatchFacade.publish(NSName.create("pubtest.docs:left"), Triggers.doc(new Object[][] {{"p", "1"}}, env), true);
        DispatchFacade.publish(NSName.create("pubtest.docs:right"), Triggers.doc(new Object[][] {{"p", "2"}}, env), true);
        Triggers.await(joinedForever, 1, 10000);
        assertEquals(1, joinedForever.get());
    }

    @Test
    public void publishAndWaitGetsTheReply() throws Exception {
        // Waits up to 10000 ms for an answer-type document; null means none came in time. The
        // answer service doubles 21, so the reply text must contain 42.
        IData reply = DispatchFacade.publishAndWait(NSName.create("pubtest.docs:request"),
            Triggers.doc(new Object[][] {{"n", "21"}}, null), NSName.create("pubtest.docs:answer"), 10000, true);
        assertNotNull("a reply within the wait", reply);
        assertTrue(reply.toString(), reply.toString().contains("42"));
    }

    @Test(expected = IOException.class)
    public void deepCloningAMessageWhosePayloadCannotBeDecodedFailsInsteadOfCloningNullData() throws Exception {
        // The message is for a type no one registered and holds three raw bytes as data; deepClone
        // must throw IOException rather than return a copy.
        DispatcherMessage dm = new DispatcherMessage(IDataFactory.create(), "pubtest.docs:unknown", null, null);
        dm.setData(new byte[] {1, 2, 3});
        DispatcherMessage.deepClone(dm);
    }

    @Test
    public void aDispatcherManagerWhoseCoderFactoryCannotBeLoadedIsNotCreatedWithoutIt() throws Exception {
        // Overridden for this test only; finally clears the property so that managers created
        // later in this JVM do not see it.
        System.setProperty("watt.server.dispatcher.dispatcherMessageCoderFactory", "");
        try {
            DispatcherManager.create("EXACTLY_ONCE");
            fail("created without a message coder factory");
        } catch (CommException e) {
            // the failed init is handed to the caller
        } finally {
            System.clearProperty("watt.server.dispatcher.dispatcherMessageCoderFactory");
        }
    }
}
