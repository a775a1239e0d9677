/*
 * Holds the registry metadata of one service as a mutable bean. It covers a providing
 * organization, service bindings and version numbers, then string and Boolean attributes,
 * associations to registry beans and to external links, and classification concepts. Every
 * accessor is a plain field read or write, so values can be filled in any order and reading a
 * field never starts other work. Object fields start as null and the two int version fields start
 * at 0. The attribute block from VCSLocation through OriginURI matches, name for name, the one in
 * OperationImpl and XMLSchemaImpl.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.Organization;
import com.zallador.centrasite.appl.framework.beans.standard.ServiceBinding;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;

import java.util.Collection;

/**
 * Extends RegistryEntryImpl and implements the Service interface with accessors that only read or
 * assign the fields declared here.
 */
public class ServiceImpl extends RegistryEntryImpl
	implements com.zallador.is.metadata.beans.Service
{

	/**
	 * Extrinsic objects
	 */
	private Organization providingOrganization;
	/**
	 * Stored by reference. The collection handed to setServiceBindings is the one
	 * getServiceBindings returns, so later edits on either side are shared.
	 */
	private Collection<ServiceBinding> serviceBindings;
	/**
	 * A primitive int, so it reads 0 until set, and a never-set value cannot be told apart from an
	 * explicit 0. The setter accepts any int, negatives included.
	 */
	private int majorVersion;
	/**
	 * Independent of majorVersion: calling setMajorVersion(2) alone leaves this at 0, so the pair
	 * reads 2 and 0.
	 */
	private int minorVersion;
	/**
	 * Kept apart from the two int fields and never derived from them. Setting it to "1.5" leaves
	 * majorVersion and minorVersion unchanged, and setting them does not rewrite this string.
	 */
	private String userVersion;

	/**
	 * Attributes
	 */
	private Boolean WS_I_Compliant;
	private String SOAP_Version;
	private String Implementation_Technology;
	private String Namespace;
	private String Local_Name;
	private String Demo_WSDL_URL;
	private String Technical_Support_Email;
	private String Technical_Support_Phone;
	private String Endpoint;
	private String ARIS_GUID;
	private String ARISPublisherURL;
	/**
	 * A collection of plain strings, unlike the associations further down, which hold ExternalLink
	 * or RegistryBean objects.
	 */
	private Collection<String> DocumentationURL;
	private String VCSLocation;
	private String Digest;
	private String HasURI;
	/**
	 * Same three-state wrapper as WS_I_Compliant. A null here means the value was never supplied.
	 */
	private Boolean Modifiable;
	private String NSName;
	private Collection<String> OriginURI;

	/**
	 * Associations
	 */
	private Collection<RegistryBean> hasPolicyAttachment;
	/**
	 * Uses, Implements and Deploy_On each hold any number of RegistryBean references. Nothing here
	 * restricts which kind of registry object they point to.
	 */
	private Collection<RegistryBean> Uses;
	private Collection<RegistryBean> Implements;
	private Collection<RegistryBean> Deploy_On;
	/**
	 * The six collections from here through Schema are typed to ExternalLink, so the compiler
	 * accepts only link beans in them, not general RegistryBean objects.
	 */
	private Collection<ExternalLink> Functional_Requirements;
	private Collection<ExternalLink> Non_Functional_Requirements;
	private Collection<ExternalLink> Error_MessagesAndCodes;
	private Collection<ExternalLink> Usage_Examples;
	private Collection<ExternalLink> Release_Notes;
	private Collection<ExternalLink> Schema;
	/**
	 * A single link kept separately from the WS_I_Compliant flag. Setting the report does not
	 * change the flag, and setting the flag does not change the report.
	 */
	private ExternalLink WS_I_Compliance_Report;

	/**
	 * Relationships
	 */
	private Concept Reusable_State;
	private Concept Publish_Status;
	/**
	 * Consumer_Provider_Aspect and Type_of_IS_Service_Interface are single Concepts here, while
	 * Product is a collection, as in the other beans of this package.
	 */
	private Concept Consumer_Provider_Aspect;
	private Concept Type_of_IS_Service_Interface;
	private Collection<Concept> Product;

	/**
	 * Get the Organization
	 */
	public Organization getProvidingOrganization()
	{
		// Returns null until setProvidingOrganization is called, since the field has no initial
		// value.
		return providingOrganization;
	}

	/**
	 * Get the Service Bindings
	 */
	public Collection<ServiceBinding> getServiceBindings()
	{
		// Hands back the stored collection itself, or null if setServiceBindings was never called.
		return serviceBindings;
	}

	public void setProvidingOrganization(Organization providingOrganization)
	{
		// The this. prefix is required because the parameter shares the field's name. Without it
		// the field would never be written.
		this.providingOrganization = providingOrganization;
	}

	public int getMajorVersion()
	{
		// Returns 0 both for a service that was never given a major version and for one explicitly
		// set to 0.
		return majorVersion;
	}

	public int getMinorVersion()
	{
		return minorVersion;
	}

	public String getUserVersion()
	{
		// Returns null until setUserVersion runs; no fallback built from the int fields is
		// applied.
		return userVersion;
	}

	public void setMajorVersion(int majorVersion)
	{
		// Stores the value as given, with no range check and no effect on minorVersion.
		this.majorVersion = majorVersion;
	}

	public void setMinorVersion(int minorVersion)
	{
		this.minorVersion = minorVersion;
	}

	public void setUserVersion(String userVersion)
	{
		this.userVersion = userVersion;
	}

	/**
	 * Set the Service Bindings
	 */
	public void setServiceBindings(Collection<ServiceBinding> serviceBindings)
	{
		// Stores the caller's collection reference without copying it. Passing null makes
		// getServiceBindings return null.
		this.serviceBindings = serviceBindings;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getWS_I_Compliant()
	 */
	public Boolean getWS_I_Compliant()
	{
		// May return null when compliance was never recorded, so callers must test for null before
		// treating the result as a boolean.
		return WS_I_Compliant;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setWS_I_Compliant(java.lang.Boolean)
	 */
	public void setWS_I_Compliant(Boolean WS_I_Compliant)
	{
		// Accepts null, which puts the flag back into its unknown state.
		this.WS_I_Compliant = WS_I_Compliant;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getSOAP_Version()
	 */
	public String getSOAP_Version()
	{
		return SOAP_Version;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setSOAP_Version(java.lang.String)
	 */
	public void setSOAP_Version(String SOAP_Version)
	{
		this.SOAP_Version = SOAP_Version;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getImplementation_Technology()
	 */
	public String getImplementation_Technology()
	{
		return Implementation_Technology;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setImplementation_Technology(java.lang.String)
	 */
	public void setImplementation_Technology(String Implementation_Technology)
	{
		this.Implementation_Technology = Implementation_Technology;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getNamespace()
	 */
	public String getNamespace()
	{
		// Namespace and Local_Name are stored separately. Neither setter combines them or splits a
		// qualified name.
		return Namespace;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setNamespace(java.lang.String)
	 */
	public void setNamespace(String Namespace)
	{
		this.Namespace = Namespace;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getLocal_Name()
	 */
	public String getLocal_Name()
	{
		return Local_Name;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setLocal_Name(java.lang.String)
	 */
	public void setLocal_Name(String Local_Name)
	{
		// Plain assignment. The this. prefix keeps the parameter from assigning to itself.
		this.Local_Name = Local_Name;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getDemo_WSDL_URL()
	 */
	public String getDemo_WSDL_URL()
	{
		return Demo_WSDL_URL;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setDemo_WSDL_URL(java.lang.String)
	 */
	public void setDemo_WSDL_URL(String Demo_WSDL_URL)
	{
		this.Demo_WSDL_URL = Demo_WSDL_URL;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getTechnical_Support_Email()
	 */
	public String getTechnical_Support_Email()
	{
		return Technical_Support_Email;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setTechnical_Support_Email(java.lang.String)
	 */
	public void setTechnical_Support_Email(String Technical_Support_Email)
	{
		this.Technical_Support_Email = Technical_Support_Email;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getTechnical_Support_Phone()
	 */
	public String getTechnical_Support_Phone()
	{
		return Technical_Support_Phone;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setTechnical_Support_Phone(java.lang.String)
	 */
	public void setTechnical_Support_Phone(String Technical_Support_Phone)
	{
		this.Technical_Support_Phone = Technical_Support_Phone;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getEndpoint()
	 */
	public String getEndpoint()
	{
		// Returns whatever string was stored. The setter does not parse or check its format.
		return Endpoint;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setEndpoint(java.lang.String)
	 */
	public void setEndpoint(String Endpoint)
	{
		this.Endpoint = Endpoint;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getARIS_GUID()
	 */
	public String getARIS_GUID()
	{
		return ARIS_GUID;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setARIS_GUID(java.lang.String)
	 */
	public void setARIS_GUID(String ARIS_GUID)
	{
		this.ARIS_GUID = ARIS_GUID;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getARISPublisherURL()
	 */
	public String getARISPublisherURL()
	{
		return ARISPublisherURL;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setARISPublisherURL(java.lang.String)
	 */
	public void setARISPublisherURL(String ARISPublisherURL)
	{
		this.ARISPublisherURL = ARISPublisherURL;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getDocumentationURL()
	 */
	public Collection<String> getDocumentationURL()
	{
		// Returns the stored collection itself, so adding a URL through it changes this bean's
		// data directly.
		return DocumentationURL;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setDocumentationURL(java.util.Collection)
	 */
	public void setDocumentationURL(Collection<String> DocumentationURL)
	{
		// Replaces the whole collection reference. Earlier URLs are not merged in.
		this.DocumentationURL = DocumentationURL;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getVCSLocation()
	 */
	public String getVCSLocation()
	{
		return VCSLocation;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setVCSLocation(java.lang.String)
	 */
	public void setVCSLocation(String VCSLocation)
	{
		this.VCSLocation = VCSLocation;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getDigest()
	 */
	public String getDigest()
	{
		return Digest;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setDigest(java.lang.String)
	 */
	public void setDigest(String Digest)
	{
		this.Digest = Digest;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getHasURI()
	 */
	public String getHasURI()
	{
		return HasURI;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setHasURI(java.lang.String)
	 */
	public void setHasURI(String HasURI)
	{
		this.HasURI = HasURI;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getModifiable()
	 */
	public Boolean getModifiable()
	{
		// May return null, like getWS_I_Compliant, when the value was never supplied.
		return Modifiable;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setModifiable(java.lang.Boolean)
	 */
	public void setModifiable(Boolean Modifiable)
	{
		this.Modifiable = Modifiable;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getNSName()
	 */
	public String getNSName()
	{
		return NSName;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setNSName(java.lang.String)
	 */
	public void setNSName(String NSName)
	{
		this.NSName = NSName;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getOriginURI()
	 */
	public Collection<String> getOriginURI()
	{
		return OriginURI;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setOriginURI(java.util.Collection)
	 */
	public void setOriginURI(Collection<String> OriginURI)
	{
		this.OriginURI = OriginURI;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getHasPolicyAttachment()
	 */
	public Collection<RegistryBean> getHasPolicyAttachment()
	{
		// Returns the stored collection or null. Unlike most fields here, this one begins with a
		// lower-case letter, and its getter and setter still follow the same capitalised pattern.
		return hasPolicyAttachment;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setHasPolicyAttachment(java.util.Collection)
	 */
	public void setHasPolicyAttachment(Collection<RegistryBean> hasPolicyAttachment)
	{
		// The parameter has the field's exact name, so the this. prefix is what makes the
		// assignment reach the field.
		this.hasPolicyAttachment = hasPolicyAttachment;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getUses()
	 */
	public Collection<RegistryBean> getUses()
	{
		return Uses;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setUses(java.util.Collection)
	 */
	public void setUses(Collection<RegistryBean> Uses)
	{
		this.Uses = Uses;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getImplements()
	 */
	public Collection<RegistryBean> getImplements()
	{
		// Returns the same collection reference that setImplements stored.
		return Implements;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setImplements(java.util.Collection)
	 */
	public void setImplements(Collection<RegistryBean> Implements)
	{
		this.Implements = Implements;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getDeploy_On()
	 */
	public Collection<RegistryBean> getDeploy_On()
	{
		return Deploy_On;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setDeploy_On(java.util.Collection)
	 */
	public void setDeploy_On(Collection<RegistryBean> Deploy_On)
	{
		// Stores the reference as given. Deploy_On in OperationImpl and PackageImpl uses the same
		// name and type.
		this.Deploy_On = Deploy_On;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getFunctional_Requirements()
	 */
	public Collection<ExternalLink> getFunctional_Requirements()
	{
		// Each ExternalLink collection getter returns the stored reference, so edits through it
		// show up in later calls.
		return Functional_Requirements;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setFunctional_Requirements(java.util.Collection)
	 */
	public void setFunctional_Requirements(Collection<ExternalLink> Functional_Requirements)
	{
		this.Functional_Requirements = Functional_Requirements;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getNon_Functional_Requirements()
	 */
	public Collection<ExternalLink> getNon_Functional_Requirements()
	{
		return Non_Functional_Requirements;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setNon_Functional_Requirements(java.util.Collection)
	 */
	public void setNon_Functional_Requirements(Collection<ExternalLink> Non_Functional_Requirements)
	{
		this.Non_Functional_Requirements = Non_Functional_Requirements;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getError_MessagesAndCodes()
	 */
	public Collection<ExternalLink> getError_MessagesAndCodes()
	{
		return Error_MessagesAndCodes;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setError_MessagesAndCodes(java.util.Collection)
	 */
	public void setError_MessagesAndCodes(Collection<ExternalLink> Error_MessagesAndCodes)
	{
		this.Error_MessagesAndCodes = Error_MessagesAndCodes;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getUsage_Examples()
	 */
	public Collection<ExternalLink> getUsage_Examples()
	{
		return Usage_Examples;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setUsage_Examples(java.util.Collection)
	 */
	public void setUsage_Examples(Collection<ExternalLink> Usage_Examples)
	{
		this.Usage_Examples = Usage_Examples;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getRelease_Notes()
	 */
	public Collection<ExternalLink> getRelease_Notes()
	{
		return Release_Notes;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setRelease_Notes(java.util.Collection)
	 */
	public void setRelease_Notes(Collection<ExternalLink> Release_Notes)
	{
		this.Release_Notes = Release_Notes;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getSchema()
	 */
	public Collection<ExternalLink> getSchema()
	{
		return Schema;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setSchema(java.util.Collection)
	 */
	public void setSchema(Collection<ExternalLink> Schema)
	{
		// Replaces the collection of schema links. A single link cannot be added through this
		// setter without building a collection first.
		this.Schema = Schema;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getWS_I_Compliance_Report()
	 */
	public ExternalLink getWS_I_Compliance_Report()
	{
		// Returns null until setWS_I_Compliance_Report is called. Its value is not derived from
		// the WS_I_Compliant flag.
		return WS_I_Compliance_Report;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setWS_I_Compliance_Report(com.zallador.centrasite.appl.framework.beans.standard.ExternalLink)
	 */
	public void setWS_I_Compliance_Report(ExternalLink WS_I_Compliance_Report)
	{
		this.WS_I_Compliance_Report = WS_I_Compliance_Report;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getReusable_State()
	 */
	public Concept getReusable_State()
	{
		return Reusable_State;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setReusable_State(com.zallador.centrasite.appl.framework.beans.standard.Concept)
	 */
	public void setReusable_State(Concept Reusable_State)
	{
		this.Reusable_State = Reusable_State;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getPublish_Status()
	 */
	public Concept getPublish_Status()
	{
		// Returns the single Concept stored by setPublish_Status, or null.
		return Publish_Status;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setPublish_Status(com.zallador.centrasite.appl.framework.beans.standard.Concept)
	 */
	public void setPublish_Status(Concept Publish_Status)
	{
		this.Publish_Status = Publish_Status;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getConsumer_Provider_Aspect()
	 */
	public Concept getConsumer_Provider_Aspect()
	{
		return Consumer_Provider_Aspect;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setConsumer_Provider_Aspect(com.zallador.centrasite.appl.framework.beans.standard.Concept)
	 */
	public void setConsumer_Provider_Aspect(Concept Consumer_Provider_Aspect)
	{
		// Stores one Concept. Replacing it discards the previous reference.
		this.Consumer_Provider_Aspect = Consumer_Provider_Aspect;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getType_of_IS_Service_Interface()
	 */
	public Concept getType_of_IS_Service_Interface()
	{
		return Type_of_IS_Service_Interface;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setType_of_IS_Service_Interface(com.zallador.centrasite.appl.framework.beans.standard.Concept)
	 */
	public void setType_of_IS_Service_Interface(Concept Type_of_IS_Service_Interface)
	{
		// Only the field is written. No other relationship field is touched.
		this.Type_of_IS_Service_Interface = Type_of_IS_Service_Interface;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#getProduct()
	 */
	public Collection<Concept> getProduct()
	{
		// Product is the only relationship kept as a collection. The returned object is the one
		// stored by setProduct.
		return Product;
	}

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Service#setProduct(java.util.Collection)
	 */
	public void setProduct(Collection<Concept> Product)
	{
		// Replaces the Product collection reference as a whole, null included.
		this.Product = Product;
	}
}
