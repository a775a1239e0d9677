/*
 * Represents a SOAP envelope as a SOAPElement that takes the place of a parsed document's root
 * element. The four-argument constructor moves the root's name, namespace declarations, attributes
 * and children onto this node, wrapping plain Header and Body children as SOAPHeader and SOAPBody,
 * and then swaps itself into the document. Header and body are later found by scanning the
 * children by type, so addHeader and addBody refuse a second one and addHeader keeps the header
 * ahead of the body. Document library failures become Server SOAP faults, and validation failures
 * become Client faults built by invalid.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.token.Token;

import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;

/**
 * The envelope of a SOAP message: the element of its document, holding the header and the body.
 */
public class SOAPEnvelope extends SOAPElement implements javax.xml.soap.SOAPEnvelope
{
    /**
     * Set only by the converting constructor; for an envelope made from a token it stays null and
     * getDocument falls back to the inherited lookup.
     */
    private Document _document;

    /** The envelope element as the SAAJ tree builder makes it from its start tag. */
    public SOAPEnvelope(Document doc, Token token)
    {
        super(doc, token);
    }

    public SOAPEnvelope(Name name, Document doc, String protocol) throws com.wm.app.b2b.server.SOAPException
    {
        // This form always validates the root's name, its namespace and the presence of a Body.
        this(name, doc, protocol, true);
    }

