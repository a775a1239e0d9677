package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSNode;

/**
 * The asset for a flat file schema node (node type "Flat File Schema").
 */
public class FlatFileSchemaAsset extends NSNodeAsset {

    /**
     * The node type of the nodes this asset is made for; it matches the node type named in the
     * class comment.
     */
    public static final String NSNODE_TYPE = "Flat File Schema";

    /**
     * No node-specific state is kept; name, package and description come from the node asset.
     */
    public FlatFileSchemaAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
        super(node, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.FLAT_FILE_SCHEMA;
    }
}
