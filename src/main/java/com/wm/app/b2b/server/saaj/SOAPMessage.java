/*
 * Builds and holds a SOAP message whose single SOAP part is backed by the server's own XML
 * document. The constructor fixes the protocol, the MIME headers and the character encoding first.
 * It then parses either the given stream (unwrapping the first part of a multipart message) or a
 * generated empty envelope, and hands the loaded document to SOAPPart. Body and header access go
 * through the part's envelope, and the node-level add methods turn SAAJ failures into server SOAP
 * faults. Output is the envelope's generated markup in the message's encoding; attachments are
 * reported as none and cannot be added.
 */
package com.wm.app.b2b.server.saaj;

import com.wm.app.b2b.server.SOAP;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.xml.soap.AttachmentPart;
import javax.xml.soap.MimeHeaders;

/**
 * A SOAP message on the server's XML document: its SOAP part holds the envelope. A message read
 * from a stream is parsed by the SAAJ tree builder (for a multipart/related message, its root
 * part); a new one is an empty envelope (with an empty header unless told otherwise) of the
 * protocol. The character encoding is the MIME headers' Content-Encoding, or the Content-Type's
 * charset, else UTF-8.
 */
public class SOAPMessage extends javax.xml.soap.SOAPMessage
{
    private final SOAPPart _soapPart;
    private final String _protocol;
    /**
     * Never null after construction, because an empty set replaces a null argument; saveChanges
     * writes Content-Type into it.
     */
    private MimeHeaders _mimeHeaders;
    /**
     * SAAJ properties; CHARACTER_SET_ENCODING is filled from the headers at construction and is
     * what getContentEncoding reads.
     */
    private final Map<String, Object> _properties = new HashMap<String, Object>();
    private String _contentDescription;

    public SOAPMessage(MimeHeaders headers, InputStream is, String protocol, boolean validateSOAPData,
                       boolean addEmptyHeader)
        throws com.wm.app.b2b.server.SOAPException
    {
        // A null protocol falls back to the MessageFactory default.
        _protocol = protocol == null ? MessageFactory.defaultSOAPProtocol : protocol;
        _mimeHeaders = headers == null ? new MimeHeaders() : headers;
        // The encoding must be stored before parsing, because the stream branch reads it back
        // through getContentEncoding.
        _properties.put(CHARACTER_SET_ENCODING, encodingOf(_mimeHeaders));
        try
        {
            Document doc;
            if (is == null)
            {
                // A new message parses a generated envelope string, always as UTF-8, whatever
                // encoding the headers give.
                doc = new Document(emptyEnvelope(_protocol, addEmptyHeader), null, "UTF-8", false, true);
            }
            else
            {
                InputStream in = rootPart(_mimeHeaders, is);
                doc = new Document(in, null, getContentEncoding(), false, true);
            }
            // The builder is set up on the document, with its validation flag, before completeLoad
            // finishes loading it.
            SAAJDocumentBuilder builder = new SAAJDocumentBuilder(doc);
            builder.setValidateSoapMessage(validateSOAPData);
            doc.completeLoad();
            _soapPart = new SOAPPart(doc, _protocol, validateSOAPData);
        }
        catch (com.wm.app.b2b.server.SOAPException e)
        {
            // Server SOAP faults pass through unchanged; any other failure, such as I/O, MIME or
            // parsing, becomes a Client VALIDATE_FAILED fault carrying its message.
            throw e;
        }
        catch (Exception e)
        {
            throw new com.wm.app.b2b.server.SOAPException("Client", SOAPExceptionBundle.VALIDATE_FAILED,
                    SOAP.getSOAPActor(), e.getMessage(), null, e, null, true, _protocol);
        }
    }

    private static String encodingOf(MimeHeaders headers)
    {
        // Order of precedence: a non-empty first Content-Encoding value, then the charset of the
        // first Content-Type, then UTF-8. For example, "text/xml; charset=ISO-8859-1" with no
        // Content-Encoding gives ISO-8859-1.
        String[] enc = headers.getHeader("Content-Encoding");
        if (enc != null && enc.length > 0 && enc[0] != null && enc[0].length() > 0)
            return enc[0];
        String[] ct = headers.getHeader("Content-Type");
        if (ct != null && ct.length > 0 && ct[0] != null)
        {
            // A Content-Type that cannot be parsed is ignored and the default applies.
            try
            {
                String charset = new ContentType(ct[0]).getParameter("charset");
                if (charset != null)
                    return charset;
            }
            catch (Exception e)
            {
            }
        }
        return "UTF-8";
    }

