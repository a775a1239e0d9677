package com.wm.app.b2b.server.mon;

/**
 * A resource that is a product: its vendor, suite, name, version and patch level.
 */
public interface IOMIProductResource
{
    /**
     * Vendor, patch level and version are plain text; suite and resource names may carry a locale.
     */
    public String getVendor() throws ISMException;

    public LString getProductSuiteName() throws ISMException;

    public LString getProductResourceName() throws ISMException;

    public String getPatchLevel() throws ISMException;

    public String getVersion() throws ISMException;
}
