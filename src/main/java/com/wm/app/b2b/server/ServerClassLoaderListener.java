package com.wm.app.b2b.server;

/**
 * Told when the server's class loaders change: a package's loader reset, added or deleted.
 * A defunct listener is passed over.
 */
public interface ServerClassLoaderListener
{
    public boolean isDefunct();

    /**
     * Called before the package's loader is reset; postReset is called after.
     */
    public void preReset(String pkgName);

    public void postReset(String pkgName);

    public void preReset(String pkgName, boolean fromResetClasses);

    public void postReset(String pkgName, boolean fromResetClasses);

    public void preAddPackage(String pkgName);

    public void postAddPackage(String pkgName);

    public void preDeletePackage(String pkgName);

    public void postDeletePackage(String pkgName);
}
