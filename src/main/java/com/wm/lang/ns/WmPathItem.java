package com.wm.lang.ns;

/**
 * One step of a pipeline path ("/a/b;1;0"): a field name, its type and dimensions, and, for a
 * document reference, the name of the document type.
 */
public class WmPathItem
{
    private final String name;
    private final int type;
    private final int dim;
    private final String nsName;

    public WmPathItem(String name, int type, int dim, String nsName)
    {
        this.name = name;
        this.type = type;
        this.dim = dim;
        this.nsName = nsName;
    }

    public String getName()
    {
        return name;
    }

    public int getType()
    {
        return type;
    }

    public int getDimensions()
    {
        return dim;
    }

    /** The document type a reference step names, or null. */
    public String getNSName()
    {
        return nsName;
    }

    public String toString()
    {
        // Example: ("a", 2, 1, null) gives "/a;2;1". With nsName "x:y" it gives "/a;2;1;x:y".
        StringBuffer sb = new StringBuffer("/").append(name).append(';').append(type).append(';').append(dim);
        if (nsName != null)
            sb.append(';').append(nsName);
        return sb.toString();
    }
}
