package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;

/**
 * (JAXR - ESBCServiceAsset) A C service: a Java service whose work is done by native code.
 */
public class CServiceAsset extends JavaServiceAsset {

    public CServiceAsset(JavaService svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    /**
     * Replaces the classification inherited from the Java service asset, so C services are
     * registered as a class of their own.
     */
    @Override
    public String getJAXRClassification() {
        return "ESBCServiceAsset";
    }

    /**
     * Only the type differs from a Java service; the node and package handling are inherited
     * unchanged.
     */
    @Override
    public AssetType getType() {
        return AssetType.C_SERVICE;
    }
}
