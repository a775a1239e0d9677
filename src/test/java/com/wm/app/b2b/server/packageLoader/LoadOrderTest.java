package com.wm.app.b2b.server.packageLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.Manifest;
import com.wm.util.Values;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.junit.Test;

/**
 * Package dependency order: each package loads after the packages it requires, system packages
 * (root and public first) before user packages, and a package whose requirement is missing or
 * too old is disabled.
 */
public class LoadOrderTest
{
    /**
     * Each requires row is a package name and its minimum version. Null means no requirements.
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
        Hashtable<String, Manifest> m = new Hashtable<String, Manifest>();
        m.put("WmRoot", manifest("1.0", true, null));
        m.put("WmPublic", manifest("1.0", true, new String[][] {{"WmRoot", "1.0"}}));
        m.put("C", manifest("1.0", false, new String[][] {{"B", "1.0"}}));
        m.put("B", manifest("2.1", false, new String[][] {{"A", "1.0"}}));
        m.put("A", manifest("1.0", false, null));
        m.put("Sys", manifest("1.0", true, new String[][] {{"WmPublic", "1.0"}}));
        // getLoadOrder also disables packages whose requirements fail, which the last test checks.
        List<String> order = Arrays.asList(new ParallelPackageLoader().getLoadOrder(m));
        assertEquals("WmRoot", order.get(0));
        assertEquals("WmPublic", order.get(1));
        // Sys is a system package, so it comes before every user package.
        assertEquals("Sys", order.get(2));
        assertTrue(order.indexOf("A") < order.indexOf("B"));
        assertTrue(order.indexOf("B") < order.indexOf("C"));
        // B at 2.1 meets C's minimum of 1.0, so C stays enabled.
        assertTrue(m.get("C").isEnabled());
    }

    @Test
    public void userPackageRequiredBySystemPackageLoadsFirst()
    {
        Hashtable<String, Manifest> m = new Hashtable<String, Manifest>();
        m.put("WmRoot", manifest("1.0", true, null));
        m.put("WmPublic", manifest("1.0", true, null));
        m.put("U", manifest("1.0", false, null));
        m.put("Sys", manifest("1.0", true, new String[][] {{"U", "1.0"}}));
        List<String> order = Arrays.asList(new ParallelPackageLoader().getLoadOrder(m));
        // A system package's user requirement still loads before it, despite the system-first
        // rule.
        assertTrue(order.indexOf("U") < order.indexOf("Sys"));
    }

    @Test
    public void unmetRequirementDisablesThePackage()
    {
        Hashtable<String, Manifest> m = new Hashtable<String, Manifest>();
        m.put("WmRoot", manifest("1.0", true, null));
        m.put("WmPublic", manifest("1.0", true, null));
        m.put("A", manifest("1.0", false, null));
        // A is 1.0, below the required 2.0, so TooNew is disabled. A itself stays enabled.
        m.put("TooNew", manifest("1.0", false, new String[][] {{"A", "2.0"}}));
        m.put("Missing", manifest("1.0", false, new String[][] {{"Nowhere", "1.0"}}));
        new ParallelPackageLoader().getLoadOrder(m);
        assertTrue(m.get("A").isEnabled());
        assertFalse(m.get("TooNew").isEnabled());
        assertFalse(m.get("Missing").isEnabled());
    }
}
