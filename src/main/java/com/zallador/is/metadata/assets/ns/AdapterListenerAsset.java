/*
 * Wraps an adapter runtime listener node, whose node type is AdapterRuntimeListener, as a
 * namespace asset that always reports the OTHER category.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetCategoryType;
import com.wm.lang.ns.NSNode;

public class AdapterListenerAsset extends NSNodeAsset {
    
    public static final String NSNODE_TYPE = "AdapterRuntimeListener";
    
    public AdapterListenerAsset(NSNode conn, com.wm.app.b2b.server.Package pkg) {
        super(conn, pkg);
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.OTHER;
    }

}
