/*
 * Adapter service asset: takes all service handling from BaseServiceAsset and overrides only its
 * registry classification and asset type.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * (JAXR - ESBAdapterServiceAsset) An adapter service.
 */
public class AdapterServiceAsset extends BaseServiceAsset {

    /**
     * Both arguments go unchanged to BaseServiceAsset.
     */
    public AdapterServiceAsset(BaseService svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    @Override
    public String getJAXRClassification() {
        return "ESBAdapterServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.ADAPTER_SERVICE;
    }
}
