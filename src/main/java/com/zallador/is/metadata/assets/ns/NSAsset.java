package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ServerAsset;
import com.zallador.is.metadata.beans.ISNSBean;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetLocationType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.is.metadata.types.PublishType;
import com.zallador.is.metadata.types.ReusableType;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An asset of the server's namespace, held by a package (which may be unknown for assets that are
 * only referred to).
 */
public abstract class NSAsset extends Asset {

    /**
     * Every namespace asset reports this location; createURI builds its URIs in the same location.
     */
    public static final AssetLocationType LOCATION_TYPE_NS = AssetLocationType.NS;

    private final com.wm.app.b2b.server.Package _nsPkg;

    /** A URI in the namespace location. */
    public static URI createURI(AssetCategoryType category, String name, URIFactory.UriType uriType) {
        return createURI(LOCATION_TYPE_NS, category, name, uriType);
    }

    /**
     * The package may be null for assets that are only referred to by name.
     */
    protected NSAsset(com.wm.app.b2b.server.Package pkg) {
        super();
        _nsPkg = pkg;
    }

    public com.wm.app.b2b.server.Package getPackage() {
        return _nsPkg;
    }

    public String getPackageName() {
        // A missing package gives a null name rather than an exception.
        return (_nsPkg == null) ? null : _nsPkg.getName();
    }

    @Override
    public AssetLocationType getLocation() {
        return LOCATION_TYPE_NS;
    }

    /**
     * The product the asset belongs to.
     */
    public ProductType getProductType() {
        return ProductType.WEBMETHODS_INTEGRATION_SERVER;
    }

    /**
     * Fills what every namespace asset bean holds: URI, name and description, publish and reuse
     * states, product, digest, and the server the asset is deployed on (kept with the servers the
     * bean already names).
     */
    public void setNSAssetBean(BeanExtraction beanExtr, ISNSBean bean) throws BeanExtractionException {
        // The common asset fields are set first; the fields below then add to or overwrite them.
        setAssetBean(bean);
        // Anything not published is recorded as referenced; there is no third state.
        bean.setPublish_Status(publishTypeToConcept(beanExtr,
                isPublished() ? PublishType.PUBLISHED : PublishType.REFERENCED));
        bean.setReusable_State(reusableTypeToConcept(beanExtr,
                isReusable() ? ReusableType.REUSABLE : ReusableType.NOT_REUSABLE));
        Collection<Concept> products = new ArrayList<Concept>();
        ProductType product = getProductType();
        if (product != null) {
            products.add(product.getAsConcept(beanExtr));
        }
        bean.setProduct(products);
        bean.setDigest(getDigest());

        // The server bean is made as a reference, and it may be null; then the list is written
        // back unchanged.
        RegistryBean svrBean = beanExtr.createReferenceBean(new ServerAsset());
        Collection<RegistryBean> deployOn = new ArrayList<RegistryBean>();
        // Servers the bean already names are kept, so extracting the same asset again does not
        // drop earlier deployments.
        if (bean.getDeploy_On() != null) {
            deployOn.addAll(bean.getDeploy_On());
        }
        // The server is added only once, so repeated extraction does not duplicate it.
        if (svrBean != null && !deployOn.contains(svrBean)) {
            deployOn.add(svrBean);
        }
        bean.setDeploy_On(deployOn);
    }
}
