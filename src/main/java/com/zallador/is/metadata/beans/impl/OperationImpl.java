/*
 * Holds the registry metadata of one operation as a mutable bean: six attributes, six associations
 * to other registry beans and four classification concepts. Each value lives in its own field and
 * is reached through a getter and setter pair required by the Operation interface. No accessor
 * reads or writes more than one field, so values can be set in any order and no call depends on an
 * earlier one. Every field starts as null, and each setter stores the reference it is given, null
 * included, without any check.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl;

import java.util.Collection;

/**
 * Adds operation fields on top of RegistryEntryImpl and fulfils the Operation interface with
 * accessors that only read or assign a field.
 */
public class OperationImpl extends RegistryEntryImpl
	implements com.zallador.is.metadata.beans.Operation
{
	// attributes
	private String VCSLocation;
	private String Digest;
	private String HasURI;
	/**
	 * Boolean wrapper rather than boolean, so it has three states: true, false and null for never
	 * set. Unboxing a null value into a boolean throws NullPointerException.
	 */
	private Boolean Modifiable;
	private String NSName;
	/**
	 * Kept as a collection reference. The list the caller passed to setOriginURI is the same
	 * object later returned by getOriginURI.
	 */
	private Collection<String> OriginURI;

	// associations
	private RegistryBean HasInOut;
	/**
	 * Plural associations such as Has_Parent, Uses and Deploy_On are collections, while HasInOut,
	 * HasInput and HasOutput each hold a single RegistryBean.
	 */
	private Collection<RegistryBean> Has_Parent;
	private Collection<RegistryBean> Uses;
	/**
	 * HasInput, HasOutput and HasInOut are independent fields. Setting one neither fills nor
	 * clears the other two.
	 */
	private RegistryBean HasInput;
	private RegistryBean HasOutput;
	private Collection<RegistryBean> Deploy_On;

	// relationships
	private Concept Reusable_State;
	private Concept Publish_Status;
	/**
	 * Reusable_State and Publish_Status hold one Concept each, whereas Type_of_IS_Service and
	 * Product can carry several.
	 */
	private Collection<Concept> Type_of_IS_Service;
	private Collection<Concept> Product;

	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getVCSLocation()
	 */
	public String getVCSLocation()
	{
		// Returns null until setVCSLocation has been called, because the field has no initial
		// value.
		return VCSLocation;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setVCSLocation(java.lang.String)
	 */
	public void setVCSLocation(String VCSLocation)
	{
		// The parameter shadows the field of the same name, so the this. prefix is required.
		// Without it the parameter would be assigned to itself and the field would stay null.
		this.VCSLocation = VCSLocation;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getDigest()
	 */
	public String getDigest()
	{
		return Digest;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setDigest(java.lang.String)
	 */
	public void setDigest(String Digest)
	{
		this.Digest = Digest;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getHasURI()
	 */
	public String getHasURI()
	{
		return HasURI;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setHasURI(java.lang.String)
	 */
	public void setHasURI(String HasURI)
	{
		this.HasURI = HasURI;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getModifiable()
	 */
	public Boolean getModifiable()
	{
		// May return null when the flag was never set, so callers that need a boolean must handle
		// that case before unboxing.
		return Modifiable;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setModifiable(java.lang.Boolean)
	 */
	public void setModifiable(Boolean Modifiable)
	{
		this.Modifiable = Modifiable;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getNSName()
	 */
	public String getNSName()
	{
		return NSName;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setNSName(java.lang.String)
	 */
	public void setNSName(String NSName)
	{
		this.NSName = NSName;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getOriginURI()
	 */
	public Collection<String> getOriginURI()
	{
		// Returns the stored collection itself, not a copy. Adding to it changes what this bean
		// reports, and so does any edit the caller makes to the list it passed in.
		return OriginURI;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setOriginURI(java.util.Collection)
	 */
	public void setOriginURI(Collection<String> OriginURI)
	{
		// Stores the caller's collection as given. Passing null makes getOriginURI return null
		// again.
		this.OriginURI = OriginURI;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getHasInOut()
	 */
	public RegistryBean getHasInOut()
	{
		return HasInOut;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setHasInOut(com.zallador.centrasite.appl.framework.beans.RegistryBean)
	 */
	public void setHasInOut(RegistryBean HasInOut)
	{
		// Replaces only HasInOut and leaves HasInput and HasOutput as they were.
		this.HasInOut = HasInOut;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getHas_Parent()
	 */
	public Collection<RegistryBean> getHas_Parent()
	{
		// Same reference semantics as getOriginURI: the returned collection is the one stored by
		// setHas_Parent.
		return Has_Parent;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setHas_Parent(java.util.Collection)
	 */
	public void setHas_Parent(Collection<RegistryBean> Has_Parent)
	{
		this.Has_Parent = Has_Parent;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getUses()
	 */
	public Collection<RegistryBean> getUses()
	{
		return Uses;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setUses(java.util.Collection)
	 */
	public void setUses(Collection<RegistryBean> Uses)
	{
		this.Uses = Uses;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getHasInput()
	 */
	public RegistryBean getHasInput()
	{
		return HasInput;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setHasInput(com.zallador.centrasite.appl.framework.beans.RegistryBean)
	 */
	public void setHasInput(RegistryBean HasInput)
	{
		this.HasInput = HasInput;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getHasOutput()
	 */
	public RegistryBean getHasOutput()
	{
		return HasOutput;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setHasOutput(com.zallador.centrasite.appl.framework.beans.RegistryBean)
	 */
	public void setHasOutput(RegistryBean HasOutput)
	{
		this.HasOutput = HasOutput;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getDeploy_On()
	 */
	public Collection<RegistryBean> getDeploy_On()
	{
		return Deploy_On;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setDeploy_On(java.util.Collection)
	 */
	public void setDeploy_On(Collection<RegistryBean> Deploy_On)
	{
		this.Deploy_On = Deploy_On;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getReusable_State()
	 */
	public Concept getReusable_State()
	{
		return Reusable_State;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setReusable_State(com.zallador.centrasite.appl.framework.beans.standard.Concept)
	 */
	public void setReusable_State(Concept Reusable_State)
	{
		this.Reusable_State = Reusable_State;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getPublish_Status()
	 */
	public Concept getPublish_Status()
	{
		return Publish_Status;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setPublish_Status(com.zallador.centrasite.appl.framework.beans.standard.Concept)
	 */
	public void setPublish_Status(Concept Publish_Status)
	{
		// Only reference assignment happens here. Nothing checks which Concept is passed in.
		this.Publish_Status = Publish_Status;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getType_of_IS_Service()
	 */
	public Collection<Concept> getType_of_IS_Service()
	{
		return Type_of_IS_Service;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setType_of_IS_Service(java.util.Collection)
	 */
	public void setType_of_IS_Service(Collection<Concept> Type_of_IS_Service)
	{
		this.Type_of_IS_Service = Type_of_IS_Service;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#getProduct()
	 */
	public Collection<Concept> getProduct()
	{
		return Product;
	}
	/* (non-Javadoc)
	 * @see com.zallador.is.metadata.beans.Operation#setProduct(java.util.Collection)
	 */
	public void setProduct(Collection<Concept> Product)
	{
		// Replaces the whole Product collection reference rather than merging new concepts into
		// the old one.
		this.Product = Product;
	}
}
