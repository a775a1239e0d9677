package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.StringSet;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Set;

/**
 * Which services each port (listener) may be used to reach. A port either allows everything but
 * the nodes listed for it ("include" by default) or refuses everything but them ("exclude" by
 * default). A node is a service or a folder; a folder stands for everything in it. A port with no
 * settings allows everything.
 */
public class PortManager
{
    /**
     * Each entry is built in full before it is put and never changed after, so readers of its node
     * set need no lock.
     */
    private static final Hashtable<String, PortAccess> gPorts = new Hashtable<String, PortAccess>();

    private static class PortAccess
    {
        final Set<String> nodes = new HashSet<String>();
        boolean exclude;
    }

    /**
     * Adds a port with its node list and default access; an existing port is replaced. The settings
     * are kept here in memory only; the listener's manager keeps them in its configuration file,
     * whatever persist says.
     */
    public static void addPort(String key, StringSet nodes, boolean allowByDefault, boolean persist)
    {
        // The default access is flipped: allowing by default means refusing only the listed nodes.
        cacheNodes(key, nodes, !allowByDefault);
    }

    /** Sets the nodes and default access of a port, adding it if needed. */
    public static void cacheNodes(String key, StringSet nodes, boolean exclude)
    {
        // A null key is ignored, so no port can be registered under null.
        if (key == null) {
            return;
        }
        PortAccess a = new PortAccess();
        a.exclude = exclude;
        // Null nodes give an empty list: with exclude true the port then refuses everything, with
        // exclude false it allows everything.
        copy(nodes, a.nodes);
        // The new entry replaces the old one whole, so no reader sees a mix of old and new nodes.
        gPorts.put(key, a);
    }

    /** Forgets the port's settings, so it allows everything again (persist as for addPort). */
    public static void deletePort(String key, boolean persist)
    {
        if (key != null) {
            gPorts.remove(key);
        }
    }

    public static boolean hasAccess(String key, NSName name)
    {
        return name == null || hasAccess(key, name.getFullName());
    }

    /**
     * Whether the service may be reached through the port: the service is listed when it, or a
     * folder it is in, is among the port's nodes.
     */
    public static boolean hasAccess(String key, String fullName)
    {
        // A null key, or a port with no settings, gives access; so does a null name.
        PortAccess a = key == null ? null : gPorts.get(key);
        if (a == null || fullName == null) {
            return true;
        }
        boolean listed = listed(a.nodes, fullName);
        // With exclude, only listed services get through; otherwise only unlisted ones do.
        return a.exclude ? listed : !listed;
    }

    private static boolean listed(Set<String> nodes, String fullName)
    {
        if (nodes.contains(fullName)) {
            return true;
        }
        // For "a.b.c:svc" the names tried are "a.b.c:svc", then the folder "a.b.c", then "a.b" and
        // "a".
        String s = fullName;
        int colon = s.indexOf(NSName.NODE_SEPARATOR);
        if (colon >= 0) {
            s = s.substring(0, colon);
            if (nodes.contains(s)) {
                return true;
            }
        }
        // The test dot > 0 never cuts a name down to an empty prefix; the loop ends once no
        // separator is left.
        for (int dot = s.lastIndexOf(NSName.IFC_SEPARATOR); dot > 0; dot = s.lastIndexOf(NSName.IFC_SEPARATOR)) {
            s = s.substring(0, dot);
            if (nodes.contains(s)) {
                return true;
            }
        }
        return false;
    }

    private static void copy(StringSet from, Set<String> to)
    {
        if (from == null) {
            return;
        }
        for (Enumeration e = from.elements(); e.hasMoreElements();) {
            to.add((String) e.nextElement());
        }
    }
}
