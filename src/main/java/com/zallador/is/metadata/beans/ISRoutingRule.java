/*
 * Declares the registry-backed view of a routing rule as annotated getter and setter pairs, in the
 * same style as ApplicationServer but under the metadata namespace rather than the Schema one.
 * Three slots hold strings and four relationships hold collections of RegistryBean. Four
 * classification attributes hold Concepts: two as single values and two as collections. Besides
 * RegistryEntry it extends ISNSBean and HasNSName, and the @Bean annotation names
 * ISRoutingRuleImpl as the class that stores these values.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.ClassificationAttribute;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Relationship;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.ISRoutingRuleImpl;

import java.util.Collection;

/**
 * This interface represents the webMethods View of a ISRoutingRule
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/webMethods/metadata}ISRoutingRule")
@Bean(implementation=ISRoutingRuleImpl.class)
public abstract interface ISRoutingRule extends RegistryEntry, ISNSBean, HasNSName {

	/**
	* Property(Slot) representing 'Digest'
	*/
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}Digest")
	public abstract String getDigest();

	public abstract void setDigest(String Digest);

	/**
	* Property(Slot) representing 'HasURI'
	*/
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}HasURI")
	public abstract String getHasURI();

	public abstract void setHasURI(String HasURI);

	/**
	* Property(Slot) representing 'NSName'
	*/
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}NSName")
	public abstract String getNSName();

	/**
	 * The NSName slot differs from ApplicationServer's only in its namespace, so the two types
	 * store it under distinct qualified names.
	 */
	public abstract void setNSName(String NSName);

	/**
	* Property(Relationship) representing 'Subscribes To'
	*/
	@Relationship(targetTypes={RegistryBean.class},attributeName="Subscribes To")
	public abstract Collection<RegistryBean> getSubscribes_To();

	/**
	 * Each relationship is told apart only by its attribute name; Subscribes To, Triggers and Uses
	 * Connection all target RegistryBean, so the collections themselves do not say what kind of
	 * bean they hold.
	 */
	public abstract void setSubscribes_To(Collection<RegistryBean> Subscribes_To);

	/**
	* Property(Relationship) representing 'Triggers'
	*/
	@Relationship(targetTypes={RegistryBean.class},attributeName="Triggers")
	public abstract Collection<RegistryBean> getTriggers();

	public abstract void setTriggers(Collection<RegistryBean> Triggers);

	/**
	* Property(Relationship) representing 'Uses Connection'
	*/
	@Relationship(targetTypes={RegistryBean.class},attributeName="Uses Connection")
	public abstract Collection<RegistryBean> getUses_Connection();

	public abstract void setUses_Connection(Collection<RegistryBean> Uses_Connection);

	/**
	* Property(Relationship) representing 'Deploy On'
	*/
	@Relationship(targetTypes={RegistryBean.class},attributeName="Deploy On")
	public abstract Collection<RegistryBean> getDeploy_On();

	/**
	 * Deploy On uses the same attribute name as in ApplicationServer, while TNDocumentType models
	 * deployment through a keyed association to ApplicationServer instead.
	 */
	public abstract void setDeploy_On(Collection<RegistryBean> Deploy_On);

	/**
	* Property(Classification) representing 'Reusable State'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Reusable State")
	public abstract Concept getReusable_State();

	public abstract void setReusable_State(Concept Reusable_State);

	/**
	* Property(Classification) representing 'Publish Status'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Publish Status")
	public abstract Concept getPublish_Status();

	public abstract void setPublish_Status(Concept Publish_Status);

	/**
	* Property(Classification) representing 'Type of IS Routing Rule'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Type of IS Routing Rule")
	public abstract Collection<Concept> getType_of_IS_Routing_Rule();

	/**
	 * The attribute name has a lowercase 'of', while ApplicationServer's 'Type Of IS Connection'
	 * uses an uppercase one, so each string must be copied exactly as written.
	 */
	public abstract void setType_of_IS_Routing_Rule(Collection<Concept> Type_of_IS_Routing_Rule);

	/**
	* Property(Classification) representing 'Product'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Product")
	public abstract Collection<Concept> getProduct();

	public abstract void setProduct(Collection<Concept> Product);

}
