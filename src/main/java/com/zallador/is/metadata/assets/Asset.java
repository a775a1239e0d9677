package com.zallador.is.metadata.assets;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.ISBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.AssetSourceType;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.is.metadata.util.URIFactory;
import com.zallador.is.metadata.util.URIFactory.UriType;

import java.net.URI;
import java.util.Collection;

/**
 * The base implementation for all assets
 */
abstract public class Asset implements IAsset, Comparable<Asset> {


    public static final AssetSourceType SOURCE_TYPE_IS = AssetSourceType.IS;



    /**
     * @param beanExtr
     * @param assetType
     * @return
     */
    static public Concept assetTypeToConcept(BeanExtraction beanExtr, AssetType assetType) {
        // Thin wrappers so subclasses resolve type enums to registry concepts through the same
        // extraction context.
        return assetType.getAsConcept(beanExtr);
    }

    /**
     * @param beanExtr
     * @param publishType
     * @return
     */
    static public Concept publishTypeToConcept(BeanExtraction beanExtr, PublishType publishType) {
        return publishType.getAsConcept(beanExtr);
    }

    /**
     * @param beanExtr
     * @param reusableType
     * @return
     */
    static public Concept reusableTypeToConcept(BeanExtraction beanExtr, ReusableType reusableType) {
        return reusableType.getAsConcept(beanExtr);
    }

    /**
     * @param beanExtr
     * @param str Concept name
     * @return
     */
    static public Concept stringToConcept(BeanExtraction beanExtr, String str) {
        // A null name yields a null concept without consulting the extraction.
        return (str == null)? null : beanExtr.getConcept(str);
    }

    /**
     * @see {@link com.zallador.is.metadata.util.URIFactory}
     * @param assetLocType Asset location type
     * @param assetCatType Asset category type
     * @param nsName node name/null
     * @param uriType creation type
     * @return
     */
    public static URI createURI(AssetLocationType assetLocType, AssetCategoryType assetCatType, String nsName, UriType uriType) {
        // All IS assets share the IS source type; only location, category and name vary.
        return URIFactory.createURI(SOURCE_TYPE_IS, assetLocType, assetCatType, nsName, uriType);
    }
    
    /**
     * @param assetLocType
     * @param assetCatType
     * @param nsName
     * @param identifier
     * @return
     */
    public static URI createURI(AssetLocationType assetLocType, AssetCategoryType assetCatType, String nsName, String identifier) {
        return URIFactory.createURI(SOURCE_TYPE_IS, assetLocType, assetCatType, nsName, identifier);
    }

    
    /**
     * @param locType
     * @param assetCatTypeStr
     * @param nsName
     * @param physical
     * @return URI constructed for Asset
     */
    public static URI createURI(String locType, String assetCatTypeStr, String nsName, boolean physical) {
        // The boolean form maps true to a physical URI and false to a logical one.
        return URIFactory.createURI(locType, assetCatTypeStr, nsName, physical? UriType.Physical : UriType.Logical);
    }

    /**
     * @param locType
     * @param assetCatTypeStr
     * @param nsName
     * @param uriType
     * @return URI constructed for Asset
     */
    public static URI createURI(String locType, String assetCatTypeStr, String nsName, UriType uriType) {
        return URIFactory.createURI(locType, assetCatTypeStr, nsName, uriType);
    }
 

    /**
     * Every asset starts published and reusable; subclasses or callers may clear reusability
     * later.
     */
    public Asset() {
        this._isPublished = true;
        this._isReusable = true;
    }
    
    
    /** @see com.zallador.is.metadata.assets.IAsset#getIdentifier() */
    public String getIdentifier() {
        // The identifier defaults to the logical name, so it feeds both URI forms unless
        // overridden.
        return getName();
    }

    /**
     * @return logical name 
     */
    public abstract String getName();

    /**
     * @return as displayed in tree 
     */
    public String getDisplayName() {
        return getName();
    }

    /**
	 * Extract an asset
	 * 
	 * @param iE extraction 
	 * @throws APException
	 */
	final public void extract(IExtraction iE) throws APException {
	    // Double dispatch: the extraction decides what to do with this concrete asset.
	    iE.extract(this);
	}

	/**
     * @param beanExtr
     * @param assocs
     * @param retractedAssets
     */
    public void setAssocations(BeanExtraction beanExtr, Collection<Asset> assocs, Collection<Asset> retractedAssets) {
    }

    /**
     * @param beanExtr
     * @param beansForRetract
     * @param assetBean
     */
    public void onRetracting(BeanExtraction beanExtr, Collection<RegistryBean> beansForRetract, RegistryBean assetBean) {
        
    }

