/*
 * Supplies the localized message patterns for web service descriptor errors as a key-to-pattern
 * table; the one entry's pattern takes the descriptor name as {0} and the WS-Policy name as {1}.
 */
package com.wm.lang.websvc.resources;

import com.wm.util.B2BListResourceBundle;

/** The texts of the errors about web service descriptors. */
public class NSWebsvcExceptionBundle extends B2BListResourceBundle
{
    public static final String POLICY_UNAVAIABLE_FOR_CONSUMER_EXCEPTION = String.valueOf(1001);

    public int getFacility()
    {
        return 88;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        {POLICY_UNAVAIABLE_FOR_CONSUMER_EXCEPTION,
            "Web service descriptor {0} refers to the WS-Policy {1}, which is not in the policy repository"}
    };
}
