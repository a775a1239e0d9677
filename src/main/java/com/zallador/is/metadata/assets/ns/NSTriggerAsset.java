package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.wm.lang.ns.NSTrigger;

import java.util.ArrayList;

/**
 * (JAXR - ESBTriggerAsset) A trigger of the namespace, as a routing rule. A trigger of no known
 * kind triggers nothing, subscribes to nothing and uses no connection.
 */
public class NSTriggerAsset extends RoutingRuleAsset {

    public NSTriggerAsset(NSTrigger trigger, com.wm.app.b2b.server.Package pkg) {
        super(trigger, pkg);
    }

    public NSTrigger getTrigger() {
        return (NSTrigger) getNode();
    }

    @Override
    public String getJAXRClassification() {
        return "ESBTriggerAsset";
    }

    @Override
    public ArrayList<Asset> getTriggersAssets() {
        return new ArrayList<Asset>();
    }

    @Override
    public ArrayList<Asset> getSubscribesToAssets() {
        return new ArrayList<Asset>();
    }

    @Override
    public ArrayList<Asset> getConnectionsAssets() {
        return new ArrayList<Asset>();
    }
}
