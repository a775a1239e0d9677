/*
 * Adapts the node library's ElementNode tree to the javax.xml.soap.SOAPElement interface. SAAJ
 * calls that take a Name or QName are turned into the library's own name objects and handed to the
 * base class's attribute, namespace-declaration and child methods. A new child element is built
 * from a Name, given this element's encoding style and owner document, and linked into this
 * element's chain of namespace declarations before it joins the tree. The SAAJ name is cached in
 * _name, and the protocol string is cached once it is found by walking up to an enclosing
 * SOAPEnvelope. That protocol picks the SOAP 1.1 or 1.2 declarations for XQL lookups and is
 * carried by the faults that getQName raises.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.dom.AttributeNamedNodeMap;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.UIDRegistry;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.ElementNodeBase;
import com.wm.lang.xml.NamespaceDecl;
import com.wm.lang.xml.TextNode;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.XMLTreeBuilder;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xql.XqlQuery;
import com.wm.util.QName;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

public class SOAPElement extends ElementNode
    implements javax.xml.soap.SOAPElement {

    /**
     * Cached SAAJ name, set by the Name constructor or built on the first getName call from the
     * node's local name, URI and prefix; after that getName returns it as it is.
     */
    Name _name;

    /**
     * Copied into every child made by addChildElement(Name); while it is null, getEncodingStyle
     * returns a fixed URI instead.
     */
    protected String encodingStyle;

    // resolved lazily: the default protocol, or the enclosing SOAPEnvelope's protocol
    private String _protocol = null;

    //need an element based on a token
    public SOAPElement(Document doc, Token token) {
        // Leaves _name null, so getName later derives the name from the parsed node.
        super( doc, token);
    }

    /**
     * Only the local name is set on the node here; the namespace binding is made afterwards by
     * fixNamespaceDecls when the element is added under a parent.
     */
    public SOAPElement(Name name) throws com.wm.app.b2b.server.SOAPException {
        this._name = name;
        setLocalName(com.wm.util.Name.create(_name.getLocalName()));
        isComplete(true);
    }

    /**
     * The cast requires this package's Name; any other Name implementation fails the cast, and the
     * general catch wraps that into a SOAPException. Encoding style and owner document are set
     * before fixNamespaceDecls(this), so the new element's declaration chain already hangs off
     * this element's chain when addChild links it in.
     */
    public javax.xml.soap.SOAPElement addChildElement(javax.xml.soap.Name name) throws javax.xml.soap.SOAPException {
        SOAPElement newNode = null;
        try {
            // need to attach namespacedecls to the new Element
            newNode = new SOAPElement((com.wm.app.b2b.server.saaj.Name)name);
            newNode.setEncodingStyle(encodingStyle);
            newNode.setOwnerDocument(getDocument());
            newNode.fixNamespaceDecls(this);
            super.addChild(newNode);
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new com.wm.app.b2b.server.saaj.SOAPException(se);
        } catch (Exception e) {
            throw new SOAPException(e);
        }
        return newNode;
    }

    /**
     * Binds this element's prefix and URI against the parent's declaration chain. Example: the
     * parent declares ns1 for urn:a, so a child ns1:x in urn:a reuses that declaration, while a
     * child ns2:x in urn:a gets a new ns2 declaration placed in front of the parent's chain.
     */
    public void fixNamespaceDecls(SOAPElement parent) {

        String prefix = getName().getPrefix();
        String uri = getName().getURI();

        // A missing or blank prefix or URI means there is nothing to declare, so the element
        // shares the parent's chain and is bound to the builder's default declaration.
        if (prefix == null || prefix.trim().equals("") || uri == null || uri.trim().equals("")) {
            setFirstNamespaceDecl(parent.getFirstNamespaceDecl());
            setNamespaceDecl(XMLTreeBuilder.defaultNamespaceDecl);
            return;
        }

        // Only the declaration returned by lookupByUri is compared, and the parent must have a
        // first declaration whenever both prefix and URI are non-blank.
        NamespaceDecl oldNsDecl = parent.getFirstNamespaceDecl().lookupByUri(com.wm.util.Name.create(uri));

        if(oldNsDecl != null && oldNsDecl.getPrefixWm().toString().equals(prefix)) {
            setFirstNamespaceDecl(oldNsDecl);
            setNamespaceDecl(oldNsDecl);
        } else {
            // The new declaration is owned by this element and attached to the parent's first
            // declaration, so inherited declarations stay reachable behind it.
            NamespaceDecl tempNsDecl = new NamespaceDecl(com.wm.util.Name.create(prefix), com.wm.util.Name.create(uri));
            tempNsDecl.setOwnerElement(this);
            tempNsDecl.attachNamespaceDecl(parent.getFirstNamespaceDecl());
            setFirstNamespaceDecl(tempNsDecl);
            setNamespaceDecl(tempNsDecl);
        }


    }

    public javax.xml.soap.SOAPElement addChildElement(String name) throws javax.xml.soap.SOAPException {
        // Goes through Name.create and then follows the same namespace-binding path as
        // addChildElement(Name).
        return addChildElement(Name.create(name));
    }

    public javax.xml.soap.SOAPElement addChildElement(String localname, String prefix) throws javax.xml.soap.SOAPException {
        // The URI is empty, so fixNamespaceDecls takes its blank branch: the prefix is kept in the
        // name but no declaration is made for it.
        return addChildElement(Name.create(localname, prefix, ""));
    }

    public javax.xml.soap.SOAPElement addChildElement(String name, String prefix, String uri) throws javax.xml.soap.SOAPException {
        return addChildElement(Name.create(name, prefix, uri));
    }

    /**
     * Re-reads the first child after every removal, so the loop never follows the links of a node
     * that has already been detached; it ends once the element has no children.
     */
    public void removeContents() {
        Node child = getFirstChild();
        while( child != null ) {
            removeChild(child);
            child = getFirstChild();
        }
    }

    /**
     * Returns this element rather than the new text node, so calls can be chained on the parent.
     */
    public javax.xml.soap.SOAPElement addTextNode(String value) throws javax.xml.soap.SOAPException {
        Text element = null;
        try {
            element = new Text(getDocument(), value);
            addChild(element);
        } catch (com.wm.app.b2b.server.SOAPException se) {
            throw new SOAPException(se);
        }
        return (javax.xml.soap.SOAPElement)this;
    }

    /**
     * A null or blank URI is passed on as null, which makes the attribute unqualified; the Name's
     * prefix is not used here. Returns this element.
     */
    public javax.xml.soap.SOAPElement addAttribute(javax.xml.soap.Name name, String attributevalue) throws javax.xml.soap.SOAPException {

        try {
            com.wm.util.Name uri = null;
            if ((name.getURI() != null) && (!name.getURI().trim().equals(""))) {
                uri = com.wm.util.Name.create(name.getURI());
            }
            assignAttribute(uri, com.wm.util.Name.create(name.getLocalName()), attributevalue);
        } catch (WMDocumentException wde) {
            throw new SOAPException(wde);
        }
        return this;
    }

    public javax.xml.soap.SOAPElement addNamespaceDeclaration(String prefix, String url) throws javax.xml.soap.SOAPException {
        // Delegates to the base class and returns this element so calls can be chained.
        super.assignNamespaceDecl(com.wm.util.Name.create(prefix), com.wm.util.Name.create(url));
        return this;
    }

    public String getAttributeValue(javax.xml.soap.Name name) {
        // Both parts go through Name.create as given, and the base class does the lookup.
        String value = super.getAttributeValue(com.wm.util.Name.create(name.getURI()), com.wm.util.Name.create(name.getLocalName()));
        return value;
    }

    /**
     * Builds a snapshot list, so attribute changes made after the call are not seen by the
     * iterator. Attributes without a prefix get the two-argument Name.
     */
    public Iterator getAllAttributes() {
        AttributeNamedNodeMap map = (AttributeNamedNodeMap)super.getAttributes();
        int size = map.getLength();
        List work = new ArrayList(size);
        String attrLocalName;
        String prefix;
        String namespace;
        javax.xml.soap.Name name;
        for (int i = 0; i < size; i++) {
            name = null;
            attrLocalName = map.item(i).getLocalName();
            prefix = map.item(i).getPrefix();
            namespace = map.item(i).getNamespaceURI();
            if (prefix == null) {
                name = new com.wm.app.b2b.server.saaj.Name(namespace, attrLocalName);
            } else {
                name = new com.wm.app.b2b.server.saaj.Name(namespace, attrLocalName, prefix);
            }
            work.add(name);
        }
        return work.iterator();
    }

    /**
     * Searches from this element's first declaration, which includes the inherited ones linked
     * behind it; it returns an empty string, never null, when there is no chain or the prefix is
     * unbound.
     */
    public String getNamespaceURI(String prefix) {
        NamespaceDecl decl = super.getFirstNamespaceDecl();
        if( decl != null) {
            com.wm.util.Name uri = decl.getUri(com.wm.util.Name.create(prefix));
        if (uri != null)
            return uri.toString();
        else
            return "";
        }
        else
            return "";
    }

    public Iterator getNamespacePrefixes() {
        // The map is keyed by prefix, so each prefix appears once even when it is declared more
        // than once in the chain; the iterator returns the prefixes as strings.
        HashMap work = new HashMap();
        // The chain walked here includes declarations inherited from ancestors, and HashMap key
        // order is unspecified.
        for (NamespaceDecl decl = super.getFirstNamespaceDecl(); decl != null; decl = decl.getNext()) {
            work.put(decl.getLocalName(),decl.getLocalName());
        }
        return work.keySet().iterator();
    }

    public Iterator getVisibleNamespacePrefixes() {
        // don't differentiate
        return getNamespacePrefixes();
    }

    public javax.xml.soap.Name getElementName() {
        return getName();
    }

    public boolean removeNamespaceDeclaration(String prefix) {
        // Walks the whole chain, inherited declarations included; prefix must not be null.
        for (NamespaceDecl decl = super.getFirstNamespaceDecl(); decl != null; decl = decl.getNext()) {
            if (prefix.equals(decl.getPrefix())) {
                // True is returned as soon as a matching declaration is found, whatever the base
                // removal does.
                super.removeNamespaceDecl(com.wm.util.Name.create(prefix)); // i assume a value of "" is ok here !!
                return true;
            }
        }
        return false;
    }
    public Iterator getChildElements() {
        // Each call builds a fresh iterator that starts at the current first child.
        return new NodeIterator((com.wm.lang.xml.Node)getFirstChild(), true);
    }


    /**
     * The filter rebuilds a Name from each node's local name and URI with a null prefix and
     * compares it with equals; null nodes never match.
     */
    public Iterator getChildElements(final javax.xml.soap.Name name) {
        final javax.xml.soap.Name mustMatch = name;
        return new NodeIterator
            ((com.wm.lang.xml.Node)getFirstChild(),
             new NodeIterator.NodeFilter() {
                 public boolean matchesFilter(Node n) {
                     if (n == null) {
                         return false;
                     } else {
                         String namespaceURI = n.getNamespaceURI();
                         String localPart = n.getLocalName();
                         return (mustMatch.equals(Name.create(localPart, null, namespaceURI)));
                     }
                 }
             }, true);
    }

    public void setEncodingStyle(String encodingStyle) {
        // Not pushed to existing children; only children made later through addChildElement(Name)
        // pick it up.
        this.encodingStyle = encodingStyle;
    }

    public String getEncodingStyle() {
        // An unset style is reported as this fixed URI, never as null.
        if (encodingStyle == null) {
            return "http://www.w3.org/2003/05/soap-envelope/role/none";
        } else return encodingStyle;
    }

    public boolean removeAttribute(javax.xml.soap.Name name) {
        // Removes by URI and local name; the prefix plays no part.
        return super.removeAttribute(com.wm.util.Name.create(name.getURI()) , com.wm.util.Name.create(name.getLocalName()) );
    }

    /**
     * Built lazily and then cached; a null namespace prefix selects the two-argument constructor,
     * so no prefix is stored.
     */
    protected Name getName() {
        if (_name == null) {
            String localName = super.getLocalName();
            String uri = super.getNamespaceURI();
            String prefix = super.getNamespacePrefix() == null ? null : super.getNamespacePrefix().toString();
            if (prefix == null) {
                _name = new Name(uri, localName);
            } else {
                _name = new Name(uri, localName, prefix);
            }
        }
        return _name;
    }

    /**
     * Nothing to release.
     */
    public void recycleNode() {
    }


    public void propagateDecls() {
        // Makes the head of this element's declaration chain its own declaration.
        setNamespaceDecl(getFirstNamespaceDecl());
    }

    /**
     * Copies the namespace decls owned by the given document node onto this element,
     * chains them to the parent's decls and assigns this element's namespace decl.
     */
    public void fixNamespaceDecls(com.wm.lang.xml.Node document, com.wm.lang.xml.Node parent, boolean adoptOrphans) {
        // Only the declarations at the head of the document's chain that the document itself owns
        // are copied; the loop stops at the first one owned by another node.
        NamespaceDecl firstNsDeclOfDoc = document.getFirstNamespaceDecl();
        NamespaceDecl firstNsDeclOfParent = null;
        if(parent!= null)
            firstNsDeclOfParent = parent.getFirstNamespaceDecl();
        NamespaceDecl firstNsDeclOfThisElement= null;
        NamespaceDecl lastNsDeclInScope = null;
        NamespaceDecl tempNsDecl=null;
        NamespaceDecl decl;
        boolean isFirstNsDeclSet = false;
        for (decl = firstNsDeclOfDoc; decl != null && decl.getOwner() == document; decl = decl.getNext()) {
            tempNsDecl= new NamespaceDecl(decl.getPrefixWm(),decl.getUri());
            tempNsDecl.setOwnerElement(this);
            // The first copy becomes the new head and each later copy is attached after the one
            // before it, so the copies keep their order: document declarations a and b become a'
            // then b'.
            if(!isFirstNsDeclSet) {
                firstNsDeclOfThisElement = tempNsDecl;
                isFirstNsDeclSet = true;
            }
            else {
                lastNsDeclInScope.attachNamespaceDecl(tempNsDecl);
            }
            lastNsDeclInScope = tempNsDecl;
        }
        // The tail of the copies is linked to the parent's first declaration, which is null when
        // there is no parent.
        if(lastNsDeclInScope!=null && firstNsDeclOfThisElement != null) {
            lastNsDeclInScope.attachNamespaceDecl(firstNsDeclOfParent);
        }
        // When the document owns no declarations, this element simply shares the parent's chain.
        if(firstNsDeclOfThisElement == null)
            firstNsDeclOfThisElement=firstNsDeclOfParent;

        com.wm.util.Name nsUri = document.getNamespaceUri();
        // When the document has a non-blank namespace URI, a declaration for that URI with the
        // document's prefix must be present in the chain.
        if ((document.getFirstNamespaceDecl() != null) && (nsUri != null) && !nsUri.toString().trim().equals("")) {
            NamespaceDecl thisDecl = firstNsDeclOfThisElement.lookupByUri(nsUri);
            // Keeps searching while the declaration found has a prefix that differs from the
            // document's. Example: with prefix m and URI urn:x, and a chain n->urn:x then
            // m->urn:x, the first lookup finds n, the search restarts after it, finds m, and
            // stops.
            while ((thisDecl != null) && (document.getPrefix() != null) && (thisDecl.getPrefixWm() != null) &&
                    ((document.getPrefix() == null && thisDecl.getPrefixWm() != null) ||
                     (document.getPrefix() != null && thisDecl.getPrefixWm() == null) ||
                     !document.getPrefix().equals(thisDecl.getPrefixWm().toString()))) {
                // Resumes the URI lookup from the next declaration so that the one just rejected
                // is skipped.
                if(thisDecl.getNext()!=null)
                    thisDecl = thisDecl.getNext().lookupByUri(nsUri);
                else
                    thisDecl = null;
            }
            // No declaration matched, so a new one owned by this element is put in front of the
            // chain.
            if (thisDecl == null) {
                tempNsDecl = new NamespaceDecl(com.wm.util.Name.create(document.getPrefix()), document.getNamespaceUri());
                tempNsDecl.setOwnerElement(this);
                tempNsDecl.attachNamespaceDecl(firstNsDeclOfThisElement);
                firstNsDeclOfThisElement = tempNsDecl;
            }
        }


        setFirstNamespaceDecl(firstNsDeclOfThisElement);
        // The element's own declaration is the first one in the final chain for the document's
        // URI.
        setNamespaceDecl(getFirstNamespaceDecl().lookupByUri(document.getNamespaceUri()));

    }

    /**
     * Runs an XQL query against the given node with the SOAP namespace prefixes bound.
     */
    public static com.wm.lang.xml.Node getNodeFromDocument(com.wm.lang.xml.Node document, String query, String protocol) throws javax.xml.soap.SOAPException {

        com.wm.lang.xml.Node doc = document;

        XqlQuery xqlquery = null;
        try {
            Values nsDecl = null;
            // Only this exact string selects the SOAP 1.2 declarations, and any other value gets
            // SOAP 1.1. A null protocol fails inside the try, so it is also wrapped as a
            // SOAPException.
            if(protocol.equals("SOAP 1.2 Protocol")) {
                nsDecl = SOAP.getSOAP12NSDecls();
            } else {
                nsDecl = SOAP.getSOAP11NSDecls();
            }
            xqlquery = new XqlQuery(query, nsDecl);
            return xqlquery.getNode(doc);
        } catch (Exception e) {
            throw new javax.xml.soap.SOAPException(e);
        }
    }

    /**
     * Counts by running a fresh NodeIterator to its end, so the cost grows with the number of
     * children.
     */
    public int getNumberOfChildren() {
        int retval = 0;
        NodeIterator it = new NodeIterator(getFirstChild());
        while (it.hasNext()) {
            it.next();
            retval++;
        }

        return retval;
    }


    public NSName getNSName() throws javax.xml.soap.SOAPException {
        // The registry resolves the name found by getQName, so the same faults apply.
        QName qName = this.getQName();
        NSName nsName = UIDRegistry.resolve(qName);
        return nsName;
    }

    /**
     * Starts at this node itself and then moves through the following siblings, taking the first
     * node of element type. Read errors become a Server fault and the lack of any element becomes
     * a Client fault, and both carry this element's protocol.
     */
    public com.wm.util.QName getQName() throws javax.xml.soap.SOAPException {
        com.wm.lang.xml.Node node = (com.wm.lang.xml.Node)this;
        QName qName = null;
        try {
            while (node != null) {
                if (node.getNodeType() == Node.ELEMENT_NODE) {
                    qName = QName.create(((ElementNode)node).getNamespaceUri(), ((ElementNode)node).getLocalNameWm());
                    break;
                }
                node = node.getNextSiblingWm();
            }
        }
        catch (Exception e) {
            throw new SOAPException(new com.wm.app.b2b.server.SOAPException(
                "Server",
                SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                SOAP.getSOAPActor(),
                null,
                null,
                e,
                null,
                true,
                getProtocol()));
        }

        if (qName == null) {
            throw new SOAPException(new com.wm.app.b2b.server.SOAPException(
                "Client",
                SOAPExceptionBundle.VALIDATE_FAILED,
                SOAP.getSOAPActor(),
                "First element of the SOAP-ENV:Body must have a QName",
                null,
                null,
                null,
                true,
                getProtocol()));
        }
        return qName;
    }

    public void setParentElement(javax.xml.soap.SOAPElement parent) throws javax.xml.soap.SOAPException {
        // Detaching from the old parent first keeps the node from being linked under two parents.
        // The new parent must be of this class or the cast fails.
        com.wm.lang.xml.Node oldparent = getParent();
        if (oldparent != null) {
            oldparent.removeChild(this);
        }
        ((SOAPElement)parent).addChild(this);
    }

    public javax.xml.soap.SOAPElement getParentElement() {
        // Throws ClassCastException when the parent node is not of this class; a null parent is
        // returned as null.
        return (SOAPElement)getParent();
    }

    @Override
    public void detachNode() {
        // Requires a parent, and getParent() returning null fails here.
        getParent().removeChild(this);
    }

    public boolean removeAttribute(javax.xml.namespace.QName name) {
        // Removes by namespace URI and local part; the prefix is ignored.
        return super.removeAttribute(com.wm.util.Name.create(name.getNamespaceURI()),
            com.wm.util.Name.create(name.getLocalPart()));
    }


    public javax.xml.soap.SOAPElement addChildElement(javax.xml.namespace.QName child) throws javax.xml.soap.SOAPException {
        // Carries the QName's prefix and URI into a Name and then follows the same
        // namespace-binding path as addChildElement(Name).
        return addChildElement(Name.create(child.getLocalPart(), child.getPrefix(), child.getNamespaceURI()));
    }

    public javax.xml.soap.SOAPElement addChildElement(javax.xml.soap.SOAPElement element) throws javax.xml.soap.SOAPException {
        // Adds the given element as it is: unlike addChildElement(Name), no namespace fixing or
        // encoding style is applied. Returns the argument.
        super.addChild((com.wm.lang.xml.Node)element);
        return element;
    }

    public javax.xml.soap.SOAPElement setElementQName(javax.xml.namespace.QName newName) throws javax.xml.soap.SOAPException {
        // Envelope, header and body refuse to be renamed, with the message taken from the
        // exception bundle.
        if((this instanceof SOAPEnvelope) || (this instanceof SOAPHeader) || (this instanceof SOAPBody)) {
            ResourceBundle bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.SOAPExceptionBundle");
            javax.xml.soap.SOAPException exception = new SOAPException(bundle.getString(SOAPExceptionBundle.CANNOT_CHANGE_NAME));
            throw exception;
        }

        // Only the local name and prefix change; the QName's namespace URI is not applied, and
        // getName keeps returning _name if it was already set.
        this.setLocalName(com.wm.util.Name.create(newName.getLocalPart()));
        this.setPrefix(newName.getPrefix());
        return this;
    }

    public Iterator getChildElements(javax.xml.namespace.QName name) {
        // Converted to a Name so the same matching filter is used.
        return getChildElements(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()));
    }


    public javax.xml.soap.SOAPElement addAttribute(javax.xml.namespace.QName name, String attributevalue) throws javax.xml.soap.SOAPException {
        // Converted to a Name, so a blank URI again leaves the attribute unqualified.
        return addAttribute(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()), attributevalue);
    }


    public String getAttributeValue(javax.xml.namespace.QName name) {
        // Converted to a Name and looked up by URI and local name.
        return getAttributeValue(Name.create(name.getLocalPart(), name.getPrefix(), name.getNamespaceURI()));
    }

    public javax.xml.namespace.QName createQName(String localname, String prefix) throws javax.xml.soap.SOAPException {
        // The namespace comes from getNamespaceURI, so an unbound prefix yields a QName with an
        // empty namespace.
        return new javax.xml.namespace.QName(getNamespaceURI(prefix), localname, prefix);
    }

    public javax.xml.namespace.QName getElementQName() {
        // The cached Name is returned directly as the QName.
        return getName();
    }

    public Iterator getAllAttributesAsQNames() {
        Vector attributes = new Vector();
        javax.xml.namespace.QName qname;
        AttributeNamedNodeMap attrs = (AttributeNamedNodeMap)getAttributes();
        // the stack returns the attributes in reverse order
        Stack attrstack = new Stack();
        int i;
        for (i=0; i<attrs.getLength(); i++) {
            attrstack.push((Attr)attrs.item(i));
        }
        while (!attrstack.isEmpty()) {
            Attr oneattr = (Attr)attrstack.pop();
            // A null prefix becomes an empty string, because the QName constructor rejects a null
            // prefix.
            qname = new javax.xml.namespace.QName(oneattr.getNamespaceURI(), oneattr.getLocalName(), oneattr.getPrefix() == null ? "" : oneattr.getPrefix());
            attributes.add(qname);
        }
        return attributes.iterator();
    }
    /**
     * Walks up the ancestors, casting each one to this class, and caches the first answer even
     * when it is only the default. Example: an element asked before it is placed under a 1.2
     * envelope keeps the default until setProtocol or propagateProtocol changes it.
     */
    public String getProtocol() {
        if(_protocol == null) {
            _protocol = MessageFactory.defaultSOAPProtocol;
            SOAPElement parent = (SOAPElement)this.getParent();
            while(parent != null) {
                if(parent instanceof com.wm.app.b2b.server.saaj.SOAPEnvelope) {
                    _protocol = ((SOAPEnvelope)parent).getProtocol();
                    break;
                }
                parent = (SOAPElement)parent.getParent();
            }
        }
        return _protocol;
    }

    public void setProtocol(String protocol) {
        // Affects only this element; use propagateProtocol to update a whole subtree.
        _protocol = protocol;
    }

    public void propagateProtocol(String protocol) {
        // sets the protocol on this element and all descendant SOAPElements
        _protocol = protocol;
        try {
            com.wm.lang.xml.Node child;

            // Children that are not of this class are skipped together with their subtrees. A
            // WMDocumentException ends the walk silently, so the update can stop partway.
            for(child = getFirstChildWm(); child != null; child = child.getNextSiblingWm()) {
                if(child instanceof com.wm.app.b2b.server.saaj.SOAPElement) {
                    ((com.wm.app.b2b.server.saaj.SOAPElement)child).propagateProtocol(protocol);
                }
            }
        } catch(WMDocumentException wde) {
        }
    }

    /**
     * Remove a given element and, if it sits between text nodes, the following
     * whitespace-only text node
     */
    protected void removeElement(com.wm.lang.xml.Node element) {
        // Both neighbours are taken before any removal, since removing a node changes its sibling
        // links.
        com.wm.lang.xml.Node prev = (com.wm.lang.xml.Node) element.getPreviousSibling();
        com.wm.lang.xml.Node next = (com.wm.lang.xml.Node) element.getNextSibling();

        // The trailing text is dropped only when the element sits between two text nodes and that
        // trailing text is null or whitespace only. Example: "a", element, "  " leaves just "a".
        if ( (prev != null &&  prev.getNodeType() == Node.TEXT_NODE) &&
             (next != null &&  next.getNodeType() == Node.TEXT_NODE) &&
             ( ( (TextNode) next).getText() == null
               || ( (TextNode) next).getText().trim().equals("")
             )
           ) {
            removeChild(next);
        }
        // The element itself is always removed, whether or not a text node went with it.
        removeChild(element);
    }

    /**
     * Zero-based; each item from getChildElements is read as a Map.Entry whose value is the
     * element. A negative or too-large index gives null, and the loop reads one item past the
     * match before it stops.
     */
    protected com.wm.lang.xml.Node getElement(int index) {
        SOAPElement retval = null;
        Iterator it = getChildElements();
        int count = -1;
        SOAPElement tmp = null;
        while ( (it.hasNext()) && (count <= index)) {
            Map.Entry x = (Map.Entry) it.next();
            tmp = (SOAPElement) x.getValue();
            count++;
            if (count == index) {
                retval = tmp;
            }
        }
        return retval;
    }

    protected void removeElement(int index) {
        // An index out of range makes this a no-op.
        com.wm.lang.xml.Node toRemove = getElement(index);
        if (toRemove != null) {
            removeElement(toRemove);
        }
    }

    /**
     * Removes every child that matches the given local name and URI.
     */
    protected void removeElement(String localName, String URI) {
        try {
            ElementNodeBase n = (ElementNodeBase) getFirstChildWm();

            while (n != null) {
                if (n.equals(localName, URI)) {
                    ElementNodeBase tmp = n;
                    // The next sibling is taken before the removal so the walk can go on.
                    n = (ElementNodeBase) tmp.getNextSibling();
                    removeElement(tmp);
                } else {
                    n = (ElementNodeBase) n.getNextSibling();
                }
            }
        }
        catch (WMDocumentException e) {
            // Errors are printed and not rethrown, so removals made before the failure stay in
            // place.
            e.printStackTrace();
        }
    }

    /**
     * The filter matches the given node by identity, not by equality, so only that exact node can
     * pass.
     */
    protected Iterator<?> examineElement(com.wm.lang.xml.Node element) {

        final com.wm.lang.xml.Node finalElement = element;

        return new NodeIterator((com.wm.lang.xml.Node)getFirstChild(),
           new NodeIterator.NodeFilter() {
               public boolean matchesFilter(Node n) {
                   return (finalElement == n);
               }
           }
        );
    }

}
