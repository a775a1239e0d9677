/*
 * JMS trigger asset: getServices builds a service asset for each service named by the trigger's
 * JMS routing rules, and getTriggersAssets reports those same services as what the trigger runs.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

/**
 * (JAXR - ESBJMSTriggerAsset) A JMS trigger; its routing rules name the services it runs.
 */
public class JMSTriggerAsset extends NSTriggerAsset {

    /**
     * Kept with its JMS type so the routing rules can be read; the superclass receives the same
     * trigger.
     */
    private final JMSTrigger _trigger;

    public JMSTriggerAsset(JMSTrigger trigger, com.wm.app.b2b.server.Package pkg) {
        super(trigger, pkg);
        _trigger = trigger;
    }

    /** The services of the routing rules, each once. */
    public ArrayList<NSServiceAsset> getServices() {
        ArrayList<NSServiceAsset> services = new ArrayList<NSServiceAsset>();
        // Rules of any other type are skipped.
        for (Object rule : _trigger.getRoutingRules()) {
            if (rule instanceof JMSRoutingRule) {
                NSName svcName = ((JMSRoutingRule) rule).getServiceName();
                // Built from the service name alone with no package, so the asset carries no node.
                NSServiceAsset svcAsset = (svcName == null) ? null : new NSServiceAsset(svcName, null);
                // Duplicates are found with NSServiceAsset's equals, so a service named by several
                // rules is listed once, at its first rule.
                if (svcAsset != null && !services.contains(svcAsset)) {
                    services.add(svcAsset);
                }
            }
        }
        return services;
    }

    @Override
    public ArrayList<Asset> getTriggersAssets() {
        // A new list on each call, holding the same assets getServices builds.
        return new ArrayList<Asset>(getServices());
    }

    @Override
    public String getJAXRClassification() {
        return "ESBJMSTriggerAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.JMS_TRIGGER;
    }
}
