package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;

import java.util.Hashtable;
import java.util.List;

/**
 * Orders and loads the server's packages from their manifests, each package after the packages
 * it requires.
 */
public abstract class AbstractPackageLoader
{
    /** The package names in the order they load. */
    public abstract String[] getLoadOrder(Hashtable<String, Manifest> manifests);

    /**
     * The dependency graph of the packages, by name; the packages that require none are added to
     * nodesWithNoDeps.
     */
    public abstract Hashtable<String, GraphNode> makeGraph(Hashtable<String, Manifest> manifests, List<GraphNode> nodesWithNoDeps);

    public abstract void loadPackages(Hashtable<String, Manifest> manifests, boolean isSafeBoot, boolean offline);

    /**
     * Whether the required package is there, enabled, and at least of the version the requirement
     * names.
     */
    protected boolean properRequiredManifest(Manifest.Requires requires, Manifest required)
    {
        // A null requirement or absent manifest fails, as does a disabled package; the version
        // test gets the required version first and the found one second.
        return requires != null && required != null && required.isEnabled()
            && PackageManager.checkDependencyVersion(requires.getVersion(), required.getVersion());
    }
}
