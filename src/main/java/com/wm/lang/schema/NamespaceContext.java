package com.wm.lang.schema;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;

import java.util.HashMap;

/**
 * Prefix bindings in force at one element while a document is read, in front of those of the
 * enclosing element.
 */
public class NamespaceContext
{
    private final NamespaceContext parent;
    /**
     * A context that does not inherit is still searched itself, but lookups never go past it to
     * its parents.
     */
    private final boolean inherit;
    private final HashMap prefixByUri = new HashMap();
    private final HashMap uriByPrefix = new HashMap();

    /**
     * @param parent the context of the enclosing element, null at the root
     * @param inherit whether the parent's bindings are in force here too
     */
    public NamespaceContext(NamespaceContext parent, boolean inherit)
    {
        this.parent = parent;
        this.inherit = inherit;
    }

    /** Binds a prefix to a namespace URI here. */
    public void addNamespace(String prefix, String uri)
    {
        // A null URI is ignored; a null prefix is kept as a key.
        if (uri == null) {
            return;
        }
        // Rebinding overwrites both maps, and the old reverse entry stays. Example: ("a","u1")
        // then ("a","u2") leaves a→u2, but both u1→a and u2→a.
        prefixByUri.put(uri, prefix);
        uriByPrefix.put(prefix, uri);
    }

    /**
     * Binds the prefixes a document type field and the fields directly in it use with their
     * namespaces, so names read under it take the document type's prefixes. Attribute fields
     * are named with the attribute prefix in front of the qualified name.
     */
    public void addNamespace(NSField field, String attrPrefix)
    {
        addFieldNamespace(field, attrPrefix);
        // Only one level deep: fields nested inside child records are not visited.
        if (field instanceof NSRecord) {
            NSField[] fields = ((NSRecord) field).getFields();
            for (int i = 0; fields != null && i < fields.length; i++) {
                addFieldNamespace(fields[i], attrPrefix);
            }
        }
    }

    private void addFieldNamespace(NSField field, String attrPrefix)
    {
        String name = field.getName();
        if (name == null || field.getXmlNamespace() == null) {
            return;
        }
        // Example: with attrPrefix "@", field "@xsi:type" becomes "xsi:type" and binds "xsi".
        // Names without a colon, or starting with one, bind nothing.
        if (attrPrefix != null && attrPrefix.length() > 0 && name.startsWith(attrPrefix)) {
            name = name.substring(attrPrefix.length());
        }
        int colon = name.indexOf(':');
        if (colon > 0) {
            addNamespace(name.substring(0, colon), field.getXmlNamespace().toString());
        }
    }

    /** The prefix bound to a namespace URI, null when none is. */
    public String getPrefix(String uri)
    {
        for (NamespaceContext c = this; c != null; c = c.inherit ? c.parent : null) {
            String p = (String) c.prefixByUri.get(uri);
            if (p != null) {
                return p;
            }
        }
        return null;
    }

    /** The namespace URI bound to a prefix, null when none is. */
    public String getNamespaceURI(String prefix)
    {
        for (NamespaceContext c = this; c != null; c = c.inherit ? c.parent : null) {
            String u = (String) c.uriByPrefix.get(prefix);
            if (u != null) {
                return u;
            }
        }
        return null;
    }
}
