package com.wm.lang.ns;

/**
 * A use of another node: the name it points at, and the path within the using node where the
 * reference sits.
 */
public class NSReference
{
    /**
     * A shared empty array for nodes that reference nothing. A zero-length array cannot be
     * changed.
     */
    public static final NSReference[] REFERENCE_NONE = new NSReference[0];

    private final NSName reference;
    private final String path;

    public NSReference(NSName reference, String path)
    {
        this.reference = reference;
        this.path = path;
    }

    public NSName getReference()
    {
        return reference;
    }

    public String getPath()
    {
        return path;
    }

    public String toString()
    {
        return reference + " at " + path;
    }
}
