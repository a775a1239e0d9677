package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * (JAXR - ESBWSConnectorAsset) A web service connector: the flow service a consumer web service
 * descriptor generates for one of its operations.
 */
public class WSConnectorServiceAsset extends FlowServiceAsset {

    public WSConnectorServiceAsset(FlowSvcImpl svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    /** The full name of the consumer descriptor the connector depends on, or null. */
    public String getParentConsumer() {
        // The node may be absent, and it may list no dependencies; either way the method returns
        // null.
        NSNode node = getNode();
        NSReference[] refs = (node == null) ? null : node.getDependencies();
        if (refs != null) {
            for (NSReference ref : refs) {
                // If a reference resolves to null, instanceof is false and the reference is
                // skipped. The first descriptor among the dependencies wins, so their order
                // decides when there are several.
                if (Namespace.current().getNode(ref.getReference()) instanceof NSWSDescriptor) {
                    return ref.getReference().getFullName();
                }
            }
        }
        return null;
    }

    @Override
    public String getJAXRClassification() {
        return "ESBWSConnectorAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.WS_CONNECTOR_SERVICE;
    }
}
