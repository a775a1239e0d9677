/*
 * Wraps a service node as an asset and fills its service bean. The signature is read either from a
 * specification, which getSpecification returns, or from the input and output records, which
 * getSignaturePart turns into record or reference assets named after the service. setBean fills
 * the common namespace properties, the modifiable flag and the type concept, then the signature
 * through BeansUtil, and then links the bean to the bean of the folder holding the service. An
 * asset built from a name alone may have no service node, so the methods check for a null service.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.centrasite.appl.framework.beans.RegistryBean;
import com.zallador.centrasite.appl.framework.beans.standard.Concept;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.beans.IS_Service;
import com.zallador.is.metadata.centrasite.beans.BeansUtil;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;

import java.util.ArrayList;
import java.util.Collection;

/**
 * (JAXR - ESBServiceAsset) A service of the namespace, with its signature (input and output
 * document types, or a specification) and the folder it belongs to.
 */
public class NSServiceAsset extends NSNodeAsset {

    /**
     * Returned by getBeanClass; SpecServiceAsset hides it with a field of its own under the same
     * name.
     */
    public static final Class<? extends RegistryBean> REGISTRY_BEAN_CLASS = IS_Service.class;

    /**
     * Appended to the service name to name a signature part, and used alone as that part's display
     * name.
     */
    public static final String INPUT = "input";
    public static final String OUTPUT = "output";

    public NSServiceAsset(NSService svc, com.wm.app.b2b.server.Package pkg) {
        super(svc, pkg);
    }

    /**
     * getSpecification and addServiceAsset use this constructor with a null package.
     */
    public NSServiceAsset(NSName svcName, com.wm.app.b2b.server.Package pkg) {
        super(svcName, pkg);
    }

    public NSService getService() {
        return (NSService) getNode();
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.SERVICE;
    }

    @Override
    public AssetType getType() {
        return AssetType.SERVICE;
    }

    @Override
    public String getJAXRClassification() {
        return "ESBServiceAsset";
    }

    @Override
    public Class<? extends RegistryBean> getBeanClass() {
        return REGISTRY_BEAN_CLASS;
    }

    @Override
    public String getOriginURI() {
        NSService svc = getService();
        return (svc == null) ? null : svc.getOriginURI();
    }

    /**
     * A service that may be changed is not offered for reuse.
     */
    @Override
    public boolean isReusable() {
        NSService svc = getService();
        // A service node that is modifiable makes the result false even when the base says
        // reusable; without a service node the base result stands.
        return super.isReusable() && (svc == null || !svc.isModifiable());
    }

    /** The input document of the signature, or null when there is none (or a specification). */
    public NSNodeAsset getInput() {
        return getSignaturePart(true);
    }

    /** The output document of the signature, or null when there is none (or a specification). */
    public NSNodeAsset getOutput() {
        return getSignaturePart(false);
    }

    private NSNodeAsset getSignaturePart(boolean input) {
        NSService svc = getService();
        // A service with a specification yields no input or output part; its signature reaches the
        // bean through getSpecification instead.
        if (svc == null || svc.getSpecification() != null) {
            return null;
        }
        NSSignature sig = svc.getSignature();
        NSRecord rec = (sig == null) ? null : (input ? sig.getInput() : sig.getOutput());
        if (rec == null) {
            return null;
        }
        String part = input ? INPUT : OUTPUT;
        // For a service "a.b:svc" the input part is named "a.b:svc/input" with display name
        // "input".
        String name = getName() + '/' + part;
        // Signature parts get a null parent; a reference becomes a reference asset, and any other
        // record becomes an internal, and so anonymous, document.
        if (rec instanceof NSRecordRef) {
            return new NSRecordRefAsset(null, (NSRecordRef) rec, getPackage(), name, part);
        }
        return new NSRecordAsset(null, rec, getPackage(), name, part, true);
    }

    /** The specification the service's signature comes from, or null. */
    public SpecServiceAsset getSpecification() {
        NSService svc = getService();
        NSName specName = (svc == null) ? null : svc.getSpecification();
        // A new asset with a null package is built on each call.
        return (specName == null) ? null : new SpecServiceAsset(specName, null);
    }

    /** The folder holding the service. */
    public InterfaceAsset getInterfaceAsset() {
        // The folder is looked up by name in the current namespace; a missing node, or one that is
        // not an Interface, gives null.
        NSName ifcName = getNSName().getInterfaceNSName();
        NSNode node = Namespace.current().getNode(ifcName);
        return (node instanceof Interface) ? new InterfaceAsset((Interface) node, getPackage()) : null;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, RegistryBean bean) throws BeanExtractionException {
        setBean(beanExtr, (IS_Service) bean);
    }

    public void setBean(BeanExtraction beanExtr, IS_Service svcBean) throws BeanExtractionException {
        setNSAssetBean(beanExtr, svcBean);
        setNSName(svcBean);
        setOriginURIs(svcBean);
        NSService svc = getService();
        if (svc != null) {
            svcBean.setModifiable(Boolean.valueOf(svc.isModifiable()));
        }

        // The list holds at most one concept and is left empty when getType returns null.
        Collection<Concept> svcTypes = new ArrayList<Concept>();
        AssetType assetType = getType();
        if (assetType != null) {
            svcTypes.add(assetType.getAsConcept(beanExtr));
        }
        svcBean.setType_of_IS_Service(svcTypes);

        // With a specification, getInput and getOutput return null, so only one of the two
        // signature forms is passed on.
        BeansUtil.setInputOutput(beanExtr, svcBean, getSpecification(), getInput(), getOutput());

        // Parents already on the bean are kept; the folder bean is added only when it is not there
        // yet, so a repeated call adds no duplicate.
        Collection<RegistryBean> parents = new ArrayList<RegistryBean>();
        if (svcBean.getHas_Parent() != null) {
            parents.addAll(svcBean.getHas_Parent());
        }
        // Only a folder bean that the extraction already holds is linked; if the folder has none,
        // the bean gets no folder parent from this call.
        InterfaceAsset ifc = (getNode() == null) ? null : getInterfaceAsset();
        RegistryBean ifcBean = (ifc == null) ? null : beanExtr.getExistingBean(ifc);
        if (ifcBean != null && !parents.contains(ifcBean)) {
            parents.add(ifcBean);
        }
        svcBean.setHas_Parent(parents);
        // An existing uses list is left as it is; a missing one becomes empty, never null.
        if (svcBean.getUses() == null) {
            svcBean.setUses(new ArrayList<RegistryBean>());
        }
    }

    /** Services of a flow or trigger that this asset refers to, as assets. */
    protected static void addServiceAsset(Collection<NSServiceAsset> services, NSName svcName) {
        // A null name adds nothing; duplicate detection relies on the equality that NSServiceAsset
        // inherits, and the asset has a null package.
        if (svcName != null) {
            NSServiceAsset svcAsset = new NSServiceAsset(svcName, null);
            if (!services.contains(svcAsset)) {
                services.add(svcAsset);
            }
        }
    }

}
