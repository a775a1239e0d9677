/*
 * Flow service asset whose getServices turns the flow node's recorded dependencies into service
 * assets, keeping only those that resolve to a service node in the current namespace; the
 * classification and asset type are overridden as for the other service assets.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;

import java.util.ArrayList;
import java.util.Collection;

/**
 * (JAXR - ESBFlowServiceAsset) A flow service; the services it invokes are those among its
 * dependencies.
 */
public class FlowServiceAsset extends BaseServiceAsset {

    public FlowServiceAsset(FlowSvcImpl svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    /** The services the flow refers to, each once. */
    public Collection<NSServiceAsset> getServices() {
        Collection<NSServiceAsset> services = new ArrayList<NSServiceAsset>();
        NSNode node = getNode();
        // An asset without a node, or a node with no dependencies, yields an empty collection.
        NSReference[] refs = (node == null) ? null : node.getDependencies();
        if (refs != null) {
            for (NSReference ref : refs) {
                // Each reference is resolved in the current namespace; references to other node
                // kinds or to nodes not found are dropped.
                NSNode refNode = Namespace.current().getNode(ref.getReference());
                if (refNode instanceof NSService) {
                    addServiceAsset(services, ref.getReference());
                }
            }
        }
        return services;
    }

    @Override
    public String getJAXRClassification() {
        return "ESBFlowServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.FLOW_SERVICE;
    }
}
