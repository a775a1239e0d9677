package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes flow services from their definitions; their steps are read from flow.xml.
 */
public class FlowServiceFactory implements NodeFactory
{
    public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef)
    {
        if (nodeDef == null)
            return null;
        FlowSvcImpl svc = new FlowSvcImpl(pkg, name, nodeDef);
        // Without a package there is no store to read flow.xml from; validate() reads it later.
        if (pkg != null)
            svc.setFlowRoot(FlowManager.loadFlow(pkg, name));
        return svc;
    }
}
