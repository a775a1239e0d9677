/*
 * Maps the five access-refusal codes, 9001 to 9005 as decimal strings, to their English texts;
 * none of these texts takes an argument.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Texts of the AccessException: why a request was refused.
 */
public class AccessExceptionBundle extends B2BListResourceBundle {

    /**
     * Keys are unique only within one bundle: PortAccessExceptionBundle also uses "9001", for a
     * different text.
     */
    public static final String ACCESS_DENY         = String.valueOf(9001);
    public static final String INVALID_CREDENTIALS = String.valueOf(9002);
    public static final String INVALID_SESSION_ID  = String.valueOf(9003);
    public static final String NOT_ACCEPT_REQS     = String.valueOf(9004);
    public static final String SERVER_REACH_LIMIT  = String.valueOf(9005);

    public String getProdComponent() {
        return "S";
    }

    public int getFacility() {
        return 12;
    }

    public Object[][] getContents() {
        return contents;
    }

    /**
     * Each row pairs one constant above with its text; a new code needs both a constant and a row
     * here.
     */
    static final Object[][] contents = {
        { ACCESS_DENY,         "Access denied." },
        { INVALID_CREDENTIALS, "Invalid credentials." },
        { INVALID_SESSION_ID,  "Invalid session id." },
        { NOT_ACCEPT_REQS,     "The server is not accepting requests." },
        { SERVER_REACH_LIMIT,  "The server has reached its limit of sessions." },
    };
}
