/*
 * Declares the registry-backed view of an application server as getter and setter pairs. Each
 * getter carries one annotation that ties the property to a registry name: slots hold plain values
 * (strings, plus an Integer port), relationships hold collections of RegistryBean, and
 * classification attributes hold either one Concept or a collection of Concepts. The @Bean
 * annotation names ApplicationServerImpl as the class behind the interface, and @RegistryObject
 * gives the qualified type name. Setters carry no annotation, so each one pairs with its getter
 * only through a matching property name and type.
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
import com.zallador.is.metadata.beans.impl.ApplicationServerImpl;

import java.util.Collection;

/**
 * This interface represents the webMethods View of a Application Server
 */
@RegistryObject(objectTypeName="{http://namespaces.CentraSite.com/Schema}ApplicationServer")
@Bean(implementation=ApplicationServerImpl.class)
public abstract interface ApplicationServer extends RegistryEntry {

	/**
	* Property(Slot) representing 'Server Version'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}Server-Version")
	public abstract String getServer_Version();

	/**
	 * All slot names here use the Schema namespace; ISRoutingRule declares its Digest, HasURI and
	 * NSName slots under a different namespace, so same-named properties map to distinct qualified
	 * names across these types.
	 */
	public abstract void setServer_Version(String Server_Version);

	/**
	* Property(Slot) representing 'IP-V4'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}IP-V4")
	public abstract String getIP_V4();

	public abstract void setIP_V4(String IP_V4);

	/**
	* Property(Slot) representing 'IP-V6'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}IP-V6")
	public abstract String getIP_V6();

	public abstract void setIP_V6(String IP_V6);

	/**
	* Property(Slot) representing 'Port'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}Port")
	public abstract Integer getPort();

	/**
	 * Port is an Integer rather than an int, so the property can be null when no port is stored,
	 * and callers that unbox it must check for null first.
	 */
	public abstract void setPort(Integer Port);

	/**
	* Property(Slot) representing 'Hostname'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}Hostname")
	public abstract String getHostname();

	public abstract void setHostname(String Hostname);

	/**
	* Property(Slot) representing 'Digest'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}Digest")
	public abstract String getDigest();

	public abstract void setDigest(String Digest);

	/**
	* Property(Slot) representing 'HasURI'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}HasURI")
	public abstract String getHasURI();

	/**
	 * TNDocumentType uses the same accessor names but maps them to a slot spelled hasURI, so the
	 * slot string in the annotation decides which registry value is read, not the method name.
	 */
	public abstract void setHasURI(String HasURI);

	/**
	* Property(Slot) representing 'NSName'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}NSName")
	public abstract String getNSName();

	public abstract void setNSName(String NSName);

	/**
	* Property(Slot) representing 'JVMName'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}JVMName")
	public abstract String getJVMName();

	public abstract void setJVMName(String JVMName);

	/**
	* Property(Slot) representing 'OSName'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}OSName")
	public abstract String getOSName();

	public abstract void setOSName(String OSName);

	/**
	* Property(Slot) representing 'OSRelease'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}OSRelease")
	public abstract String getOSRelease();

	public abstract void setOSRelease(String OSRelease);

	/**
	* Property(Slot) representing 'UserVersion'
	*/
	@Slot(name="{http://namespaces.CentraSite.com/Schema}UserVersion")
	public abstract String getUserVersion();

	public abstract void setUserVersion(String UserVersion);

	/**
	* Property(Relationship) representing 'Deploy On'
	*/
	@Relationship(targetTypes={RegistryBean.class},attributeName="Deploy On")
	public abstract Collection<RegistryBean> getDeploy_On();

	/**
	 * The relationship's only target type is RegistryBean, so a caller that needs a specific bean
	 * type must check and cast each element.
	 */
	public abstract void setDeploy_On(Collection<RegistryBean> Deploy_On);

	/**
	* Property(Relationship) representing 'Cluster Nodes'
	*/
	@Relationship(targetTypes={RegistryBean.class},attributeName="Cluster Nodes")
	public abstract Collection<RegistryBean> getCluster_Nodes();

	/**
	 * Cluster Nodes has the same collection shape as Deploy On; only the attribute name in the
	 * getter annotation, spaces included, separates the two relationships.
	 */
	public abstract void setCluster_Nodes(Collection<RegistryBean> Cluster_Nodes);

	/**
	* Property(Classification) representing 'Server-Type'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Server-Type")
	public abstract Concept getServer_Type();

	/**
	 * Server-Type holds a single Concept, while IS Server Type below holds a collection; the
	 * getter's return type fixes whether one or many classifications are carried, so changing it
	 * means changing the setter too.
	 */
	public abstract void setServer_Type(Concept Server_Type);

	/**
	* Property(Classification) representing 'IS Server Type'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="IS Server Type")
	public abstract Collection<Concept> getIS_Server_Type();

	public abstract void setIS_Server_Type(Collection<Concept> IS_Server_Type);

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
	* Property(Classification) representing 'Type Of IS Connection'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Type Of IS Connection")
	public abstract Collection<Concept> getType_Of_IS_Connection();

	public abstract void setType_Of_IS_Connection(Collection<Concept> Type_Of_IS_Connection);

	/**
	* Property(Classification) representing 'Product'
	*/
	@ClassificationAttribute(targetType=Concept.class,attributeName="Product")
	public abstract Collection<Concept> getProduct();

	/**
	 * Product is multi-valued here, whereas TNDocumentType declares Product as a single Concept.
	 */
	public abstract void setProduct(Collection<Concept> Product);

}
