/*
 * Reads a set of XML Schema sources into one XmlSchemaCollection through Compilation, which
 * resolves imports and includes from those same sources. It groups them by target namespace and
 * turns each named top-level simple type into a Datatype owned by that namespace's CompiledSchema.
 * compileXSD makes one schema node per namespace and registers each compiled schema in
 * SchemaRegistry as it goes, then may register the nodes in the namespace, and on any error
 * unregisters every schema it registered. schemaOf later rebuilds a CompiledSchema from the
 * sources and domain that makeNode stored in a node's values.
 */
package com.wm.lang.schema.xsd;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.datatypev2.DatatypeRef;
import com.wm.lang.schema.datatypev2.InterDatatype;
import com.wm.util.Values;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.ws.commons.schema.ValidationEventHandler;
import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaCollection;
import org.apache.ws.commons.schema.XmlSchemaFacet;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeList;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleTypeUnion;
import org.apache.ws.commons.schema.XmlSchemaType;
import org.apache.ws.commons.schema.resolver.URIResolver;
import org.xml.sax.InputSource;

/**
 * Compiles XML Schema documents into schema nodes: one per target namespace among the sources,
 * the first named as asked and the others after it (name_1, name_2 ...). Each keeps the sources
 * (so documents can be validated against them) and declares the named simple types, which are
 * registered for its target namespace in the schema domain.
 *
 * The result holds isSuccessful, schemaArray (the nodes made) and, on failure, errors.
 */
public class XSDCompiler
{
    /**
     * Keys under which makeNode stores the sources and domain in a node's values, and under which
     * schemaOf and domainOf read them back.
     */
    static final String KEY_SOURCES = "xsdSources";
    static final String KEY_DOMAIN = "schemaDomain";

