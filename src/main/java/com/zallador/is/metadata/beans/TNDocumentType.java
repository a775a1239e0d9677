/*
 * Declares the registry-backed view of a TN document type, mapping three string slots, one
 * association and four classifications onto getter and setter pairs. Unlike ApplicationServer and
 * ISRoutingRule, it identifies associations and classifications by key rather than by attribute
 * name. The association and two of the classifications give a fixed key, and the other two give a
 * classification scheme name plus a parent concept key. All four classifications are mapped to the
 * target concept, and each holds a single Concept.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Association;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Classification;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.Slot;
import com.zallador.is.metadata.beans.impl.TNDocumentTypeImpl;

import java.util.Collection;

/**
 * This interface represents the webMethods View of a TNDocumentType
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/webMethods/metadata}TNDocumentType")
@Bean(implementation=TNDocumentTypeImpl.class)
public abstract interface TNDocumentType extends RegistryEntry, ISBean {

	/**
	* Property(Slot) representing 'hasURI'
	*/
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}hasURI")
	public abstract String getHasURI();

	/**
	 * The slot here is spelled hasURI with a lowercase h, unlike the HasURI slot of the other
	 * types, so the accessor names match across types but the stored slot name does not.
	 */
	public abstract void setHasURI(String HasURI);

	/**
	* Property(Slot) representing 'uniqueID'
	*/
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}uniqueID")
	public abstract String getUniqueID();

	public abstract void setUniqueID(String uniqueID);

	/**
	* Property(Slot) representing 'VCSLocation'
	*/
	@Slot(name="{http://namespaces.zallador.com/webMethods/metadata}VCSLocation")
	public abstract String getVCSLocation();

	public abstract void setVCSLocation(String VCSLocation);

	/**
	* Property(Association) representing 'Deployed On'
	*/
	@Association(targetType=ApplicationServer.class,key="uddi:7dc955c0-0f80-11dd-9334-d5944079e387")
	public abstract Collection<RegistryBean> getDeployed_On();

	/**
	 * The association's target type is ApplicationServer, but the collection is typed as
	 * RegistryBean, so elements must be cast to reach the ApplicationServer accessors.
	 */
	public abstract void setDeployed_On(Collection<RegistryBean> Deployed_On);

	/**
	* Property(Classification) representing 'Reusable State'
	*/
	@Classification(conceptKey="uddi:c1200a69-c269-11dd-8fdb-fe97ea4459be",mappedTo=Classification.MappedTo.TARGET_CONCEPT)
	public abstract Concept getReusable_State();

	public abstract void setReusable_State(Concept Reusable_State);

	/**
	* Property(Classification) representing 'Publish Status'
	*/
	@Classification(conceptKey="uddi:c1200a69-c269-11dd-8fdb-fa7b17b5b180",mappedTo=Classification.MappedTo.TARGET_CONCEPT)
	public abstract Concept getPublish_Status();

	public abstract void setPublish_Status(Concept Publish_Status);

	/**
	* Property(Classification) representing 'Product'
	*/
	@Classification(classificationScheme="Products",parentConceptKey="uddi:dbb45ab9-c243-11dd-aa8d-aedbdee58ff8",mappedTo=Classification.MappedTo.TARGET_CONCEPT)
	public abstract Concept getProduct();

	/**
	 * Product is a single Concept here, looked up under the Products scheme below a parent
	 * concept, whereas ApplicationServer and ISRoutingRule hold Product as a collection.
	 */
	public abstract void setProduct(Concept Product);

	/**
	* Property(Classification) representing 'TNAssetType'
	*/
	@Classification(classificationScheme="WMAssetType",parentConceptKey="uddi:c1227b69-c269-11dd-8fdb-db260304e9ad",mappedTo=Classification.MappedTo.TARGET_CONCEPT)
	public abstract Concept getTNAssetType();

	public abstract void setTNAssetType(Concept TNAssetType);

}
