/*
 * Wraps a Values map of manifest entries, and each typed accessor reads or writes one key in it.
 * Flags are written as "yes"/"no". The service groups are kept as String arrays, and each add or
 * remove copies them into a Vector and writes them back. Load errors live in a separate table that
 * toString and getValues never see.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A package's manifest.v3: its version, whether it is enabled and a system package, the
 * packages it requires (record "requires": package name to least version), its startup, shutdown
 * and replication services, and any other property. The errors met while loading the package are
 * kept with it but not written.
 */
public class Manifest
{
    public static final String KEY_VERSION = "version";
    public static final String KEY_ENABLED = "enabled";
    public static final String KEY_SYSTEM = "system_package";
    public static final String KEY_REQUIRES = "requires";
    public static final String KEY_STARTUP = "startup_services";
    public static final String KEY_SHUTDOWN = "shutdown_services";
    public static final String KEY_REPLICATION = "replication_services";
    public static final String KEY_BROWSE_ACL = "browse_acl";

    /**
     * The setters write only these two words, but the readers also accept "true", and isEnabled
     * also accepts "false".
     */
    static final String YES = "yes";
    static final String NO = "no";

    /** One required package and the least version of it the package needs. */
    public static class Requires
    {
        private final String pkg;
        private final String version;

        public Requires(String pkg, String version)
        {
            this.pkg = pkg;
            // A missing version becomes "1.0", so getVersion never returns null.
            this.version = version == null ? "1.0" : version;
        }

        public String getPackage()
        {
            return pkg;
        }

        public String getVersion()
        {
            return version;
        }

        public String toString()
        {
            return pkg + " " + version;
        }
    }

    /**
     * getValues and getProperties return this same object, so changes made through them change the
     * manifest.
     */
    private Values values;
    /**
     * Stays null until the first setError.
     */
    private Hashtable errors;

    public Manifest()
    {
        this(new Values());
    }

    public Manifest(Values v)
    {
        // A null map is replaced by an empty one, so no accessor has to check for null.
        values = v == null ? new Values() : v;
    }

    public Values getValues()
    {
        return values;
    }

    public String getVersion()
    {
        return values.getString(KEY_VERSION);
    }

    public void setVersion(String version)
    {
        values.put(KEY_VERSION, version);
    }

    /** Enabled unless the manifest says "no". */
    public boolean isEnabled()
    {
        // equalsIgnoreCase is false for null, so a missing value or any word other than
        // "no"/"false" counts as enabled. For example "No" gives false, while absent or "maybe"
        // gives true.
        return !NO.equalsIgnoreCase(values.getString(KEY_ENABLED)) && !"false".equalsIgnoreCase(values.getString(KEY_ENABLED));
    }

    public void setEnabled(boolean b)
    {
        values.put(KEY_ENABLED, b ? YES : NO);
    }

    public boolean isSystemPkg()
    {
        String s = values.getString(KEY_SYSTEM);
        // Opposite default to isEnabled: only "yes" or "true" make a system package, and a missing
        // value gives false.
        return YES.equalsIgnoreCase(s) || "true".equalsIgnoreCase(s);
    }

    public void setSystemPkg(boolean b)
    {
        values.put(KEY_SYSTEM, b ? YES : NO);
    }

    /** The required packages (Requires), or null for none. */
    public Vector getRequires()
    {
        Values req = values.getValues(KEY_REQUIRES);
        // An empty requires record is treated like a missing one, so callers must check for null
        // rather than for an empty Vector.
        if (req == null || req.size() == 0)
            return null;
        Vector<Requires> v = new Vector<Requires>();
        String[] keys = req.getKeys();
        for (int i = 0; i < keys.length; i++)
            v.addElement(new Requires(keys[i], req.getString(keys[i])));
        return v;
    }

    public String[] getRequiredPackageNames()
    {
        Values req = values.getValues(KEY_REQUIRES);
        // Unlike getRequires, this gives an empty array rather than null when there are no
        // requirements.
        return req == null ? new String[0] : req.getKeys();
    }