    public static Values compileXSD(Namespace ns, NSPackage pkg, NSName schemaName, XSDSource[] sources,
                                    boolean replace, boolean verbose, boolean register, Locale locale,
                                    String schemaDomain, boolean unused, Object options)
    {
        Values results = new Values();
        List errors = new ArrayList();
        // Everything is read in the constructor. Any failure there goes into errors, and then no
        // nodes are made.
        Compilation c = new Compilation(sources, schemaDomain, errors);
        List nodes = new ArrayList();
        if (errors.isEmpty()) {
            int n = 0;
            for (Iterator i = c.namespaces().iterator(); i.hasNext(); n++) {
                String tns = (String) i.next();
                // Namespaces come in the order first seen among the sources. The first takes
                // schemaName, and later ones take "_" plus their index, so a name x is followed by
                // x_1, x_2.
                NSName name = n == 0 ? schemaName : NSName.create(schemaName.getFullName() + "_" + n);
                // A clash ends the loop. Nodes already made stay in the nodes list and are
                // unregistered below because errors is no longer empty.
                if (ns != null && ns.nodeExists(name) && !replace) {
                    errors.add("node " + name + " already exists");
                    break;
                }
                NSSchema node = c.makeNode(ns, name, tns);
                if (pkg != null) {
                    node.setPackage(pkg);
                }
                // Registered right away, under this node's name and the given domain, so the
                // failure branch at the end has to undo it.
                SchemaRegistry.register(name, c.schemaFor(tns), schemaDomain);
                if (verbose) {
                    System.out.println("schema " + name + " for namespace " + tns + " with types "
                                       + java.util.Arrays.asList(c.schemaFor(tns).getSimpleTypeNames()));
                }
                nodes.add(node);
            }
        }
        // Nodes are registered only once all of them were made without error; an NSException ends
        // the loop at the failing node.
        if (errors.isEmpty() && register && ns != null) {
            try {
                for (int i = 0; i < nodes.size(); i++) {
                    ns.registerSchema((NSSchema) nodes.get(i));
                }
            } catch (NSException e) {
                errors.add(e.getMessage());
            }
        }
        results.put("isSuccessful", errors.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
        if (errors.isEmpty()) {
            results.put("schemaArray", nodes.toArray(new NSSchema[nodes.size()]));
        } else {
            // Every node made is unregistered from SchemaRegistry, not only the one that failed.
            for (int i = 0; i < nodes.size(); i++) {
                SchemaRegistry.unregister(((NSSchema) nodes.get(i)).getNSName());
            }
            results.put("errors", errors.toArray(new String[errors.size()]));
        }
        return results;
    }

    /** The schema a schema node declares, compiled again from the sources it keeps. */
    public static CompiledSchema schemaOf(NSSchema node)
    {
        Values v = node.getValues();
        Object kept = v.get(KEY_SOURCES);
        // When the kept value is not an IData array, the result is a schema for the node's
        // namespace with no sources and no types.
        if (!(kept instanceof IData[])) {
            return new CompiledSchema(node.getTargetNamespace(), new XSDSource[0]);
        }
        IData[] d = (IData[]) kept;
        XSDSource[] sources = new XSDSource[d.length];
        for (int i = 0; i < d.length; i++) {
            sources[i] = XSDSource.from(d[i]);
        }
        List errors = new ArrayList();
        Compilation c = new Compilation(sources, v.getString(KEY_DOMAIN), errors);
        // If recompiling fails, or the namespace is not among the sources, the result keeps the
        // sources but has no simple types.
        CompiledSchema s = errors.isEmpty() ? c.schemaFor(node.getTargetNamespace()) : null;
        return s != null ? s : new CompiledSchema(node.getTargetNamespace(), sources);
    }

    /** The domain a schema node was registered in. */
    public static String domainOf(NSSchema node)
    {
        // Null when the node was made without a domain, since makeNode stores a domain only when
        // there is one.
        return node.getValues().getString(KEY_DOMAIN);
    }

    /** XML Schema documents read together, with their simple types made into datatypes. */
    public static final class Compilation
    {
        final XSDSource[] sources;
        final String domain;
        public final XmlSchemaCollection collection = new XmlSchemaCollection();
        /**
         * Namespace key ("" for none) to its CompiledSchema, in the order first seen among the
         * sources. Each value is null until the constructor fills it.
         */
        final Map schemas = new LinkedHashMap();
        /**
         * Memo from XmlSchemaSimpleType to Datatype, so a type reached from several places is
         * built only once.
         */
        final Map datatypes = new HashMap();

        public Compilation(XSDSource[] sources, final String domain, List errors)
        {
            this.sources = sources;
            this.domain = domain;
            final Map bySystemId = new HashMap();
            for (int i = 0; i < sources.length; i++) {
                // A later source with the same system id replaces an earlier one.
                bySystemId.put(sources[i].getSystemId(), sources[i]);
            }
            collection.setSchemaResolver(new URIResolver() {
                public InputSource resolveEntity(String tns, String location, String base) {
                    // The location is resolved against the base and looked up by system id.
                    // Failing that, the first source whose target namespace is the requested one
                    // is used, and failing both, empty text with the given location as its system
                    // id.
                    XSDSource s = (XSDSource) bySystemId.get(XSDSourceBuilder.resolve(base == null ? "" : base,
                                                                                       location == null ? "" : location));
                    if (s == null) {
                        for (int i = 0; i < Compilation.this.sources.length && s == null; i++) {
                            if (tns != null && tns.equals(Compilation.this.sources[i].getTargetNamespace())) {
                                s = Compilation.this.sources[i];
                            }
                        }
                    }
                    InputSource in = new InputSource(new StringReader(s == null ? "" : s.getSource()));
                    in.setSystemId(s == null ? location : s.getSystemId());
                    return in;
                }
            });
            try {
                for (int i = 0; i < sources.length; i++) {
                    // a source imported by one read before is in the collection already
                    XmlSchema[] known = collection.getXmlSchema(sources[i].getSystemId());
                    // A source already pulled in by an import or include of an earlier source is
                    // not read a second time.
                    if (known == null || known.length == 0) {
                        InputSource in = new InputSource(new StringReader(sources[i].getSource()));
                        in.setSystemId(sources[i].getSystemId());
                        collection.read(in, new ValidationEventHandler());
                    }
                    String tns = key(sources[i].getTargetNamespace());
                    if (!schemas.containsKey(tns)) {
                        // A null placeholder keeps the namespace's first-seen position until every
                        // source is read.
                        schemas.put(tns, null);
                    }
                }
                XmlSchema[] all = collection.getXmlSchemas();
                for (Iterator n = schemas.keySet().iterator(); n.hasNext();) {
                    String tns = (String) n.next();
                    // the sources of the namespace come first, the others follow for imports
                    XSDSource[] ordered = orderFor(tns);
                    // The "" key maps back to a null target namespace.
                    CompiledSchema cs = new CompiledSchema(tns.length() == 0 ? null : tns, ordered);
                    schemas.put(tns, cs);
                }
                for (int i = 0; i < all.length; i++) {
                    String tns = key(all[i].getTargetNamespace());
                    CompiledSchema cs = (CompiledSchema) schemas.get(tns);
                    // Schemas in the collection whose namespace no source declares as its target
                    // are passed over.
                    if (cs == null) {
                        continue;
                    }
                    // Only global named types are listed here, and of those only the simple types
                    // are turned into datatypes.
                    for (Iterator t = all[i].getSchemaTypes().getValues(); t.hasNext();) {
                        Object o = t.next();
                        if (o instanceof XmlSchemaSimpleType) {
                            XmlSchemaSimpleType st = (XmlSchemaSimpleType) o;
                            Datatype d = datatype(st);
                            d.setOwner(cs);
                            cs.addSimpleType(st.getName(), d);
                        }
                    }
                }
            } catch (RuntimeException e) {
                errors.add(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }

        /**
         * Sources of the namespace come first and the rest follow in their given order. A(ns1),
         * B(ns2), C(ns1) ordered for ns1 gives A, C, B.
         */
        private XSDSource[] orderFor(String tns)
        {
            List first = new ArrayList();
            List rest = new ArrayList();
            for (int i = 0; i < sources.length; i++) {
                (tns.equals(key(sources[i].getTargetNamespace())) ? first : rest).add(sources[i]);
            }
            first.addAll(rest);
            return (XSDSource[]) first.toArray(new XSDSource[first.size()]);
        }

        static String key(String tns)
        {
            // Null and "" map to the same key.
            return tns == null ? "" : tns;
        }

        java.util.Set namespaces()
        {
            return schemas.keySet();
        }

        CompiledSchema schemaFor(String tns)
        {
            return (CompiledSchema) schemas.get(key(tns));
        }

        NSSchema makeNode(Namespace ns, NSName name, String tns)
        {
            CompiledSchema cs = schemaFor(tns);
            XSDSource[] s = cs.getSources();
            Values v = new Values();
            // targetNamespace is stored only for a non-empty namespace and the domain only when
            // non-null, so readers must allow for either being absent.
            if (tns.length() > 0) {
                v.put("targetNamespace", tns);
            }
            // Only the type names are stored; schemaOf rebuilds the types themselves from the kept
            // sources.
            v.put("simpleTypes", cs.getSimpleTypeNames());
            v.put(KEY_SOURCES, s);
            if (domain != null) {
                v.put(KEY_DOMAIN, domain);
            }
            NSSchema node = NSSchema.create(ns, v);
            node.setNSName(name);
            return node;
        }

        /** The simple type a name denotes: built in, or declared by one of the sources. */
        public SimpleType simpleType(QName name)
        {
            // No name yields anySimpleType, and so does an XSD-namespace name with no built-in of
            // that local name.
            if (name == null) {
                return Datatype.getBuiltIn("anySimpleType");
            }
            if (Datatype.XSD_NS.equals(name.getNamespaceURI())) {
                Datatype d = Datatype.getBuiltIn(name.getLocalPart());
                return d != null ? d : Datatype.getBuiltIn("anySimpleType");
            }
            XmlSchemaType t = collection.getTypeByQName(name);
            if (t instanceof XmlSchemaSimpleType) {
                return datatype((XmlSchemaSimpleType) t);
            }
            // a type of a schema registered before
            return new DatatypeRef(com.wm.util.QName.create(name.getNamespaceURI(), name.getLocalPart()), domain);
        }

        public Datatype datatype(XmlSchemaSimpleType st)
        {
            Datatype done = (Datatype) datatypes.get(st);
            if (done != null) {
                return done;
            }
            String name = st.getName();
            // An anonymous type has no QName, so its namespace is null as well as its name.
            String tns = st.getQName() == null ? null : st.getQName().getNamespaceURI();
            XmlSchemaSimpleTypeContent content = st.getContent();
            Datatype d;
            if (content instanceof XmlSchemaSimpleTypeList) {
                XmlSchemaSimpleTypeList l = (XmlSchemaSimpleTypeList) content;
                // An inline item type is preferred over a named one.
                SimpleType item = l.getItemType() != null ? datatype(l.getItemType()) : simpleType(l.getItemTypeName());
                d = Datatype.list(name, tns, asDatatype(item));
            } else if (content instanceof XmlSchemaSimpleTypeUnion) {
                XmlSchemaSimpleTypeUnion u = (XmlSchemaSimpleTypeUnion) content;
                List members = new ArrayList();
                QName[] named = u.getMemberTypesQNames();
                // Named member types are added before inline ones, each group in its own order.
                for (int i = 0; named != null && i < named.length; i++) {
                    members.add(asDatatype(simpleType(named[i])));
                }
                XmlSchemaObjectCollection inline = u.getBaseTypes();
                for (int i = 0; inline != null && i < inline.getCount(); i++) {
                    members.add(datatype((XmlSchemaSimpleType) inline.getItem(i)));
                }
                d = Datatype.union(name, tns, (Datatype[]) members.toArray(new Datatype[members.size()]));
            } else {
                // Any content that is neither a list nor a union is taken to be a restriction.
                XmlSchemaSimpleTypeRestriction r = (XmlSchemaSimpleTypeRestriction) content;
                SimpleType base = r.getBaseType() != null ? datatype(r.getBaseType()) : simpleType(r.getBaseTypeName());
                Constraint[] facets = facets(r.getFacets());
                // A base from a schema outside this collection gives an InterDatatype that finds
                // its base later; it is marked anonymous when the type has no name.
                if (base instanceof DatatypeRef) {
                    d = new InterDatatype(name, tns, (DatatypeRef) base, facets, name == null);
                } else {
                    d = Datatype.restrict(name, tns, (Datatype) base, facets);
                }
            }
            datatypes.put(st, d);
            return d;
        }

        private Datatype asDatatype(SimpleType t)
        {
            if (t instanceof Datatype) {
                return (Datatype) t;
            }
            // Anything other than a Datatype is taken to be a DatatypeRef and wrapped as an
            // anonymous InterDatatype with no facets.
            return new InterDatatype(null, null, (DatatypeRef) t, null, true);
        }

        static Constraint[] facets(XmlSchemaObjectCollection facets)
        {
            // values of repeated facets (enumeration, pattern) go together into one constraint
            Map byKind = new LinkedHashMap();
            Map fixed = new HashMap();
            for (int i = 0; facets != null && i < facets.getCount(); i++) {
                XmlSchemaFacet f = (XmlSchemaFacet) facets.getItem(i);
                String cls = f.getClass().getName();
                // The facet kind comes from the class name. XmlSchemaMaxLengthFacet loses
                // everything through ".XmlSchema" (10 characters) and the trailing "Facet" (5),
                // giving "MaxLength", then "maxLength" for facetType. A negative kind is skipped.
                String n = cls.substring(cls.lastIndexOf(".XmlSchema") + 10, cls.length() - 5);
                n = Character.toLowerCase(n.charAt(0)) + n.substring(1);
                int kind = Constraint.facetType(n);
                if (kind < 0) {
                    continue;
                }
                Integer k = Integer.valueOf(kind);
                List vals = (List) byKind.get(k);
                if (vals == null) {
                    vals = new ArrayList();
                    byKind.put(k, vals);
                }
                vals.add(String.valueOf(f.getValue()));
                // A kind counts as fixed if any one of its facets is fixed.
                if (f.isFixed()) {
                    fixed.put(k, Boolean.TRUE);
                }
            }
            List out = new ArrayList();
            for (Iterator i = byKind.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                List vals = (List) e.getValue();
                // One Constraint per kind, in the order first seen; three enumeration facets a, b
                // and c give one ENUMERATION constraint holding "a", "b" and "c".
                out.add(new Constraint(((Integer) e.getKey()).intValue(),
                                       (String[]) vals.toArray(new String[vals.size()]), fixed.containsKey(e.getKey())));
            }
            return (Constraint[]) out.toArray(new Constraint[out.size()]);
        }
    }
}