    /** The stream of the envelope: the root part of a multipart/related message, else the stream. */
    private static InputStream rootPart(MimeHeaders headers, InputStream is) throws Exception
    {
        String[] ct = headers.getHeader("Content-Type");
        // Only the first Content-Type value is checked, case-insensitively: "Multipart/Related" is
        // unwrapped, while "text/xml" returns the stream untouched.
        if (ct == null || ct.length == 0 || ct[0] == null || !ct[0].toLowerCase().startsWith("multipart/"))
            return is;
        // The stream is read into memory to split it into parts, and the first body part is used
        // as the envelope; a multipart with no parts yields an empty stream.
        MimeMultipart mp = new MimeMultipart(new ByteArrayDataSource(is, ct[0]));
        return mp.getCount() == 0 ? new ByteArrayInputStream(new byte[0]) : mp.getBodyPart(0).getInputStream();
    }

    private static String emptyEnvelope(String protocol, boolean addEmptyHeader)
    {
        // The namespace is chosen as in SOAPEnvelope: only SOAP 1.2 gets the 1.2 URI.
        String uri = javax.xml.soap.SOAPConstants.SOAP_1_2_PROTOCOL.equals(protocol)
                ? SOAPConstants.SOAP12_ENV_URI : SOAPConstants.SOAP11_ENV_URI;
        StringBuffer sb = new StringBuffer();
        sb.append("<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"").append(uri).append("\">");
        // With the header, the text is an Envelope element declaring SOAP-ENV that holds an empty
        // SOAP-ENV:Header followed by an empty SOAP-ENV:Body.
        if (addEmptyHeader)
            sb.append("<SOAP-ENV:Header/>");
        sb.append("<SOAP-ENV:Body/></SOAP-ENV:Envelope>");
        return sb.toString();
    }

    public String getProtocol()
    {
        return _protocol;
    }

    public String getContentEncoding()
    {
        Object e = _properties.get(CHARACTER_SET_ENCODING);
        // The value is null only when a caller has set the property to null, in which case UTF-8
        // is used.
        return e == null ? "UTF-8" : e.toString();
    }

    public javax.xml.soap.SOAPPart getSOAPPart()
    {
        return _soapPart;
    }

    public Document getDocument()
    {
        return _soapPart.getDocument();
    }

    private SOAPEnvelope envelope() throws javax.xml.soap.SOAPException
    {
        SOAPEnvelope env = _soapPart.getEnvelope();
        // A missing envelope becomes a SAAJ exception here, so getSOAPBody and getSOAPHeader never
        // dereference null; either of them can still return null.
        if (env == null)
            throw new SOAPException("The message has no envelope");
        return env;
    }

    public javax.xml.soap.SOAPBody getSOAPBody() throws javax.xml.soap.SOAPException
    {
        return envelope().getBody();
    }

    public javax.xml.soap.SOAPHeader getSOAPHeader() throws javax.xml.soap.SOAPException
    {
        return envelope().getHeader();
    }

    /** The body as a node of the document. */
    public Node getBodyNode() throws com.wm.app.b2b.server.SOAPException
    {
        try
        {
            // A null body passes through the cast and is returned as null.
            return (Node) getSOAPBody();
        }
        catch (javax.xml.soap.SOAPException e)
        {
            throw new com.wm.app.b2b.server.SOAPException("Client", SOAPExceptionBundle.VALIDATE_FAILED,
                    SOAP.getSOAPActor(), e.getMessage(), null, e, null, true, _protocol);
        }
    }

    /** Puts a node (with the nodes after it) at the end of the body. */
    public void addBodyElement(Node node) throws com.wm.app.b2b.server.SOAPException
    {
        SOAPBody body = (SOAPBody) getBodyNode();
        // The node is detached first so that it leaves its old parent before the body adopts it.
        if (node.getParent() != null)
            node.detachNode();
        body.adoptChildren(node);
    }

