package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The text of the error for a service the namespace does not hold.
 */
public class UnknownServiceExceptionBundle extends B2BListResourceBundle
{
    /**
     * Key "6101"; the text matches ServiceExceptionBundle's UNKNOWN_SERVICE, whose key is "6001".
     */
    public static final String UNKNOWN_SERVICE = String.valueOf(6101);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 16;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        {UNKNOWN_SERVICE, "Service {0} not found"}
    };
}
