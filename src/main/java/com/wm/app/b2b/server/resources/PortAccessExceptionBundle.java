package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the PortAccessException: a service refused on the port it was called through.
 */
public class PortAccessExceptionBundle extends B2BListResourceBundle {

    /**
     * The key "9001" under which contents holds the text; String.valueOf turns the number into a
     * string key.
     */
    public static final String ACCESS_DENY = String.valueOf(9001);

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 7;
    }

    public Object[][] getContents() {
        return contents;
    }

    static final Object[][] contents = {
        { ACCESS_DENY, "Access to this service is denied on this port." },
    };
}
