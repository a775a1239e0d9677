/*
 * Base for document type and schema assets. It fixes their category, classification and bean
 * class. Its setBean fills the common namespace properties and a list holding the concept of
 * getType. NSRecordAsset builds on the five-argument constructor and extends setBean with the
 * field names.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * (JAXR - ESBDocumentTypeAsset) A type definition of the namespace: a document type or schema.
 */
public abstract class TypeDefAsset extends NSNodeAsset {

    /**
     * Returned by getBeanClass for every type definition asset.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Type_Definition.class;

    public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
        super(node, pkg);
    }

    /**
     * Lets record assets give an explicit namespace name, asset name and display name, as for
     * internal documents named after their parent.
     */
    public TypeDefAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
        super(node, nsName, pkg, name, displayName);
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.DOCTYPE;
    }

    @Override
    public String getJAXRClassification() {
        return "ESBDocumentTypeAsset";
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        setBean(beanExtr, (IS_Type_Definition) bean);
    }

    /**
     * Order: common namespace properties, the namespace name, the origin URIs, then the type
     * concept list.
     */
    public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean) throws BeanExtractionException {
        setNSAssetBean(beanExtr, docBean);
        setNSName(docBean);
        setOriginURIs(docBean);
        Collection<Concept> types = new ArrayList<Concept>();
        AssetType type = getType();
        // A null type leaves the list empty, so the bean always gets a non-null collection.
        if (type != null) {
            types.add(type.getAsConcept(beanExtr));
        }
        docBean.setType_of_IS_TypeDef(types);
    }
}
