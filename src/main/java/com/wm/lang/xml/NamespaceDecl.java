package com.wm.lang.xml;

import com.wm.util.Name;

/**
 * A namespace declaration (xmlns or xmlns:prefix) made on an element or a document. Declarations
 * are chained: an element's chain starts with its own declarations and goes on into those of its
 * parent, so walking it from an element visits every declaration in scope there, nearest first.
 */
public class NamespaceDecl extends Attribute
{
    public static final String XMLNS_URI = "http://www.w3.org/2000/xmlns/";
    static final Name XMLNS = Name.create("xmlns");

    private final Name declPrefix;
    private Name uri;
    private NamespaceDecl next;
    private Node owner;

    public NamespaceDecl(Name prefix, Name uri)
    {
        super(null, null, null, null);
        this.declPrefix = prefix;
        this.uri = uri;
    }

    /**
     * Null and empty both mean the default namespace, so samePrefix(null, "") is true, while a
     * default never matches a named prefix.
     */
    static boolean samePrefix(Name a, Name b)
    {
        boolean aDefault = a == null || a.length() == 0;
        boolean bDefault = b == null || b.length() == 0;
        if (aDefault || bDefault) {
            return aDefault && bDefault;
        }
        return a.equals(b);
    }

    public boolean isDefault()
    {
        return declPrefix == null || declPrefix.length() == 0;
    }

    /** The prefix declared, null or empty for the default namespace. */
    public Name getPrefixWm()
    {
        return declPrefix;
    }

    /** The namespace URI declared. */
    public Name getUri()
    {
        return uri;
    }

    void setUri(Name uri)
    {
        this.uri = uri;
    }

    /** The URI bound to a prefix by the first declaration of it in this chain. */
    public Name getUri(Name prefix)
    {
        NamespaceDecl d = lookupByPrefix(prefix);
        return d == null ? null : d.getUri();
    }

    /** The next declaration in scope. */
    public NamespaceDecl getNext()
    {
        return next;
    }

    /** Links the given chain behind this declaration. */
    public void attachNamespaceDecl(NamespaceDecl nextDecl)
    {
        this.next = nextDecl;
    }

    /** The element or document that makes this declaration. */
    public Node getOwner()
    {
        return owner;
    }

    public void setOwnerElement(Node ownerNode)
    {
        this.owner = ownerNode;
        // The document follows the owner; a null owner leaves the document as it was.
        if (ownerNode != null) {
            this.document = ownerNode.getDocument();
        }
    }

    /** The first declaration in this chain binding the given URI. */
    public NamespaceDecl lookupByUri(Name u)
    {
        // The nearest declaration of the URI wins, even when several prefixes are bound to it.
        for (NamespaceDecl d = this; d != null; d = d.next) {
            if (eq(d.uri, u)) {
                return d;
            }
        }
        return null;
    }

    /** The first declaration in this chain of the given prefix; null or "" asks for the default. */
    public NamespaceDecl lookupByPrefix(Name p)
    {
        // The walk runs nearest first, so a prefix redeclared on an inner element shadows the
        // outer declaration of it.
        for (NamespaceDecl d = this; d != null; d = d.next) {
            if (samePrefix(d.declPrefix, p)) {
                return d;
            }
        }
        return null;
    }

    // As an attribute: xmlns="uri" or xmlns:prefix="uri"

    public String getNodeName()
    {
        return isDefault() ? "xmlns" : "xmlns:" + declPrefix;
    }

    public String getName()
    {
        return getNodeName();
    }

    public String getLocalName()
    {
        return isDefault() ? "xmlns" : declPrefix.toString();
    }

    public Name getLocalNameWm()
    {
        return isDefault() ? XMLNS : declPrefix;
    }

    public String getPrefix()
    {
        return isDefault() ? null : "xmlns";
    }

    public Name getNamespacePrefix()
    {
        return isDefault() ? null : XMLNS;
    }

    public Name getNamespaceUri()
    {
        return Name.create(XMLNS_URI);
    }

    public String getNamespaceURI()
    {
        return XMLNS_URI;
    }

    public String getValue()
    {
        // An unset URI reads as the empty string, never null.
        return uri == null ? "" : uri.toString();
    }

    public void setValue(String value)
    {
        uri = Name.create(value);
    }

    public String getNodeValue()
    {
        return getValue();
    }

    /**
     * A declaration owned by a document has no owner element and gives null here.
     */
    public org.w3c.dom.Element getOwnerElement()
    {
        return owner instanceof org.w3c.dom.Element ? (org.w3c.dom.Element) owner : null;
    }

    Node copy()
    {
        // The copy has no owner and no next link, so it starts a chain of its own.
        NamespaceDecl d = new NamespaceDecl(declPrefix, uri);
        d.document = document;
        return d;
    }
}