    /**
     * The envelope of a document: takes the place of the document's element, with its name,
     * namespace declarations, attributes and children; a Header or Body child that is a plain
     * element becomes a SOAPHeader or SOAPBody. With validation, the element must be an Envelope
     * of the protocol's namespace with a Body.
     */
    public SOAPEnvelope(Name name, Document doc, String protocol, boolean validate)
        throws com.wm.app.b2b.server.SOAPException
    {
        // The element starts from the given name, but its local name is replaced below by the
        // root's local name.
        super(name);
        _document = doc;
        setProtocol(protocol);
        try
        {
            Node root = doc.getFirstElement();
            // A document with no element fails as a Client fault even when validate is false.
            if (root == null)
                throw invalid("The document holds no SOAP envelope", protocol);
            String uri = root.getNamespaceURI();
            // Only the SOAP 1.2 protocol expects the 1.2 namespace; any other value, null
            // included, is checked against the SOAP 1.1 URI.
            String expected = javax.xml.soap.SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol)
                    ? SOAPConstants.SOAP12_ENV_URI : SOAPConstants.SOAP11_ENV_URI;
            // Without validation a root of any name or namespace is accepted and converted.
            if (validate && (!"Envelope".equals(root.getLocalName()) || !expected.equals(uri)))
                throw invalid("The document element is not a " + protocol + " envelope", protocol);
            setLocalName(root.getLocalNameWm());
            fixNamespaceDecls(root, null, true);
            setOwnerDocument(doc);
            NamedNodeMap attrs = root.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++)
            {
                Attr a = (Attr) attrs.item(i);
                // Namespace declaration attributes are skipped because fixNamespaceDecls has
                // already carried the root's declarations onto this element.
                if (a.getNamespaceURI() != null && a.getNamespaceURI().equals("http://www.w3.org/2000/xmlns/"))
                    continue;
                String aUri = a.getNamespaceURI();
                // An empty or absent attribute namespace becomes a null name, and an attribute
                // with no local name falls back to its qualified name.
                assignAttribute(aUri == null || aUri.length() == 0 ? null : com.wm.util.Name.create(aUri),
                        com.wm.util.Name.create(a.getLocalName() == null ? a.getName() : a.getLocalName()), a.getValue());
            }
            boolean hasBody = false;
            Node child = root.getFirstChildWm();
            while (child != null)
            {
                // The next sibling is read before the child is detached, because after detachNode
                // the child is no longer in the root's child list.
                Node next = child.getNextSiblingWm();
                child.detachNode();
                Node moved = child;
                // Only plain elements are wrapped; text, comments and nodes that are already
                // SOAPElements are moved as they are.
                if (child instanceof ElementNode && !(child instanceof SOAPElement))
                {
                    // Header and Body are recognised by local name alone, whatever their
                    // namespace.
                    if ("Header".equals(child.getLocalName()))
                    {
                        SOAPHeader h = new SOAPHeader(child, this);
                        h.setOwnerDocument(doc);
                        Node first = child.getFirstChildWm();
                        // Passing the first child makes the wrapper adopt that child together with
                        // every sibling after it.
                        if (first != null)
                            h.adoptChildren(first);
                        moved = h;
                    }
                    else if ("Body".equals(child.getLocalName()))
                    {
                        SOAPBody b = new SOAPBody(child, this);
                        b.setOwnerDocument(doc);
                        Node first = child.getFirstChildWm();
                        if (first != null)
                            b.adoptChildren(first);
                        moved = b;
                    }
                }
                // Every child, a second Body included, is moved; hasBody only records that at
                // least one SOAPBody arrived.
                if (moved instanceof SOAPBody)
                    hasBody = true;
                addChild(moved);
                child = next;
            }
            // The Body check runs only after all children have been moved onto this envelope.
            if (validate && !hasBody)
                throw invalid("The SOAP envelope has no Body", protocol);
            // The emptied root leaves the document before this envelope is added, so the envelope
            // takes its place as the document's element.
            root.detachNode();
            doc.addChild(this);
            isComplete(true);
            propagateProtocol(protocol);
        }
        catch (WMDocumentException e)
        {
            // A document library failure becomes a Server fault that carries the original
            // exception and is tagged with the protocol.
            throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.WMDOCUMENT_EXCEPTION,
                    SOAP.getSOAPActor(), null, null, e, null, true, protocol);
        }
    }

    private static com.wm.app.b2b.server.SOAPException invalid(String why, String protocol)
    {
        // The fault is built but not thrown here; callers throw it. It is a Client VALIDATE_FAILED
        // fault whose text is the given reason.
        return new com.wm.app.b2b.server.SOAPException("Client", SOAPExceptionBundle.VALIDATE_FAILED,
                SOAP.getSOAPActor(), why, null, null, null, true, protocol);
    }

    public Document getDocument()
    {
        return _document != null ? _document : super.getDocument();
    }

    public javax.xml.soap.Name createName(String localName, String prefix, String uri)
    {
        return Name.create(localName, prefix, uri);
    }

    public javax.xml.soap.Name createName(String localName)
    {
        return Name.create(localName);
    }

    /** The header; null when the envelope has none. */
    public javax.xml.soap.SOAPHeader getHeader()
    {
        // Returns the first child that is a SOAPHeader; a Header element that was never wrapped is
        // not found.
        for (org.w3c.dom.Node n = getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof SOAPHeader)
                return (SOAPHeader) n;
        }
        return null;
    }

    /** The body; null when the envelope has none. */
    public javax.xml.soap.SOAPBody getBody()
    {
        for (org.w3c.dom.Node n = getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n instanceof SOAPBody)
                return (SOAPBody) n;
        }
        return null;
    }

    /** Adds a header before the body; fails when there is one already. */
    public javax.xml.soap.SOAPHeader addHeader() throws javax.xml.soap.SOAPException
    {
        // The duplicate check rests on getHeader's scan, so it only counts wrapped headers.
        if (getHeader() != null)
            throw new SOAPException("The envelope already has a header");
        try
        {
            SOAPHeader h = new SOAPHeader(null, this);
            // The header takes the envelope's own prefix and namespace; for example, a SOAP-ENV
            // envelope yields SOAP-ENV:Header.
            h._name = (Name) Name.create("Header", getPrefix(), getNamespaceURI());
            h.setLocalName(com.wm.util.Name.create("Header"));
            h.setOwnerDocument(getDocument());
            SOAPBody body = (SOAPBody) getBody();
            // Placed before the body so that the header comes first; with no body present it goes
            // at the end.
            if (body != null)
                insertChildNode(body, h);
            else
                addChild(h);
            // The namespace declarations are fixed only after the header is attached to this
            // envelope, and it is then marked complete and given the envelope's protocol.
            h.fixNamespaceDecls(this);
            h.isComplete(true);
            h.setProtocol(getProtocol());
            return h;
        }
        catch (com.wm.app.b2b.server.SOAPException e)
        {
            // A server SOAP fault is rewrapped as a SAAJ exception that keeps its localized
            // message and cause.
            throw new SOAPException(e);
        }
    }

    /** Adds the body; fails when there is one already. */
    public javax.xml.soap.SOAPBody addBody() throws javax.xml.soap.SOAPException
    {
        if (getBody() != null)
            throw new SOAPException("The envelope already has a body");
        try
        {
            SOAPBody b = new SOAPBody(null, this);
            // The body takes the envelope's prefix and namespace, as addHeader does for the
            // header.
            b._name = (Name) Name.create("Body", getPrefix(), getNamespaceURI());
            b.setLocalName(com.wm.util.Name.create("Body"));
            b.setOwnerDocument(getDocument());
            // The body is always appended at the end, after any header or other children.
            addChild(b);
            b.fixNamespaceDecls(this);
            b.isComplete(true);
            b.setProtocol(getProtocol());
            return b;
        }
        catch (com.wm.app.b2b.server.SOAPException e)
        {
            throw new SOAPException(e);
        }
    }
}
