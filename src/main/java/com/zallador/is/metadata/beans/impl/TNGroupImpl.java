/*
 * Holds the registry metadata of a TN group as a mutable bean. It has two string attributes, one
 * deployment target and a collection of members, each with a getter and setter that only read or
 * assign its field. Nothing ties the fields together, so they may be set in any order.
 */
package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;

import java.util.Collection;

public class TNGroupImpl extends com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl
	implements com.zallador.is.metadata.beans.TNGroup
{
	/**
	 * Attributes
	 */
	private String hasURI;
	private String VCSLocation;

	/**
	 * Associations
	 */
	private RegistryBean DeployedOn;
	/**
	 * Members are held as one collection reference. The setter stores it as given, so later edits
	 * by the caller show up in getHasMember.
	 */
	private Collection<RegistryBean> HasMember;

	/**
	 * Get HasURI
	 */
	@Override
	public String getHasURI()
	{
		return hasURI;
	}

	/*
	 * Set HasURI
	 */
	@Override
	public void setHasURI(String hasURI)
	{
		this.hasURI = hasURI;
	}

	/**
	 * Get VCSLocation
	 */
	@Override
	public String getVCSLocation()
	{
		return VCSLocation;
	}

	/**
	 * Set VCSLocation
	 */
	@Override
	public void setVCSLocation(String VCSLocation)
	{
		this.VCSLocation = VCSLocation;
	}

	/*
	 * Get Deployed On (Association)
	 */
	@Override
	public RegistryBean getDeployedOn()
	{
		// DeployedOn is a single RegistryBean here, whereas TNDocumentTypeImpl keeps a collection
		// under a similar name.
		return DeployedOn;
	}

	/*
	 * Set Deployed On (Association)
	 */
	@Override
	public void setDeployedOn(RegistryBean DeployedOn)
	{
		this.DeployedOn = DeployedOn;
	}

	/*
	 * Get HasMember (Association)
	 */
	@Override
	public Collection<RegistryBean> getHasMember()
	{
		return HasMember;
	}

	/*
	 * Set HasMember (Association)
	 */
	@Override
	public void setHasMember(Collection<RegistryBean> HasMember)
	{
		this.HasMember = HasMember;
	}
	
	
}
