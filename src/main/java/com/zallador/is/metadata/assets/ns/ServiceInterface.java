/*
 * Base for nodes that group services under one interface. These assets use the folder category and
 * the service interface bean class. setBean casts the bean and fills the common namespace
 * properties and the single type concept; subclasses such as WSDAsset extend that typed setBean.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSNode;


/**
 * A node that offers services as one interface (a REST resource folder, a web service descriptor).
 */
public abstract class ServiceInterface extends NSNodeAsset {

    /**
     * Returned by getBeanClass for every subclass that does not override it.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Service_Interface.class;

    public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package pkg) {
        super(node, pkg);
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.FOLDER;
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        setBean(beanExtr, (IS_Service_Interface) bean);
    }

    /**
     * Subclasses that override this method call it first, then add their own properties.
     */
    public void setBean(BeanExtraction beanExtr, IS_Service_Interface siBean) throws BeanExtractionException {
        setNSAssetBean(beanExtr, siBean);
        setNSName(siBean);
        setOriginURIs(siBean);
        AssetType type = getType();
        // A null type leaves the bean's type concept null rather than failing.
        Concept typeConcept = (type == null) ? null : type.getAsConcept(beanExtr);
        siBean.setType_of_IS_Service_Interface(typeConcept);
    }

}
