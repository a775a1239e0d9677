/*
 * Holds the description of a generated Java class in one Values map under fixed keys: name,
 * package, imports, superclass, interfaces, shared code and methods. One constructor wraps an
 * existing map, and the other fills a new one, storing each method as that MethodInfo's own
 * Values. The getters read straight from the map, and getMethods wraps the stored entries in new
 * MethodInfo objects on each call.
 */
package com.wm.app.b2b.util;

import com.wm.util.Values;

/**
 * The Java class of a namespace folder's services: its name and Java package, imports,
 * superclass, interfaces, shared code and methods. Kept as Values, those of node.idf layered
 * over them.
 */
public class ClassInfo
{
    /**
     * KEY_METHODS holds a Values array with one entry per method, and KEY_ENCODE_UTF8 holds "true"
     * or "false" as text.
     */
    static final String KEY_NAME = "name";
    static final String KEY_PACKAGE = "package";
    static final String KEY_IMPORTS = "imports";
    static final String KEY_EXTENDS = "extends";
    static final String KEY_IMPLEMENTS = "implements";
    static final String KEY_SHARED = "shared";
    static final String KEY_METHODS = "methods";
    static final String KEY_ENCODE_UTF8 = "encodeutf8";

    private final Values values;

    public ClassInfo(Values v)
    {
        // A null map is replaced by an empty one, so every getter can call into values without a
        // null check.
        values = v == null ? new Values() : v;
    }

    public ClassInfo(String name, String pkg, String[] imports, String extend, String[] impls, String shared,
                     MethodInfo[] methods)
    {
        values = new Values();
        values.put(KEY_NAME, name);
        values.put(KEY_PACKAGE, pkg);
        // Only name and package are put whatever their value; the other items are left out of the
        // map when they are null.
        if (imports != null)
            values.put(KEY_IMPORTS, imports);
        if (extend != null)
            values.put(KEY_EXTENDS, extend);
        if (impls != null)
            values.put(KEY_IMPLEMENTS, impls);
        if (shared != null)
            values.put(KEY_SHARED, shared);
        if (methods != null)
        {
            // Each method is kept as the very object its getValues returns, so a MethodInfo
            // changed later also changes what this class holds.
            Values[] m = new Values[methods.length];
            for (int i = 0; i < m.length; i++)
                m[i] = methods[i].getValues();
            values.put(KEY_METHODS, m);
        }
    }

    public Values getValues()
    {
        return values;
    }

    /** The values node.idf keeps of the class: all but its methods. */
    public Values getNodeValues()
    {
        Values v = values.copy();
        // Removing the methods leaves only the class-level items in the result.
        v.remove(KEY_METHODS);
        return v;
    }

    public void setEncodeUtf8(boolean b)
    {
        values.put(KEY_ENCODE_UTF8, String.valueOf(b));
    }

    public String getName()
    {
        return values.getString(KEY_NAME);
    }

    public String getPackage()
    {
        return values.getString(KEY_PACKAGE);
    }

    public String[] getImports()
    {
        return values.getStringArray(KEY_IMPORTS);
    }

    public String getExtend()
    {
        return values.getString(KEY_EXTENDS);
    }

    public String[] getImpls()
    {
        return values.getStringArray(KEY_IMPLEMENTS);
    }

    public String getShared()
    {
        return values.getString(KEY_SHARED);
    }

    public MethodInfo[] getMethods()
    {
        Values[] m = values.getValuesArray(KEY_METHODS);
        if (m == null)
            return null;
        MethodInfo[] r = new MethodInfo[m.length];
        // Each call builds new wrappers, but each wraps the stored Values itself, so changes made
        // through them reach this class.
        for (int i = 0; i < m.length; i++)
            r[i] = new MethodInfo(m[i]);
        return r;
    }

    /** Ends the shared code with a line break. */
    public void padShared()
    {
        String s = getShared();
        // Padding happens only when the text lacks a final "\n": "x" becomes "x" plus the platform
        // line separator, while "x\n" and "x\r\n" stay as they are, and null is left unset.
        if (s != null && !s.endsWith("\n"))
            values.put(KEY_SHARED, s + System.getProperty("line.separator"));
    }
}
