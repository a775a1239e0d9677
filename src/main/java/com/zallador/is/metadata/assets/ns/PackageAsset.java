/*
 * Wraps an Integration Server package as a registry asset. The constructor captures the package
 * name, the manifest version and the manifest description. readInterface walks folders to fill two
 * lists: every discovered asset goes into _members, and top-level folders go into _children.
 * doExtraction and setBean turn those lists into HasMember/HasChild references and registry-object
 * links, so the lists must be filled through readInterface, addMember or addChild before either
 * runs. getPackageForName is the shared lookup other assets use to resolve a package by name.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.AssetFactory;
import com.zallador.is.metadata.beans.IS_Package;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.util.URIFactory;
import com.zallador.util.IDataMap;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Values;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PackageAsset extends NSAsset
{		
	public static final AssetCategoryType CATEGORY_TYPE_PACKAGE = AssetCategoryType.PACKAGE;
	public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Package.class;

	/**
	 * Builds the logical URI under the package category from the name alone, without looking up
	 * whether such a package is loaded.
	 */
	public static URI createURI(String pkgName)
	{
		return createURI(CATEGORY_TYPE_PACKAGE, pkgName, URIFactory.UriType.Logical);	
	}
	
	/**
	 * Returns null rather than throwing when no loaded server package has this name.
	 */
	public static PackageAsset create(String name)
	{
		com.wm.app.b2b.server.Package pkg = getPackageForName(name);
		return (pkg == null) ? null : new PackageAsset(pkg);
	}

	public static com.wm.app.b2b.server.Package getPackageForName(String name) 
	{
		NSPackage pkg = Namespace.current().getPackage(name);

		// A namespace package that is not a server Package instance is treated the same as a
		// missing one, so callers only need a null check.
		return ((pkg != null) && (pkg instanceof com.wm.app.b2b.server.Package)) ? (com.wm.app.b2b.server.Package) pkg : null;
	}

	private final com.wm.app.b2b.server.Package _pkg;
	
	private final String _pkgName;
	private final String _version;
	private final String _description;

	/**
	 * Holds every asset found by readInterface, folders included, with no duplicates. It feeds the
	 * HasMember references and the bean's registry objects.
	 */
	private final List<Asset> _members;
	/**
	 * Holds only folders read with no parent, that is, top-level ones; nested folders go into
	 * their parent folder's members instead.
	 */
	private final List<InterfaceAsset> _children;
	
	public PackageAsset(com.wm.app.b2b.server.Package pkg)
	{
		super(pkg);
		
		_pkg = pkg;
		_pkgName = pkg.getName();  
		
		Manifest man = pkg.getManifest();
		_version = man.getVersion();

		Values manProps = man.getProperties();
		IDataMap manData = new IDataMap( manProps );		
		// A missing description property leaves _description null, which doExtraction checks
		// before writing the literal.
		_description = manData.getAsString("description");

		_members = new ArrayList<Asset>();
		_children = new ArrayList<InterfaceAsset>();
	}

	/**
	 * Starts from every node under the namespace root, not just this package's, and relies on
	 * readInterface's description-path check to skip folders this package does not store. Each
	 * root node is cast to Interface.
	 */
	public List<Asset> getAllAssets(AssetFactory af)
	{
		List<Asset> assets = new ArrayList<Asset>();
		
		NSInterface root = Namespace.current().getRootNode();
		NSNode[] nodes = root.getNodes();
		
		for (NSNode node: nodes)
		{
			List<Asset> subAssets = readInterface( af, (Interface) node, null );
			
			if (subAssets != null)
				assets.addAll( subAssets );
		}

		return assets;
	}
	
	public List<Asset> getAllAssets()
	{
		return getAllAssets( new AssetFactory() );
	}
	
	/**
	 * Returns null when this package's store has no description for the folder, so the folder and
	 * its subtree are skipped. Otherwise it returns the non-folder assets of the subtree; folder
	 * assets themselves are recorded only in members and children, not in the returned list.
	 */
	public List<Asset> readInterface(AssetFactory af, Interface iface, InterfaceAsset parent)
	{
		List<Asset> assets = new ArrayList<Asset>();

		if (_pkg.getStore().descriptionPathExists( iface.getNSName() ))
		{
			InterfaceAsset ia = null;
			
			try
			{
				ia = (InterfaceAsset) af.create( iface, _pkg );
			}
			catch (APException ape)
			{
				// If the factory cannot build the folder, the walk of that subtree ends with an
				// empty list rather than null.
				return assets; // Unexpected
			}
			
			if (parent == null)
				addChild( ia );
			else
				parent.addMember( ia );

			addMember( ia );
			
			NSNode[] children = iface.getNodes();
			for (NSNode child: children)
			{
				// Nested folders recurse with ia as their parent. Other nodes are kept only when
				// they belong to this package, so items another package placed in the folder are
				// ignored.
				if (child instanceof Interface)
				{
					List<Asset> subAssets = readInterface( af, (Interface) child, ia );
					
					if (subAssets != null)
						assets.addAll( subAssets );
				}
				else if (_pkg.equals((com.wm.app.b2b.server.Package) child.getPackage()))
				{
					try
					{
						Asset asset = af.create( child, _pkg );
						
						if (asset != null)
						{   
							assets.add( asset );
							ia.addMember( asset );
							addMember( asset );
						}
					}
					catch (APException ape)
					{
						// A failed creation is printed and skipped, so one bad node does not stop
						// its siblings.
						ape.printStackTrace(System.out );
					}
				}
			}

			return assets;
		}

		return null;
	}

	public void addMember(Asset member)
	{
		// The duplicate check uses equals on the list, so an asset reached twice keeps a single
		// entry.
		if ((member != null) && !_members.contains( member ))
			_members.add( member );
	}
	
	public void addChild(InterfaceAsset iface)
	{
		// Unlike addMember, this has no duplicate check.
		_children.add( iface );
	}

	@Override
	public String getName()
	{
		return _pkgName;
	}
	
	@Override
	public void addToExtraction(IExtraction extraction, URI uri, String classification)
	{
		// Only the package that started the extraction is marked as contained; a package reached
		// as a reference from another asset is added as not contained.
		boolean isContained = (extraction.getRootAsset() == this);
	
		extraction.addIndividual(uri, classification, isContained, true);
	}

	@Override
	public AssetCategoryType getCategory()
	{
		return CATEGORY_TYPE_PACKAGE;
	}
	
	@Override
	public com.wm.app.b2b.server.Package getPackage()
	{
		return _pkg;
	}

	@Override
	public String getPackageName()
	{
		return _pkgName;
	}

	public String getVersion()
	{
		return _version;
	}
	
	@Override
	public String getDescription()
	{
		return _description;
	}
		
	public List<Asset> getMembers()
	{
		return _members;
	}
	
	public List<InterfaceAsset> getChildren()
	{
		return _children;
	}
	
	@Override
	public String getJAXRClassification()
	{
		return "ESBPackageAsset";
	}

	@Override
	public void doExtraction(IExtraction extraction) throws APException
	{           
		super.doExtraction(extraction);

		extraction.setLiteral( this, "{http://namespaces.CentraSite.com/Schema}userVersion", getVersion() );

		createServerReference(extraction);

		if (getDescription() != null)
			extraction.setLiteral( this, "description", getDescription() );
	   
		// References come from the lists filled by readInterface; an empty list simply produces
		// none.
		for (Asset mem: getMembers())
			extraction.addReference(this, "HasMember", mem, false);

		for (InterfaceAsset iface: getChildren())
			extraction.addReference(this, "HasChild", iface, false);
	}

	@Override
	public Class<? extends RegistryBean> getBeanClass()
	{
		return REGISTRY_BEAN_CLASS;
	}

	@Override
	public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException
	{
		IS_Package pkgBean = (IS_Package) bean;
		setBean( beanExtr, pkgBean );
	}
	
	public void setBean(BeanExtraction beanExtr, IS_Package pkgBean) throws BeanExtractionException
	{
		setNSAssetBean( beanExtr, pkgBean );
		
		if (_version != null)
			pkgBean.setUserVersion( _version );
		
		Set<RegistryBean> regObjects = pkgBean.getRegistryObjects();
		// Copies the bean's current registry objects so existing links are kept, then adds beans
		// for members that already exist in this extraction. Members without a bean are skipped,
		// not created.
		Set<RegistryBean> newRegObjects = new HashSet<RegistryBean>(regObjects);
		
		for (Asset memAsset: _members)
		{
			RegistryBean memBean = beanExtr.getExistingBean( memAsset );
			
			if (memBean != null)
				newRegObjects.add( memBean );
		}
		
		pkgBean.setRegistryObjects( newRegObjects );
	}

	@Override
	public AssetType getType()
	{
		return AssetType.PACKAGE;
	}
	
}
