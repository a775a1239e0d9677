package com.zallador.is.metadata.beans.impl;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;

import java.util.Collection;

/**
 * Bean for a TN document type. Unlike the other beans, Product here is a single concept, and the
 * deployment link uses the Deployed_On accessor name.
 */
public class TNDocumentTypeImpl extends com.zallador.centrasite.appl.framework.beans.standard.impl.RegistryEntryImpl
	implements com.zallador.is.metadata.beans.TNDocumentType
{
	
	/**
	 * Attributes
	 */
	private String hasURI;
	/**
	 * Opaque identifier held as given; it is not checked for uniqueness here.
	 */
	private String uniqueID;
	private String VCSLocation;

	/**
	 * Associations
	 */
	private Collection<RegistryBean> DeployedOn;

	/**
	 * Relationships
	 */
	private Concept Reusable_State;
	private Concept Publish_Status;
	/**
	 * A single Concept, unlike the Collection used for Product in the other beans.
	 */
	private Concept Product;
	private Concept TNAssetType;
	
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
	 * Get uniqueID
	 */
	@Override
	public String getUniqueID()
	{
		return uniqueID;
	}

	/*
	 * Set uniqueID
	 */
	@Override
	public void setUniqueID(String uniqueID)
	{
		this.uniqueID = uniqueID;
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
	public Collection<RegistryBean> getDeployed_On()
	{
		// Returns the stored collection itself, not a copy, and may be null.
		return DeployedOn;
	}

	/*
	 * Set Deployed On (Association)
	 */
	@Override
	public void setDeployed_On(Collection<RegistryBean> DeployedOn)
	{
		// Stores the caller's collection by reference, replacing any earlier value.
		this.DeployedOn = DeployedOn;
	}
	
	/**
	 * Get Reusable State (Relationship)
	 */
	@Override
	public Concept getReusable_State()
	{
		return Reusable_State;
	}

	/**
	 * Set Reusable State (Relationship)
	 */
	@Override
	public void setReusable_State(Concept Reusable_State)
	{
		this.Reusable_State = Reusable_State;
	}

	/**
	 * Get Publish Status (Relationship)
	 */
	@Override
	public Concept getPublish_Status()
	{
		return Publish_Status;
	}
	
	/**
	 * Set Publish Status (Relationship)
	 */
	@Override
	public void setPublish_Status(Concept Publish_Status)
	{
		this.Publish_Status = Publish_Status;
	}

	/**
	 * Get Product (Relationship)
	 */
	@Override
	public Concept getProduct()
	{
		return Product;
	}
	
	/**
	 * Set Product (Relationship)
	 */
	@Override
	public void setProduct(Concept Product)
	{
		this.Product = Product;
	}

	/**
	 * Get TNAssetType (Relationship)
	 */
	@Override
	public Concept getTNAssetType()
	{
		return TNAssetType;
	}

	/**
	 * Set TNAssetType (Relationship)
	 */
	@Override
	public void setTNAssetType(Concept TNAssetType)
	{
		this.TNAssetType = TNAssetType;
	}
	
	
}
