/*
 * Builds one writer per call: the constructor reads the pipeline settings, resolves the document
 * type and may extend nsDecls, then write() emits the optional declaration and DOCTYPE and walks
 * the document. writeContent, writeEntry and writeElement recurse through nested documents and
 * send events to the serializer. The rootWritten flag makes sure the namespace declarations land
 * only on the first element started. The static entry points call init, write, close and then
 * getResult on the serializer, in that order.
 */
package com.wm.app.b2b.services;

import com.wm.app.b2b.services.resources.ServiceAllExceptionBundle;
import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.Namespace;
import com.wm.lang.schema.NamespaceContext;
import com.wm.lang.widl.ParseName;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.LocalizedException;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.ValuesCodable;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMDocument;

/**
 * Writes a document (IData) as XML, the reverse of DocumentToRecordService: each key an element,
 * keys starting with the attribute prefix ("@") attributes of the element holding them, "*body"
 * its text, "@xmlns:p" namespace declarations, a list repeated elements, a document with
 * "@version" an XML declaration. A document type, when named, gives the order of the fields and,
 * with useNamespacesOfDocumentType, their namespaces.
 *
 * The pipeline holds document (boundNode in the deprecated form), documentTypeName (recordName),
 * attrPrefix, nsDecls, addHeader, encode, enforceLegalXML, generateRequiredTags,
 * generateNilTags, useNamespacesOfDocumentType, dtdHeaderInfo and the serializer's own keys.
 */
public class RecordToDocumentService
{
    /**
     * Bound to the "xsi" prefix so that xsi:nil attributes resolve.
     */
    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    static final String STAR_BODY = "*body";

    private final ISDocumentToXMLSerializer out;
    private String attrPrefix = "@";
    private Values nsDecls;
    private boolean addHeader = true;
    private boolean enforceLegalXML;
    private boolean generateRequiredTags;
    private boolean generateNilTags;
    private boolean useNamespacesOfDocumentType;
    private IData dtdHeaderInfo;
    private NSRecord record;
    private IData document;
    /**
     * Set by declareRoot once the first element has received the namespace declarations.
     */
    private boolean rootWritten;

    RecordToDocumentService(IData pipeline, boolean isDeprecated, Namespace ns, ISDocumentToXMLSerializer out)
        throws WMDocumentException
    {
        this.out = out;
        IDataCursor c = pipeline.getCursor();
        // The pipeline key depends on isDeprecated. A value that asIData cannot convert leaves
        // document null, and write() then writes nothing.
        Object doc = IDataUtil.get(c, isDeprecated ? "boundNode" : "document");
        document = asIData(doc);
        String ap = IDataUtil.getString(c, "attrPrefix");
        // An empty prefix is accepted; isAttribute then never matches, so every key becomes an
        // element.
        if (ap != null) {
            attrPrefix = ap;
        }
        nsDecls = QueryDocument.createNsDecls(IDataUtil.get(c, "nsDecls"), "documentToXMLString");
        // Defaults to true when the key is absent.
        addHeader = IDataUtil.getBoolean(c, "addHeader", true);
        enforceLegalXML = IDataUtil.getBoolean(c, "enforceLegalXML");
        generateRequiredTags = IDataUtil.getBoolean(c, "generateRequiredTags");
        generateNilTags = IDataUtil.getBoolean(c, "generateNilTags");
        useNamespacesOfDocumentType = IDataUtil.getBoolean(c, "useNamespacesOfDocumentType");
        Object dh = IDataUtil.get(c, "dtdHeaderInfo");
        // A dtdHeaderInfo value that is not a document is ignored.
        dtdHeaderInfo = dh instanceof IData ? (IData) dh : null;
        Object rn = IDataUtil.get(c, isDeprecated ? "recordName" : "documentTypeName");
        c.destroy();
        // The type may be a record or its full name; a name is looked up in ns, or in the current
        // namespace when ns is null. Any other value, including null, leaves record null, and the
        // document's own key order is used.
        if (rn instanceof NSRecord) {
            record = (NSRecord) rn;
        } else if (rn instanceof String) {
            Namespace space = ns != null ? ns : com.wm.app.b2b.server.ns.Namespace.current();
            NSNode n = space.getNode(NSName.create((String) rn));
            if (!(n instanceof NSRecord)) {
                throw new WMDocumentException(ServiceAllExceptionBundle.class, ServiceAllExceptionBundle.RECORD_NOT_FOUND,
                                              "", new String[] { (String) rn });
            }
            record = (NSRecord) n;
        }
        // Runs before write(), so the collected prefixes are already in nsDecls when declareRoot
        // emits them.
        if (useNamespacesOfDocumentType && record != null) {
            addDocumentTypeNamespaces(record, new HashSet());
        }
    }

