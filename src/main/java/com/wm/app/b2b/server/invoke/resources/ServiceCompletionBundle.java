/*
 * Holds the service completion step's one message text, paired with its key in contents and
 * returned by getContents.
 */
package com.wm.app.b2b.server.invoke.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the service completion step.
 */
public class ServiceCompletionBundle extends B2BListResourceBundle
{
    /**
     * The key is the code as text, "7001", which must match the first column of its row in
     * contents.
     */
    public static final String INVOKE_STATE_NOT_PRESENT = String.valueOf(7001);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 15;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        {INVOKE_STATE_NOT_PRESENT, "No invoke state is present for the current thread"}
    };
}
