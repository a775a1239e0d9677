/*
 * Holds the attribute and namespace side of an element along with its markup output. Ordinary
 * attributes sit in a list, while namespace declarations sit in the shared chain headed by
 * firstNsDecl, where the leading entries owned by this element are its own and the rest are
 * inherited. The DOM attribute methods send "xmlns" and "xmlns:p" names to assignNamespaceDecl or
 * removeNamespaceDecl and all other names to the list. generate writes the start tag,
 * declarations, attributes and children, using an NsScope per element so a binding is written only
 * where it is not already in force. copyInto rebuilds a copy's own declarations and then links the
 * copy into the original's inherited chain.
 */
package com.wm.lang.xml;

import com.wm.dom.AttributeNamedNodeMap;
import com.wm.util.Name;

import java.util.ArrayList;

import org.w3c.dom.Attr;
import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;

/**
 * What every element has: a name bound through the namespace declarations in scope, attributes,
 * and children.
 */
public abstract class ElementNodeBase extends Node implements org.w3c.dom.Element
{
    /** Ordinary attributes in document order; namespace declarations live in the declaration chain. */
    final ArrayList attributes = new ArrayList(4);

    /**
     * Read only by generate, and only when the element has no children, to choose "/>" over an
     * explicit end tag.
     */
    boolean shownAsEmpty;

    /**
     * Static, so it is shared by every element of every document; assignAttribute increments it
     * under the class lock, so each generated prefix (ns1, ns2, ...) is handed out once per class
     * load.
     */
    private static int generatedPrefixes;

    protected ElementNodeBase()
    {
    }

    protected ElementNodeBase(Document doc)
    {
        super(doc);
    }

    /** Whether this element is written as a self-closing tag when it has no children. */
    public void isShownAsEmpty(boolean b)
    {
        shownAsEmpty = b;
    }

    public boolean isShownAsEmpty()
    {
        return shownAsEmpty;
    }

    /** True when this element has the given local name and namespace URI (null or "" for none). */
    public boolean equals(String local, String uri)
    {
        // getNamespaceURI gives null for no namespace, so an empty uri is turned into null before
        // the comparison.
        String myUri = getNamespaceURI();
        String u = uri == null || uri.length() == 0 ? null : uri;
        return eq(getLocalName(), local) && eq(myUri, u);
    }

    /**
     * Links this element's own declarations to the chain in scope at its parent, so that the
     * chain walked from here sees its own bindings first.
     */
    void linkNamespaceScope(NamespaceDecl parentHead)
    {
        // Own declarations are assumed to be contiguous at the head of the chain; the walk stops
        // at the first one owned elsewhere. For own a, b and a parent chain c, the result is a ->
        // b -> c. With no own declarations, the head becomes parentHead itself.
        NamespaceDecl tail = null;
        for (NamespaceDecl d = firstNsDecl; d != null && d.getOwner() == this; d = d.getNext()) {
            tail = d;
        }
        if (tail == null) {
            firstNsDecl = parentHead;
        } else {
            tail.attachNamespaceDecl(parentHead);
        }
    }

    /** This element's own declarations, in order. */
    ArrayList ownNamespaceDecls()
    {
        // Builds a fresh list on each call, so later changes to the chain do not show in it.
        ArrayList l = new ArrayList(2);
        for (NamespaceDecl d = firstNsDecl; d != null && d.getOwner() == this; d = d.getNext()) {
            l.add(d);
        }
        return l;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Attributes
    ////////////////////////////////////////////////////////////////////////////

    Attribute findAttribute(Name uri, Name local)
    {
        // Local names are compared with ==, which relies on Name.create returning one interned
        // instance per string. An empty uri counts as no namespace, to match what getNamespaceURI
        // returns.
        String u = uri == null || uri.length() == 0 ? null : uri.toString();
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            if (a.localName == local && eq(a.getNamespaceURI(), u)) {
                return a;
            }
        }
        return null;
    }

