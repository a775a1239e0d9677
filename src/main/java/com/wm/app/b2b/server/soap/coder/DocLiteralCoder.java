package com.wm.app.b2b.server.soap.coder;

import com.wm.app.b2b.server.saaj.SOAPMessage;
import com.wm.lang.xml.Node;

/**
 * The document/literal coder of the server's own SOAP messages: the payload is the body's
 * element, or the body itself when it holds several (one per message part).
 */
public class DocLiteralCoder extends LiteralCoder
{
    public DocLiteralCoder(String protocol)
    {
        super(STYLE_USE.document_literal, protocol);
    }

    public Node getPayload(SOAPMessage sm)
    {
        // Skips non-element nodes such as whitespace to see whether a second element follows.
        Node first = firstBodyElement(sm);
        org.w3c.dom.Node n = first == null ? null : first.getNextSibling();
        while (n != null && n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
            n = n.getNextSibling();
        // With one element, that element is the payload; with none, the result is null.
        if (n == null)
            return first;
        try
        {
            // With several elements, the whole body is returned so every part is decoded. If the
            // body cannot be read, the first element is used.
            return (Node) sm.getSOAPBody();
        }
        catch (javax.xml.soap.SOAPException e)
        {
            return first;
        }
    }

    /** The first element child of the message's body; null when it has none. */
    static Node firstBodyElement(SOAPMessage sm)
    {
        try
        {
            javax.xml.soap.SOAPBody body = sm.getSOAPBody();
            org.w3c.dom.Node n = body == null ? null : body.getFirstChild();
            while (n != null && n.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE)
                n = n.getNextSibling();
            // The cast assumes the body's children are the server's own nodes.
            return (Node) n;
        }
        catch (javax.xml.soap.SOAPException e)
        {
            return null;
        }
    }
}
