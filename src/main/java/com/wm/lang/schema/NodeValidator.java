/*
 * Walks an XML element tree and a record side by side, reporting mismatches through the inherited
 * error method with slash paths such as "/a[1]/@b". check starts at the given node with an empty
 * path. checkContent recurses into each element matched by a field that has a sub-record. Fields
 * in the same record compete for child elements in field order, so a child taken by one field is
 * not offered to later ones.
 */
package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.schema.resources.ValidatorBundle;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * Checks an XML node against a document type, the way a node is bound to one: the fields of the
 * record describe the node's content (for a document, its document element), "@name" fields its
 * attributes and "*body" its text.
 */
class NodeValidator extends Validator
{
    private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    private final Node node;
    private final NSRecord record;

    NodeValidator(Node node, NSRecord record, ValidatorOptions options)
    {
        super(options);
        this.node = node;
        this.record = record;
    }

    protected void check() throws WMDocumentException
    {
        checkContent("", node, record);
    }

    /**
     * Checks one level: each field against the element's attributes, text or child elements, then,
     * for a closed record only, flags whatever no field claimed. A null record means nothing to
     * check.
     */
    private void checkContent(String path, Node el, NSRecord rec) throws WMDocumentException
    {
        if (rec == null) {
            return;
        }
        NSField[] fields = rec.getFields();
        // Only element children count as occurrences. The used flags run parallel to this list,
        // one per child, so the undeclared check later sees which children no field matched.
        List children = new ArrayList();
        for (Node c = el.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                children.add(c);
            }
        }
        boolean[] used = new boolean[children.size()];
        List attrsUsed = new ArrayList();
        for (int i = 0; fields != null && i < fields.length; i++) {
            NSField f = fields[i];
            String name = f.getName();
            String p = path + "/" + name;
            if (name.startsWith("@")) {
                Attr a = attribute(el, f);
                if (a == null) {
                    if (!f.isOptional()) {
                        error(p, ValidatorBundle.MISSING);
                    }
                } else {
                    attrsUsed.add(a);
                    // Text checks receive the top-level record given to the constructor, not the
                    // record of the current level.
                    checkText(p, a.getValue(), f, record);
                }
                continue;
            }
            if (name.equals("*body")) {
                checkText(p, el.getTextOfChildren(), f, record);
                continue;
            }
            // Other names starting with "*" are neither attributes nor elements here, so they
            // match nothing and are never counted as missing.
            if (name.startsWith("*")) {
                continue;
            }
            int count = 0;
            for (int k = 0; k < children.size(); k++) {
                Node c = (Node) children.get(k);
                if (used[k] || !matches(c, f)) {
                    continue;
                }
                used[k] = true;
                // Array fields get an occurrence index in the path. For example, three matches of
                // field a give "/a[0]", "/a[1]" and "/a[2]".
                String cp = f.getDimensions() > 0 ? p + "[" + count + "]" : p;
                count++;
                NSRecord sub = recordOf(f);
                if (sub != null) {
                    checkContent(cp, c, sub);
                } else if (hasElements(c)) {
                    error(cp, ValidatorBundle.NOT_TEXT);
                } else {
                    checkText(cp, c.getTextOfChildren(), f, record);
                }
            }
            // A non-array field allows one occurrence. Two matching <a> elements for a scalar a
            // give count 2 > max 1, so TOO_MANY is reported with the values 1 and 2.
            int min = f.isOptional() ? 0 : 1;
            int max = f.getDimensions() > 0 ? Integer.MAX_VALUE : 1;
            if (count == 0 && min > 0) {
                error(p, ValidatorBundle.MISSING);
            } else if (count < min) {
                error(p, ValidatorBundle.TOO_FEW, new Object[] { Integer.valueOf(min), Integer.valueOf(count) });
            } else if (count > max) {
                error(p, ValidatorBundle.TOO_MANY, new Object[] { Integer.valueOf(max), Integer.valueOf(count) });
            }
        }
        // Open records accept extra children and attributes, so the leftover checks below run only
        // for closed ones.
        if (!rec.isClosed()) {
            return;
        }
        for (int k = 0; k < children.size(); k++) {
            if (!used[k]) {
                error(path + "/" + ((Node) children.get(k)).getNodeName(), ValidatorBundle.UNDECLARED);
            }
        }
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            // Namespace declarations and xsi attributes such as xsi:type are never reported as
            // undeclared, even on a closed record.
            if (a instanceof NamespaceDecl || XSI.equals(a.getNamespaceURI()) || attrsUsed.contains(a)) {
                continue;
            }
            error(path + "/@" + a.getName(), ValidatorBundle.UNDECLARED);
        }
    }

    private static boolean hasElements(Node n) throws WMDocumentException
    {
        for (Node c = n.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE) {
                return true;
            }
        }
        return false;
    }

    /** Whether an element is an occurrence of a field: same local name, and same namespace or prefix. */
    private static boolean matches(Node c, NSField f)
    {
        return sameName(c.getLocalName(), c.getPrefix(), c.getNamespaceURI(), f.getName(), f);
    }

    /**
     * The local part of the field name, after any colon, must equal the node's local name. If the
     * field has an XML namespace, the URIs must then be equal. Otherwise a prefixed field needs
     * the same prefix, and an unprefixed field matches a node with no prefix or no URI. For
     * example, field "x:a" with no namespace matches <x:a> but not <y:a>.
     */
    private static boolean sameName(String local, String prefix, String uri, String fieldName, NSField f)
    {
        int colon = fieldName.indexOf(':');
        String fLocal = colon > 0 ? fieldName.substring(colon + 1) : fieldName;
        if (!fLocal.equals(local)) {
            return false;
        }
        if (f.getXmlNamespace() != null) {
            return f.getXmlNamespace().toString().equals(uri);
        }
        String fPrefix = colon > 0 ? fieldName.substring(0, colon) : null;
        return fPrefix == null ? prefix == null || uri == null : fPrefix.equals(prefix);
    }

    private static Attr attribute(Node el, NSField f)
    {
        if (!(el instanceof ElementNodeBase)) {
            return null;
        }
        // Drops the leading "@" so the remaining name is compared like an element field name, with
        // or without a prefix.
        String name = f.getName().substring(1);
        NamedNodeMap attrs = el.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr a = (Attr) attrs.item(i);
            if (a instanceof NamespaceDecl) {
                continue;
            }
            if (sameName(a.getLocalName(), a.getPrefix(), a.getNamespaceURI(), name, f)) {
                return a;
            }
        }
        return null;
    }
}