    /** Puts an element at the end of the header, making the header when there is none. */
    public void addHeaderElement(ElementNode node) throws com.wm.app.b2b.server.SOAPException
    {
        try
        {
            SOAPHeader header = (SOAPHeader) getSOAPHeader();
            if (header == null)
                header = (SOAPHeader) envelope().addHeader();
            if (node.getParent() != null)
                node.detachNode();
            header.adoptChildren(node);
        }
        catch (javax.xml.soap.SOAPException e)
        {
            // Any SAAJ failure here, a missing envelope included, becomes a Server
            // INTERNAL_SERVER_ERROR fault with the message as its argument, whereas getBodyNode
            // reports a Client fault.
            throw new com.wm.app.b2b.server.SOAPException("Server", SOAPExceptionBundle.INTERNAL_SERVER_ERROR,
                    SOAP.getSOAPActor(), null, new Object[] {e.getMessage()}, e, null, true, _protocol);
        }
    }

    public void setProperty(String property, Object value)
    {
        _properties.put(property, value);
    }

    public Object getProperty(String property)
    {
        return _properties.get(property);
    }

    public String getContentDescription()
    {
        return _contentDescription;
    }

    public void setContentDescription(String description)
    {
        _contentDescription = description;
    }

    public MimeHeaders getMimeHeaders()
    {
        return _mimeHeaders;
    }

    public void saveChanges()
    {
        // Only the Content-Type header is rewritten: application/soap+xml for SOAP 1.2 and
        // text/xml otherwise, with the current encoding, for example "text/xml; charset=UTF-8".
        String type = javax.xml.soap.SOAPConstants.SOAP_1_2_PROTOCOL.equals(_protocol)
                ? "application/soap+xml" : "text/xml";
        _mimeHeaders.setHeader("Content-Type", type + "; charset=" + getContentEncoding());
    }

    public boolean saveRequired()
    {
        // Always false; saveChanges only touches the MIME headers.
        return false;
    }

    /** The envelope's markup, with an XML declaration when WRITE_XML_DECLARATION is "true". */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // String.valueOf turns an unset property into "null", so only a value whose text is
        // "true", in any case, adds the declaration.
        if ("true".equalsIgnoreCase(String.valueOf(_properties.get(WRITE_XML_DECLARATION))))
            sb.append("<?xml version=\"1.0\" encoding=\"").append(getContentEncoding()).append("\"?>");
        try
        {
            SOAPEnvelope env = _soapPart.getEnvelope();
            // With no envelope, only the declaration, if any, is produced.
            if (env != null)
                env.appendGeneratedMarkup(sb);
        }
        catch (Exception e)
        {
            // If generating the markup fails, the whole result falls back to the superclass's
            // toString and the declaration is dropped as well.
            return super.toString();
        }
        return sb.toString();
    }

    public void writeTo(OutputStream out) throws javax.xml.soap.SOAPException, IOException
    {
        // The bytes use the message's encoding; an unknown encoding name raises
        // UnsupportedEncodingException, which is an IOException.
        out.write(toString().getBytes(getContentEncoding()));
        out.flush();
    }

    public int countAttachments()
    {
        // No attachments are kept: counts are zero, iterators are empty, lookups return null and
        // removals do nothing, while adding or creating one throws.
        return 0;
    }

    public Iterator getAttachments()
    {
        return new ArrayList().iterator();
    }

    public Iterator getAttachments(MimeHeaders headers)
    {
        return new ArrayList().iterator();
    }

    public AttachmentPart getAttachment(javax.xml.soap.SOAPElement element)
    {
        return null;
    }

    public void removeAttachments(MimeHeaders headers)
    {
    }

    public void removeAllAttachments()
    {
    }

    public void addAttachmentPart(AttachmentPart part)
    {
        throw new UnsupportedOperationException("SOAP attachments are not supported");
    }

    public AttachmentPart createAttachmentPart()
    {
        throw new UnsupportedOperationException("SOAP attachments are not supported");
    }
}
