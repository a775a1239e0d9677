/*
 * Represents a document type from the trading network store, which is not a namespace node: it
 * holds only a name given at construction. Its location, category, classification, bean class and
 * type are fixed values.
 */
package com.zallador.is.metadata.assets.tn;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.TNDocumentType;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetType;

/**
 * (JAXR - TNDocumentTypeAsset) A document type of the partner (trading network) store, named by
 * its own name.
 */
public class TNDocTypeAsset extends Asset {

    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = TNDocumentType.class;

    /**
     * The only state; returned as is by getName, and may be null if the caller passes null.
     */
    private final String _name;

    public TNDocTypeAsset(String name) {
        _name = name;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public AssetLocationType getLocation() {
        // The location is the trading network, not the namespace, which sets these assets apart
        // from the namespace assets that share the document type category.
        return AssetLocationType.TN;
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.DOCTYPE;
    }

    @Override
    public String getJAXRClassification() {
        return "TNDocumentTypeAsset";
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public AssetType getType() {
        return AssetType.TN_DOCUMENT_TYPE;
    }
}
