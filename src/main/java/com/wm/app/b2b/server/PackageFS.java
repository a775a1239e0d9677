package com.wm.app.b2b.server;

import java.io.File;

/**
 * The store of a package in the server's packages folder.
 */
public class PackageFS extends PackageStore
{
    public PackageFS(String name)
    {
        super(new File(PackageManager.getPackageDir(), name));
    }
}
