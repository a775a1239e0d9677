package com.wm.lang.schema;

import com.wm.lang.ns.NSName;

/**
 * A simple type: text content. A proxy stands for a type another namespace node (its target
 * owner) defines.
 */
public abstract class SimpleType extends ContentType
{
    protected NSName targetOwnerName;

    public int getType()
    {
        return SIMPLE;
    }

    public boolean isProxy()
    {
        return targetOwnerName != null;
    }

    public NSName getTargetOwnerName()
    {
        return targetOwnerName;
    }

    public void setTargetOwnerName(NSName name)
    {
        targetOwnerName = name;
    }
}
