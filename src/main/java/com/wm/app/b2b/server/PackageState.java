package com.wm.app.b2b.server;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The run-time state of a package: whether it is enabled, hidden or quiesced, which of its nodes
 * are loaded (with the warnings met), and which could not be loaded and why. Nodes are kept by
 * their names' text.
 */
public class PackageState
{
    private final Package pkg;
    private boolean enabled;
    private boolean hidden;
    private boolean quiesced;
    private final Hashtable<String, String> loaded = new Hashtable<String, String>();
    private final Hashtable<String, String> notLoaded = new Hashtable<String, String>();
    private final Hashtable<String, String> warnings = new Hashtable<String, String>();
    private final Hashtable<String, String> recordsLoaded = new Hashtable<String, String>();
    private final Hashtable<String, String> recordsNotLoaded = new Hashtable<String, String>();

    public PackageState(Package pkg)
    {
        this.pkg = pkg;
    }

    public Package getPackage()
    {
        return pkg;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean b)
    {
        enabled = b;
    }

    /** A hidden package is loaded but not shown. */
    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean b)
    {
        hidden = b;
    }

    public boolean isQuiesced()
    {
        return quiesced;
    }

    public void setQuiesced(boolean b)
    {
        quiesced = b;
    }

    private static String key(Object name)
    {
        // Any object is keyed by its toString, and null is keyed as "null".
        return String.valueOf(name);
    }

    public void setLoaded(Object name)
    {
        // Loading clears an earlier not-loaded entry, and setNotLoaded clears the loaded one, so
        // these methods never leave a node in both tables.
        loaded.put(key(name), key(name));
        notLoaded.remove(key(name));
    }

    /** The node loaded, with a warning to show for it. */
    public void setLoadedWithWarning(Object name, String warning)
    {
        setLoaded(name);
        // A Hashtable takes no null value, so a missing warning is kept as "".
        warnings.put(key(name), warning == null ? "" : warning);
    }

    public boolean isLoaded(Object name)
    {
        return loaded.containsKey(key(name));
    }

    public void removeLoaded(Object name)
    {
        loaded.remove(key(name));
        // The node's warning and record state go with it.
        warnings.remove(key(name));
        recordsLoaded.remove(key(name));
    }

    /** The names (String) of the nodes loaded. */
    public Enumeration getLoaded()
    {
        // Enumerates the keys of the live table.
        return loaded.keys();
    }

    public Hashtable getWarnings()
    {
        return warnings;
    }

    public void setNotLoaded(Object name, String reason)
    {
        loaded.remove(key(name));
        // A null reason is kept as "", since a Hashtable takes no null value.
        notLoaded.put(key(name), reason == null ? "" : reason);
    }

    public void setNotLoaded(Object name, Throwable reason)
    {
        // Only the message is kept, not the exception. A null reason or message is stored as "".
        setNotLoaded(name, reason == null ? null : reason.getMessage());
    }

    public boolean isNotLoaded(Object name)
    {
        return notLoaded.containsKey(key(name));
    }

    public void removeNotLoaded(Object name)
    {
        notLoaded.remove(key(name));
        recordsNotLoaded.remove(key(name));
    }

    /** The nodes that could not be loaded, by name, with the reason. */
    public Hashtable getNotLoaded()
    {
        return notLoaded;
    }

    public void setRecordSchemaLoaded(Object name)
    {
        recordsLoaded.put(key(name), key(name));
        // A record is also an ordinary loaded node, so isLoaded and getLoaded see it.
        setLoaded(name);
    }

    public void setRecordSchemaNotLoaded(Object name, String reason)
    {
        recordsNotLoaded.put(key(name), reason == null ? "" : reason);
        // A failed record is also an ordinary not-loaded node, so getNotLoaded lists it.
        setNotLoaded(name, reason);
    }

    public String toString()
    {
        return "PackageState[" + (pkg == null ? "" : pkg.getName()) + (enabled ? " enabled" : " disabled")
            + ", loaded=" + loaded.size() + ", not loaded=" + notLoaded.keySet() + "]";
    }
}
