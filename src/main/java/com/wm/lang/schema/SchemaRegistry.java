package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The schemas known to the server, by schema domain and target namespace. References to named
 * types are resolved through it. The domain null is the default domain.
 */
public class SchemaRegistry
{
    /**
     * The key for a null domain or a null target namespace; getIData reads the default domain
     * under it.
     */
    private static final String DEFAULT_DOMAIN = "";
    /**
     * The one instance every static method works on, under the class lock.
     */
    private static final SchemaRegistry current = new SchemaRegistry();

    /** domain -> target namespace -> schema node names */
    private final Map domains = new LinkedHashMap();
    /** schema node name -> schema */
    private final Map schemas = new LinkedHashMap();

    public static SchemaRegistry current()
    {
        return current;
    }

    private static String key(String s)
    {
        return s == null ? DEFAULT_DOMAIN : s;
    }

    /** Registers a schema node for its target namespace in a domain, replacing an earlier registration of it. */
    public static synchronized void register(NSName name, Schema schema, String domain)
    {
        // Unregistering first keeps a name under at most one domain and namespace, so a schema
        // node registered again with another target namespace or domain is not listed twice.
        unregister(name);
        Map byNs = (Map) current.domains.get(key(domain));
        if (byNs == null) {
            byNs = new LinkedHashMap();
            current.domains.put(key(domain), byNs);
        }
        // A null target namespace is filed under the default key, the same key resolve looks it up
        // with.
        String tns = key(schema.getTargetNamespace());
        List names = (List) byNs.get(tns);
        if (names == null) {
            names = new ArrayList();
            byNs.put(tns, names);
        }
        // Names are kept in registration order, and resolveType tries them in that order, so the
        // first schema declaring a type name wins.
        names.add(name);
        current.schemas.put(name, schema);
    }

    /**
     * Registers a schema node as the namespace takes it in: the schema compiled for it if there
     * is one, else one compiled again from the sources the node keeps.
     */
    public static void register(NSSchema node)
    {
        // A node with no name cannot be keyed, so it is left out.
        if (node.getNSName() == null) {
            return;
        }
        // A schema already registered under this name is reused rather than compiled again.
        Schema s = getSchema(node.getNSName());
        if (s == null) {
            s = XSDCompiler.schemaOf(node);
        }
        register(node.getNSName(), s, XSDCompiler.domainOf(node));
    }

    public static synchronized void unregister(NSName name)
    {
        current.schemas.remove(name);
        // Every domain is scanned because the domain a name was registered in is not kept.
        for (Iterator d = current.domains.values().iterator(); d.hasNext();) {
            Map byNs = (Map) d.next();
            for (Iterator n = byNs.values().iterator(); n.hasNext();) {
                List names = (List) n.next();
                names.remove(name);
                // Emptied lists and namespace maps are removed, so resolve returns null and
                // getDomainIData lists no empty entries.
                if (names.isEmpty()) {
                    n.remove();
                }
            }
            if (byNs.isEmpty()) {
                d.remove();
            }
        }
    }

    /** The schema registered under a node name, null when there is none. */
    public static synchronized Schema getSchema(NSName name)
    {
        return (Schema) current.schemas.get(name);
    }

    /** The schema nodes registered for a target namespace in a domain, null when there are none. */
    public static synchronized NSName[] resolve(String targetNamespace, String domain)
    {
        Map byNs = (Map) current.domains.get(key(domain));
        List names = byNs == null ? null : (List) byNs.get(key(targetNamespace));
        if (names == null || names.isEmpty()) {
            return null;
        }
        // The caller gets its own array, which it can walk without holding the lock.
        return (NSName[]) names.toArray(new NSName[names.size()]);
    }

    /** The simple type a name denotes: a built-in type, or one a registered schema declares. */
    public static SimpleType resolveType(QName name, String domain)
    {
        if (name == null) {
            return null;
        }
        // Names in the XSD namespace are always built-ins, looked up in any domain without the
        // registry, so a registered schema for that namespace is never consulted here.
        if (Datatype.XSD_NS.equals(name.getNamespace())) {
            return Datatype.getBuiltIn(name.getNCName());
        }
        // resolve hands back its own array, so the loop runs outside the lock; a schema
        // unregistered meanwhile gives null from getSchema, which is skipped below.
        NSName[] nodes = resolve(name.getNamespace(), domain);
        for (int i = 0; nodes != null && i < nodes.length; i++) {
            Schema s = getSchema(nodes[i]);
            SimpleType t = s == null ? null : s.getSimpleType(name.getNCName());
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /** The default domain: target namespace -> names of the schemas registered for it. */
    public static synchronized IData getIData()
    {
        // With no schemas in the default domain, the result is an empty IData, not null.
        return toIData((Map) current.domains.get(DEFAULT_DOMAIN));
    }

    /** Every domain: domain -> (target namespace -> schema names). */
    public static synchronized IData getDomainIData()
    {
        IData d = IDataFactory.create();
        IDataCursor c = d.getCursor();
        for (Iterator i = current.domains.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            c.insertAfter((String) e.getKey(), toIData((Map) e.getValue()));
        }
        c.destroy();
        return d;
    }

    private static IData toIData(Map byNs)
    {
        IData d = IDataFactory.create();
        if (byNs == null) {
            return d;
        }
        IDataCursor c = d.getCursor();
        for (Iterator i = byNs.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            List names = (List) e.getValue();
            String[] s = new String[names.size()];
            for (int k = 0; k < s.length; k++) {
                s[k] = names.get(k).toString();
            }
            c.insertAfter((String) e.getKey(), s);
        }
        c.destroy();
        return d;
    }

    public synchronized String toString()
    {
        StringBuffer sb = new StringBuffer();
        for (Iterator d = domains.entrySet().iterator(); d.hasNext();) {
            Map.Entry de = (Map.Entry) d.next();
            sb.append("domain \"").append(de.getKey()).append("\"\n");
            for (Iterator n = ((Map) de.getValue()).entrySet().iterator(); n.hasNext();) {
                Map.Entry ne = (Map.Entry) n.next();
                sb.append("  ").append(ne.getKey()).append(" -> ").append(ne.getValue()).append('\n');
            }
        }
        return sb.toString();
    }
}
