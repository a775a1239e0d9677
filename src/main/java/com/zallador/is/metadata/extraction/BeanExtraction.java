/*
 * Declares the bean side of an extraction: looking up, creating and publishing registry beans for
 * assets, and reading concepts by key. The enums of the types package call getConcept from their
 * getAsConcept methods to turn their values into registry concepts.
 */
package com.zallador.is.metadata.extraction;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.metadata.Registry;

import java.util.Collection;
import java.util.List;

/**
 * Turns assets into registry beans: one bean per asset URI, found again in the registry when it
 * was published before, then published together.
 */
public interface BeanExtraction {

    Collection<RegistryBean> getBeans();

    void publish() throws APException;

    RegistryBean getBean(Asset asset);

    RegistryBean getCSBean(Asset asset);

    RegistryBean getReferenceBean(Asset asset);

    RegistryBean createReferenceBean(Asset asset) throws BeanExtractionException;

    RegistryBean getPublishBean(Asset asset) throws BeanExtractionException;

    RegistryBean getExistingBean(Class beanClass, String uri);

    RegistryBean getExistingBean(Asset asset);

    List<? extends RegistryBean> getExistingBeans(Asset asset);

    RegistryBean createBean(Class beanCls);

    Registry getBeanRegistry();

    /**
     * AssetType, ProductType, PublishType, ReusableType and ServerType call this with their uddi:
     * concept keys.
     */
    Concept getConcept(String uri);

    boolean isForReuse();
}
