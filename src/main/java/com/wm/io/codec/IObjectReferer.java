package com.wm.io.codec;

/**
 * Keeps the objects a coder has already written or read, so an object met again is written as a
 * reference to the first one and read back as that same object.
 */
public interface IObjectReferer
{
    /**
     * The reference of an object already written, or -1.
     */
    public int getReference(Object o);

    /**
     * Records an object and returns its reference.
     */
    public int addReference(Object o);

    /**
     * The object recorded under a reference, or null.
     */
    public Object getObject(int ref);
}