    public static String getDocument(IData pipeline, boolean isDeprecated) throws Exception
    {
        return getDocument(pipeline, isDeprecated, false, false, false, null, null);
    }

    public static String getDocument(IData pipeline, boolean isDeprecated, Namespace ns) throws Exception
    {
        return getDocument(pipeline, isDeprecated, false, false, false, null, ns);
    }

    /**
     * @param serviceErrors where errors of the web service coder are kept; null to throw them
     */
    public static String getDocument(IData pipeline, boolean isDeprecated, boolean isWebServicesCoder,
                                     boolean isProviderSideCoder, boolean isWsdlFirstProvider, Map serviceErrors)
        throws Exception
    {
        return getDocument(pipeline, isDeprecated, isWebServicesCoder, isProviderSideCoder, isWsdlFirstProvider,
                           serviceErrors, null);
    }

    static String getDocument(IData pipeline, boolean isDeprecated, boolean isWebServicesCoder,
                              boolean isProviderSideCoder, boolean isWsdlFirstProvider, Map serviceErrors, Namespace ns)
        throws Exception
    {
        ISDocumentToXMLStringSerializer s = new ISDocumentToXMLStringSerializer();
        s.init(pipeline);
        new RecordToDocumentService(pipeline, isDeprecated, ns, s).write();
        s.close();
        // Close must come before getResult so the serializer has finished its output.
        return (String) s.getResult();
    }

    /** The document as an Axiom tree. */
    public static OMDocument getAxiomDocument(IData pipeline, boolean isDeprecated, boolean isWebServicesCoder,
                                              boolean isProviderSideCoder, boolean isWsdlFirstProvider,
                                              String soapVersion, Map serviceErrors)
        throws Exception
    {
        // Same steps as getDocument, but the result is built as an Axiom tree for the given SOAP
        // version.
        ISDocumentToAXIOMSerializer s = new ISDocumentToAXIOMSerializer(soapVersion);
        s.init(pipeline);
        new RecordToDocumentService(pipeline, isDeprecated, null, s).write();
        s.close();
        return (OMDocument) s.getResult();
    }

    /**
     * Turns documents and codable objects into IData. Anything else gives null, which callers
     * treat as a simple value.
     */
    static IData asIData(Object o)
    {
        if (o instanceof IData) {
            return (IData) o;
        }
        if (o instanceof IDataCodable) {
            return ((IDataCodable) o).getIData();
        }
        if (o instanceof ValuesCodable) {
            return ((ValuesCodable) o).getValues();
        }
        return null;
    }

    private void addDocumentTypeNamespaces(NSRecord r, HashSet seen)
    {
        // The seen set stops the recursion when a record is reached twice, for example through a
        // self-referencing record reference.
        if (r == null || !seen.add(r)) {
            return;
        }
        NamespaceContext ctx = new NamespaceContext(null, false);
        ctx.addNamespace(r, attrPrefix);
        NSField[] fields = r.getFields();
        for (int i = 0; fields != null && i < fields.length; i++) {
            String name = fields[i].getName();
            // The attribute prefix is stripped first, so "@p:id" yields the prefix "p".
            if (name.startsWith(attrPrefix)) {
                name = name.substring(attrPrefix.length());
            }
            int colon = name.indexOf(':');
            // Only prefixed names with a namespace count. A prefix already in nsDecls is kept, so
            // caller declarations win. For example, field "tns:order" in "urn:x" adds tns=urn:x
            // unless tns was given.
            if (colon > 0 && fields[i].getXmlNamespace() != null && nsDecls.get(name.substring(0, colon)) == null) {
                nsDecls.put(name.substring(0, colon), fields[i].getXmlNamespace().toString());
            }
            if (fields[i] instanceof NSRecord) {
                // Record references are followed to the record they name.
                addDocumentTypeNamespaces(fields[i] instanceof NSRecordRef ? ((NSRecordRef) fields[i]).getNSRecord()
                                          : (NSRecord) fields[i], seen);
            }
        }
    }

