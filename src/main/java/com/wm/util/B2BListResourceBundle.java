package com.wm.util;

import java.util.ListResourceBundle;

/**
 * Base of the server's message bundles: besides the texts, a bundle tells the product group and
 * component (together the id in front of a message code, e.g. "IS" and "S" make "ISS") and the
 * facility (major code) its messages belong to.
 */
public abstract class B2BListResourceBundle extends ListResourceBundle
{
    public String getProdGroup()
    {
        return "IS";
    }

    public String getProdComponent()
    {
        return "S";
    }

    /**
     * Each bundle gives its own major code, e.g. 76 for the SOAP coder bundle.
     */
    public abstract int getFacility();
}
