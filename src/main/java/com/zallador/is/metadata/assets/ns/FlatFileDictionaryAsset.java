package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSNode;

/**
 * The asset for a flat file dictionary node (node type "Document Part Holder").
 */
public class FlatFileDictionaryAsset extends NSNodeAsset {

    /**
     * The node type of the nodes this asset is made for; it matches the node type named in the
     * class comment.
     */
    public static final String NSNODE_TYPE = "Document Part Holder";

    /**
     * No node-specific state is kept; name, package and description come from the node asset.
     */
    public FlatFileDictionaryAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
        super(node, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.FLAT_FILE_DICTIONARY;
    }
}
