/*
 * Holds the registry metadata of an XML schema as a mutable bean on top of RegistryEntryImpl. It
 * covers attributes, associations to registry beans and to external links, and classification
 * concepts. Every accessor only reads or assigns its own field, so fields can be set in any order,
 * and all of them start as null. The attribute set and the HasInOut, HasInput and HasOutput
 * associations match those of OperationImpl, while the schema file and documentation links belong
 * to this class alone.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.ExternalLink;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;

import java.util.Collection;

public class XMLSchemaImpl extends RegistryEntryImpl
	implements com.zallador.is.metadata.beans.XMLSchema
{
	/**
	 * Attributes
	 */

	private String Namespace;

	private String VCSLocation;

	/**
	 * DocumentationURL holds plain strings, while Documentation below holds ExternalLink objects.
	 * The two fields are separate, and setting one leaves the other unchanged.
	 */
	private Collection<String> DocumentationURL;

	private String SchemaDomain;

	private String Digest;

	private String HasURI;

	/**
	 * A Boolean wrapper, so it can be null, and unboxing a null value into boolean throws
	 * NullPointerException.
	 */
	private Boolean Modifiable;


	private String NSName;

	private Collection<String> OriginURI;

	/**
	 * Associations
	 */
	private RegistryBean HasInOut;

	private RegistryBean HasInput;

	private RegistryBean HasOutput;

	private Collection<RegistryBean> Deploy_On;

	/**
	 * A collection of RegistryBean references. The setter stores the given collection without
	 * copying it.
	 */
	private Collection<RegistryBean> IS_Complex_Document_Element;

	/**
	 * Schema_File holds exactly one link, whereas Documentation can hold several.
	 */
	private ExternalLink Schema_File;

	private Collection<ExternalLink> Documentation;

	/**
	 * Relationships
	 */

	private Concept Reusable_State;

	private Concept Publish_Status;

	private Collection<Concept> Type_of_IS_TypeDef;

	private Collection<Concept> Product;


	@Override
	public String getNamespace()
	{
		return Namespace;
	}

	@Override
	public void setNamespace(String namespace)
	{
		// The assignment needs no this. prefix because the parameter's name differs from the
		// field's in case. Renaming the parameter to Namespace would turn this line into a
		// self-assignment and leave the field null.
		Namespace = namespace;
	}

	@Override
	public String getVCSLocation()
	{
		return VCSLocation;
	}

	@Override
	public void setVCSLocation(String vCSLocation)
	{
		VCSLocation = vCSLocation;
	}

	@Override
	public Collection<String> getDocumentationURL()
	{
		return DocumentationURL;
	}

	@Override
	public void setDocumentationURL(Collection<String> documentation)
	{
		// The parameter is named documentation, but the value goes into DocumentationURL. The
		// ExternalLink field Documentation is written only by setDocumentation.
		DocumentationURL = documentation;
	}

	@Override
	public String getSchemaDomain()
	{
		return SchemaDomain;
	}

	@Override
	public void setSchemaDomain(String schemaDomain)
	{
		SchemaDomain = schemaDomain;
	}

	@Override
	public String getDigest()
	{
		return Digest;
	}

	@Override
	public void setDigest(String digest)
	{
		Digest = digest;
	}

	@Override
	public String getHasURI()
	{
		return HasURI;
	}

	@Override
	public void setHasURI(String hasURI)
	{
		HasURI = hasURI;
	}

	@Override
	public Boolean getModifiable()
	{
		// Returns null until setModifiable has been called.
		return Modifiable;
	}

	@Override
	public void setModifiable(Boolean modifiable)
	{
		Modifiable = modifiable;
	}

	@Override
	public String getNSName()
	{
		return NSName;
	}

	@Override
	public void setNSName(String nSName)
	{
		NSName = nSName;
	}

	@Override
	public Collection<String> getOriginURI()
	{
		// Returns the stored collection itself, so changes made through it are shared with whoever
		// passed it in.
		return OriginURI;
	}

	@Override
	public void setOriginURI(Collection<String> originURI)
	{
		OriginURI = originURI;
	}

	@Override
	public RegistryBean getHasInOut()
	{
		return HasInOut;
	}

	@Override
	public void setHasInOut(RegistryBean hasInOut)
	{
		// Writes only HasInOut. HasInput and HasOutput keep their values.
		HasInOut = hasInOut;
	}


	@Override
	public RegistryBean getHasInput()
	{
		return HasInput;
	}

	@Override
	public void setHasInput(RegistryBean hasInput)
	{
		HasInput = hasInput;
	}

	@Override
	public RegistryBean getHasOutput()
	{
		return HasOutput;
	}

	@Override
	public void setHasOutput(RegistryBean hasOutput)
	{
		HasOutput = hasOutput;
	}

	@Override
	public Collection<RegistryBean> getDeploy_On()
	{
		return Deploy_On;
	}

	@Override
	public void setDeploy_On(Collection<RegistryBean> deploy_On)
	{
		Deploy_On = deploy_On;
	}

	@Override
	public Collection<RegistryBean> getIS_Complex_Document_Element()
	{
		return IS_Complex_Document_Element;
	}
	
	@Override
	public void setIS_Complex_Document_Element( Collection<RegistryBean> IS_Complex_Document_Element)
	{
		// Here the parameter has the field's exact name, so the this. prefix is required for the
		// field to be written.
		this.IS_Complex_Document_Element = IS_Complex_Document_Element;
	}

	@Override
	public ExternalLink getSchema_File()
	{
		return Schema_File;
	}

	@Override
	public void setSchema_File(ExternalLink schema)
	{
		// Replaces the single schema file link. Passing null clears it.
		Schema_File = schema;
	}

	@Override
	public Collection<ExternalLink> getDocumentation()
	{
		return Documentation;
	}

	@Override
	public void setDocumentation(Collection<ExternalLink> documentation)
	{
		Documentation = documentation;
	}

	@Override
	public Concept getReusable_State()
	{
		return Reusable_State;
	}

	@Override
	public void setReusable_State(Concept reusable_State)
	{
		Reusable_State = reusable_State;
	}

	@Override
	public Concept getPublish_Status()
	{
		return Publish_Status;
	}

	@Override
	public void setPublish_Status(Concept publish_Status)
	{
		Publish_Status = publish_Status;
	}

	@Override
	public Collection<Concept> getType_of_IS_TypeDef()
	{
		return Type_of_IS_TypeDef;
	}

	@Override
	public void setType_of_IS_TypeDef(Collection<Concept> type_of_IS_TypeDef)
	{
		Type_of_IS_TypeDef = type_of_IS_TypeDef;
	}

	@Override
	public Collection<Concept> getProduct()
	{
		return Product;
	}

	@Override
	public void setProduct(Collection<Concept> product)
	{
		// Replaces the Product collection reference as a whole rather than adding to it.
		Product = product;
	}

}
