/*
 * Turns a document type into XML Schema text in two passes: collectNamespaces first walks every
 * record (following references) to pick the target namespace and a prefix for each namespace URI,
 * and then the element, complexType, simpleType and restriction methods append the body to out.
 * Named simple types that declare notes along the way are written after the global elements, and
 * the schema header is built last, because typeRef can still add prefixes while the body is
 * written. All state (out, prefixes, warnings, inProgress, namedTypes, targetNamespace)
 * accumulates on the instance, so generateXSD makes a fresh generator for each call.
 */
package com.wm.xsd.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.datatypev2.Constraint;
import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.lang.xml.token.EntityTable;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes an XML Schema document for a document type: each field of the document type a global
 * element; a record field an element of an anonymous complex type (its "@name" fields attributes,
 * "*body" its text, its other fields its content in the record's order); a string field an element
 * of its schema type (or a restriction with the facets of its content type). Names in a namespace
 * are written qualified, the first namespace met being the target namespace.
 *
 * Writes into the pipeline xsd (the schema text), isSuccessful and, when the node is not a
 * document type, errors. With traceCoder, the schema is also printed.
 */
public class CreateXSD
{
    /**
     * Prefix for every schema-vocabulary tag; the header binds it to Datatype.XSD_NS.
     */
    private static final String XS = "xsd";

    private final StringBuffer out = new StringBuffer();
    /**
     * Namespace URI to prefix, kept in insertion order so the header declares them in the order
     * met; generated prefixes number from the current size, e.g. with two entries the next is
     * "ns3".
     */
    private final Map prefixes = new LinkedHashMap();
    /**
     * Reported in the pipeline only when non-empty.
     */
    private final List warnings = new ArrayList();
    /**
     * Records being expanded on the current element path; element adds before writing a record's
     * complex type and removes after, so the same record may appear side by side but not inside
     * itself.
     */
    private final HashSet inProgress = new HashSet();
    /** Named types of the target namespace the fields use, to be declared in the schema. */
    private final Map namedTypes = new LinkedHashMap();
    /**
     * Set by collectNamespaces to the namespace of the first non-attribute field found
     * depth-first; while null, no targetNamespace is written and declare notes no types.
     */
    private String targetNamespace;

    public static void generateXSD(NSNode node, IData pipeline)
    {
        IDataCursor c = pipeline.getCursor();
        // Read before the type check, but only used on success.
        boolean trace = IDataUtil.getBoolean(c, "traceCoder");
        // A non-record node gets isSuccessful "false" and one error, and no xsd key is written.
        if (!(node instanceof NSRecord)) {
            IDataUtil.put(c, "isSuccessful", "false");
            IDataUtil.put(c, "errors", new String[] { "Not a document type: " + (node == null ? null : node.getNSName()) });
            c.destroy();
            return;
        }
        CreateXSD g = new CreateXSD();
        String xsd = g.generate((NSRecord) node);
        if (trace) {
            System.out.println(xsd);
        }
        IDataUtil.put(c, "xsd", xsd);
        IDataUtil.put(c, "isSuccessful", "true");
        // The warnings key is written only when there is at least one warning.
        if (!g.warnings.isEmpty()) {
            IDataUtil.put(c, "warnings", g.warnings.toArray(new String[g.warnings.size()]));
        }
        c.destroy();
    }

    String generate(NSRecord doc)
    {
        // Must run first: element compares against targetNamespace and declare filters on it.
        collectNamespaces(doc, new HashSet());
        NSField[] fields = doc.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            // Top-level "@" and "*" fields are not written; only the remaining fields become
            // global elements.
            if (!fields[i].getName().startsWith("@") && !fields[i].getName().startsWith("*")) {
                element(fields[i], 1, true);
            }
        }
        // Declare puts a base type before the types derived from it, so declarations come out base
        // first; restriction calls no declare, so the map does not grow during this loop.
        for (int i = 0; i < namedTypes.size(); i++) {
            Datatype d = (Datatype) new ArrayList(namedTypes.values()).get(i);
            out.append("  <" + XS + ":simpleType name=\"").append(esc(d.getName())).append("\">\n");
            restriction(d, 2);
            out.append("  </" + XS + ":simpleType>\n");
        }
        // the prefixes of the types written are known once the body is
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<" + XS + ":schema xmlns:" + XS + "=\"" + Datatype.XSD_NS + "\"");
        for (java.util.Iterator i = prefixes.entrySet().iterator(); i.hasNext();) {
            Map.Entry e = (Map.Entry) i.next();
            sb.append(" xmlns:").append(e.getValue()).append("=\"").append(esc((String) e.getKey())).append('"');
        }
        // Names are written qualified only when there is a target namespace.
        if (targetNamespace != null) {
            sb.append(" targetNamespace=\"").append(esc(targetNamespace)).append("\" elementFormDefault=\"qualified\"");
        }
        sb.append(">\n").append(out).append("</" + XS + ":schema>\n");
        return sb.toString();
    }

    private void collectNamespaces(NSRecord r, HashSet seen)
    {
        // The seen set stops the walk on a record that contains itself directly or through
        // references.
        if (r == null || !seen.add(r)) {
            return;
        }
        NSField[] fields = r.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            NSField f = fields[i];
            if (f.getXmlNamespace() != null) {
                String uri = f.getXmlNamespace().toString();
                if (targetNamespace == null && !f.isAttribute()) {
                    targetNamespace = uri;
                }
                if (!prefixes.containsKey(uri)) {
                    // The prefix comes from the field name, e.g. "@tns:id" gives "tns"; a name
                    // without a prefix gets a generated one such as "ns1" for the first namespace.
                    String n = f.getName().startsWith("@") ? f.getName().substring(1) : f.getName();
                    int colon = n.indexOf(':');
                    prefixes.put(uri, colon > 0 ? n.substring(0, colon) : "ns" + (prefixes.size() + 1));
                }
            }
            if (f instanceof NSRecord) {
                collectNamespaces(f instanceof NSRecordRef ? ((NSRecordRef) f).getNSRecord() : (NSRecord) f, seen);
            }
        }
    }

    private static String local(String fieldName)
    {
        String n = fieldName.startsWith("@") ? fieldName.substring(1) : fieldName;
        int colon = n.indexOf(':');
        return colon > 0 ? n.substring(colon + 1) : n;
    }

    private static String esc(String s)
    {
        return EntityTable.getXmlString(s, true);
    }

    private void indent(int level)
    {
        for (int i = 0; i < level; i++) {
            out.append("  ");
        }
    }

    /**
     * Global elements get no occurrence attributes, as XML Schema forbids them there; optional
     * fields get minOccurs 0 and any field with dimensions (list or table) gets unbounded.
     */
    private void occurs(NSField f, boolean global)
    {
        if (global) {
            return;
        }
        if (f.isOptional()) {
            out.append(" minOccurs=\"0\"");
        }
        if (f.getDimensions() > 0) {
            out.append(" maxOccurs=\"unbounded\"");
        }
    }

    private void element(NSField f, int level, boolean global)
    {
        // The element is still written under the target namespace; only a warning records the
        // mismatch.
        if (f.getXmlNamespace() != null && targetNamespace != null
            && !targetNamespace.equals(f.getXmlNamespace().toString())) {
            warnings.add(f.getName() + " is in another namespace and is written in " + targetNamespace);
        }
        indent(level);
        out.append("<" + XS + ":element name=\"").append(esc(local(f.getName()))).append('"');
        occurs(f, global);
        // Nillable is written only for string fields.
        if (f.isNillable() && f.getType() == NSField.FIELD_STRING) {
            out.append(" nillable=\"true\"");
        }
        if (f instanceof NSRecord) {
            NSRecord r = f instanceof NSRecordRef ? ((NSRecordRef) f).getNSRecord() : (NSRecord) f;
            // An unresolved reference (null record) gets the same open anyType content and warning
            // as a record nested in itself.
            if (r == null || !inProgress.add(r)) {
                warnings.add(f.getName() + " refers to a document type that contains itself; its content is left open");
                out.append(" type=\"" + XS + ":anyType\"/>\n");
                return;
            }
            out.append(">\n");
            complexType(r, level + 1);
            // Removed after the content is written so a later sibling using the same record is
            // expanded again.
            inProgress.remove(r);
            indent(level);
            out.append("</" + XS + ":element>\n");
        } else if (f.getType() == NSField.FIELD_OBJECT) {
            out.append(" type=\"" + XS + ":anyType\"/>\n");
        } else {
            simpleType(f, level, "element");
        }
    }

    /**
     * Picks, in order, the field's schema type name, a named content type, an inline restriction
     * for an unnamed derived type, or xsd:string; only the inline case closes with a separate end
     * tag named by what ("element" or "attribute"), the others self-close.
     */
    private void simpleType(NSField f, int level, String what)
    {
        QName st = f.getSchemaTypeName();
        ContentType ct = f.getContentType();
        if (st != null) {
            // Called even with an explicit type name, so a named content type of the target
            // namespace is still declared.
            declare(ct);
            out.append(" type=\"").append(typeRef(st)).append("\"/>\n");
        } else if (ct instanceof Datatype && ((Datatype) ct).getName() != null) {
            declare(ct);
            out.append(" type=\"").append(typeRef(((Datatype) ct).getQName())).append("\"/>\n");
        } else if (ct instanceof Datatype && ((Datatype) ct).getBase() != null) {
            Datatype d = (Datatype) ct;
            // The inline type is not declared itself, but its named base may need to be.
            declare(d.getBase());
            out.append(">\n");
            indent(level + 1);
            out.append("<" + XS + ":simpleType>\n");
            restriction(d, level + 2);
            indent(level + 1);
            out.append("</" + XS + ":simpleType>\n");
            indent(level);
            out.append("</" + XS + ":").append(what).append(">\n");
        } else {
            out.append(" type=\"" + XS + ":string\"/>\n");
        }
    }

    /** Notes a named type of the target namespace (and the ones it derives from) for declaring. */
    private void declare(ContentType ct)
    {
        if (!(ct instanceof Datatype)) {
            return;
        }
        Datatype d = (Datatype) ct;
        // Skips built-ins, unnamed types, types outside the target namespace and names already
        // noted; the map is keyed by local name.
        if (d.isBuiltIn() || d.getName() == null || targetNamespace == null
            || !targetNamespace.equals(d.getTargetNamespace()) || namedTypes.containsKey(d.getName())) {
            return;
        }
        // Recursing on the base before putting this type orders base types first; the recursion
        // ends at a built-in, unnamed or null base.
        declare(d.getBase());
        namedTypes.put(d.getName(), d);
    }

    private void restriction(Datatype d, int level)
    {
        indent(level);
        Datatype base = d.getBase();
        // A list type with constraints falls through to a restriction of its base.
        if (d.isListType() && d.getItemType() != null && d.getConstraints().length == 0) {
            out.append("<" + XS + ":list itemType=\"").append(typeRef(d.getItemType().getQName())).append("\"/>\n");
            return;
        }
        // A type with no base is restricted from xsd:string via typeRef's null case.
        out.append("<" + XS + ":restriction base=\"").append(typeRef(base == null ? null : base.getQName())).append("\">\n");
        Constraint[] cs = d.getConstraints();
        for (int i = 0; i < cs.length; i++) {
            String[] v = cs[i].getValue();
            // Each value of a constraint becomes its own facet element named after the constraint,
            // e.g. a constraint with two values writes two such elements.
            for (int k = 0; k < v.length; k++) {
                indent(level + 1);
                out.append("<" + XS + ":").append(cs[i].getName()).append(" value=\"").append(esc(v[k])).append("\"/>\n");
            }
        }
        indent(level);
        out.append("</" + XS + ":restriction>\n");
    }

    private String typeRef(QName q)
    {
        if (q == null) {
            return XS + ":string";
        }
        // Draft-namespace built-ins are written under the Recommendation's name, e.g. timeInstant
        // in the 1999 namespace gives "xsd:dateTime".
        if (Datatype.XSD_NS.equals(q.getNamespace()) || BuiltInSimpleTypes.isBuiltIn(q)) {
            return XS + ":" + BuiltInSimpleTypes.map(q).getNCName();
        }
        String p = (String) prefixes.get(q.getNamespace());
        // A namespace not seen among the fields gets a new prefix here; it is still declared
        // because the header is built after the body.
        if (p == null) {
            p = "ns" + (prefixes.size() + 1);
            prefixes.put(q.getNamespace(), p);
            warnings.add("types of " + q.getNamespace() + " are referred to without an import");
        }
        return p + ":" + q.getNCName();
    }

    private void complexType(NSRecord r, int level)
    {
        NSField[] fields = r.getFields();
        // Any "*body" field makes the type mixed; with no child elements the body instead becomes
        // simple content.
        boolean mixed = r.getFieldByName("*body") != null;
        List elements = new ArrayList();
        List attrs = new ArrayList();
        for (int i = 0; fields != null && i < fields.length; i++) {
            // Attribute fields are sorted out first; other "*" fields are neither attributes nor
            // elements and are dropped.
            if (fields[i].isAttribute()) {
                attrs.add(fields[i]);
            } else if (!fields[i].getName().startsWith("*")) {
                elements.add(fields[i]);
            }
        }
        indent(level);
        // mixed="true" is written only when there are child elements alongside the body.
        out.append("<" + XS + ":complexType").append(mixed && !elements.isEmpty() ? " mixed=\"true\"" : "").append(">\n");
        if (mixed && elements.isEmpty()) {
            NSField body = r.getFieldByName("*body");
            indent(level + 1);
            out.append("<" + XS + ":simpleContent>\n");
            indent(level + 2);
            QName st = body.getSchemaTypeName();
            declare(body.getContentType());
            // The extension base is the body's schema type name, else its named content type, else
            // xsd:string.
            out.append("<" + XS + ":extension base=\"").append(typeRef(st != null ? st
                : body.getContentType() instanceof Datatype && ((Datatype) body.getContentType()).getName() != null
                ? ((Datatype) body.getContentType()).getQName() : null)).append("\">\n");
            attributes(attrs, level + 3);
            indent(level + 2);
            out.append("</" + XS + ":extension>\n");
            indent(level + 1);
            out.append("</" + XS + ":simpleContent>\n");
        } else {
            if (!elements.isEmpty()) {
                // Model type picks the group; any model other than choice or all gives a sequence.
                String group = r.modelType() == NSRecord.MODEL_CHOICE ? "choice"
                    : r.modelType() == NSRecord.MODEL_ALL ? "all" : "sequence";
                indent(level + 1);
                out.append("<" + XS + ":").append(group).append(">\n");
                for (int i = 0; i < elements.size(); i++) {
                    element((NSField) elements.get(i), level + 2, false);
                }
                // Open records get a lax wildcard, except in an all group, where XML Schema does
                // not allow xs:any.
                if (!r.isClosed() && r.modelType() != NSRecord.MODEL_ALL) {
                    indent(level + 2);
                    out.append("<" + XS + ":any processContents=\"lax\" minOccurs=\"0\" maxOccurs=\"unbounded\"/>\n");
                }
                indent(level + 1);
                out.append("</" + XS + ":").append(group).append(">\n");
            }
            // Attributes follow the group, or stand alone when the record has no child elements.
            attributes(attrs, level + 1);
        }
        indent(level);
        out.append("</" + XS + ":complexType>\n");
    }

    private void attributes(List attrs, int level)
    {
        for (int i = 0; i < attrs.size(); i++) {
            NSField a = (NSField) attrs.get(i);
            indent(level);
            out.append("<" + XS + ":attribute name=\"").append(esc(local(a.getName()))).append('"');
            // Attributes get no occurrence attributes; a non-optional one is marked required.
            if (!a.isOptional()) {
                out.append(" use=\"required\"");
            }
            simpleType(a, level, "attribute");
        }
    }
}
