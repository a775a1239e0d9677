/*
 * Treats a specification, a shared signature, as a service asset with its own category, type,
 * classification and bean class. Its setBean fills only the common namespace properties, the type
 * concept and the input and output from its own signature. It skips the modifiable flag, the
 * folder parent and the uses list that the service version sets.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.IS_Specification;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.SpecService;
import com.wm.lang.ns.NSName;

import java.util.ArrayList;
import java.util.Collection;

/**
 * (JAXR - ESBSpecificationAsset) A specification: a signature that services share.
 */
public class SpecServiceAsset extends NSServiceAsset {

    /**
     * Hides the field of the same name in NSServiceAsset and is returned by the getBeanClass
     * override below.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Specification.class;

    public SpecServiceAsset(SpecService spec, com.wm.app.b2b.server.Package pkg) {
        super(spec, pkg);
    }

    public SpecServiceAsset(NSName specName, com.wm.app.b2b.server.Package pkg) {
        super(specName, pkg);
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.SPEC;
    }

    @Override
    public AssetType getType() {
        return AssetType.SPECIFICATION;
    }

    @Override
    public String getJAXRClassification() {
        return "ESBSpecificationAsset";
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    /** A specification has its own signature, never another specification's. */
    @Override
    public SpecServiceAsset getSpecification() {
        return null;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        setBean(beanExtr, (IS_Specification) bean);
    }

    /**
     * The type concept goes to the type definition slot of the bean, and the specification
     * argument to BeansUtil is null, so only the input and output parts are passed.
     */
    public void setBean(BeanExtraction beanExtr, IS_Specification specBean) throws BeanExtractionException {
        setNSAssetBean(beanExtr, specBean);
        setNSName(specBean);
        setOriginURIs(specBean);
        Collection<Concept> types = new ArrayList<Concept>();
        // getType here always returns SPECIFICATION, so no null check is made before taking its
        // concept.
        types.add(getType().getAsConcept(beanExtr));
        specBean.setType_of_IS_TypeDef(types);
        BeansUtil.setInputOutput(beanExtr, specBean, null, getInput(), getOutput());
    }
}
