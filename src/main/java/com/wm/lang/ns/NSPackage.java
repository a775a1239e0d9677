package com.wm.lang.ns;

/**
 * A package of namespace nodes, known by its name.
 */
public abstract class NSPackage
{
    /** A plain package. */
    public static final int TYPE_DEFAULT = 0;
    /** A package with jars of its own in a libs folder. */
    public static final int TYPE_LIBS = 2;

    protected String name;
    protected int packageType = TYPE_DEFAULT;

    protected NSPackage(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int getPackageType()
    {
        return packageType;
    }

    public void setPackageType(int type)
    {
        packageType = type;
    }

    /**
     * Any int is taken; only TYPE_DEFAULT and TYPE_LIBS are named here.
     */
    public String toString()
    {
        // The name as given, null when the package was made without one.
        return getName();
    }
}
