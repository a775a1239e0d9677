package com.wm.util.coder;

/**
 * Keeps objects that are passed by reference (RemoteReferenceCodable): it gives the reference that
 * is written for an object, and the object that a reference read back stands for.
 */
public interface ReferenceManager
{
    /**
     * Gives the string written in place of obj; getReference with that string must return obj.
     */
    public String putReference(Object obj);

    public Object getReference(String ref);
}
