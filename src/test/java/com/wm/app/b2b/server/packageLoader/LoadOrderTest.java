/*
 * Calls ParallelPackageLoader.getLoadOrder with tables of manifests built in memory. It then
 * checks the positions of package names in the returned order, and the enabled flag of each
 * manifest, which the call clears for packages whose requirements are not met. The last test adds
 * two packages that require each other to the current namespace and collects class path entries
 * for one of them through ServerClassLoader.
 */
package com.wm.app.b2b.server.packageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Values;

import java.io.File;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

/**
 * Package dependency order: each package loads after the packages it requires, system packages
 * (root and public first) before user packages, and a package whose requirement is missing or
 * too old is disabled.
 */
public class LoadOrderTest
{
    /**
     * Builds an enabled manifest with the given version and system flag. Each requires row holds a
     * package name and a version, and null means no requirements.
     */
    private static Manifest manifest(String version, boolean system, String[][] requires)
    {
        Manifest m = new Manifest(new Values());
        m.setVersion(version);
        m.setEnabled(true);
        m.setSystemPkg(system);
        for (int i = 0; requires != null && i < requires.length; i++)
            m.addRequires(requires[i][0], requires[i][1]);
        return m;
    }

    @Test
    public void requiredPackagesLoadFirst()
    {
        // The table is a Hashtable, whose iteration order has nothing to do with insertion order,
        // so the asserted order must come from getLoadOrder itself.
        Hashtable<String, Manifest> m = new Hashtable<String, Manifest>();
        m.put("WmRoot", manifest("1.0", true, null));
        m.put("WmPublic", manifest("1.0", true, new String[][] {{"WmRoot", "1.0"}}));
        m.put("C", manifest("1.0", false, new String[][] {{"B", "1.0"}}));
        // B at 2.1 meets C's requirement of 1.0, so C stays enabled.
        m.put("B", manifest("2.1", false, new String[][] {{"A", "1.0"}}));
        m.put("A", manifest("1.0", false, null));
        m.put("Sys", manifest("1.0", true, new String[][] {{"WmPublic", "1.0"}}));
        List<String> order = Arrays.asList(new ParallelPackageLoader().getLoadOrder(m));
        assertEquals("WmRoot", order.get(0));
        assertEquals("WmPublic", order.get(1));
        // Sys comes third: it is a system package that requires WmPublic, and it loads ahead of
        // the user packages A, B and C.
        assertEquals("Sys", order.get(2));
        assertTrue(order.indexOf("A") < order.indexOf("B"));
        assertTrue(order.indexOf("B") < order.indexOf("C"));
        assertTrue(m.get("C").isEnabled());
    }

    @Test
    public void userPackageRequiredBySystemPackageLoadsFirst()
    {
        Hashtable<String, Manifest> m = new Hashtable<String, Manifest>();
        m.put("WmRoot", manifest("1.0", true, null));
        m.put("WmPublic", manifest("1.0", true, null));
        m.put("U", manifest("1.0", false, null));
        // A system package that requires a user package pulls that package ahead of itself.
        m.put("Sys", manifest("1.0", true, new String[][] {{"U", "1.0"}}));
        List<String> order = Arrays.asList(new ParallelPackageLoader().getLoadOrder(m));
        assertTrue(order.indexOf("U") < order.indexOf("Sys"));
    }

    @Test
    public void unmetRequirementDisablesThePackage()
    {
        Hashtable<String, Manifest> m = new Hashtable<String, Manifest>();
        m.put("WmRoot", manifest("1.0", true, null));
        m.put("WmPublic", manifest("1.0", true, null));
        m.put("A", manifest("1.0", false, null));
        // A is present at 1.0 while 2.0 is required, so TooNew is disabled; Missing requires a
        // package that is not in the table.
        m.put("TooNew", manifest("1.0", false, new String[][] {{"A", "2.0"}}));
        m.put("Missing", manifest("1.0", false, new String[][] {{"Nowhere", "1.0"}}));
        // The order is not checked here, only the enabled flags that the call sets on the
        // manifests.
        new ParallelPackageLoader().getLoadOrder(m);
        assertTrue(m.get("A").isEnabled());
        assertFalse(m.get("TooNew").isEnabled());
        assertFalse(m.get("Missing").isEnabled());
    }

    @Test
    public void theClassPathOfPackagesThatRequireEachOtherHasEachPackageOnce()
    {
        // Gives the server a resource home before packages are created; the directory is resolved
        // against the working directory.
        Server.setResources(new Resources(new File("loadorder-home").getAbsoluteFile(), true));
        Package a = new Package("CycleA");
        a.setManifest(manifest("1.0", false, new String[][] {{"CycleB", "1.0"}}));
        Package b = new Package("CycleB");
        b.setManifest(manifest("1.0", false, new String[][] {{"CycleA", "1.0"}}));
        Namespace.current().addPackage(a);
        Namespace.current().addPackage(b);
        // getAllURLs adds the name of each package it visits to this vector. Following CycleA's
        // requirement to CycleB and back must not add CycleA a second time.
        Vector visited = new Vector();
        ServerClassLoader.getPackageLoader("CycleA").getAllURLs(visited);
        assertEquals(Arrays.asList("CycleA", "CycleB"), visited);
    }
}
