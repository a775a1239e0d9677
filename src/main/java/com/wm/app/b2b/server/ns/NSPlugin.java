/*
 * Holds one plugin entry as a node type and a factory class name. getValues and setValues turn it
 * into a Values record and back, under the keys "nsType" and "factoryClass".
 */
package com.wm.app.b2b.server.ns;

import com.wm.util.Values;
import com.wm.util.coder.ValuesCodable;

/**
 * One entry of a package's nsplugins.cnf: the node type a plugin adds and the class of its node
 * factory.
 */
public class NSPlugin implements ValuesCodable
{
    public static final String KEY_TYPE = "nsType";
    public static final String KEY_FACTORY = "factoryClass";

    private String nsType;
    private String factoryClass;

    public NSPlugin()
    {
    }

    public NSPlugin(String nsType, String factoryClass)
    {
        this.nsType = nsType;
        this.factoryClass = factoryClass;
    }

    public String getNSType()
    {
        return nsType;
    }

    public String getFactoryClass()
    {
        return factoryClass;
    }

    /**
     * Uses the same two keys setValues reads, so passing a record from getValues to setValues
     * restores both fields.
     */
    public Values getValues()
    {
        Values v = new Values();
        v.put(KEY_TYPE, nsType);
        v.put(KEY_FACTORY, factoryClass);
        return v;
    }

    /**
     * Replaces both fields with what the record holds under the two keys.
     */
    public void setValues(Values v)
    {
        nsType = v.getString(KEY_TYPE);
        factoryClass = v.getString(KEY_FACTORY);
    }
}
