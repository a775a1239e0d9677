/*
 * Builds document types from XML Schema sources in phases, and each phase after compilation runs
 * only while no error has been recorded: compile, convert the root element or elements (and
 * optionally every named complex type), check for name clashes, optionally compile and register
 * the schemas and xsi:type mappings, then register the records. Within the conversion,
 * elementField turns an element into a field, fillRecord fills a record from a complex type,
 * addParticle walks model groups, and addAttributes adds attribute fields. Records created through
 * newRecord collect in records, and records made for named complex types are also cached in
 * typeRecords by QName. The fields groupMin and groupMax carry the occurrence bounds of enclosing
 * groups down to element fields, and are saved and restored around each group and each record
 * fill.
 */
package com.wm.lang.schema.conv;

import com.wm.data.IData;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.SchemaDoctypeRegistry;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.schema.xsd.XSDCompiler;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.util.Name;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.ws.commons.schema.XmlSchema;
import org.apache.ws.commons.schema.XmlSchemaAny;
import org.apache.ws.commons.schema.XmlSchemaAttribute;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroup;
import org.apache.ws.commons.schema.XmlSchemaAttributeGroupRef;
import org.apache.ws.commons.schema.XmlSchemaChoice;
import org.apache.ws.commons.schema.XmlSchemaAll;
import org.apache.ws.commons.schema.XmlSchemaComplexContent;
import org.apache.ws.commons.schema.XmlSchemaComplexContentExtension;
import org.apache.ws.commons.schema.XmlSchemaComplexContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaComplexType;
import org.apache.ws.commons.schema.XmlSchemaElement;
import org.apache.ws.commons.schema.XmlSchemaGroup;
import org.apache.ws.commons.schema.XmlSchemaGroupBase;
import org.apache.ws.commons.schema.XmlSchemaGroupRef;
import org.apache.ws.commons.schema.XmlSchemaObject;
import org.apache.ws.commons.schema.XmlSchemaObjectCollection;
import org.apache.ws.commons.schema.XmlSchemaParticle;
import org.apache.ws.commons.schema.XmlSchemaSimpleContent;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentExtension;
import org.apache.ws.commons.schema.XmlSchemaSimpleContentRestriction;
import org.apache.ws.commons.schema.XmlSchemaSimpleType;
import org.apache.ws.commons.schema.XmlSchemaType;

/**
 * Makes a document type from XML Schema documents: its fields are the root element (or, for the
 * root "*", every global element of the first source's namespace), each element a field named
 * prefix:local in its namespace, its attributes fields named with the attribute prefix, its text
 * "*body". Named complex types become document types of their own, referred to, unless they are
 * to be inlined. With register, the schemas are compiled and registered as well, and the complex
 * types' document types registered for xsi:type.
 *
 * The result holds isSuccessful, NSRECORDS (the document types made), schemaArray (with
 * register) and, on failure, errors; converterWarnings lists what could not be kept.
 */
public class Converter
{
    private static final String XSD_NS = Datatype.XSD_NS;

    private final Namespace ns;
    private final String ifc;
    private final String attrPrefix;
    private final XSDCompiler.Compilation c;
    private final Values nsDecls;
    private final boolean separateTypes;
    private final boolean compliant;
    private final boolean lax;
    private final boolean preserve;
    private final boolean named;
    private final String schemaDomain;
    /**
     * One record per complex type QName. It is stored before being filled, so recursive references
     * to the type find it.
     */
    private final Map typeRecords = new HashMap();
    /**
     * Complex types whose fill is in progress. A named type met again while in here becomes a
     * reference rather than an inline copy, which ends the recursion.
     */
    private final HashSet building = new HashSet();
    private final List records = new ArrayList();
    private final List warnings = new ArrayList();
    /**
     * Namespace URI to generated prefix, so each unnamed namespace keeps one prefix for the whole
     * conversion.
     */
    private final Map generatedPrefixes = new HashMap();
    private int generated;
    /**
     * A value of 1 means no enclosing group changes the bounds. groupMin 0 makes the fields below
     * optional, and groupMax above 1 makes them lists.
     */
    private long groupMin = 1;
    private long groupMax = 1;

