package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSTrigger;

/**
 * A trigger that subscribes to documents published on the broker or locally.
 */
public class NSBrokerLocalTriggerAsset extends NSTriggerAsset {

    /**
     * Only the type differs. This trigger inherits from the trigger asset empty lists of triggered
     * services, subscriptions and connections.
     */
    public NSBrokerLocalTriggerAsset(NSTrigger trigger, com.wm.app.b2b.server.Package pkg) {
        super(trigger, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.BROKER_TRIGGER;
    }
}
