/*
 * Java service asset that takes its description from the wrapped JavaService and reports the
 * ESBJavaServiceAsset classification and JAVA_SERVICE type.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;

/**
 * (JAXR - ESBJavaServiceAsset)
 */
public class JavaServiceAsset extends BaseServiceAsset {

    public JavaServiceAsset(JavaService js, com.wm.app.b2b.server.Package pkg) {
        super(js, pkg);
    }

    @Override
    public String getJAXRClassification() {
        return "ESBJavaServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.JAVA_SERVICE;
    }
}
