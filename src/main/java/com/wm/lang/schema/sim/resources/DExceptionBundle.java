/*
 * Supplies the one message of the simulator's in-memory namespace, under the key NODE_EXISTS, to
 * the resource bundle.
 */
package com.wm.lang.schema.sim.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the simulator's in-memory namespace.
 */
public class DExceptionBundle extends B2BListResourceBundle
{
    public static final String NODE_EXISTS = "1";

    public int getFacility()
    {
        return 120;
    }

    static final Object[][] contents = {
        { NODE_EXISTS, "The node already exists" },
    };

    public Object[][] getContents()
    {
        return contents;
    }
}
