package com.wm.util.coder;

/**
 * An object that the coders write as the named values it gives, and make again by creating it with
 * its no-argument constructor and setting those values.
 */
public interface Codable
{
    /**
     * A null array makes the object be written with no values.
     */
    public String[] getValueKeys();

    public Object getValue(String key);

    public void setValue(String key, Object value);
}
