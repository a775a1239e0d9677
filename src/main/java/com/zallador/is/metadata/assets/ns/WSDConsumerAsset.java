/*
 * Marks a web service descriptor as a consumer through its JAXR classification; category, type,
 * operations and bean filling come unchanged from WSDAsset.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.lang.ns.NSWSDescriptor;

/**
 * (JAXR - ESBWSDConsumerAsset) A consumer web service descriptor.
 */
public class WSDConsumerAsset extends WSDAsset {

    public WSDConsumerAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
        super(wsd, pkg);
    }

    @Override
    public String getJAXRClassification() {
        return "ESBWSDConsumerAsset";
    }
}