    /**
	 * Add to extraction object
	 *
	 * @param iE extraction
	 * @param uriId asset id
	 * @param classifications additional classifications
	 */
    public void addToExtraction(IExtraction iE, URI uriId, final String classifications) {
        // Regular assets are added with both flags true; ServerAsset overrides this with the first
        // flag false.
        iE.addIndividual(uriId, classifications, true, true);
    }

    /**
     * Create server reference
     *
     * @param iE extraction
     * @throws APException 
     */
    public void createServerReference(IExtraction iE) throws APException {
        // A fresh ServerAsset is linked by a DeployedOn reference before it is extracted itself.
        final ServerAsset svr = new ServerAsset();
        iE.addReference(this, "DeployedOn", svr, false);
        svr.extract(iE);
    }

    /* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    public String toString() {
        return getName();
    }

    /**
     * @return physical URI id
     */
    public URI getPhysicalURI() {
        return getURI(UriType.Physical);
    }

    /**
     * @return logical URI id
     */
    public URI getLogicalURI() {
        return getURI(UriType.Logical);
    }

    /**
     * @param uriType
     * @return
     */
    public URI getURI(UriType uriType) {
        return createURI(uriType);
    }

    /**
     * @param uriType
     * @return URI id
     */
    public URI createURI(UriType uriType) {
        // Built from location, category and identifier, so subclasses changing any of these change
        // the URI and ordering.
        return Asset.createURI(getLocation(), getCategory(), getIdentifier(), uriType);
    }
    
    /**
     * Get description of asset
     * 
     * @return description of asset
     */
    public String getDescription() {
        return null;
    }

    /**
     * @return location type
     */
    public abstract AssetLocationType getLocation();
    
    /**
     * @return category type
     */
    public abstract AssetCategoryType getCategory();

    
    /** derived from asset category
     * @deprecated 
     */
    @Deprecated
    public String getAssetType() {
        return getCategory().toString();
    }
    
    /* JAXR classification or null (overridden in ServerAsset) */
    public String getJAXRClassification() {
        return null;
    }

    /**
     * @return classification, the JAXR classification by default
     */
    public String getClassification() {
        return getJAXRClassification();
    }


    /**
     * @param iE
     * @throws APException
     */
    public void doExtraction(IExtraction iE) throws APException {
        
    }

    /**
     * Ordering and therefore sorted collections depend on the physical URI; two assets with equal
     * URIs compare as equal.
     */
    public int compareTo(Asset o) {
        return getPhysicalURI().compareTo(o.getPhysicalURI());
    }



    /** <p>Return Class object for bean type</p>
     * 
     * @return a bean class type
     */
    public Class<? extends RegistryBean> getBeanClass() {
        return null;
    }

    /** @see BeanExtraction */
    public void extract(BeanExtraction beanExtr) throws APException {
        extractAsPublished(beanExtr);
    }


    /**
     * @param beanExtr
     * @throws APException
     */
    public void extractAsPublished(BeanExtraction beanExtr) throws APException {
        // Default extraction treats the asset as published; subclasses override extract to vary
        // this.
        beanExtr.getPublishBean(this);
    }

    
    /** mark asset object as published */
    public void setAsPublished() {
        // There is no way here to clear the published flag once set.
        this._isPublished = true;
    }

    /** mark asset as referenced*/
    public void setAsReferenced() {
    }


    /** <p>Set or complete an asset bean</p>
     * @param beanExtr
     * @param assetBean
     * @throws BeanExtractionException
     */
    public void setBean(BeanExtraction beanExtr, RegistryBean assetBean) throws BeanExtractionException {
        // bean completion, override if more detail is needed
    }

    /* (non-javadoc) convenience, see also getLogicalURI
     * @see com.zallador.is.metadata.assets.IAsset#getURI()
     */
    public URI getURI() {
        return getPhysicalURI();
    }
    
    /**
     * @return URI as string
     */
    public String getHasURI() {
        return getLogicalURI().toString();
    }

    
    /**
     * Populate an asset bean
     * 
     * @param assetBean
     */
    public void setAssetBean(ISBean assetBean) {
        // The bean's URI is the logical one, not the physical one used by getURI and compareTo.
        final String uri = getHasURI().toString();
        assetBean.setHasURI(uri);
        final String name = getName();
        assetBean.setName(name);
        final String desc = getDescription();
        assetBean.setDescription(desc);
     }


    public boolean isPublished() {
        return this._isPublished;
    }
    
    public void setReusable(boolean b) {
        this._isReusable = b;
    }

    /** for services, certain properties make asset not reusable*/
    public boolean isReusable() {
        return this._isReusable;
    }

    /** 
     * Digest is available on certain IS Service Types
     */
    public String getDigest() {
        return null;
    }

    /**
     * @return asset type or null
     */
    public AssetType getType() {
        return null;
    }



    private boolean _isPublished;
    private boolean _isReusable;

}
