package com.wm.lang.xml;

import com.wm.util.Name;

import java.util.HashMap;

import org.w3c.dom.DOMException;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.w3c.dom.UserDataHandler;

/**
 * A node of the server's own XML tree. Besides the W3C DOM view, each node offers the "Wm" view
 * the server code walks: interned {@link Name}s, the chain of namespace declarations in scope
 * ({@link #getFirstNamespaceDecl}) and navigation that may load the document on the way
 * ({@link #getFirstChildWm}).
 */
public abstract class Node implements org.w3c.dom.Node
{
    Document document;
    Node parent;
    Node firstChild;
    Node lastChild;
    Node nextSibling;
    Node prevSibling;

    /** Head of the chain of namespace declarations in scope: this node's own first, then its parent's. */
    NamespaceDecl firstNsDecl;
    /** The declaration that binds this node's own name, null when it is resolved from the chain. */
    NamespaceDecl nsDecl;

    Name localName;
    Name prefix;

    boolean complete = true;

    private HashMap userData;

    protected Node()
    {
    }

    protected Node(Document doc)
    {
        this.document = doc;
    }

    /**
     * Builds the nodes not built yet. Only a document defers building; other nodes are complete.
     */
    void load() throws WMDocumentException
    {
    }

    final void loadForDom()
    {
        // DOM methods cannot throw the checked exception, so a load failure surfaces as an
        // INVALID_STATE_ERR DOMException.
        try {
            load();
        } catch (WMDocumentException e) {
            throw new DOMException(DOMException.INVALID_STATE_ERR, e.getMessage());
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Navigation
    ////////////////////////////////////////////////////////////////////////////

    public Node getFirstChildWm() throws WMDocumentException
    {
        load();
        return firstChild;
    }

    public Node getLastChildWm() throws WMDocumentException
    {
        load();
        return lastChild;
    }

    public Node getNextSiblingWm() throws WMDocumentException
    {
        return nextSibling;
    }

    public Node getPreviousSiblingWm() throws WMDocumentException
    {
        return prevSibling;
    }

    /** The sibling after the given child of this node. */
    public Node getNextSiblingOfChild(Node child) throws WMDocumentException
    {
        return child == null ? null : child.nextSibling;
    }

    public Node getParent()
    {
        return parent;
    }

    /** The document this node belongs to. */
    public Document getDocument()
    {
        return document;
    }

    /** Moves this node and everything below it into the given document. */
    public void setOwnerDocument(Document doc)
    {
        this.document = doc;
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            c.setOwnerDocument(doc);
        }
    }

    public boolean isComplete()
    {
        return complete;
    }

    /** Marks whether all of this node's content has been read. */
    public void isComplete(boolean b)
    {
        complete = b;
    }

    public boolean isTextNode()
    {
        return false;
    }

    /**
     * True for a node that stands in for markup the document does not have. The builder makes
     * none, so every node it builds is a true one.
     */
    public boolean isFalseNode()
    {
        return false;
    }

    /** The target of a processing instruction, null for other nodes. */
    public Name getPITarget()
    {
        return null;
    }

    /** The data of the first processing instruction among the children (the XML declaration of a document). */
    public String getFirstPIData() throws WMDocumentException
    {
        for (Node c = getFirstChildWm(); c != null; c = c.nextSibling) {
            if (c.getNodeType() == PROCESSING_INSTRUCTION_NODE) {
                return c.getNodeValue();
            }
        }
        return null;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Children
    ////////////////////////////////////////////////////////////////////////////

    void unlinkChild(Node c)
    {
        if (c.prevSibling != null) {
            c.prevSibling.nextSibling = c.nextSibling;
        } else {
            firstChild = c.nextSibling;
        }
        if (c.nextSibling != null) {
            c.nextSibling.prevSibling = c.prevSibling;
        } else {
            lastChild = c.prevSibling;
        }
        c.parent = null;
        c.nextSibling = null;
        c.prevSibling = null;
    }

    void linkChild(Node c, Node ref)
    {
        // Adding a node below itself would make a cycle, so both the node and its ancestors are
        // rejected.
        if (c == this || c.isAncestorOf(this)) {
            throw new DOMException(DOMException.HIERARCHY_REQUEST_ERR, "A node cannot contain itself");
        }
        // A node has one parent, so it is unlinked from the old one before the new links are set.
        if (c.parent != null) {
            c.parent.unlinkChild(c);
        }
        c.parent = this;
        // A null reference appends; any other reference must already be a child of this node,
        // which the callers check.
        if (ref == null) {
            c.prevSibling = lastChild;
            if (lastChild != null) {
                lastChild.nextSibling = c;
            } else {
                firstChild = c;
            }
            lastChild = c;
        } else {
            c.nextSibling = ref;
            c.prevSibling = ref.prevSibling;
            if (ref.prevSibling != null) {
                ref.prevSibling.nextSibling = c;
            } else {
                firstChild = c;
            }
            ref.prevSibling = c;
        }
    }

    private boolean isAncestorOf(Node n)
    {
        for (Node p = n; p != null; p = p.parent) {
            if (p == this) {
                return true;
            }
        }
        return false;
    }

    /** Appends a node, taking it from wherever it was. */
    public void addChild(Node child)
    {
        loadForDom();
        linkChild(child, null);
    }

    /** Appends the given node and all the siblings that follow it. */
    public void addChildren(Node first) throws WMDocumentException
    {
        loadForDom();
        for (Node c = first; c != null;) {
            // The next sibling is read before linking, because linkChild unlinks c from its old
            // parent and resets its sibling links.
            Node next = c.nextSibling;
            linkChild(c, null);
            c = next;
        }
    }

    /** Appends the given node and the siblings that follow it, moving them into this node's document. */
    public void adoptChildren(Node first)
    {
        loadForDom();
        for (Node c = first; c != null;) {
            Node next = c.nextSibling;
            // The whole subtree moves to the new document before it is linked in.
            c.setOwnerDocument(getDocument());
            linkChild(c, null);
            c = next;
        }
    }

    /** Inserts newChild before the child ref. */
    public void insertChildNode(Node ref, Node newChild)
    {
        loadForDom();
        // A reference node that is not a child of this node appends the new child instead of
        // failing.
        if (ref == null || ref.parent != this) {
            linkChild(newChild, null);
        } else {
            linkChild(newChild, ref);
        }
    }

    /** Removes this node from its parent. */
    public void detachNode()
    {
        if (parent != null) {
            parent.unlinkChild(this);
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Names and namespaces
    ////////////////////////////////////////////////////////////////////////////

    public Name getLocalNameWm()
    {
        return localName;
    }

    public void setLocalName(Name name)
    {
        localName = name;
    }

    public NamespaceDecl getFirstNamespaceDecl()
    {
        return firstNsDecl;
    }

    public void setFirstNamespaceDecl(NamespaceDecl decl)
    {
        firstNsDecl = decl;
    }

    /** Binds this node's own name to a declaration. */
    public void setNamespaceDecl(NamespaceDecl decl)
    {
        nsDecl = decl;
    }

    /** The declaration binding this node's name: the one set, or the one in scope for its prefix. */
    public NamespaceDecl getNamespaceDecl()
    {
        if (nsDecl != null) {
            return nsDecl;
        }
        return lookUpInScopeNSDeclByPrefix(prefix);
    }

    /** The namespace URI of this node's name, null when it has none. */
    public Name getNamespaceUri()
    {
        NamespaceDecl d = getNamespaceDecl();
        // An empty URI (xmlns="") counts as no namespace, as does an unbound prefix.
        if (d == null || d.getUri() == null || d.getUri().length() == 0) {
            return null;
        }
        return d.getUri();
    }

    /** The prefix of this node's name, null when it has none. */
    public Name getNamespacePrefix()
    {
        if (nsDecl != null) {
            Name p = nsDecl.getPrefixWm();
            // A name bound to a default declaration has no prefix.
            return p == null || p.length() == 0 ? null : p;
        }
        return prefix;
    }

    /** The declaration in scope for a prefix; null or "" asks for the default namespace. */
    public NamespaceDecl lookUpInScopeNSDeclByPrefix(Name pfx)
    {
        NamespaceDecl head = getFirstNamespaceDecl();
        // A node with no chain of its own falls back to its parent's chain, one level up only.
        if (head == null && parent != null) {
            head = parent.getFirstNamespaceDecl();
        }
        return head == null ? null : head.lookupByPrefix(pfx);
    }

    /**
     * Declares a prefix on this node. A declaration of the same prefix made on this node before is
     * replaced; the new one comes first in the chain, ahead of those inherited.
     */
    public void assignNamespaceDecl(Name pfx, Name uri)
    {
        NamespaceDecl head = firstNsDecl;
        // A node's own declarations sit at the head of its chain, ahead of the parent's, so the
        // walk stops at the first one owned by another node. A prefix declared only by an ancestor
        // is not touched; it is shadowed by a new declaration instead.
        for (NamespaceDecl d = head; d != null && d.getOwner() == this; d = d.getNext()) {
            if (NamespaceDecl.samePrefix(d.getPrefixWm(), pfx)) {
                // Changing the URI in place keeps the chain links as they are, so every chain that
                // passes through this object sees the new URI.
                d.setUri(uri);
                return;
            }
        }
        NamespaceDecl d = new NamespaceDecl(pfx, uri);
        d.setOwnerElement(this);
        // A node with no chain yet links its first declaration onto the parent's chain, so the
        // inherited declarations stay in scope behind it.
        if (head == null && parent != null) {
            head = parent.getFirstNamespaceDecl();
        }
        d.attachNamespaceDecl(head);
        firstNsDecl = d;
    }

    /** Removes this node's own declaration of a prefix. */
    public void removeNamespaceDecl(Name pfx)
    {
        NamespaceDecl prev = null;
        // Only this node's own declarations, at the head of the chain, can be removed; the
        // inherited ones are left alone.
        for (NamespaceDecl d = firstNsDecl; d != null && d.getOwner() == this; d = d.getNext()) {
            if (NamespaceDecl.samePrefix(d.getPrefixWm(), pfx)) {
                if (prev == null) {
                    firstNsDecl = d.getNext();
                } else {
                    prev.attachNamespaceDecl(d.getNext());
                }
                // The name binding is cleared too, so getNamespaceDecl looks the prefix up again
                // instead of returning a declaration that is no longer in the chain.
                if (nsDecl == d) {
                    nsDecl = null;
                }
                return;
            }
            prev = d;
        }
    }

    ////////////////////////////////////////////////////////////////////////////
    // Text and markup
    ////////////////////////////////////////////////////////////////////////////

    /** The text of this node: for a container, the text of all the text below it. */
    public String getText() throws WMDocumentException
    {
        load();
        StringBuffer sb = new StringBuffer();
        appendText(sb, true);
        return sb.toString();
    }

    void appendText(StringBuffer sb, boolean deep)
    {
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            // Only real text nodes contribute. Without deep, elements are skipped; other kinds of
            // node never contribute text.
            if (c instanceof TextNode && c.isTextNode()) {
                sb.append(((TextNode) c).getData());
            } else if (deep && c.getNodeType() == ELEMENT_NODE) {
                c.appendText(sb, true);
            }
        }
    }

    /** The text of this node's own text children, without that of the elements below it. */
    public String getTextOfChildren() throws WMDocumentException
    {
        load();
        StringBuffer sb = new StringBuffer();
        appendText(sb, false);
        return sb.toString();
    }

    /** Writes this node as markup. */
    public void appendGeneratedMarkup(StringBuffer sb) throws WMDocumentException
    {
        load();
        generate(sb, new NsScope(null));
    }

    abstract void generate(StringBuffer sb, NsScope scope) throws WMDocumentException;

    void generateChildren(StringBuffer sb, NsScope scope) throws WMDocumentException
    {
        for (Node c = firstChild; c != null; c = c.nextSibling) {
            c.generate(sb, scope);
        }
    }

    /** Prefix bindings already written on the way down, for the markup generator. */
    static final class NsScope
    {
        final NsScope up;
        HashMap map;

        NsScope(NsScope up)
        {
            this.up = up;
        }

        String lookup(String pfx)
        {
            for (NsScope s = this; s != null; s = s.up) {
                if (s.map != null && s.map.containsKey(pfx)) {
                    return (String) s.map.get(pfx);
                }
            }
            // An unbound empty prefix resolves to "", the no-namespace default; any other unbound
            // prefix gives null.
            return pfx.length() == 0 ? "" : null;
        }

        void bind(String pfx, String uri)
        {
            if (map == null) {
                map = new HashMap();
            }
            map.put(pfx, uri);
        }
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // If markup cannot be generated, the node name is shown instead, so toString never throws
        // the checked exception.
        try {
            appendGeneratedMarkup(sb);
        } catch (WMDocumentException e) {
            return getNodeName();
        }
        return sb.toString();
    }

    /** A copy of this node alone, in the same document, with no parent. */
    abstract Node copy();

    ////////////////////////////////////////////////////////////////////////////
    // org.w3c.dom.Node
    ////////////////////////////////////////////////////////////////////////////

    public String getNodeValue() throws DOMException
    {
        return null;
    }

    public void setNodeValue(String value) throws DOMException
    {
    }

    public org.w3c.dom.Node getParentNode()
    {
        return parent;
    }

    public NodeList getChildNodes()
    {
        loadForDom();
        return new ChildList(this);
    }

    public org.w3c.dom.Node getFirstChild()
    {
        loadForDom();
        return firstChild;
    }

    public org.w3c.dom.Node getLastChild()
    {
        loadForDom();
        return lastChild;
    }

    public org.w3c.dom.Node getPreviousSibling()
    {
        return prevSibling;
    }

    public org.w3c.dom.Node getNextSibling()
    {
        return nextSibling;
    }

    public NamedNodeMap getAttributes()
    {
        return null;
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        return document;
    }

    Node checkChild(org.w3c.dom.Node n)
    {
        if (!(n instanceof Node)) {
            throw new DOMException(DOMException.WRONG_DOCUMENT_ERR, "Not a node of this implementation");
        }
        return (Node) n;
    }

    public org.w3c.dom.Node insertBefore(org.w3c.dom.Node newChild, org.w3c.dom.Node refChild) throws DOMException
    {
        loadForDom();
        Node n = checkChild(newChild);
        Node ref = refChild == null ? null : checkChild(refChild);
        if (ref != null && ref.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The reference node is not a child of this node");
        }
        // A fragment's children are moved in its place, in order, and the fragment itself is never
        // linked. Each next sibling is read first because linking clears it.
        if (n instanceof DocumentFragmentNode) {
            for (Node c = n.firstChild; c != null;) {
                Node next = c.nextSibling;
                linkChild(c, ref);
                c = next;
            }
        } else {
            linkChild(n, ref);
        }
        return newChild;
    }

    public org.w3c.dom.Node replaceChild(org.w3c.dom.Node newChild, org.w3c.dom.Node oldChild) throws DOMException
    {
        Node old = checkChild(oldChild);
        if (old.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The node to replace is not a child of this node");
        }
        // The new node is inserted before the old one while the old one is still in place to mark
        // the position; replacing a node with itself changes nothing.
        if (newChild != oldChild) {
            insertBefore(newChild, old);
            unlinkChild(old);
        }
        return oldChild;
    }

    public org.w3c.dom.Node removeChild(org.w3c.dom.Node oldChild) throws DOMException
    {
        Node old = checkChild(oldChild);
        if (old.parent != this) {
            throw new DOMException(DOMException.NOT_FOUND_ERR, "The node to remove is not a child of this node");
        }
        unlinkChild(old);
        return oldChild;
    }

    public org.w3c.dom.Node appendChild(org.w3c.dom.Node newChild) throws DOMException
    {
        return insertBefore(newChild, null);
    }

    public boolean hasChildNodes()
    {
        loadForDom();
        return firstChild != null;
    }

    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        loadForDom();
        Node c = copy();
        if (deep) {
            for (Node k = firstChild; k != null; k = k.nextSibling) {
                // Each child is cloned deeply and linked into the copy, which starts with no
                // parent and no children.
                c.linkChild((Node) k.cloneNode(true), null);
            }
        }
        return c;
    }

    public void normalize()
    {
        loadForDom();
        for (Node c = firstChild; c != null;) {
            Node next = c.nextSibling;
            // Adjacent text nodes merge into the later one. Since c then moves on to that node, a
            // run of three or more collapses into one. An empty text node with no text after it is
            // dropped.
            if (c.getNodeType() == TEXT_NODE && next != null && next.getNodeType() == TEXT_NODE) {
                ((TextNode) next).setData(((TextNode) c).getData() + ((TextNode) next).getData());
                unlinkChild(c);
            } else if (c.getNodeType() == TEXT_NODE && ((TextNode) c).getData().length() == 0) {
                unlinkChild(c);
            } else {
                c.normalize();
            }
            c = next;
        }
    }

    public boolean isSupported(String feature, String version)
    {
        return "XML".equalsIgnoreCase(feature) || "Core".equalsIgnoreCase(feature);
    }

    public String getNamespaceURI()
    {
        Name uri = getNamespaceUri();
        return uri == null ? null : uri.toString();
    }

    public String getPrefix()
    {
        Name p = getNamespacePrefix();
        return p == null ? null : p.toString();
    }

    /** Renames the prefix; the node is bound again to the declaration in scope for it. */
    public void setPrefix(String pfx) throws DOMException
    {
        prefix = pfx == null || pfx.length() == 0 ? null : Name.create(pfx);
        // The old binding is cleared first. When nothing is in scope for the new prefix, the
        // binding stays null and getNamespaceDecl looks it up again on each call.
        nsDecl = null;
        NamespaceDecl d = lookUpInScopeNSDeclByPrefix(prefix);
        if (d != null) {
            nsDecl = d;
        }
    }

    public String getLocalName()
    {
        return localName == null ? null : localName.toString();
    }

    public boolean hasAttributes()
    {
        return false;
    }

    public String getBaseURI()
    {
        return document == null ? null : document.getDocumentURI();
    }

    public short compareDocumentPosition(org.w3c.dom.Node other) throws DOMException
    {
        if (other == this) {
            return 0;
        }
        Node o = checkChild(other);
        // An ancestor comes before this node in document order; a descendant comes after it.
        if (o.isAncestorOf(this)) {
            return DOCUMENT_POSITION_CONTAINS | DOCUMENT_POSITION_PRECEDING;
        }
        if (isAncestorOf(o)) {
            return DOCUMENT_POSITION_CONTAINED_BY | DOCUMENT_POSITION_FOLLOWING;
        }
        // A forward walk in document order from this node: finding the other node means it
        // follows. Otherwise, if both share a root, it must come before this node.
        for (Node n = this; n != null; n = n.next(null)) {
            if (n == o) {
                return DOCUMENT_POSITION_FOLLOWING;
            }
        }
        Node root = this;
        while (root.parent != null) {
            root = root.parent;
        }
        // Nodes under different roots have no order, so the result gives the disconnected and
        // implementation-specific flags.
        if (!root.isAncestorOf(o)) {
            return DOCUMENT_POSITION_DISCONNECTED | DOCUMENT_POSITION_IMPLEMENTATION_SPECIFIC;
        }
        return DOCUMENT_POSITION_PRECEDING;
    }

    /** The node after this one in document order, staying within top (null: the whole tree). */
    Node next(Node top)
    {
        if (firstChild != null) {
            return firstChild;
        }
        // The climb stops at top, so the walk never leaves top's subtree through top's own
        // siblings.
        for (Node n = this; n != null && n != top; n = n.parent) {
            if (n.nextSibling != null) {
                return n.nextSibling;
            }
        }
        return null;
    }

    public String getTextContent() throws DOMException
    {
        loadForDom();
        StringBuffer sb = new StringBuffer();
        appendText(sb, true);
        return sb.toString();
    }

    public void setTextContent(String text) throws DOMException
    {
        loadForDom();
        // All children go first; null or empty text leaves the node with no children.
        while (firstChild != null) {
            unlinkChild(firstChild);
        }
        if (text != null && text.length() > 0) {
            linkChild(new TextNode(getDocument(), text), null);
        }
    }

    public boolean isSameNode(org.w3c.dom.Node other)
    {
        return other == this;
    }

    public String lookupPrefix(String namespaceURI)
    {
        if (namespaceURI == null) {
            return null;
        }
        NamespaceDecl head = getFirstNamespaceDecl();
        if (head == null && parent != null) {
            head = parent.getFirstNamespaceDecl();
        }
        NamespaceDecl d = head == null ? null : head.lookupByUri(Name.create(namespaceURI));
        // A URI bound by a default declaration has no prefix to report, so the result is null.
        if (d == null || d.getPrefixWm() == null || d.getPrefixWm().length() == 0) {
            return null;
        }
        return d.getPrefixWm().toString();
    }

    public boolean isDefaultNamespace(String namespaceURI)
    {
        NamespaceDecl d = lookUpInScopeNSDeclByPrefix(null);
        // With no default declaration in scope the default namespace is "", and a null argument is
        // compared as "".
        String uri = d == null || d.getUri() == null ? "" : d.getUri().toString();
        return uri.equals(namespaceURI == null ? "" : namespaceURI);
    }

    public String lookupNamespaceURI(String pfx)
    {
        NamespaceDecl d = lookUpInScopeNSDeclByPrefix(pfx == null ? null : Name.create(pfx));
        if (d == null || d.getUri() == null || d.getUri().length() == 0) {
            return null;
        }
        return d.getUri().toString();
    }

    public boolean isEqualNode(org.w3c.dom.Node arg)
    {
        if (arg == this) {
            return true;
        }
        if (arg == null || arg.getNodeType() != getNodeType()) {
            return false;
        }
        if (!eq(getNodeName(), arg.getNodeName()) || !eq(getLocalName(), arg.getLocalName())
            || !eq(getNamespaceURI(), arg.getNamespaceURI()) || !eq(getPrefix(), arg.getPrefix())
            || !eq(getNodeValue(), arg.getNodeValue())) {
            return false;
        }
        NamedNodeMap a = getAttributes();
        NamedNodeMap b = arg.getAttributes();
        if ((a == null) != (b == null) || (a != null && a.getLength() != b.getLength())) {
            return false;
        }
        if (a != null) {
            for (int i = 0; i < a.getLength(); i++) {
                org.w3c.dom.Node x = a.item(i);
                // Attributes are matched by name, not by position, so the same attributes in a
                // different order still compare equal.
                org.w3c.dom.Node y = x.getLocalName() == null ? b.getNamedItem(x.getNodeName())
                    : b.getNamedItemNS(x.getNamespaceURI(), x.getLocalName());
                if (y == null || !x.isEqualNode(y)) {
                    return false;
                }
            }
        }
        org.w3c.dom.Node x = getFirstChild();
        org.w3c.dom.Node y = arg.getFirstChild();
        while (x != null && y != null) {
            if (!x.isEqualNode(y)) {
                return false;
            }
            x = x.getNextSibling();
            y = y.getNextSibling();
        }
        // Both child lists must end together; a shorter list on either side makes the nodes
        // unequal.
        return x == null && y == null;
    }

    static boolean eq(Object a, Object b)
    {
        return a == null ? b == null : a.equals(b);
    }

    public Object getFeature(String feature, String version)
    {
        return isSupported(feature, version) ? this : null;
    }

    public Object setUserData(String key, Object data, UserDataHandler handler)
    {
        if (userData == null) {
            userData = new HashMap();
        }
        // Null data removes the key and returns the value it held.
        return data == null ? userData.remove(key) : userData.put(key, data);
    }

    public Object getUserData(String key)
    {
        return userData == null ? null : userData.get(key);
    }

    /** A live list of a node's children. */
    static final class ChildList implements NodeList
    {
        private final Node owner;

        ChildList(Node owner)
        {
            this.owner = owner;
        }

        public org.w3c.dom.Node item(int index)
        {
            Node c = owner.firstChild;
            for (int i = 0; c != null && i < index; i++) {
                c = c.nextSibling;
            }
            // A negative index, or one at or past the end, gives null. The list is walked on every
            // call, so it always reflects the children at that moment.
            return index < 0 ? null : c;
        }

        public int getLength()
        {
            int n = 0;
            for (Node c = owner.firstChild; c != null; c = c.nextSibling) {
                n++;
            }
            return n;
        }
    }
}
