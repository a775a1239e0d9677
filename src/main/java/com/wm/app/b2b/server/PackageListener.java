package com.wm.app.b2b.server;

/**
 * Told of each package the server loads and unloads, before and after its nodes are.
 */
public interface PackageListener
{
    /**
     * Each call gets only the package's name and may throw to report a failure.
     */
    public void preload(String pkgName) throws Exception;

    public void postload(String pkgName) throws Exception;

    public void preunload(String pkgName) throws Exception;

    public void postunload(String pkgName) throws Exception;
}
