/*
 * Turns SOAP header blocks into documents, both for the web service stack's Axiom headers and for
 * the server's own SAAJ headers. A header's element name comes from the declared header's QName,
 * or else from its record's first field, and the record of its content also comes from that first
 * field. Blocks are matched to a name by namespace and local name. They are then decoded by a
 * coder from SoapCoderFactory, set up with the given protocol and encoding. A decoded document can
 * be checked for the fields its record requires.
 */
package com.wm.app.b2b.server.soap.headers;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.soap.coder.CoderConstants;
import com.wm.app.b2b.server.soap.coder.ISoapCoder;
import com.wm.app.b2b.server.soap.coder.SoapCoderFactory;
import com.wm.app.b2b.server.wss.coder.AxiomCoderException;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoder;
import com.wm.app.b2b.server.wss.coder.AxiomSoapCoderContext;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSHeader;
import com.wm.lang.xml.ElementNode;
import com.wm.util.QName;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.axiom.om.OMElement;

/**
 * SOAP headers as documents: a header record's first field names the header element (its XML
 * namespace and name) and describes its content.
 */
public class HeaderUtil
{
    /** The header element name of a record: its first field's namespace and local name. */
    public static QName formUniversalNameFromFirstField(NSRecord record)
    {
        // firstField resolves a record reference first, so a header given by reference still
        // yields the first field of the record it refers to.
        NSField first = firstField(record);
        if (first == null)
            return null;
        String name = first.getName();
        // Only the first colon splits the name: "h:Auth" gives "Auth", and a name with no colon is
        // used whole.
        String local = name.indexOf(':') >= 0 ? name.substring(name.indexOf(':') + 1) : name;
        // The namespace comes from the field, not from any prefix. A field with no namespace gives
        // a null namespace, which matches only elements with no namespace or an empty one.
        return QName.create(first.getXmlNamespace() == null ? null : first.getXmlNamespace().toString(), local);
    }

    private static NSField firstField(NSRecord record)
    {
        // A reference with no resolved target is kept as it is, and its own fields are read.
        if (record instanceof NSRecordRef && ((NSRecordRef) record).getNSRecord() != null)
            record = ((NSRecordRef) record).getNSRecord();
        NSField[] fields = record == null ? null : record.getFields();
        // A null record, or one with no fields, gives null.
        return fields == null || fields.length == 0 ? null : fields[0];
    }

    /** The record of a header's content: its first field, when that is a record. */
    public static NSRecord getRecordFromFirstField(NSRecord record)
    {
        NSField first = firstField(record);
        if (first instanceof NSRecordRef && ((NSRecordRef) first).getNSRecord() != null)
            return ((NSRecordRef) first).getNSRecord();
        // Apart from a resolved reference, the first field is returned only when it is itself a
        // record, so a scalar first field or a missing one gives null.
        return first instanceof NSRecord ? (NSRecord) first : null;
    }

    /** The element name of a declared header: its own name, else its record's. */
    public static QName getHeaderQName(WSHeader header, NSWSDescriptor wsd)
    {
        // The declared name wins only when it has a local name; the descriptor is not consulted
        // here.
        if (header.getQName() != null && header.getQName().getNCName() != null)
            return header.getQName();
        return header.getNSRecord() == null ? null : formUniversalNameFromFirstField(header.getNSRecord());
    }

    /** Fails when the header document lacks a field the record requires. */
    public static void validateSOAPHeaders(IData data, NSRecord record) throws ServiceException
    {
        if (record == null)
            return;
        NSField[] fields = record.getFields();
        // With a null document there is no cursor, so every required field counts as missing.
        IDataCursor c = data == null ? null : data.getCursor();
        try
        {
            for (int i = 0; fields != null && i < fields.length; i++)
            {
                // Only the key's presence is checked. For example, with a required "user", an
                // optional "token" and the document {token}, this throws naming "user".
                if (!fields[i].isOptional() && (c == null || !c.first(fields[i].getName())))
                    throw new ServiceException("The SOAP header lacks the required field " + fields[i].getName());
            }
        }
        finally
        {
            // The cursor is released even when a missing field throws.
            if (c != null)
                c.destroy();
        }
    }

