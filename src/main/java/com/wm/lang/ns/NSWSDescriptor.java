package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A web service descriptor node: a web service the server provides (inbound) or consumes
 * (outbound), described by its definition.
 */
public class NSWSDescriptor extends NSNode
{
    public static final NSType TYPE = NSType.create("webServiceDescriptor");

    static final String KEY_INBOUND = "isInbound";

    protected Values definition;

    protected NSWSDescriptor(Namespace ns)
    {
        super(ns);
    }

    public static NSWSDescriptor create(Namespace ns, Values v)
    {
        NSWSDescriptor d = new NSWSDescriptor(ns);
        d.definition = v == null ? new Values() : v;
        d.setNodeBase(d.definition);
        return d;
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    public boolean isInbound()
    {
        return definition.getBoolean(KEY_INBOUND);
    }

    public Values getValues()
    {
        Values v = definition.copy();
        Values base = super.getValues();
        for (java.util.Enumeration e = base.keys(); e.hasMoreElements();)
        {
            String k = (String) e.nextElement();
            v.put(k, base.get(k));
        }
        return v;
    }
}
