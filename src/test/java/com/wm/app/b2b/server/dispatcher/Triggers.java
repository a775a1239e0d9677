package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.TriggerFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Test support: document triggers made as a package load makes them (TriggerFactory from the
 * node definition, then into the namespace, which registers them), and documents with an envelope.
 */
class Triggers {

    /** A condition of the service on the document types (join type 0 simple, 1 AND, 2 XOR, 3 OR). */
    static IData condition(String name, String service, int joinType, String[] types) {
        // One messageType/filter pair per type, in the order given.
        IData[] pairs = new IData[types.length];
        for (int i = 0; i < types.length; i++)
            pairs[i] = IDataFactory.create(new Object[][] {{"messageType", types[i]}, {"filter", null}});
        return IDataFactory.create(new Object[][] {{"conditionName", name}, {"serviceName", service},
            {"joinType", String.valueOf(joinType)}, {"messageTypeFilterPairs", pairs}});
    }

    /** Makes and registers the trigger with these settings (record "trigger") and conditions. */
    static Trigger register(String name, Object[][] settings, IData[] conditions) {
        // The settings become the trigger record; executeUser and conditions are put in
        // afterwards, so they override settings of the same name.
        IData t = IDataFactory.create(settings);
        IDataCursor c = t.getCursor();
        // Services of test triggers run as "Administrator".
        IDataUtil.put(c, "executeUser", "Administrator");
        IDataUtil.put(c, "conditions", conditions);
        c.destroy();
        IData node = IDataFactory.create(new Object[][] {{"trigger_type", "broker-trigger"}, {"trigger", t}});
        // Built through TriggerFactory from a "broker-trigger" node, as a package load builds it.
        Trigger trigger = (Trigger) new TriggerFactory().createFromNodeDef(null, NSName.create(name), Values.use(node));
        // as a package load does: the node goes into the namespace, which registers it
        Namespace.current().putNode(trigger);
        return trigger;
    }

    /** A document with these fields and an envelope with these fields (or none). */
    static IData doc(Object[][] fields, Object[][] env) {
        IData d = IDataFactory.create(fields);
        if (env != null) {
            IDataCursor c = d.getCursor();
            IDataUtil.put(c, "_env", IDataFactory.create(env));
            c.destroy();
        }
        return d;
    }

    /** Waits up to ms for the counter to reach n. */
    static void await(AtomicInteger counter, int n, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Returns on timeout without failing; the callers' assertions then report the shortfall.
        while (counter.get() < n && System.currentTimeMillis() < end)
            Thread.sleep(50);
    }
}
