/*
 * Declares the registry-bean view of a type definition, mapped to the XMLSchema object type and
 * built as XMLSchemaImpl. It is the base of IS_Specification, which adds nothing, and of
 * IS_Type_Definition, which adds only element names; IS_SpecificationImpl extends XMLSchemaImpl.
 * Like Operation it extends HasInputOutput and carries HasInput, HasOutput and HasInOut links.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.XMLSchemaImpl;

import java.util.Collection;

/**
 * The view of an XML schema (a type definition) in the registry.
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}XMLSchema")
@Bean(implementation=XMLSchemaImpl.class)
public interface XMLSchema extends RegistryEntry, ISNSBean, HasNSName, HasOriginURI, HasInputOutput {

	String getNamespace();
	void setNamespace(String namespace);
	String getVCSLocation();
	void setVCSLocation(String vCSLocation);
	Collection<String> getDocumentationURL();
	void setDocumentationURL(Collection<String> documentation);
	/**
	 * SchemaDomain is a plain string; nothing here restricts its values.
	 */
	String getSchemaDomain();
	void setSchemaDomain(String schemaDomain);
	String getDigest();
	void setDigest(String digest);
	String getHasURI();
	void setHasURI(String hasURI);
	Boolean getModifiable();
	void setModifiable(Boolean modifiable);
	String getNSName();
	void setNSName(String nSName);
	Collection<String> getOriginURI();
	void setOriginURI(Collection<String> originURI);
	RegistryBean getHasInOut();
	void setHasInOut(RegistryBean hasInOut);
	RegistryBean getHasInput();
	void setHasInput(RegistryBean hasInput);
	RegistryBean getHasOutput();
	void setHasOutput(RegistryBean hasOutput);
	Collection<RegistryBean> getDeploy_On();
	void setDeploy_On(Collection<RegistryBean> deploy_On);
	/**
	 * IS_Complex_Document_Element links the schema to any number of beans, typed only as
	 * RegistryBean.
	 */
	Collection<RegistryBean> getIS_Complex_Document_Element();
	void setIS_Complex_Document_Element(Collection<RegistryBean> IS_Complex_Document_Element);
	/**
	 * Schema_File is a single ExternalLink, while Documentation holds several, alongside the
	 * DocumentationURL strings.
	 */
	ExternalLink getSchema_File();
	void setSchema_File(ExternalLink schema);
	Collection<ExternalLink> getDocumentation();
	void setDocumentation(Collection<ExternalLink> documentation);
	Concept getReusable_State();
	void setReusable_State(Concept reusable_State);
	Concept getPublish_Status();
	void setPublish_Status(Concept publish_Status);
	/**
	 * Type_of_IS_TypeDef and Product are concept collections, whereas Reusable_State and
	 * Publish_Status hold one concept each.
	 */
	Collection<Concept> getType_of_IS_TypeDef();
	void setType_of_IS_TypeDef(Collection<Concept> type_of_IS_TypeDef);
	Collection<Concept> getProduct();
	void setProduct(Collection<Concept> product);
}
