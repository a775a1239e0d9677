package com.wm.util.coder;

/**
 * An object that is written as the string it gives.
 */
public interface StringCodable
{
    /**
     * The string a coder writes in place of the object.
     */
    public String getValue();
}
