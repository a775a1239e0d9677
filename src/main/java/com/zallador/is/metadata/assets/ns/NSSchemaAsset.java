/*
 * Exposes a schema node of the namespace as a type definition asset with the fixed schema type;
 * all bean filling is inherited.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSSchema;

/**
 * (JAXR - ESBDocumentTypeAsset) An XML schema of the namespace.
 */
public class NSSchemaAsset extends TypeDefAsset {

    public NSSchemaAsset(NSSchema schema, com.wm.app.b2b.server.Package pkg) {
        super(schema, pkg);
    }

    @Override
    public AssetType getType() {
        return AssetType.SCHEMA;
    }
}
