/*
 * Abstract base for connection assets that map to the IS_Connection bean, with the constructors
 * only forwarding to NSNodeAsset. The typed setBean fills the bean in three steps: common
 * namespace asset fields through setNSAssetBean, the namespace name through setNSName, and then a
 * type concept list built from getType. The untyped overload casts and delegates, so a subclass
 * that overrides the typed method is reached either way. Subclasses supply the asset type by
 * overriding getType.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.beans.IS_Connection;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Base class for all IS Connection type assets, corresponding to
 * the {@code IS_Connection} registry bean.
*/
public abstract class ConnectionAsset extends NSNodeAsset {

    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS =
        IS_Connection.class;

    public ConnectionAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
        super(node, pkg);
    }
    
    public ConnectionAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name) {
        super(node, pkg, name);
    }
    
    public ConnectionAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
        super(node, pkg, name, displayName);
    }

    public ConnectionAsset(NSName nodeName, com.wm.app.b2b.server.Package pkg) {
        super(nodeName, pkg);
    }
    
    public ConnectionAsset(NSNode node, NSName nsName,
            com.wm.app.b2b.server.Package pkg, String name, String displayName) {
        super(node, nsName, pkg, name, displayName);
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }
    
    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean)
        throws BeanExtractionException {
        // A bean that is not an IS_Connection raises ClassCastException.
        IS_Connection connBean = (IS_Connection)bean;
        setBean(beanExtr, connBean);
    }

    public void setBean(BeanExtraction beanExtr, IS_Connection connBean)
        throws BeanExtractionException {
        
        setNSAssetBean(beanExtr, connBean);
        setNSName(connBean);
        
        // The list is empty when getType returns null, as it does here; AdapterConnectionAsset
        // returns ADAPTER_CONNECTION, giving one concept.
        Collection<Concept> assetTypes = new ArrayList<Concept>();
        AssetType assetType = getType();
        if (assetType != null) {
            assetTypes.add(assetType.getAsConcept(beanExtr));
        }
        connBean.setType_Of_IS_Connection(assetTypes);
    
    }

    @Override
    public AssetType getType() {
        // Null means no type concept is written; subclasses override this to supply one.
        return null;
    }

}
