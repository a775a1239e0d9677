/*
 * Abstract base for web service descriptor assets. It reads the descriptor's dependencies and
 * wraps each operation in an operation asset. setBean adds to the service interface bean the
 * descriptor's target namespace and one binding entry for each operation that can produce one. The
 * consumer and provider subclasses change only the classification.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.beans.IS_Service_Interface;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetCategoryType;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSOperation;

import java.util.ArrayList;
import java.util.List;

/**
 * (JAXR - ESBWSDAsset) A web service descriptor, with its operations and the nodes it refers to.
 */
public abstract class WSDAsset extends ServiceInterface {

    public WSDAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
        super(wsd, pkg);
    }

    public NSWSDescriptor getDescriptor() {
        return (NSWSDescriptor) getNode();
    }

    /** The nodes the descriptor depends on. */
    public NSReference[] getWSDReferences() {
        // getNode must be non-null here; a null dependency array is replaced by the shared
        // REFERENCE_NONE value so that callers can iterate without a null check.
        NSReference[] refs = getNode().getDependencies();
        return (refs == null) ? NSReference.REFERENCE_NONE : refs;
    }

    public List<WSDOperationAsset> getOperations() {
        List<WSDOperationAsset> ops = new ArrayList<WSDOperationAsset>();
        // A null operation array gives an empty list; each operation asset keeps a reference to
        // this descriptor asset.
        WSOperation[] wsOps = getDescriptor().getOperations();
        if (wsOps != null) {
            for (WSOperation op : wsOps) {
                ops.add(new WSDOperationAsset(this, op));
            }
        }
        return ops;
    }

    @Override
    public AssetCategoryType getCategory() {
        return AssetCategoryType.WSD;
    }

    @Override
    public AssetType getType() {
        return AssetType.WEB_SERVICE_DESCRIPTOR;
    }

    @Override
    public String getJAXRClassification() {
        return "ESBWSDAsset";
    }

    @Override
    public void setBean(BeanExtraction beanExtr, IS_Service_Interface siBean) throws BeanExtractionException {
        // The base fills the common properties and type first; the namespace and bindings come
        // after.
        super.setBean(beanExtr, siBean);
        siBean.setNamespace(getDescriptor().getTargetNamespace());
        try {
            // Binding properties are reset before the loop adds those of the current operations.
            siBean.resetBindingInfoProperties(siBean);
            for (WSDOperationAsset op : getOperations()) {
                IS_Service_Interface.BindingInfo info = op.getBindingInfo();
                // An operation without an operation name or a service name returns null binding
                // info and adds no entry.
                if (info != null) {
                    siBean.addBindingInfoProperties(siBean, info);
                }
            }
        } catch (Exception e) {
            // Any exception from the binding calls, whose signatures throw Exception, is wrapped
            // so that setBean throws only BeanExtractionException.
            throw new BeanExtractionException(e);
        }
    }
}
