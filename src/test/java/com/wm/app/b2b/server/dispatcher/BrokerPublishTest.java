package com.wm.app.b2b.server.dispatcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * With a message broker configured, a document published (not locally) goes out to the broker and
 * comes back to the subscribing trigger through the trigger's broker client; a document delivered
 * to that client reaches it too.
 */
public class BrokerPublishTest {

    /**
     * The broker sensor lets the trigger's broker client take documents only after its first poll,
     * one polling interval (10 s by default) after the dispatcher starts; the wait covers it.
     */
    static final long ARRIVAL_MS = 30000;
    static final AtomicInteger got = new AtomicInteger();
    static volatile IData last;

    public static IData got(IData pipeline) {
        last = pipeline;
        got.incrementAndGet();
        return pipeline;
    }

    @BeforeClass
    public static void start() throws Exception {
        MsgServer.startDispatcher();
        MsgServer.documentType("brokertest.docs:order");
        MsgServer.service("brokertest.svc:got", BrokerPublishTest.class, "got");
        Triggers.register("brokertest.triggers:got", new Object[0][],
            new IData[] {Triggers.condition("c", "brokertest.svc:got", 0, new String[] {"brokertest.docs:order"})});
    }

    @Test
    public void publishedDocumentGoesThroughTheBroker() throws Exception {
        assertTrue(Configurator.isBrokerConfigured());
        int before = got.get();
        DispatchFacade.publish(NSName.create("brokertest.docs:order"),
                               Triggers.doc(new Object[][] {{"item", "bolt"}}, null), false);
        Triggers.await(got, before + 1, ARRIVAL_MS);
        assertEquals(before + 1, got.get());
        IData order = IDataUtil.getIData(last.getCursor(), "brokertest.docs:order");
        assertEquals("bolt", IDataUtil.getString(order.getCursor(), "item"));
        IData env = IDataUtil.getIData(order.getCursor(), "_env");
        assertNotNull(env);
        assertFalse("it came from the broker, not from the local publisher",
                    "islocalpubid".equals(IDataUtil.getString(env.getCursor(), "pubId")));
    }

    @Test
    public void deliveredDocumentReachesTheClient() throws Exception {
        BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        String clientId = btf.resolveTriggerName(NSName.create("brokertest.triggers:got"));
        int before = got.get();
        DispatchFacade.deliver(NSName.create("brokertest.docs:order"),
                               Triggers.doc(new Object[][] {{"item", "washer"}}, null), clientId);
        Triggers.await(got, before + 1, ARRIVAL_MS);
        assertEquals(before + 1, got.get());
        IData order = IDataUtil.getIData(last.getCursor(), "brokertest.docs:order");
        assertEquals("washer", IDataUtil.getString(order.getCursor(), "item"));
    }
}