    void write() throws Exception
    {
        if (document == null) {
            return;
        }
        IDataCursor c = document.getCursor();
        // The declaration's values are top-level keys with the attribute prefix, for example
        // "@version".
        String version = IDataUtil.getString(c, attrPrefix + "version");
        String encoding = IDataUtil.getString(c, attrPrefix + "encoding");
        String standalone = IDataUtil.getString(c, attrPrefix + "standalone");
        c.destroy();
        if (addHeader || version != null) {
            // A declaration is written when addHeader is set or the document names a version. It
            // is a full header only when no version is given.
            out.startHeader(version == null);
            if (version != null) {
                out.addAttribute("version", version);
            }
            if (encoding != null) {
                out.addAttribute("encoding", encoding);
            }
            if (standalone != null) {
                out.addAttribute("standalone", standalone);
            }
            out.endHeader();
            // Closes the declaration, as the serializer's call order requires.
            out.startElementEnd();
        }
        if (dtdHeaderInfo != null) {
            IDataCursor d = dtdHeaderInfo.getCursor();
            String sys = IDataUtil.getString(d, "systemID");
            // A DOCTYPE is written only when a systemID is given.
            if (sys != null) {
                out.addDTDHeader(IDataUtil.getString(d, "rootLocalName"), IDataUtil.getString(d, "rootNSPrefix"),
                                 IDataUtil.getString(d, "publicID"), sys);
            }
            d.destroy();
        }
        // Top-level keys become the root elements.
        writeContent(document, record, true);
    }

    private boolean isAttribute(String key)
    {
        return key != null && attrPrefix.length() > 0 && key.startsWith(attrPrefix);
    }

    /** The element children of a document, in document type order when there is one. */
    private void writeContent(IData d, NSRecord rec, boolean top) throws Exception
    {
        // Keys and values are copied in cursor order so that duplicate keys keep their positions.
        // done marks entries already written.
        List keys = new ArrayList();
        List values = new ArrayList();
        IDataCursor c = d.getCursor();
        for (boolean more = c.first(); more; more = c.next()) {
            keys.add(c.getKey());
            values.add(c.getValue());
        }
        c.destroy();
        NSField[] fields = rec == null ? null : rec.getFields();
        boolean[] done = new boolean[keys.size()];
        for (int f = 0; fields != null && f < fields.length; f++) {
            String name = fields[f].getName();
            boolean found = false;
            for (int i = 0; i < keys.size(); i++) {
                // A field takes every unwritten key of its name, so repeats stay together at the
                // field's place. For example, fields [a, b] with keys b, a, x give a, b, x.
                if (!done[i] && name.equals(keys.get(i))) {
                    done[i] = true;
                    found = true;
                    writeEntry((String) keys.get(i), values.get(i), fields[f], top);
                }
            }
            // A missing required field gets an empty element: an empty Values for record fields,
            // and "" otherwise, whose body is skipped. Attribute and "*" fields are never
            // generated.
            if (!found && generateRequiredTags && !fields[f].isOptional() && !isAttribute(name)
                && !name.startsWith("*")) {
                writeEntry(name, fields[f] instanceof NSRecord ? (Object) new Values() : "", fields[f], top);
            }
        }
        // Keys that the document type does not name follow in document order, without field
        // information.
        for (int i = 0; i < keys.size(); i++) {
            if (!done[i]) {
                writeEntry((String) keys.get(i), values.get(i), null, top);
            }
        }
    }

