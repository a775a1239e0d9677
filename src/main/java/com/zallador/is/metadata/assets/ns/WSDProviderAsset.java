/*
 * Marks a web service descriptor as a provider through its JAXR classification; category, type,
 * operations and bean filling come unchanged from WSDAsset.
 */
package com.zallador.is.metadata.assets.ns;

import com.wm.lang.ns.NSWSDescriptor;

/**
 * (JAXR - ESBWSDProviderAsset) A provider web service descriptor.
 */
public class WSDProviderAsset extends WSDAsset {

    public WSDProviderAsset(NSWSDescriptor wsd, com.wm.app.b2b.server.Package pkg) {
        super(wsd, pkg);
    }

    @Override
    public String getJAXRClassification() {
        return "ESBWSDProviderAsset";
    }
}