    Attribute findAttribute(String name)
    {
        // The exact qualified name is tried first. Only when that fails does the second pass
        // accept a local-name match, so "b" can find "x:b". Namespace declarations are not in the
        // list, so they are never found here.
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            if (a.getNodeName().equals(name)) {
                return a;
            }
        }
        // the server asks for attributes by local name, whatever their prefix
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            if (name.equals(a.getLocalName())) {
                return a;
            }
        }
        return null;
    }

    void addAttribute(Attribute a)
    {
        // An attribute owned by another element is refused; a detached one is adopted into this
        // element and its document.
        if (a.ownerElement != null && a.ownerElement != this) {
            throw new DOMException(DOMException.INUSE_ATTRIBUTE_ERR, "The attribute belongs to another element");
        }
        a.ownerElement = this;
        a.document = document;
        attributes.add(a);
    }

    /**
     * Sets an attribute in a namespace (null for none), declaring a prefix for the namespace on
     * this element when none is in scope.
     */
    public void assignAttribute(Name uri, Name local, String value) throws WMDocumentException
    {
        if (local == null || local.length() == 0) {
            throw new WMDocumentException(com.wm.lang.xml.resources.XmlExceptionBundle.class,
                com.wm.lang.xml.resources.XmlExceptionBundle.BAD_NAME, "", String.valueOf(local));
        }
        // An existing attribute keeps its prefix and binding and only has its value changed.
        Attribute a = findAttribute(uri, local);
        if (a != null) {
            a.setValue(value);
            return;
        }
        NamespaceDecl decl = null;
        if (uri != null && uri.length() > 0) {
            NamespaceDecl head = getFirstNamespaceDecl();
            // lookupByUri returns the nearest declaration of the URI. A default one is skipped and
            // the search goes on from the next link: with xmlns="u" then xmlns:a="u" in the chain,
            // a is chosen.
            decl = head == null ? null : head.lookupByUri(uri);
            // an attribute cannot take its namespace from a default declaration
            while (decl != null && decl.isDefault()) {
                decl = decl.getNext() == null ? null : decl.getNext().lookupByUri(uri);
            }
            if (decl == null) {
                Name p;
                // The counter is guarded by the class lock because it is static and elements may
                // be edited on several threads.
                synchronized (ElementNodeBase.class) {
                    p = Name.create("ns" + (++generatedPrefixes));
                }
                assignNamespaceDecl(p, uri);
                // After assignNamespaceDecl adds a new declaration, it is at the head of this
                // element's chain.
                decl = firstNsDecl;
            }
        }
        a = new Attribute(document, decl == null ? null : decl.getPrefixWm(), local, value);
        // Binding the attribute straight to the declaration keeps its namespace fixed even if the
        // chain is relinked later.
        a.nsDecl = decl;
        addAttribute(a);
    }

    /** The value of an attribute in a namespace (null for none), or null when there is no such attribute. */
    public String getAttributeValue(Name uri, Name local)
    {
        Attribute a = findAttribute(uri, local);
        return a == null ? null : a.getValue();
    }

    /** Removes an attribute in a namespace; false when there was none. */
    public boolean removeAttribute(Name uri, Name local)
    {
        Attribute a = findAttribute(uri, local);
        if (a == null) {
            return false;
        }
        // Any declaration that assignAttribute added for this attribute stays on the element.
        attributes.remove(a);
        a.ownerElement = null;
        return true;
    }

    public NamedNodeMap getAttributes()
    {
        // Own declarations come first, then the ordinary attributes; the map wraps a new list, so
        // it is a snapshot.
        ArrayList all = ownNamespaceDecls();
        all.addAll(attributes);
        return new AttributeNamedNodeMap(this, all);
    }

    public boolean hasAttributes()
    {
        return !attributes.isEmpty() || (firstNsDecl != null && firstNsDecl.getOwner() == this);
    }

    public String getAttribute(String name)
    {
        // A missing attribute gives "" rather than null. Declarations are matched by their node
        // name, "xmlns" or "xmlns:p".
        Attribute a = findAttribute(name);
        if (a == null) {
            for (NamespaceDecl d = firstNsDecl; d != null && d.getOwner() == this; d = d.getNext()) {
                if (d.getNodeName().equals(name)) {
                    return d.getValue();
                }
            }
            return "";
        }
        return a.getValue();
    }

    public void setAttribute(String name, String value) throws DOMException
    {
        if (name.equals("xmlns") || name.startsWith("xmlns:")) {
            // "xmlns" has length 5 and means the default namespace; otherwise substring(6) drops
            // "xmlns:", so "xmlns:soap" declares soap.
            assignNamespaceDecl(name.length() == 5 ? null : Name.create(name.substring(6)), Name.create(value));
            return;
        }
        Attribute a = findAttribute(name);
        // findAttribute may have matched by local name only: setAttribute("x", v) with just "p:x"
        // present adds a new "x" rather than overwriting "p:x".
        if (a != null && a.getNodeName().equals(name)) {
            a.setValue(value);
            return;
        }
        // A colon at index 0 is not a prefix separator, so such a name is kept whole as the local
        // name.
        int colon = name.indexOf(':');
        a = new Attribute(document, colon > 0 ? Name.create(name.substring(0, colon)) : null,
                          Name.create(colon > 0 ? name.substring(colon + 1) : name), value);
        addAttribute(a);
    }

    public void removeAttribute(String name) throws DOMException
    {
        // An ordinary attribute of that name takes priority; a declaration is removed only when no
        // attribute matches.
        Attribute a = findAttribute(name);
        if (a != null) {
            attributes.remove(a);
            a.ownerElement = null;
        } else if (name.equals("xmlns") || name.startsWith("xmlns:")) {
            removeNamespaceDecl(name.length() == 5 ? null : Name.create(name.substring(6)));
        }
    }

    public Attr getAttributeNode(String name)
    {
        return findAttribute(name);
    }

    public Attr setAttributeNode(Attr newAttr) throws DOMException
    {
        // The declaration node itself is not linked in; its prefix and URI are copied into a new
        // or existing own declaration, and null is returned.
        if (newAttr instanceof NamespaceDecl) {
            NamespaceDecl d = (NamespaceDecl) newAttr;
            assignNamespaceDecl(d.getPrefixWm(), d.getUri());
            return null;
        }
        // The attribute it replaces is found by namespace and local name, not by qualified name.
        // The old one is detached and returned, and setting the same node again returns null.
        Attribute a = (Attribute) checkChild(newAttr);
        Attribute old = findAttribute(a.getNamespaceUri(), a.localName);
        if (old == a) {
            return null;
        }
        if (old != null) {
            attributes.set(attributes.indexOf(old), a);
            old.ownerElement = null;
            a.ownerElement = this;
            a.document = document;
        } else {
            addAttribute(a);
        }
        return old;
    }

    public Attr removeAttributeNode(Attr oldAttr) throws DOMException
    {
        if (!attributes.remove(oldAttr)) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "Not an attribute of this element");
        }
        ((Attribute) oldAttr).ownerElement = null;
        return oldAttr;
    }

    public String getAttributeNS(String namespaceURI, String local) throws DOMException
    {
        // For the xmlns namespace only own declarations are searched, by local name: "xmlns" for
        // the default, otherwise the prefix.
        if (NamespaceDecl.XMLNS_URI.equals(namespaceURI)) {
            for (NamespaceDecl d = firstNsDecl; d != null && d.getOwner() == this; d = d.getNext()) {
                if (d.getLocalName().equals(local)) {
                    return d.getValue();
                }
            }
            return "";
        }
        String v = getAttributeValue(Name.create(namespaceURI), Name.create(local));
        return v == null ? "" : v;
    }

    public void setAttributeNS(String namespaceURI, String qualifiedName, String value) throws DOMException
    {
        int colon = qualifiedName.indexOf(':');
        Name p = colon > 0 ? Name.create(qualifiedName.substring(0, colon)) : null;
        Name local = Name.create(colon > 0 ? qualifiedName.substring(colon + 1) : qualifiedName);
        // "xmlns:p" declares p (its local part); plain "xmlns" has no prefix and declares the
        // default namespace.
        if (NamespaceDecl.XMLNS_URI.equals(namespaceURI)) {
            assignNamespaceDecl(p == null ? null : local, Name.create(value));
            return;
        }
        Name uri = namespaceURI == null || namespaceURI.length() == 0 ? null : Name.create(namespaceURI);
        Attribute a = findAttribute(uri, local);
        if (a != null) {
            a.setValue(value);
            return;
        }
        // The caller's prefix is honoured: it is declared here unless the scope already binds it
        // to the same URI. The attribute is then made with that prefix directly.
        if (uri != null && p != null) {
            NamespaceDecl d = lookUpInScopeNSDeclByPrefix(p);
            if (d == null || !eq(d.getUri(), uri)) {
                assignNamespaceDecl(p, uri);
            }
        }
        try {
            if (uri != null && p != null) {
                a = new Attribute(document, p, local, value);
                addAttribute(a);
            } else {
                // With no prefix or no namespace, assignAttribute picks an existing prefix or
                // generates one.
                assignAttribute(uri, local, value);
            }
        } catch (WMDocumentException e) {
            // The only WMDocumentException expected here is assignAttribute's bad-name error for
            // an empty local name.
            throw new DOMException(DOMException.INVALID_CHARACTER_ERR, e.getMessage());
        }
    }

    public void removeAttributeNS(String namespaceURI, String local) throws DOMException
    {
        removeAttribute(Name.create(namespaceURI), Name.create(local));
    }

    public Attr getAttributeNodeNS(String namespaceURI, String local) throws DOMException
    {
        return findAttribute(Name.create(namespaceURI), Name.create(local));
    }

    public Attr setAttributeNodeNS(Attr newAttr) throws DOMException
    {
        return setAttributeNode(newAttr);
    }

    public boolean hasAttribute(String name)
    {
        return findAttribute(name) != null;
    }

    public boolean hasAttributeNS(String namespaceURI, String local) throws DOMException
    {
        return findAttribute(Name.create(namespaceURI), Name.create(local)) != null;
    }

    public TypeInfo getSchemaTypeInfo()
    {
        return null;
    }

    /**
     * ID marking is refused by all three setId methods.
     */
    public void setIdAttribute(String name, boolean isId) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "ID attributes are not kept");
    }

    public void setIdAttributeNS(String namespaceURI, String local, boolean isId) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "ID attributes are not kept");
    }

    public void setIdAttributeNode(Attr idAttr, boolean isId) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "ID attributes are not kept");
    }

    ////////////////////////////////////////////////////////////////////////////
    // Element
    ////////////////////////////////////////////////////////////////////////////

    public short getNodeType()
    {
        return ELEMENT_NODE;
    }

    public String getNodeName()
    {
        // getNamespacePrefix prefers the bound declaration's prefix, so an element bound to a
        // default declaration is written without a prefix.
        Name p = getNamespacePrefix();
        return p == null ? String.valueOf(localName) : p + ":" + localName;
    }

    public String getTagName()
    {
        return getNodeName();
    }

    public NodeList getElementsByTagName(String name)
    {
        return Document.collect(this, null, name, false);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String local) throws DOMException
    {
        return Document.collect(this, namespaceURI, local, true);
    }

    /** The text of this element's content, with references resolved. */
    public String getTextAsData() throws WMDocumentException
    {
        return getText();
    }

    /** SAAJ value: the text of this element's own text children, null when it has none. */
    public String getValue()
    {
        // Only decides whether any text child exists; appendText with deep false then joins every
        // direct text child, so "a", <b/>, "c" gives "ac".
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            if (c.isTextNode()) {
                StringBuffer sb = new StringBuffer();
                appendText(sb, false);
                return sb.toString();
            }
        }
        return null;
    }

    /** SAAJ value: replaces the text children with one holding the given text. */
    public void setValue(String value)
    {
        // The next sibling is saved before unlinking, because unlinkChild clears the removed
        // node's links. Element children are kept.
        for (Node c = firstChild; c != null;) {
            Node next = c.nextSibling;
            if (c.isTextNode()) {
                unlinkChild(c);
            }
            c = next;
        }
        // firstChild is read after the removals, so the new text goes before the first remaining
        // child, or becomes the only child.
        linkChild(new TextNode(getDocument(), value), firstChild);
    }

    ////////////////////////////////////////////////////////////////////////////
    // Markup
    ////////////////////////////////////////////////////////////////////////////

    void generate(StringBuffer sb, NsScope scope) throws WMDocumentException
    {
        // A new scope per element keeps the bindings written here limited to this subtree.
        NsScope local = new NsScope(scope);
        String qn = getNodeName();
        sb.append('<').append(qn);
        ArrayList decls = ownNamespaceDecls();
        for (int i = 0; i < decls.size(); i++) {
            // the chain starts with the nearest declaration, so the first of a prefix is in force
            NamespaceDecl d = (NamespaceDecl) decls.get(i);
            String p = d.isDefault() ? "" : d.getPrefixWm().toString();
            // local starts out empty, so this only drops a later own declaration of a prefix
            // already written on this tag.
            if (local.map == null || !local.map.containsKey(p)) {
                local.bind(p, d.getValue());
                d.generate(sb, local);
            }
        }
        // a binding not written above (a node moved here from elsewhere) is declared now
        Name myPrefix = getNamespacePrefix();
        Name myUri = getNamespaceUri();
        // Declares the element's own prefix when the written scope does not yet bind it to the
        // element's URI.
        declareIfNeeded(sb, local, myPrefix == null ? "" : myPrefix.toString(),
                        myUri == null ? "" : myUri.toString());
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) attributes.get(i);
            Name ap = a.getNamespacePrefix();
            Name au = a.getNamespaceUri();
            // Unprefixed attributes have no namespace, so only prefixed ones may need a
            // declaration. They are all declared before any attribute is written, so the
            // declarations stay together.
            if (ap != null && au != null) {
                declareIfNeeded(sb, local, ap.toString(), au.toString());
            }
        }
        for (int i = 0; i < attributes.size(); i++) {
            ((Attribute) attributes.get(i)).generate(sb, local);
        }
        // Without the flag, an empty element is still written with an explicit end tag.
        if (firstChild == null && shownAsEmpty) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        generateChildren(sb, local);
        sb.append("</").append(qn).append('>');
    }

    private static void declareIfNeeded(StringBuffer sb, NsScope scope, String p, String u)
    {
        String inScope = scope.lookup(p);
        // lookup gives "" for an unbound empty prefix, so a default with no URI writes nothing.
        // The inScope null case covers a prefixed binding with an empty URI. For prefix a and URI
        // u unbound, xmlns:a="u" is written with the URI escaped.
        if (u.equals(inScope) || (inScope == null && u.length() == 0)) {
            return;
        }
        sb.append(' ').append(p.length() == 0 ? "xmlns" : "xmlns:" + p).append("=\"")
          .append(com.wm.lang.xml.token.EntityTable.getXmlString(u, true)).append('"');
        scope.bind(p, u);
    }

    /** Copies name, bindings and attributes onto a fresh element. */
    void copyInto(ElementNodeBase e)
    {
        e.document = document;
        e.localName = localName;
        e.prefix = getNamespacePrefix();
        e.shownAsEmpty = shownAsEmpty;
        ArrayList decls = ownNamespaceDecls();
        NamespaceDecl prev = null;
        // Fresh declarations owned by the copy, in the original order, so the copy's own bindings
        // can later be changed or removed without touching the original's.
        for (int i = 0; i < decls.size(); i++) {
            NamespaceDecl d = (NamespaceDecl) decls.get(i);
            NamespaceDecl c = new NamespaceDecl(d.getPrefixWm(), d.getUri());
            c.setOwnerElement(e);
            if (prev == null) {
                e.firstNsDecl = c;
            } else {
                prev.attachNamespaceDecl(c);
            }
            prev = c;
        }
        // Skips past the original's own declarations; the inherited part of the chain is shared
        // with the copy, not duplicated.
        NamespaceDecl inherited = getFirstNamespaceDecl();
        while (inherited != null && inherited.getOwner() == this) {
            inherited = inherited.getNext();
        }
        e.linkNamespaceScope(inherited);
        NamespaceDecl own = getNamespaceDecl();
        // The copy is bound to its own declaration of the same prefix when its chain has one,
        // otherwise to the original declaration.
        e.nsDecl = own == null ? null : e.getFirstNamespaceDecl() == null ? own
            : e.getFirstNamespaceDecl().lookupByPrefix(own.getPrefixWm()) == null ? own
            : e.getFirstNamespaceDecl().lookupByPrefix(own.getPrefixWm());
        for (int i = 0; i < attributes.size(); i++) {
            Attribute a = (Attribute) ((Attribute) attributes.get(i)).copy();
            e.addAttribute(a);
        }
    }
}
