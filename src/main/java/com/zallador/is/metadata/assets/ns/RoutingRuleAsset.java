/*
 * Abstract base for routing-rule assets. Its setBean fills an ISRoutingRule bean from three
 * relations supplied by subclasses: the services the rule triggers, the documents it subscribes to
 * and the connections it uses. Each relation keeps only assets whose bean already exists in the
 * extraction, so links appear only for related assets that already have a bean.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.ISRoutingRule;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

public abstract class RoutingRuleAsset extends NSNodeAsset
{
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = ISRoutingRule.class;
	
	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg)
	{
		super(node, pkg);
	}

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name)
	{
		super(node, pkg, name);
	}	 

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName)
	{
		super(node, pkg, name, displayName);
	}	 

	public RoutingRuleAsset(NSName nodeName, com.wm.app.b2b.server.Package pkg)
	{
		super(nodeName, pkg);
	}	

	public RoutingRuleAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName)
	{
		super(node, nsName, pkg, name, displayName);
	}	
	
	@Override
	public Class<? extends RegistryBean> getBeanClass()
	{
		return REGISTRY_BEAN_CLASS;
	}
	
	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException
	{
		// The cast assumes the extraction passes the bean class named by getBeanClass.
		ISRoutingRule docBean = (ISRoutingRule) bean;
		setBean( beanExtr, docBean );
	}
	
	public void setBean(BeanExtraction beanExtr, ISRoutingRule ruleBean) throws BeanExtractionException
	{
		setNSAssetBean( beanExtr, ruleBean );
		
		setNSName( ruleBean );

		// The type collection stays empty when getType returns null, as it does in this base
		// class; subclasses supply the concrete type.
		Collection<Concept> assetTypes = new ArrayList<Concept>();
		AssetType assetType = getType();
		if (assetType != null)
			assetTypes.add( assetType.getAsConcept( beanExtr ) );
		ruleBean.setType_of_IS_Routing_Rule( assetTypes );
		
		// Each relation collection is built fresh here and handed to its setter; assets with no
		// existing bean are dropped silently.
		Collection<RegistryBean> usesConnections = new ArrayList<RegistryBean>();
		for (Asset connection : getConnectionsAssets())
		{
			RegistryBean usesBean = beanExtr.getExistingBean( connection );
			if (usesBean != null)
				usesConnections.add( usesBean );
		}
		ruleBean.setUses_Connection( usesConnections );
		
		
		Collection<RegistryBean> subscribesTo = new ArrayList<RegistryBean>();
		for (Asset record : getSubscribesToAssets())
		{
			RegistryBean usesBean = beanExtr.getExistingBean( record );
			if (usesBean != null)
				subscribesTo.add( usesBean );
		}
		ruleBean.setSubscribes_To( subscribesTo );
		

		Collection<RegistryBean> triggers = new ArrayList<RegistryBean>();
		for (Asset svc : getTriggersAssets())
		{
			RegistryBean usesBean = beanExtr.getExistingBean( svc );
			if (usesBean != null)
				triggers.add( usesBean );
		}
		ruleBean.setTriggers( triggers );
	}
	
	/**
	 * Subclasses return the related assets; setBean only reads these lists and does not keep them.
	 */
	public abstract ArrayList<Asset> getTriggersAssets();
	
	public abstract ArrayList<Asset> getSubscribesToAssets();
		
	public abstract ArrayList<Asset> getConnectionsAssets();

	@Override
	public AssetType getType()
	{
		return null; // Abstract
	}	
	
}