    public void addRequires(String pkg, String version)
    {
        Values req = values.getValues(KEY_REQUIRES);
        // The requires record is made on first use. Putting a package that is already there
        // replaces its version.
        if (req == null)
        {
            req = new Values();
            values.put(KEY_REQUIRES, req);
        }
        req.put(pkg, version);
    }

    /** The ACL group that may list the package; null for none. */
    public String getBrowseAcl()
    {
        return values.getString(KEY_BROWSE_ACL);
    }

    public void setBrowseAcl(String acl)
    {
        values.put(KEY_BROWSE_ACL, acl);
    }

    //-----------------------------------------------------------------
    // service groups

    private Vector getGroup(String key)
    {
        // Copies into a new Vector on each call, so changing the result does not change the
        // manifest. A missing key gives an empty Vector.
        String[] s = values.getStringArray(key);
        Vector<String> v = new Vector<String>();
        for (int i = 0; s != null && i < s.length; i++)
            v.addElement(s[i]);
        return v;
    }

    private void setGroup(String key, Vector v)
    {
        // Replaces the key's value with a fresh String array built from the Vector's current
        // order.
        String[] s = new String[v.size()];
        v.copyInto(s);
        values.put(key, s);
    }

    private void addTo(String key, NSName name)
    {
        if (name == null)
            return;
        Vector v = getGroup(key);
        // Names are kept by full name without duplicates, in insertion order. Adding "a.b:c" twice
        // leaves one entry.
        if (!v.contains(name.getFullName()))
            v.addElement(name.getFullName());
        // The write-back is needed because getGroup works on a copy.
        setGroup(key, v);
    }

    private void removeFrom(String key, NSName name)
    {
        if (name == null)
            return;
        Vector v = getGroup(key);
        // Removes one occurrence, which is all there can be since addTo keeps no duplicates. An
        // absent name leaves the group as it was.
        v.removeElement(name.getFullName());
        setGroup(key, v);
    }

    /** The names (String) of the services run when the package loads. */
    public Vector getStartupServices()
    {
        return getGroup(KEY_STARTUP);
    }

    public void addStartupService(NSName name)
    {
        addTo(KEY_STARTUP, name);
    }

    public void removeStartupService(NSName name)
    {
        removeFrom(KEY_STARTUP, name);
    }

    public Vector getShutdownServices()
    {
        return getGroup(KEY_SHUTDOWN);
    }

    public void addShutdownService(NSName name)
    {
        addTo(KEY_SHUTDOWN, name);
    }

    public void removeShutdownService(NSName name)
    {
        removeFrom(KEY_SHUTDOWN, name);
    }

    public Vector getReplicationServices()
    {
        return getGroup(KEY_REPLICATION);
    }

    public void addReplicationService(NSName name)
    {
        addTo(KEY_REPLICATION, name);
    }

    public void removeReplicationService(NSName name)
    {
        removeFrom(KEY_REPLICATION, name);
    }

    //-----------------------------------------------------------------
    // properties and errors

    public Object getProperty(String key)
    {
        return values.get(key);
    }

    public void setProperty(String key, Object value)
    {
        values.put(key, value);
    }

    /** All the manifest's entries. */
    public Values getProperties()
    {
        return values;
    }

    /** Notes why a node or the package could not be loaded. */
    public synchronized void setError(String key, String message)
    {
        // The table is made on the first error noted. A later error with the same key replaces the
        // earlier message.
        if (errors == null)
            errors = new Hashtable();
        errors.put(key, message);
    }

    /** The errors noted, by node name; null for none. */
    public Hashtable getErrors()
    {
        return errors;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("Manifest[");
        for (Enumeration e = values.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            // The separator is chosen after nextElement, so ", " goes between entries but not
            // after the last one.
            sb.append(k).append('=').append(values.get(k)).append(e.hasMoreElements() ? ", " : "");
        }
        return sb.append(']').toString();
    }
}