    private void writeEntry(String key, Object value, NSField field, boolean top) throws Exception
    {
        if (key == null || isAttribute(key) || key.startsWith("*")) {
            // attributes and text belong to the element holding them, written there
            return;
        }
        NSRecord sub = field instanceof NSRecordRef ? ((NSRecordRef) field).getNSRecord()
            : field instanceof NSRecord ? (NSRecord) field : null;
        // A null value is written as a nil element only when generateNilTags is set; otherwise it
        // is dropped.
        if (value == null) {
            if (generateNilTags) {
                out.startElement(key);
                declareRoot();
                out.addAttribute("xsi:nil", "true");
                out.startElementEnd();
                out.endElement(key);
            }
            return;
        }
        IData d = asIData(value);
        if (d != null) {
            writeElement(key, d, sub, field);
        } else if (value instanceof Object[] && !(value instanceof String[]) && !(value instanceof String[][])) {
            Object[] a = (Object[]) value;
            for (int i = 0; i < a.length; i++) {
                writeEntry(key, a[i], field, top);
            }
        } else if (value instanceof String[]) {
            String[] a = (String[]) value;
            for (int i = 0; i < a.length; i++) {
                writeEntry(key, a[i], field, top);
            }
        } else if (value instanceof String[][]) {
            String[][] t = (String[][]) value;
            for (int i = 0; i < t.length; i++) {
                for (int k = 0; t[i] != null && k < t[i].length; k++) {
                    writeEntry(key, t[i][k], field, top);
                }
            }
        } else {
            checkName(key, false);
            out.startElement(key);
            declareRoot();
            out.startElementEnd();
            // An empty string gives an empty element with no body call; non-String values are
            // passed to addBody with their field.
            String text = value instanceof String ? (String) value : null;
            if (text == null || text.length() > 0) {
                out.addBody(value, field);
            }
            out.endElement(key);
        }
    }

    private void writeElement(String key, IData d, NSRecord rec, NSField field) throws Exception
    {
        checkName(key, false);
        out.startElement(key);
        declareRoot();
        IDataCursor c = d.getCursor();
        Object body = null;
        boolean hasBody = false;
        // One pass collects the attributes, namespace declarations and "*body" before
        // startElementEnd, because they must precede the element's content. Child elements come
        // later from writeContent.
        for (boolean more = c.first(); more; more = c.next()) {
            String k = c.getKey();
            Object v = c.getValue();
            if (STAR_BODY.equals(k)) {
                body = v;
                hasBody = true;
            } else if (isAttribute(k)) {
                String a = k.substring(attrPrefix.length());
                if (a.equals("xmlns") || a.startsWith("xmlns:")) {
                    // "@xmlns" declares the default namespace with prefix "", and "@xmlns:p"
                    // declares "p", since substring(6) skips "xmlns:".
                    out.addNamespace(a.length() == 5 ? "" : a.substring(6), String.valueOf(v));
                } else if (v != null && !(d == document && (a.equals("version") || a.equals("encoding")
                                                              || a.equals("standalone")))) {
                    checkName(a, true);
                    // Null attribute values are skipped. A String[] value is concatenated without
                    // separators, so {"a", null, "b"} gives "ab".
                    out.addAttribute(a, v instanceof String[] ? join((String[]) v) : v.toString());
                }
            }
        }
        c.destroy();
        out.startElementEnd();
        if (hasBody && body != null) {
            // The text uses the record's "*body" field, if any, and is written before the child
            // elements.
            NSField bodyField = rec == null ? null : rec.getFieldByName(STAR_BODY);
            out.addBody(body instanceof String[] ? join((String[]) body) : body, bodyField);
        }
        writeContent(d, rec, false);
        out.endElement(key);
    }

    private static String join(String[] s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length; i++) {
            sb.append(s[i] == null ? "" : s[i]);
        }
        return sb.toString();
    }

    /** The namespace declarations given are made on the document element. */
    private void declareRoot()
    {
        // Every element start calls this right after startElement, so only the first element
        // written gets the declarations, including a nil element.
        if (rootWritten) {
            return;
        }
        rootWritten = true;
        for (Enumeration e = nsDecls.keys(); e.hasMoreElements();) {
            String p = (String) e.nextElement();
            out.addNamespace(p, String.valueOf(nsDecls.get(p)));
        }
        // xsi is bound when nil tags may appear and the caller did not declare it.
        if (generateNilTags && nsDecls.get("xsi") == null) {
            out.addNamespace("xsi", XSI);
        }
    }

    private void checkName(String name, boolean attribute) throws LocalizedException
    {
        if (!enforceLegalXML) {
            return;
        }
        boolean ok;
        try {
            ok = ParseName.isValidLongName(name);
        } catch (com.wm.lang.widl.WattReferenceException e) {
            ok = false;
        }
        if (!ok) {
            // The bundle key depends on whether an attribute or an element name failed.
            throw new LocalizedException(ServiceAllExceptionBundle.class,
                attribute ? ServiceAllExceptionBundle.ILLEGAL_ATTRIBUTE_NAME : ServiceAllExceptionBundle.ILLEGAL_ELEMENT_NAME,
                "", new String[] { name });
        }
    }
}
