/*
 * Declares the registry-bean view of an operation, mapped to the Operation object type in the
 * metadata namespace and built by the bean framework as OperationImpl. Every property is a getter
 * and setter pair: strings and flags, links to other registry beans, and taxonomy concepts.
 * HasInput, HasOutput and HasInOut each hold one bean, while Has_Parent, Uses and Deploy_On hold
 * collections. IS_ServiceImpl extends OperationImpl, so IS_Service beans carry these same
 * properties.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.OperationImpl;

import java.util.Collection;

/**
 * The view of an operation in the registry: a service with its input, output and the interfaces it belongs to.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}Operation")
@Bean(implementation=OperationImpl.class)
public interface Operation extends RegistryEntry, ISNSBean, HasNSName, HasOriginURI, HasInputOutput {

	String getVCSLocation();
	void setVCSLocation(String VCSLocation);
	String getDigest();
	void setDigest(String Digest);
	String getHasURI();
	void setHasURI(String HasURI);
	/**
	 * Modifiable is a Boolean object rather than a primitive, so null is a possible third value
	 * besides true and false.
	 */
	Boolean getModifiable();
	void setModifiable(Boolean Modifiable);
	String getNSName();
	void setNSName(String NSName);
	Collection<String> getOriginURI();
	void setOriginURI(Collection<String> OriginURI);
	RegistryBean getHasInOut();
	void setHasInOut(RegistryBean HasInOut);
	Collection<RegistryBean> getHas_Parent();
	void setHas_Parent(Collection<RegistryBean> Has_Parent);
	Collection<RegistryBean> getUses();
	void setUses(Collection<RegistryBean> Uses);
	RegistryBean getHasInput();
	void setHasInput(RegistryBean HasInput);
	RegistryBean getHasOutput();
	void setHasOutput(RegistryBean HasOutput);
	Collection<RegistryBean> getDeploy_On();
	void setDeploy_On(Collection<RegistryBean> Deploy_On);
	/**
	 * Reusable_State and Publish_Status take one concept each, the same Concept type that
	 * ReusableType.getAsConcept and PublishType.getAsConcept return, while Type_of_IS_Service and
	 * Product take several.
	 */
	Concept getReusable_State();
	void setReusable_State(Concept Reusable_State);
	Concept getPublish_Status();
	void setPublish_Status(Concept Publish_Status);
	Collection<Concept> getType_of_IS_Service();
	void setType_of_IS_Service(Collection<Concept> Type_of_IS_Service);
	Collection<Concept> getProduct();
	void setProduct(Collection<Concept> Product);
}