    public static AxiomSoapCoder buildAxiomSoapCoderForHeaders(CoderConstants.STYLE_USE styleAndUse,
                                                               AxiomSoapCoderContext context)
    {
        AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
        // The coder gets its own context object, built from the given one, rather than the
        // caller's instance.
        coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(context));
        return coder;
    }

    public static AxiomSoapCoder buildAxiomSoapCoderForHeaders(String soapProtocol, CoderConstants.STYLE_USE styleAndUse,
                                                               String encoding)
    {
        AxiomSoapCoder coder = SoapCoderFactory.createAxiomSoapCoder(styleAndUse);
        coder.setAxiomSoapCoderContext(new AxiomSoapCoderContext(null, soapProtocol, encoding));
        return coder;
    }

    /** The coder of the server's own headers; soapVersion 1 is SOAP 1.2. */
    public static ISoapCoder buildSoapCoderForHeaders(int soapVersion, CoderConstants.STYLE_USE styleAndUse,
                                                      String encoding)
    {
        ISoapCoder coder = SoapCoderFactory.create(styleAndUse);
        // Any value other than 1, such as the 0 that getSoapHeadersAsData71xStyle passes, selects
        // SOAP 1.1.
        coder.setProtocol(soapVersion == 1 ? "SOAP 1.2 Protocol" : "SOAP 1.1 Protocol");
        // A null encoding leaves the coder's own encoding as it is.
        if (encoding != null)
            coder.setEncoding(encoding);
        return coder;
    }

    private static boolean matches(String ns, String local, QName name)
    {
        String want = name.getNamespace();
        // For example, {null}Auth matches <Auth> in no namespace but not Auth in "urn:a", while
        // {urn:a}Auth needs exactly "urn:a".
        return local.equals(name.getNCName()) && (want == null ? ns == null || ns.length() == 0 : want.equals(ns));
    }

    /** The stack's header blocks of that name, decoded by the record. */
    public static IData[] getSoapHeadersAsData(org.apache.axiom.soap.SOAPHeader header, QName name, NSRecord record,
                                               AxiomSoapCoder coder, boolean unused, boolean validate)
        throws ServiceException
    {
        List<IData> blocks = new ArrayList<IData>();
        // Each direct child element of the header is a block; a null header gives an empty array.
        for (Iterator it = header == null ? null : header.getChildElements(); it != null && it.hasNext();)
        {
            OMElement e = (OMElement) it.next();
            // A null name takes every block.
            if (name != null && !matches(e.getNamespace() == null ? null : e.getNamespace().getNamespaceURI(), e.getLocalName(), name))
                continue;
            try
            {
                // A decoding failure becomes a ServiceException and ends the whole call, so blocks
                // decoded before it are not returned.
                IData d = coder.decodeOMElement(e, record);
                if (validate)
                    validateSOAPHeaders(d, record);
                blocks.add(d);
            }
            catch (AxiomCoderException ex)
            {
                throw new ServiceException(ex);
            }
        }
        // The result is never null; with no match it is empty.
        return blocks.toArray(new IData[blocks.size()]);
    }

    /** The server's own header elements of that name, decoded by the record. */
    public static IData[] getSoapHeadersAsData(com.wm.app.b2b.server.saaj.SOAPHeader header, QName name, NSRecord record,
                                               ISoapCoder coder, boolean unused, boolean validate)
        throws ServiceException
    {
        List<IData> blocks = new ArrayList<IData>();
        // The same walk over DOM children; text, whitespace and other non-element nodes are
        // skipped.
        for (org.w3c.dom.Node n = header == null ? null : header.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (!(n instanceof ElementNode))
                continue;
            ElementNode e = (ElementNode) n;
            if (name != null && !matches(e.getNamespaceURI(), e.getLocalName(), name))
                continue;
            IData d = coder.decodeHeaderElement(e, record);
            if (validate)
                validateSOAPHeaders(d, record);
            blocks.add(d);
        }
        return blocks.toArray(new IData[blocks.size()]);
    }

    /**
     * The headers of a request for a service's pipeline: each header block under its element
     * name, decoded by the record of the declared header of that name (as plain XML when none is
     * declared).
     */
    public static IData getSoapHeadersAsDataForPipeline(org.apache.axiom.soap.SOAPHeader header, WSHeader[] headers,
                                                        AxiomSoapCoder coder, NSWSDescriptor wsd)
        throws ServiceException
    {
        IData out = IDataFactory.create();
        IDataCursor c = out.getCursor();
        // Unlike getSoapHeadersAsData, a null header is not handled here.
        for (Iterator it = header.getChildElements(); it.hasNext();)
        {
            OMElement e = (OMElement) it.next();
            String ns = e.getNamespace() == null ? null : e.getNamespace().getNamespaceURI();
            NSRecord record = null;
            // Every declared header is scanned and the last one whose name matches sets the
            // record; with no match the coder gets a null record.
            for (int i = 0; headers != null && i < headers.length; i++)
            {
                QName q = getHeaderQName(headers[i], wsd);
                if (q != null && matches(ns, e.getLocalName(), q))
                    record = getRecordFromFirstField(headers[i].getNSRecord());
            }
            try
            {
                // Each block is keyed by its local name only; its namespace is not part of the
                // key.
                IDataUtil.put(c, e.getLocalName(), coder.decodeOMElement(e, record));
            }
            catch (AxiomCoderException ex)
            {
                throw new ServiceException(ex);
            }
        }
        c.destroy();
        return out;
    }

    /** The headers of that name as a document (the way the server's first SOAP stack gave them); null for none. */
    public static IData getSoapHeadersAsData71xStyle(Object header, QName name, NSRecord record, String encoding)
        throws ServiceException
    {
        IData[] blocks;
        // The header is handled according to its runtime type; any other object, null included,
        // gives null.
        if (header instanceof org.apache.axiom.soap.SOAPHeader)
            blocks = getSoapHeadersAsData((org.apache.axiom.soap.SOAPHeader) header, name, record,
                    buildAxiomSoapCoderForHeaders("SOAP 1.1 Protocol", CoderConstants.STYLE_USE.document_literal, encoding),
                    true, false);
        else if (header instanceof com.wm.app.b2b.server.saaj.SOAPHeader)
            blocks = getSoapHeadersAsData((com.wm.app.b2b.server.saaj.SOAPHeader) header, name, record,
                    buildSoapCoderForHeaders(0, CoderConstants.STYLE_USE.document_literal, encoding), true, false);
        else
            return null;
        // Only the first matching block is returned, decoded as document/literal without
        // validation.
        return blocks.length == 0 ? null : blocks[0];
    }
}
