/*
 * .NET service asset: takes all service handling from BaseServiceAsset and overrides only its
 * registry classification and asset type.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * (JAXR - ESBDotNetServiceAsset) A .NET service.
 */
public class DotNetServiceAsset extends BaseServiceAsset {

    /**
     * Both arguments go unchanged to BaseServiceAsset.
     */
    public DotNetServiceAsset(BaseService svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    @Override
    public String getJAXRClassification() {
        return "ESBDotNetServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.DOTNET_SERVICE;
    }
}
