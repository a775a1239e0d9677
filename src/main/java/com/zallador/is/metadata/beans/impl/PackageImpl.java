/*
 * Carries the registry metadata of a package as a mutable bean on top of RegistryPackageImpl. It
 * holds three string attributes, one collection of deployment targets and three classification
 * concepts. Each getter returns its field as stored, which is null until the matching setter runs,
 * and no accessor depends on another.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;

public class PackageImpl extends com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryPackageImpl
	implements com.zallador.is.metadata.beans.Package
{

	/**
	 * Attributes
	 */
	private String Digest;
	private String HasURI;
	/**
	 * UserVersion is a free-form String here, unlike ServiceImpl, which keeps int major and minor
	 * version numbers beside its own userVersion.
	 */
	private String UserVersion;

	/**
	 * Associations
	 */
	private Collection<RegistryBean> Deploy_On;

	/**
	 * Relationships
	 */
	private Concept Reusable_State;
	private Concept Publish_Status;
	private Collection<Concept> Product;

	public String getDigest()
	{
		return Digest;
	}

	public void setDigest(String Digest)
	{
		this.Digest = Digest;
	}

	public String getHasURI()
	{
		return HasURI;
	}

	public void setHasURI(String HasURI)
	{
		this.HasURI = HasURI;
	}

	public String getUserVersion()
	{
		return UserVersion;
	}

	public void setUserVersion(String UserVersion)
	{
		this.UserVersion = UserVersion;
	}

	public Collection<RegistryBean> getDeploy_On()
	{
		// Returns the stored collection itself, so changes made through it are seen by every
		// holder of the same reference.
		return Deploy_On;
	}

	public void setDeploy_On(Collection<RegistryBean> Deploy_On)
	{
		this.Deploy_On = Deploy_On;
	}

	public Concept getReusable_State()
	{
		return Reusable_State;
	}

	public void setReusable_State(Concept Reusable_State)
	{
		this.Reusable_State = Reusable_State;
	}

	public Concept getPublish_Status()
	{
		return Publish_Status;
	}

	public void setPublish_Status(Concept Publish_Status)
	{
		this.Publish_Status = Publish_Status;
	}

	public Collection<Concept> getProduct()
	{
		return Product;
	}

	public void setProduct(Collection<Concept> Product)
	{
		this.Product = Product;
	}
	
	

}
