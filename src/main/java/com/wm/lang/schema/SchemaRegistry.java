package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Which schema nodes define each target namespace, within each schema domain (null for the
 * default domain).
 */
public class SchemaRegistry
{
    static final String DEFAULT_DOMAIN = "";

    private static final SchemaRegistry current = new SchemaRegistry();

    /** domain -> namespace URI -> schema nodes */
    private final Hashtable<String, Hashtable<String, Vector<NSName>>> domains = new Hashtable<String, Hashtable<String, Vector<NSName>>>();

    public static SchemaRegistry current()
    {
        return current;
    }

    private static String domain(String d)
    {
        return d == null ? DEFAULT_DOMAIN : d;
    }

    public synchronized void register(String namespaceURI, String schemaDomain, NSName schema)
    {
        Hashtable<String, Vector<NSName>> d = domains.get(domain(schemaDomain));
        if (d == null)
            domains.put(domain(schemaDomain), d = new Hashtable<String, Vector<NSName>>());
        String ns = namespaceURI == null ? "" : namespaceURI;
        Vector<NSName> v = d.get(ns);
        if (v == null)
            d.put(ns, v = new Vector<NSName>());
        if (!v.contains(schema))
            v.addElement(schema);
    }

    public synchronized void unregister(NSName schema)
    {
        for (Enumeration<Hashtable<String, Vector<NSName>>> e = domains.elements(); e.hasMoreElements();)
            for (Enumeration<Vector<NSName>> f = e.nextElement().elements(); f.hasMoreElements();)
                f.nextElement().removeElement(schema);
    }

    /** The schema nodes registered for the namespace in the domain; null for none. */
    public static NSName[] resolve(String namespaceURI, String schemaDomain)
    {
        synchronized (current)
        {
            Hashtable<String, Vector<NSName>> d = current.domains.get(domain(schemaDomain));
            Vector<NSName> v = d == null ? null : d.get(namespaceURI == null ? "" : namespaceURI);
            if (v == null || v.isEmpty())
                return null;
            NSName[] r = new NSName[v.size()];
            v.copyInto(r);
            return r;
        }
    }

    /** The namespaces of the default domain, each with its schema nodes' names. */
    public static IData getIData()
    {
        return domainData(DEFAULT_DOMAIN);
    }

    /** Every domain, each with its namespaces. */
    public static IData getDomainIData()
    {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        synchronized (current)
        {
            for (Enumeration<String> e = current.domains.keys(); e.hasMoreElements();)
            {
                String d = e.nextElement();
                IDataUtil.put(c, d, domainData(d));
            }
        }
        c.destroy();
        return out;
    }

    private static IData domainData(String domain)
    {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        synchronized (current)
        {
            Hashtable<String, Vector<NSName>> d = current.domains.get(domain);
            if (d != null)
                for (Enumeration<String> e = d.keys(); e.hasMoreElements();)
                {
                    String ns = e.nextElement();
                    Vector<NSName> v = d.get(ns);
                    String[] names = new String[v.size()];
                    for (int i = 0; i < names.length; i++)
                        names[i] = v.elementAt(i).getFullName();
                    IDataUtil.put(c, ns, names);
                }
        }
        c.destroy();
        return out;
    }

    public String toString()
    {
        return getDomainIData().toString();
    }
}
