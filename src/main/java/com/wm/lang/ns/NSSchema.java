package com.wm.lang.ns;

import com.wm.util.Values;

import java.util.Vector;

/**
 * A schema node: an XML schema the server keeps in its namespace, with its target namespace and
 * the simple types it declares. Its definition is kept as given.
 */
public class NSSchema extends NSNode
{
    public static final NSType TYPE = NSType.create("schema");

    static final String KEY_TARGET_NS = "targetNamespace";
    static final String KEY_SIMPLE_TYPES = "simpleTypes";

    protected Values definition;
    protected String targetNamespace;
    protected Vector<String> simpleTypes = new Vector<String>();

    public NSSchema(Namespace ns)
    {
        super(ns);
    }

    public static NSSchema create(Namespace ns, Values v)
    {
        if (v == null)
            return null;
        NSSchema s = new NSSchema(ns);
        s.setValues(v);
        return s;
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    public String getTargetNamespace()
    {
        return targetNamespace;
    }

    /** Whether the schema declares the simple type of that local name. */
    public boolean containsSimpleType(String ncname)
    {
        // A null name is never contained.
        return ncname != null && simpleTypes.contains(ncname);
    }

    public void addSimpleType(String ncname)
    {
        // Nulls and duplicates are dropped, so each local name appears once.
        if (ncname != null && !simpleTypes.contains(ncname))
            simpleTypes.addElement(ncname);
    }

    /** A schema node taken into the namespace declares its types for its target namespace. */
    public boolean register()
    {
        com.wm.lang.schema.SchemaRegistry.register(this);
        return true;
    }

    public boolean unregister()
    {
        com.wm.lang.schema.SchemaRegistry.unregister(getNSName());
        return true;
    }

    public Values getValues()
    {
        // Starting from the kept definition keeps keys this class does not read.
        Values v = definition == null ? new Values() : definition.copy();
        Values base = super.getValues();
        for (java.util.Enumeration e = base.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            // Keys of the node base override same-named keys of the definition.
            v.put(k, base.get(k));
        }
        if (targetNamespace != null)
            v.put(KEY_TARGET_NS, targetNamespace);
        String[] st = new String[simpleTypes.size()];
        simpleTypes.copyInto(st);
        // Always written, as an empty array when no simple types are declared.
        v.put(KEY_SIMPLE_TYPES, st);
        return v;
    }

    public void setValues(Values v)
    {
        // The definition is kept by reference, not copied. Unlike create, this method has no null
        // check for v.
        definition = v;
        setNodeBase(v);
        targetNamespace = v.getString(KEY_TARGET_NS);
        // Cleared before re-reading, so the list matches the new definition only.
        simpleTypes.removeAllElements();
        String[] st = v.getStringArray(KEY_SIMPLE_TYPES);
        if (st != null)
            for (int i = 0; i < st.length; i++)
                addSimpleType(st[i]);
    }
}
