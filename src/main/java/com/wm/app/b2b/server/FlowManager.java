package com.wm.app.b2b.server;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;
import com.wm.util.Values;


/**
 * Reads and writes the steps of flow services: flow.xml, the root step's definition, in the
 * service's node folder.
 */
public class FlowManager
{
    public static final String FLOW_FILE = Package.FLW_FILE;

    static boolean running;

    public static synchronized void init()
    {
        running = true;
    }

    /** The steps of the service, or null when it has no flow.xml or it cannot be read. */
    public static FlowRoot loadFlow(Package pkg, NSName name)
    {
        try
        {
            FlowElement e = FlowElement.create(Values.use(pkg.getStore().getFromNode(name, FLOW_FILE)));
            // A flow.xml whose top step is not a root counts as no flow.
            return e instanceof FlowRoot ? (FlowRoot) e : null;
        }
        catch (Exception e)
        {
            // Read failures are logged and give null, so the service still loads, without steps.
            JournalLogger.logError(10, 28, name.toString(), e.toString());
            return null;
        }
    }

    public static void saveFlow(Package pkg, FlowRoot root, NSName name)
    {
        // Without all three there is nothing to save; it returns silently.
        if (pkg == null || root == null || name == null)
            return;
        try
        {
            pkg.getStore().addToNode(name, FLOW_FILE, root.getValues());
        }
        catch (Exception e)
        {
            // Write failures are only logged; the caller is not told.
            JournalLogger.logError(11, 28, e.getMessage());
        }
    }

    public static void saveFlow(NSService svc)
    {
        if (svc instanceof FlowSvcImpl)
            saveFlow((Package) svc.getPackage(), ((FlowSvcImpl) svc).getFlowRoot(), svc.getNSName());
    }
}
