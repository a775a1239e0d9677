/*
 * Treats an adapter notification node as a routing-rule asset whose relations come from the node's
 * namespace dependencies. getTriggersAssets resolves each dependency in the current namespace and
 * wraps services as NSServiceAsset and record nodes as NSRecordAsset. getConnectionsAssets keeps
 * only the dependencies whose node type is ConnectionData and wraps them as
 * AdapterConnectionAsset. Subscriptions are always an empty list, and every created asset gets a
 * null package.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;

public class AdapterNotificationAsset extends RoutingRuleAsset {

    public static final String NSNODE_TYPE = "AdapterRuntimeNotification";

    public AdapterNotificationAsset(NSNode conn, com.wm.app.b2b.server.Package pkg) {
        super(conn, pkg);
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

    @Override
    public ArrayList<Asset> getTriggersAssets() {

        ArrayList<Asset> result = new ArrayList<Asset>();

        // When the node reports no dependencies the result stays empty.
        NSReference[] references = getNode().getDependencies();

        if (references != null) {

            for (NSReference reference : references) {

                NSName nsName = reference.getReference();

                // A null node matches neither branch below and is skipped.
                NSNode nsNode = Namespace.current().getNode(nsName);

                if (nsNode instanceof NSService) {

                    com.wm.app.b2b.server.Package svcPkg =
                        null;

                    // Built from the name alone with a null package.
                    NSServiceAsset svcAsset =
                        new NSServiceAsset(nsName, svcPkg);

                    // Duplicate services are dropped through Asset equality; record assets are
                    // added without that check.
                    if (svcAsset != null && !result.contains(svcAsset)) {
                        result.add(svcAsset);
                    }

                } else if (nsNode != null) {

                    NSType type = nsNode.getNodeTypeObj();
                    
                    String typeStr = type.getValue();

                    // Only nodes whose type value is record become document type assets; any other
                    // type is ignored.
                    if ("record".equals(typeStr)) {
                        
                        NSRecordAsset doctypeAsset =
                            new NSRecordAsset((NSRecord)nsNode,
                                null);

                        result.add(doctypeAsset);

                    }
                }
            }
        }

        return result;

    }
    
    @Override
    public ArrayList<Asset> getSubscribesToAssets() {

        // A fresh empty list on every call.
        return new ArrayList<Asset>();

    }

    @Override
    public ArrayList<Asset> getConnectionsAssets() {

        ArrayList<Asset> result = new ArrayList<Asset>();

        NSReference[] references = getNode().getDependencies();

        if (references != null) {

            for (NSReference reference : references) {

                NSName nsName = reference.getReference();

                NSNode nsNode = Namespace.current().getNode(nsName);

                if (nsNode != null) {
                    
                    NSType type = nsNode.getNodeTypeObj();
                    
                    String typeStr = type.getValue();
                
                    // Each match builds a new AdapterConnectionAsset, whose constructor decodes
                    // the node's properties and calls the adapter metadata service.
                    if (AdapterConnectionAsset.NSNODE_TYPE.equals(typeStr)) {

                        com.wm.app.b2b.server.Package connPkg =
                            null;

                        AdapterConnectionAsset connectionAsset =
                            new AdapterConnectionAsset(nsNode, connPkg);

                        result.add(connectionAsset);

                    }
                }
            }
        }

        return result;

    }
    
    @Override
    public AssetType getType() {
        return AssetType.ADAPTER_NOTIFICATION;
    }

}
