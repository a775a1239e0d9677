/*
 * Wraps an XSLT service as a base service asset, overriding only the JAXR classification and the
 * asset type; everything else, including bean filling, is inherited.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * (JAXR - ESBXSLTServiceAsset) An XSLT service.
 */
public class XSLTServiceAsset extends BaseServiceAsset {

    public XSLTServiceAsset(BaseService svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    @Override
    public String getJAXRClassification() {
        return "ESBXSLTServiceAsset";
    }

    @Override
    public AssetType getType() {
        return AssetType.XSLT_SERVICE;
    }
}