    private Converter(Namespace ns, String ifc, String attrPrefix, XSDCompiler.Compilation c, Values nsDecls,
                      boolean separateTypes, boolean compliant, boolean lax, boolean preserve, boolean named,
                      String schemaDomain)
    {
        this.ns = ns;
        this.ifc = ifc;
        // With no prefix given, attribute fields are named like "@id".
        this.attrPrefix = attrPrefix == null ? "@" : attrPrefix;
        this.c = c;
        this.nsDecls = nsDecls;
        this.separateTypes = separateTypes;
        this.compliant = compliant;
        this.lax = lax;
        this.preserve = preserve;
        this.named = named;
        this.schemaDomain = schemaDomain;
    }

    /**
     * @param replace replace nodes of the same names
     * @param separateTypes make document types of named complex types (else they are inlined)
     * @param nsDecls prefixes to name fields with (prefix -> namespace URI)
     * @param allErefs element references become document types of their own
     * @param register compile and register the schemas too
     * @param compliant records follow the content models: closed, with the models' orders
     * @param lax with compliant, records stay open
     * @param preserve keep the text between elements
     * @param genAllTypes make document types of every named complex type, used or not
     * @param named with preserve, text is kept under names after the element it follows
     * @param leading with preserve, text before each element is kept with it
     */
    public static Values convert(Namespace ns, NSPackage pkg, String ifc, String name, String attrPrefix,
                                 IData[] sources, QName root, boolean replace, Locale locale,
                                 boolean separateTypes, Values nsDecls, Object unusedOptions, boolean allErefs,
                                 String schemaDomain, boolean unusedFlag, boolean register, boolean compliant,
                                 boolean lax, boolean preserve, boolean genAllTypes, boolean unusedFlag2,
                                 boolean named, boolean leading, Object unusedContext)
    {
        Values results = new Values();
        List errors = new ArrayList();
        // Null sources give an empty array; conversion still runs if compilation reports no error,
        // with no first namespace.
        XSDSource[] src = new XSDSource[sources == null ? 0 : sources.length];
        for (int i = 0; i < src.length; i++) {
            src[i] = XSDSource.from(sources[i]);
        }
        // The compilation appends its problems to errors; any entry skips the conversion and every
        // later phase.
        XSDCompiler.Compilation comp = new XSDCompiler.Compilation(src, schemaDomain, errors);
        // Element references as document types imply separate types, and named or leading text
        // handling implies preserved text.
        Converter cv = new Converter(ns, ifc, attrPrefix, comp, nsDecls, separateTypes || allErefs, compliant,
                                     lax, preserve || named || leading, named, schemaDomain);
        NSRecord doc = null;
        if (errors.isEmpty()) {
            try {
                // The first source's target namespace decides which globals a "*" root takes and
                // the namespace of a root given without one.
                doc = cv.document(NSName.create(ifc, name), root, src.length == 0 ? null : src[0].getTargetNamespace(),
                                  leading);
                if (genAllTypes) {
                    cv.allTypes();
                }
            } catch (RuntimeException e) {
                // Exceptions from the conversion, such as a root or referenced element that cannot
                // be found, become error messages.
                errors.add(e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
        if (errors.isEmpty() && ns != null) {
            // The loop stops at the first clash, and because this runs before any schema or record
            // is registered, nothing has been registered when it fails.
            for (int i = 0; i < cv.records.size() && errors.isEmpty(); i++) {
                NSRecord r = (NSRecord) cv.records.get(i);
                if (ns.nodeExists(r.getNSName()) && !replace) {
                    errors.add("node " + r.getNSName() + " already exists");
                }
            }
        }
        if (errors.isEmpty() && register) {
            // The schema node is named after the document type with "_schema" appended, so "Order"
            // gives "Order_schema".
            Values s = XSDCompiler.compileXSD(ns, pkg, NSName.create(ifc, name + "_schema"), src, replace, false,
                                              true, locale, schemaDomain, false, null);
            if (!s.getBoolean("isSuccessful")) {
                String[] e = s.getStringArray("errors");
                for (int i = 0; e != null && i < e.length; i++) {
                    errors.add(e[i]);
                }
            } else {
                results.put("schemaArray", (NSSchema[]) s.get("schemaArray"));
                // Each complex type record is registered under its type's namespace and local
                // name, so xsi:type values can be matched to the record.
                for (Iterator i = cv.typeRecords.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    javax.xml.namespace.QName q = (javax.xml.namespace.QName) e.getKey();
                    SchemaDoctypeRegistry.register(QName.create(q.getNamespaceURI(), q.getLocalPart()),
                                                   ((NSRecord) e.getValue()).getNSName(), schemaDomain);
                }
            }
        }
        // An NSException ends the loop and fails the result; records registered before it are not
        // removed here.
        if (errors.isEmpty() && ns != null) {
            try {
                for (int i = 0; i < cv.records.size(); i++) {
                    NSRecord r = (NSRecord) cv.records.get(i);
                    if (pkg != null) {
                        r.setPackage(pkg);
                    }
                    ns.registerRecord(r);
                }
            } catch (NSException e) {
                errors.add(e.getMessage());
            }
        }
        results.put("isSuccessful", errors.isEmpty() ? Boolean.TRUE : Boolean.FALSE);
        if (errors.isEmpty()) {
            // Records appear in creation order, so the root document type comes first and type
            // records follow as they were reached.
            results.put("NSRECORDS", cv.records.toArray(new NSRecord[cv.records.size()]));
            if (!cv.warnings.isEmpty()) {
                results.put("converterWarnings", cv.warnings.toArray(new String[cv.warnings.size()]));
            }
        } else {
            results.put("errors", errors.toArray(new String[errors.size()]));
        }
        return results;
    }

    private NSRecord newRecord(NSName name)
    {
        // Every record made here is collected for registration; inline records built in
        // elementField are fields and are not collected.
        NSRecord r = new NSRecord(ns, null, 0);
        r.setNSName(name);
        r.setSchemaDomain(schemaDomain);
        r.setPreserveText(preserve);
        r.setEnhanced(named);
        records.add(r);
        return r;
    }

    private NSRecord document(NSName name, QName root, String firstNs, boolean leading)
    {
        NSRecord doc = newRecord(name);
        List roots = new ArrayList();
        // A missing root, a missing local name, or "*" take every global element of each schema
        // whose target namespace equals the first source's, with empty and null treated as the
        // same.
        if (root == null || root.getLocalName() == null || "*".equals(root.getLocalName().toString())) {
            XmlSchema[] all = c.collection.getXmlSchemas();
            for (int i = 0; i < all.length; i++) {
                if (!eq(all[i].getTargetNamespace(), firstNs)) {
                    continue;
                }
                for (Iterator e = all[i].getElements().getValues(); e.hasNext();) {
                    roots.add(e.next());
                }
            }
        } else {
            // A root without a namespace is looked up in the first source's namespace, or in no
            // namespace ("") when there is none.
            String uri = root.getNamespace() != null ? root.getNamespace() : firstNs;
            XmlSchemaElement e = c.collection.getElementByQName(new javax.xml.namespace.QName(uri == null ? "" : uri,
                                                                   root.getLocalName().toString()));
            if (e == null) {
                throw new IllegalArgumentException("No global element " + root + " in the schema");
            }
            roots.add(e);
        }
        for (int i = 0; i < roots.size(); i++) {
            NSField f = elementField((XmlSchemaElement) roots.get(i), 1, 1);
            // With several roots, each is optional, so an instance holding any one of them
            // conforms.
            f.setOptional(roots.size() > 1);
            doc.addField(f);
        }
        // An optional "*body" on the document record keeps the text before the root element.
        if (leading && preserve) {
            NSField body = new NSField(ns, "*body", NSField.FIELD_STRING, 0);
            body.setOptional(true);
            doc.addField(body);
        }
        return doc;
    }

    private void allTypes()
    {
        XmlSchema[] all = c.collection.getXmlSchemas();
        for (int i = 0; i < all.length; i++) {
            // Types of the XML Schema namespace itself are skipped. typeRecord caches, so types
            // already converted are not built again.
            if (XSD_NS.equals(all[i].getTargetNamespace())) {
                continue;
            }
            for (Iterator t = all[i].getSchemaTypes().getValues(); t.hasNext();) {
                Object o = t.next();
                if (o instanceof XmlSchemaComplexType) {
                    typeRecord((XmlSchemaComplexType) o);
                }
            }
        }
    }

    private static boolean eq(String a, String b)
    {
        // Null and "" are made equal here, so eq("", null) is true.
        String x = a == null || a.length() == 0 ? null : a;
        String y = b == null || b.length() == 0 ? null : b;
        return x == null ? y == null : x.equals(y);
    }

    /** prefix:local for a name in a namespace, with the prefix given, or the schema's, or a new one. */
    private String fieldName(javax.xml.namespace.QName q)
    {
        String uri = q.getNamespaceURI();
        // A name without a namespace keeps only its local part.
        if (uri == null || uri.length() == 0) {
            return q.getLocalPart();
        }
        String prefix = null;
        // Prefix sources are tried in order: the given bindings, the schemas' own non-empty
        // prefixes, then prefixes generated earlier. Where several bindings share the URI, the
        // enumeration order decides.
        if (nsDecls != null) {
            for (java.util.Enumeration k = nsDecls.keys(); k.hasMoreElements() && prefix == null;) {
                String p = (String) k.nextElement();
                if (uri.equals(String.valueOf(nsDecls.get(p)))) {
                    prefix = p;
                }
            }
        }
        XmlSchema[] all = c.collection.getXmlSchemas();
        for (int i = 0; i < all.length && prefix == null; i++) {
            if (all[i].getNamespaceContext() != null) {
                String p = all[i].getNamespaceContext().getPrefix(uri);
                if (p != null && p.length() > 0) {
                    prefix = p;
                }
            }
        }
        if (prefix == null) {
            prefix = (String) generatedPrefixes.get(uri);
        }
        // The first unknown namespace gets "ns1", the next "ns2", and so on. The new binding is
        // also written into nsDecls, so the caller sees it.
        if (prefix == null) {
            prefix = "ns" + (++generated);
            generatedPrefixes.put(uri, prefix);
            if (nsDecls != null) {
                nsDecls.put(prefix, uri);
            }
        }
        return prefix + ":" + q.getLocalPart();
    }

    private NSField elementField(XmlSchemaElement el, long min, long max)
    {
        XmlSchemaElement decl = el;
        // A reference takes its name, type, and nillability from the global declaration, and its
        // occurrence from the referencing particle.
        if (el.getRefName() != null) {
            decl = c.collection.getElementByQName(el.getRefName());
            if (decl == null) {
                throw new IllegalArgumentException("No element " + el.getRefName());
            }
        }
        javax.xml.namespace.QName q = decl.getQName() != null ? decl.getQName()
            : new javax.xml.namespace.QName(decl.getName());
        String fname = fieldName(q);
        // Any upper bound above 1, including a bound widened by an enclosing group, makes a
        // one-dimensional list.
        int dims = max > 1 ? 1 : 0;
        XmlSchemaType type = decl.getSchemaType();
        javax.xml.namespace.QName typeName = decl.getSchemaTypeName();
        if (type == null && typeName != null) {
            type = c.collection.getTypeByQName(typeName);
        }
        NSField f;
        if (type instanceof XmlSchemaComplexType) {
            XmlSchemaComplexType ct = (XmlSchemaComplexType) type;
            // A named type becomes a reference when separate types are wanted or when the type is
            // already being filled. Anonymous types are always inlined.
            if (ct.getName() != null && (separateTypes || building.contains(ct))) {
                NSRecord target = typeRecord(ct);
                f = new NSRecordRef(ns, fname, target, dims);
            } else {
                NSRecord r = new NSRecord(ns, fname, dims);
                fillRecord(r, ct);
                f = r;
            }
        } else {
            // Simple types, unresolved types, and elements without a type all become string
            // fields.
            f = new NSField(ns, fname, NSField.FIELD_STRING, dims);
            setSimpleType(f, type, typeName);
        }
        if (q.getNamespaceURI() != null && q.getNamespaceURI().length() > 0) {
            f.setXmlNamespace(Name.create(q.getNamespaceURI()));
        }
        // Optional when the bounds passed in allow zero or when the element itself has minOccurs
        // 0.
        f.setOptional(min == 0 || el.getMinOccurs() == 0);
        f.setNillable(decl.isNillable());
        return f;
    }

    private void setSimpleType(NSField f, Object type, javax.xml.namespace.QName typeName)
    {
        // A named type other than xsd:anyType or xsd:anySimpleType sets both the schema type name
        // and the compiled type. An anonymous simple type sets the datatype only. Otherwise no
        // content type is set, and text is not checked.
        if (typeName != null && !(XSD_NS.equals(typeName.getNamespaceURI())
                                  && ("anyType".equals(typeName.getLocalPart()) || "anySimpleType".equals(typeName.getLocalPart())))) {
            f.setSchemaTypeName(QName.create(typeName.getNamespaceURI(), typeName.getLocalPart()));
            f.setContentType(c.simpleType(typeName));
        } else if (type instanceof XmlSchemaSimpleType) {
            f.setContentType(c.datatype((XmlSchemaSimpleType) type));
        }
    }

    /** The document type made for a named complex type. */
    private NSRecord typeRecord(XmlSchemaComplexType ct)
    {
        javax.xml.namespace.QName q = ct.getQName();
        NSRecord r = (NSRecord) typeRecords.get(q);
        if (r == null) {
            // For {urn:a:b}T the record is named "docTypeRef_urn_a_b_T".
            r = newRecord(NSName.create(ifc, "docTypeRef_" + typeRecordName(q)));
            // The record is cached before it is filled, so a self-reference inside the type
            // resolves to this same record.
            typeRecords.put(q, r);
            fillRecord(r, ct);
        }
        return r;
    }

    private static String typeRecordName(javax.xml.namespace.QName q)
    {
        // Each character that is not a letter or digit becomes "_", and the namespace is left out
        // when it is empty.
        String ns = q.getNamespaceURI() == null ? "" : q.getNamespaceURI().replaceAll("[^A-Za-z0-9]", "_");
        return (ns.length() > 0 ? ns + "_" : "") + q.getLocalPart();
    }

    private void fillRecord(NSRecord r, XmlSchemaComplexType ct)
    {
        building.add(ct);
        long savedMin = groupMin;
        long savedMax = groupMax;
        // Reset so that the bounds of the group around the element using this type do not make the
        // type's own fields optional or lists.
        groupMin = 1;
        groupMax = 1;
        try {
            boolean open = false;
            // Simple content becomes a "*body" field typed by the base, plus attribute fields.
            if (ct.getContentModel() instanceof XmlSchemaSimpleContent) {
                Object content = ((XmlSchemaSimpleContent) ct.getContentModel()).getContent();
                NSField body = new NSField(ns, "*body", NSField.FIELD_STRING, 0);
                if (content instanceof XmlSchemaSimpleContentExtension) {
                    XmlSchemaSimpleContentExtension x = (XmlSchemaSimpleContentExtension) content;
                    setSimpleType(body, null, x.getBaseTypeName());
                    addAttributes(r, x.getAttributes());
                } else if (content instanceof XmlSchemaSimpleContentRestriction) {
                    XmlSchemaSimpleContentRestriction x = (XmlSchemaSimpleContentRestriction) content;
                    // An inline base type is used directly, and its name is used only when no
                    // inline type is present.
                    setSimpleType(body, x.getBaseType(), x.getBaseType() == null ? x.getBaseTypeName() : null);
                    addAttributes(r, x.getAttributes());
                }
                r.addField(body);
            } else if (ct.getContentModel() instanceof XmlSchemaComplexContent) {
                Object content = ((XmlSchemaComplexContent) ct.getContentModel()).getContent();
                if (content instanceof XmlSchemaComplexContentExtension) {
                    XmlSchemaComplexContentExtension x = (XmlSchemaComplexContentExtension) content;
                    XmlSchemaType base = c.collection.getTypeByQName(x.getBaseTypeName());
                    if (base instanceof XmlSchemaComplexType) {
                        // The base type's fields are added to the same record first, so inherited
                        // fields come before the extension's own.
                        fillRecord(r, (XmlSchemaComplexType) base);
                    }
                    open |= addParticle(r, x.getParticle(), true);
                    addAttributes(r, x.getAttributes());
                } else if (content instanceof XmlSchemaComplexContentRestriction) {
                    XmlSchemaComplexContentRestriction x = (XmlSchemaComplexContentRestriction) content;
                    // A restriction lists its own particle in full, so the base is not copied.
                    open |= addParticle(r, x.getParticle(), true);
                    addAttributes(r, x.getAttributes());
                }
            } else {
                addAttributes(r, ct.getAttributes());
                open |= addParticle(r, ct.getParticle(), true);
            }
            // Mixed content gets an optional "*body" unless simple content already added one.
            if (ct.isMixed() && r.getFieldByName("*body") == null) {
                NSField body = new NSField(ns, "*body", NSField.FIELD_STRING, 0);
            body.setOptional(true);
            r.addField(body);
            }
            open |= ct.getAnyAttribute() != null;
            // The record is closed only in compliant, non-lax mode and only when this type allows
            // no element or attribute wildcard.
            r.setClosed(compliant && !lax && !open);
        } finally {
            // Restored in finally, so a failed fill does not leave the type marked as in progress
            // or leave the reset bounds in place.
            building.remove(ct);
            groupMin = savedMin;
            groupMax = savedMax;
        }
    }

    /** Adds the fields of a particle's elements; true when it takes any element (a wildcard). */
    private boolean addParticle(NSRecord r, XmlSchemaParticle p, boolean top)
    {
        if (p == null) {
            return false;
        }
        if (p instanceof XmlSchemaGroupRef) {
            XmlSchemaGroupRef g = (XmlSchemaGroupRef) p;
            XmlSchemaGroupBase gp = g.getParticle();
            // A group reference without a resolved particle is looked up by name in each schema,
            // and the first match is used. An unresolved group adds nothing.
            if (gp == null) {
                XmlSchema[] all = c.collection.getXmlSchemas();
                for (int i = 0; i < all.length && gp == null; i++) {
                    Object o = all[i].getGroups().getItem(g.getRefName());
                    if (o instanceof XmlSchemaGroup) {
                        gp = ((XmlSchemaGroup) o).getParticle();
                    }
                }
            }
            return addParticle(r, gp, top);
        }
        if (p instanceof XmlSchemaAny) {
            // A wildcard adds no field; returning true marks the record open.
            warnings.add("wildcard in " + r.getName() + " is not kept as a field");
            return true;
        }
        if (p instanceof XmlSchemaElement) {
            XmlSchemaElement e = (XmlSchemaElement) p;
            // An enclosing optional group or choice forces min 0, and an enclosing repeating group
            // overrides the element's own maxOccurs.
            NSField f = elementField(e, groupMin == 0 ? 0 : e.getMinOccurs(),
                                     groupMax > 1 ? groupMax : e.getMaxOccurs());
            // The first field of a name wins, so an element repeated across choice branches or a
            // base and its extension yields one field.
            if (r.getFieldByName(f.getName()) == null) {
                r.addField(f);
            }
            return false;
        }
        XmlSchemaGroupBase g = (XmlSchemaGroupBase) p;
        // Only the outermost group sets the record's model type, and only in compliant mode.
        if (top && compliant) {
            r.setModelType(g instanceof XmlSchemaChoice ? NSRecord.MODEL_CHOICE
                           : g instanceof XmlSchemaAll ? NSRecord.MODEL_ALL : NSRecord.MODEL_SEQUENCE);
        }
        XmlSchemaObjectCollection items = items(g);
        boolean open = false;
        long savedMin = groupMin;
        long savedMax = groupMax;
        // Every member of a choice is optional, because an instance holds only one branch.
        if (g.getMinOccurs() == 0 || g instanceof XmlSchemaChoice) {
            groupMin = 0;
        }
        if (g.getMaxOccurs() > 1) {
            // Any value above 1 suffices: a repeating sequence containing an element with
            // maxOccurs 1 passes 2 down, and that element becomes a list.
            groupMax = 2;
        }
        for (int i = 0; items != null && i < items.getCount(); i++) {
            XmlSchemaObject o = items.getItem(i);
            if (o instanceof XmlSchemaParticle) {
                open |= addParticle(r, (XmlSchemaParticle) o, false);
            }
        }
        groupMin = savedMin;
        groupMax = savedMax;
        return open;
    }

    private static XmlSchemaObjectCollection items(XmlSchemaGroupBase g)
    {
        if (g instanceof org.apache.ws.commons.schema.XmlSchemaSequence) {
            return ((org.apache.ws.commons.schema.XmlSchemaSequence) g).getItems();
        }
        if (g instanceof XmlSchemaChoice) {
            return ((XmlSchemaChoice) g).getItems();
        }
        // Any group that is not a sequence or a choice is treated as an all group.
        return ((XmlSchemaAll) g).getItems();
    }

    private void addAttributes(NSRecord r, XmlSchemaObjectCollection attrs)
    {
        for (int i = 0; attrs != null && i < attrs.getCount(); i++) {
            Object o = attrs.getItem(i);
            if (o instanceof XmlSchemaAttributeGroupRef) {
                javax.xml.namespace.QName ref = ((XmlSchemaAttributeGroupRef) o).getRefName();
                XmlSchema[] all = c.collection.getXmlSchemas();
                // The group's attributes come from the first schema that declares it.
                for (int k = 0; k < all.length; k++) {
                    Object g = all[k].getAttributeGroups().getItem(ref);
                    if (g instanceof XmlSchemaAttributeGroup) {
                        addAttributes(r, ((XmlSchemaAttributeGroup) g).getAttributes());
                        break;
                    }
                }
                continue;
            }
            if (!(o instanceof XmlSchemaAttribute)) {
                continue;
            }
            XmlSchemaAttribute a = (XmlSchemaAttribute) o;
            XmlSchemaAttribute decl = a;
            if (a.getRefName() != null) {
                XmlSchema[] all = c.collection.getXmlSchemas();
                for (int k = 0; k < all.length; k++) {
                    Object g = all[k].getAttributes().getItem(a.getRefName());
                    if (g instanceof XmlSchemaAttribute) {
                        decl = (XmlSchemaAttribute) g;
                        break;
                    }
                }
            }
            javax.xml.namespace.QName q = decl.getQName() != null ? decl.getQName()
                : new javax.xml.namespace.QName(a.getRefName() != null ? a.getRefName().getLocalPart() : decl.getName());
            // A local attribute whose form is not "qualified" loses its namespace. Referenced
            // global attributes keep theirs.
            if (a.getRefName() == null && decl.getForm() != null && !"qualified".equals(decl.getForm().getValue())) {
                q = new javax.xml.namespace.QName(q.getLocalPart());
            }
            // Field names are the attribute prefix followed by the field name, such as "@id" or
            // "@ns1:lang".
            NSField f = new NSField(ns, attrPrefix + fieldName(q), NSField.FIELD_STRING, 0);
            setSimpleType(f, decl.getSchemaType(), decl.getSchemaTypeName());
            if (q.getNamespaceURI() != null && q.getNamespaceURI().length() > 0) {
                f.setXmlNamespace(Name.create(q.getNamespaceURI()));
            }
            // Optional unless use is "required".
            f.setOptional(a.getUse() == null || !"required".equals(a.getUse().getValue()));
            // As with elements, the first attribute field of a name wins, so an attribute listed
            // again through a group does not add a second field.
            if (r.getFieldByName(f.getName()) == null) {
                r.addField(f);
            }
        }
    }
}
