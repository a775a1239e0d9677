/*
 * An attribute node stores its prefix, local name and string value. Its namespace is resolved only
 * when asked for: a declaration set directly on the attribute wins, and otherwise the prefix is
 * looked up in the scope of the owner element. The name, value and text accessors all read or
 * write the single value field, and generate writes it into serialized markup as name="value".
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.EntityTable;
import com.wm.util.Name;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.TypeInfo;

/**
 * An attribute of an element. A prefixed attribute takes its namespace from the declaration in
 * scope at its element, unless one is set on it; an unprefixed one has no namespace.
 */
public class Attribute extends Node implements Attr
{
    String value;
    /**
     * The element this attribute is attached to. It serves both getOwnerElement and the prefix
     * lookup in getNamespaceDecl. While it is null, a prefixed attribute with no declaration of
     * its own has no namespace.
     */
    ElementNodeBase ownerElement;

    public Attribute(Document doc, Name prefix, Name localName, String value)
    {
        super(doc);
        this.prefix = prefix;
        this.localName = localName;
        this.value = value;
    }

    public NamespaceDecl getNamespaceDecl()
    {
        if (nsDecl != null) {
            return nsDecl;
        }
        // An unprefixed attribute stops here with null rather than taking the default namespace of
        // its element.
        if (prefix == null || ownerElement == null) {
            return null;
        }
        return ownerElement.lookUpInScopeNSDeclByPrefix(prefix);
    }

    public short getNodeType()
    {
        return ATTRIBUTE_NODE;
    }

    public String getNodeName()
    {
        Name p = getNamespacePrefix();
        // For example, prefix xs with local name type gives "xs:type", and no prefix gives just
        // "type".
        return p == null ? String.valueOf(localName) : p + ":" + localName;
    }

    public String getName()
    {
        return getNodeName();
    }

    public boolean getSpecified()
    {
        return true;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value) throws DOMException
    {
        this.value = value;
    }

    public String getNodeValue()
    {
        return getValue();
    }

    public void setNodeValue(String v)
    {
        setValue(v);
    }

    public String getTextContent()
    {
        return getValue();
    }

    public void setTextContent(String v)
    {
        setValue(v);
    }

    public org.w3c.dom.Node getParentNode()
    {
        return null;
    }

    public org.w3c.dom.Element getOwnerElement()
    {
        return ownerElement;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    public boolean isId()
    {
        return false;
    }

    void generate(StringBuffer sb, NsScope scope)
    {
        // The leading space separates the attribute from the element name or from the attribute
        // before it.
        sb.append(' ').append(getNodeName()).append("=\"")
          .append(EntityTable.getXmlString(getValue(), true)).append('"');
    }

    Node copy()
    {
        Attribute a = new Attribute(document, prefix, localName, value);
        // The copy keeps an explicitly set declaration but not the owner element, so a prefixed
        // copy without one resolves no namespace until it is attached.
        a.nsDecl = nsDecl;
        return a;
    }
}
