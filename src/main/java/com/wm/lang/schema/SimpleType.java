package com.wm.lang.schema;

import com.wm.lang.ns.NSName;

/**
 * The content type of text: a datatype with its constraints, or a proxy naming a datatype that a
 * schema node declares. The owner name is the namespace node (a schema) holding the type.
 */
public abstract class SimpleType extends ContentType
{
    /**
     * Null until setTargetOwnerName is called.
     */
    protected NSName targetOwnerName;

    public int getType()
    {
        return SIMPLE;
    }

    /** True for a reference to a datatype declared elsewhere. */
    public boolean isProxy()
    {
        // Types standing for a reference to a declared datatype override this to return true.
        return false;
    }

    public NSName getTargetOwnerName()
    {
        return targetOwnerName;
    }

    public void setTargetOwnerName(NSName name)
    {
        targetOwnerName = name;
    }

    /**
     * Checks a value against this type. Returns null when it conforms, else the reason it does
     * not.
     */
    public abstract String check(String value);
}
