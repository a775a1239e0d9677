/*
 * Represents a folder that acts as a REST resource. hasRESTMethod recognises such a folder when it
 * directly holds a same-package service named after one of the method names. When this folder's
 * bean is populated, each method service found in it gets that bean added to its Has_Parent
 * relation, linking the services back to the resource.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.lang.ObjectExt;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

public class RESTResourceAsset extends ServiceInterface
{
	public static final String REST_URI_ROOT = "uri://is/ns/.rest/";
	
	/**
	 * Joins the package name and the full node name with a slash; for example, package Demo and
	 * node a.b:res give Demo/a.b:res. Returns null if either argument is null.
	 */
	public static String createName(NSName name, com.wm.app.b2b.server.Package pkg)
	{
		if ((name != null) && (pkg != null))
		{
			return pkg.getName() + '/' + name.getFullName();
		}
		
		return null;
	}
	
	public static Collection<String> REST_METHOD_NAMES =  Arrays.asList( "_get", "_put", "_post", "_delete", "_default" );
	
	public static boolean hasRESTMethod(Interface iface, com.wm.app.b2b.server.Package pkg)
	{
		// Checks only direct children, so a method service in a subfolder or from another package
		// does not qualify.
		NSNode[] children = iface.getNodes();
		for (NSNode child: children)
		{			
			if  (
				(child instanceof NSService)
				 && ObjectExt.areEqual(pkg, (com.wm.app.b2b.server.Package) child.getPackage() ) // same package
				 && REST_METHOD_NAMES.contains( child.getNSName().getNodeName().toString() ) // REST method name
				)
				return true;
		}
		return false;
	}

	public RESTResourceAsset(Interface iface, com.wm.app.b2b.server.Package pkg)
	{
		super(iface, pkg);
	}
		
	@Override
	public String getJAXRClassification()
	{
		return "ESBFolderAsset";
	}

	@Override
	public AssetCategoryType getCategory()
	{
		return AssetCategoryType.REST;
	}

	/**
	 * No origin URI is reported for a REST resource.
	 */
	@Override
	public String getOriginURI()
	{
		return null;
	}

	@Override
	public AssetType getType()
	{
		return AssetType.REST_SERVICE;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException
	{
		IS_Service_Interface siBean = (IS_Service_Interface) bean;
		setBean( beanExtr, siBean );
	}
	
	@Override
	public void setBean(BeanExtraction beanExtr, IS_Service_Interface siBean) throws BeanExtractionException
	{
		super.setBean(beanExtr, siBean);
		
		// Unlike hasRESTMethod, this loop does not filter by package, so any method-named service
		// in the folder is linked.
		NSInterface folder = (NSInterface) getNode(); // Actually Interface !
		NSType[] filter = {NSService.TYPE};
		NSNode[] nodes = folder.getNodesByType( filter );
		// Any exception from linking a service is wrapped in BeanExtractionException, which ends
		// the loop at the first failure.
		try
		{
			for (NSNode node : nodes)
			{
				String svcNm = node.getNSName().getNodeName().toString();
				NSType type = node.getNodeTypeObj();
				if (type.equals( NSService.TYPE ) && REST_METHOD_NAMES.contains( svcNm )) {
					setHasParentOnService(beanExtr, siBean, node);
				}
			}
		}
		catch (Exception e)
		{
			throw new BeanExtractionException(e);
		}
	}

	/**
	 * Resolves the service's own package by name and rebuilds its asset so that the bean already
	 * registered for it in this extraction can be found. Nothing happens when no bean exists or
	 * the bean is not an IS_Service.
	 */
	private void setHasParentOnService(BeanExtraction beanExtr, IS_Service_Interface siBean, NSNode node) throws APException {
		String pkgNm = node.getPackage().getName();
		com.wm.app.b2b.server.Package pkg = PackageAsset.getPackageForName( pkgNm );
					
		Asset svcAsset = new AssetFactory().create(node, pkg);
		
		RegistryBean bean = beanExtr.getExistingBean(svcAsset);
		if (bean != null && bean instanceof IS_Service)
		{
			IS_Service svcBean = (IS_Service) bean;
			Collection<RegistryBean> parents = svcBean.getHas_Parent();
	
			// A new list created when parents is null is stored back on the bean.
			if (parents == null)
			{
				parents = new ArrayList<RegistryBean>();
				svcBean.setHas_Parent(parents);
			}
			parents.add(siBean);
		}
	}
	
}
