/*
 * Declares the registry-bean view of a service interface, mapped to the Service object type in the
 * metadata namespace and built as ServiceImpl. Its getter and setter pairs fall into version
 * numbers, web-service technical details, support contacts, documentation held as ExternalLink
 * beans, relations to other registry beans, and taxonomy concepts. Each pair is declared on its
 * own, and nothing in this interface ties one property's value to another's.
 */
package com.zallador.is.metadata.beans;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.annotations.Bean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.Organization;
import com.zallador.centrasite.appl.framework.beans.standard.RegistryEntry;
import com.zallador.centrasite.appl.framework.beans.standard.ServiceBinding;
import com.zallador.centrasite.appl.framework.persistence.mapper.annotations.RegistryObject;
import com.zallador.is.metadata.beans.impl.ServiceImpl;

import java.util.Collection;

/**
 * The view of a service interface in the registry (provider, bindings, versions, documentation).
 */
@RegistryObject(objectTypeName="{http://namespaces.zallador.com/metadata}Service")
@Bean(implementation=ServiceImpl.class)
public interface Service extends RegistryEntry, ISNSBean, HasNSName, HasOriginURI {

	/**
	 * The providing organization and the bindings use the registry's standard Organization and
	 * ServiceBinding beans rather than generic RegistryBean links.
	 */
	Organization getProvidingOrganization();
	Collection<ServiceBinding> getServiceBindings();
	void setProvidingOrganization(Organization providingOrganization);
	/**
	 * Major and minor versions are primitive ints, so unlike the Boolean properties they can never
	 * be null; UserVersion beside them is a free-form String.
	 */
	int getMajorVersion();
	int getMinorVersion();
	String getUserVersion();
	void setMajorVersion(int majorVersion);
	void setMinorVersion(int minorVersion);
	void setUserVersion(String userVersion);
	void setServiceBindings(Collection<ServiceBinding> serviceBindings);
	/**
	 * WS_I_Compliant, like Modifiable below, is a Boolean object, so null is a possible third
	 * value besides true and false.
	 */
	Boolean getWS_I_Compliant();
	void setWS_I_Compliant(Boolean WS_I_Compliant);
	String getSOAP_Version();
	void setSOAP_Version(String SOAP_Version);
	String getImplementation_Technology();
	void setImplementation_Technology(String Implementation_Technology);
	String getNamespace();
	void setNamespace(String Namespace);
	String getLocal_Name();
	void setLocal_Name(String Local_Name);
	String getDemo_WSDL_URL();
	void setDemo_WSDL_URL(String Demo_WSDL_URL);
	String getTechnical_Support_Email();
	void setTechnical_Support_Email(String Technical_Support_Email);
	String getTechnical_Support_Phone();
	void setTechnical_Support_Phone(String Technical_Support_Phone);
	String getEndpoint();
	void setEndpoint(String Endpoint);
	String getARIS_GUID();
	void setARIS_GUID(String ARIS_GUID);
	String getARISPublisherURL();
	void setARISPublisherURL(String ARISPublisherURL);
	/**
	 * DocumentationURL holds plain URL strings, kept apart from the ExternalLink collections
	 * further down.
	 */
	Collection<String> getDocumentationURL();
	void setDocumentationURL(Collection<String> DocumentationURL);
	String getVCSLocation();
	void setVCSLocation(String VCSLocation);
	String getDigest();
	void setDigest(String Digest);
	String getHasURI();
	void setHasURI(String HasURI);
	Boolean getModifiable();
	void setModifiable(Boolean Modifiable);
	String getNSName();
	void setNSName(String NSName);
	Collection<String> getOriginURI();
	void setOriginURI(Collection<String> OriginURI);
	/**
	 * HasPolicyAttachment, Uses, Implements and Deploy_On take any RegistryBean, so the compiler
	 * does not check what kind of bean is linked.
	 */
	Collection<RegistryBean> getHasPolicyAttachment();
	void setHasPolicyAttachment(Collection<RegistryBean> hasPolicyAttachment);
	Collection<RegistryBean> getUses();
	void setUses(Collection<RegistryBean> Uses);
	Collection<RegistryBean> getImplements();
	void setImplements(Collection<RegistryBean> Implements);
	Collection<RegistryBean> getDeploy_On();
	void setDeploy_On(Collection<RegistryBean> Deploy_On);
	/**
	 * These documentation collections and the single WS_I_Compliance_Report are ExternalLink beans
	 * rather than strings.
	 */
	Collection<ExternalLink> getFunctional_Requirements();
	void setFunctional_Requirements(Collection<ExternalLink> Functional_Requirements);
	Collection<ExternalLink> getNon_Functional_Requirements();
	void setNon_Functional_Requirements(Collection<ExternalLink> Non_Functional_Requirements);
	Collection<ExternalLink> getError_MessagesAndCodes();
	void setError_MessagesAndCodes(Collection<ExternalLink> Error_MessagesAndCodes);
	Collection<ExternalLink> getUsage_Examples();
	void setUsage_Examples(Collection<ExternalLink> Usage_Examples);
	Collection<ExternalLink> getRelease_Notes();
	void setRelease_Notes(Collection<ExternalLink> Release_Notes);
	Collection<ExternalLink> getSchema();
	void setSchema(Collection<ExternalLink> Schema);
	ExternalLink getWS_I_Compliance_Report();
	void setWS_I_Compliance_Report(ExternalLink WS_I_Compliance_Report);
	/**
	 * Reusable_State, Publish_Status, Consumer_Provider_Aspect and Type_of_IS_Service_Interface
	 * take one concept each, while Product takes several; ReusableType, PublishType and
	 * ProductType return Concepts through getAsConcept.
	 */
	Concept getReusable_State();
	void setReusable_State(Concept Reusable_State);
	Concept getPublish_Status();
	void setPublish_Status(Concept Publish_Status);
	Concept getConsumer_Provider_Aspect();
	void setConsumer_Provider_Aspect(Concept Consumer_Provider_Aspect);
	Concept getType_of_IS_Service_Interface();
	void setType_of_IS_Service_Interface(Concept Type_of_IS_Service_Interface);
	Collection<Concept> getProduct();
	void setProduct(Collection<Concept> Product);
}
