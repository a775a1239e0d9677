/*
 * Text is read and decoded when the document is constructed, but it is tokenized only in load.
 * Load passes each Token from a Tokenizer to a DocumentTreeBuilder, which is XMLTreeBuilder unless
 * another was set, and clears the source so it runs once. A failure is stored and rethrown on
 * every later load. Static host services supply the streams that fetch opens, and fetch resolves
 * relative references against the document URL. The rest implements the DOM Document: node
 * factories, import, adopt and rename, tag-name searches through collect, and a nested
 * DOMImplementation.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.resources.XmlExceptionBundle;
import com.wm.lang.xml.token.EntityTable;
import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.lang.xml.token.Tokenizer;
import com.wm.util.Name;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Vector;

import org.w3c.dom.Attr;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMConfiguration;
import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.EntityReference;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * A document read from markup (XML, or HTML read leniently) or built in memory. The markup is
 * read when the document is made, and built into nodes on first use or by {@link #completeLoad}:
 * namespace declarations assigned on the document before then are in scope for all its elements,
 * and a tree builder set before then builds the nodes.
 */
public class Document extends Node implements org.w3c.dom.Document
{
    /** Target of the XML declaration. */
    public static final Name xmlName = Name.create("xml");

    /**
     * Values returned by getDocumentType, chosen from the xml flag.
     */
    public static final int XML_DOCUMENT = 1;
    public static final int HTML_DOCUMENT = 2;

    /**
     * Shared by every Document. It is created lazily in getHostServices, and setHostServices
     * replaces it for all documents at once.
     */
    private static XmlHostServices hostServices;

    /**
     * The unread markup. It stays non-null until load takes it, and isCompletelyLoaded tests it.
     */
    private String source;
    /**
     * The first load failure, kept so that each later load rethrows the same exception, since the
     * source has already been cleared.
     */
    private WMDocumentException loadError;
    private DocumentTreeBuilder builder;
    /**
     * Defaults to true, so a document built in memory counts as XML.
     */
    private boolean xml = true;
    private boolean expandDTD;
    /**
     * One field backs the URL, base URL, system id, base URI and document URI, so the last setter
     * called wins for all of them.
     */
    private String url;
    private String inputEncoding;
    private String xmlEncoding;
    private String xmlVersion = "1.0";
    private boolean xmlStandalone;
    private boolean strictErrorChecking = true;
    private Vector cookies;
    private DTD dtd;
    /**
     * Handed to each Tokenizer that load creates, and exposed to the package through
     * getEntityTable.
     */
    private final EntityTable entities = new EntityTable();

    /** An empty document, built in memory. */
    public Document()
    {
        // A document owns itself, so code that reads the document field works the same on it as on
        // any child node.
        document = this;
    }

    /** Reads an XML document from text. */
    public Document(String text) throws IOException, WMDocumentException
    {
        // Passes isXml as true, so the text is read strictly even without an XML declaration.
        this(text, null, null, false, true);
    }

    /** Reads a document from text; it is read as XML only when it starts with an XML declaration. */
    public Document(String text, String url, String encoding, boolean expandDTD)
        throws IOException, WMDocumentException
    {
        this(text, url, encoding, expandDTD, false);
    }

    /**
     * Reads a document from text.
     *
     * @param url where the text came from; relative DTD references are resolved against it
     * @param encoding the encoding the text was decoded from, kept as the input encoding
     * @param expandDTD whether an external DTD subset is fetched and its entities declared
     * @param isXml XML (strict) or HTML (lenient); HTML text with an XML declaration is read as XML
     */
    public Document(String text, String url, String encoding, boolean expandDTD, boolean isXml)
        throws IOException, WMDocumentException
    {
        this();
        // Null text becomes "", which tokenizes to no nodes and lets init scan it without null
        // checks.
        init(text == null ? "" : text, url, encoding, expandDTD, isXml);
    }

    public Document(InputStream in, String url, String encoding, boolean expandDTD)
        throws IOException, WMDocumentException
    {
        this(in, url, encoding, expandDTD, false);
    }

    /**
     * Reads a document from bytes, decoded with the given encoding, or, when that is null, with
     * the one its byte order mark or XML declaration names (UTF-8 when neither does).
     */
    public Document(InputStream in, String url, String encoding, boolean expandDTD, boolean isXml)
        throws IOException, WMDocumentException
    {
        this();
        byte[] bytes = readAll(in);
        // An explicit encoding wins, then one sniffed from the bytes. When both are null, the text
        // is decoded as UTF-8 but inputEncoding is recorded as null, because enc itself is what
        // gets passed to init.
        String enc = encoding != null ? encoding : XmlUtil.getEncodingSpec(bytes);
        String text;
        try {
            text = new String(bytes, enc == null ? "UTF-8" : enc);
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name becomes a BAD_ENCODING error that carries the name.
            throw new WMDocumentException(XmlExceptionBundle.class, XmlExceptionBundle.BAD_ENCODING, "", enc);
        }
        init(text, url, enc, expandDTD, isXml);
    }

    private void init(String text, String url, String encoding, boolean expandDTD, boolean isXml)
    {
        this.source = text;
        this.url = url;
        this.inputEncoding = encoding;
        this.expandDTD = expandDTD;
        int i = 0;
        while (i < text.length() && (Character.isWhitespace(text.charAt(i)) || text.charAt(i) == '\uFEFF')) {
            i++;
        }
        this.xml = isXml || text.startsWith("<?xml", i);
        // Marks the nodes as not yet built; load sets complete only after the builder has
        // finished.
        this.complete = false;
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Copies in 8 KB chunks until read signals the end of the stream.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }

    ////////////////////////////////////////////////////////////////////////////
    // Host services and loading
    ////////////////////////////////////////////////////////////////////////////

    public static XmlHostServices getHostServices()
    {
        // Installed on first use. Fetch always goes through this getter, so it sees whatever
        // setHostServices last stored.
        if (hostServices == null) {
            // without a host, URLs are read directly (a plain path names a file)
            hostServices = new XmlHostServices() {
                public InputStream getInputStream(String u) throws IOException {
                    return openDirect(u);
                }
            };
        }
        return hostServices;
    }

    public static void setHostServices(XmlHostServices services)
    {
        hostServices = services;
    }

    static InputStream openDirect(String u) throws IOException
    {
        if (u.indexOf(":/") > 1) {
            return new URL(u).openStream();
        }
        return new FileInputStream(u);
    }

    /** Sets the builder that makes this document's nodes from its tokens; null for the plain one. */
    public void setTreeBuilder(DocumentTreeBuilder treeBuilder)
    {
        this.builder = treeBuilder;
    }

    public DocumentTreeBuilder getTreeBuilder()
    {
        return builder;
    }

    void load() throws WMDocumentException
    {
        // Rethrows the stored failure instead of silently returning an empty tree.
        if (loadError != null) {
            throw loadError;
        }
        // A null source means the document is already built, or was built in memory, so repeated
        // calls cost nothing.
        if (source == null) {
            return;
        }
        String text = source;
        // Cleared before building, so load runs at most once even when building fails; the failure
        // is kept in loadError instead.
        source = null;
        // The builder is chosen here, so setTreeBuilder only takes effect if it is called before
        // the first load.
        DocumentTreeBuilder b = builder != null ? builder : new XMLTreeBuilder(this);
        Tokenizer tokenizer = new Tokenizer(text, entities, xml);
        try {
            Token t;
            while ((t = tokenizer.nextToken()) != null) {
                b.processNextToken(t);
            }
            b.endDocument();
            complete = true;
        } catch (TokenException e) {
            // Token errors become MALFORMED errors, with the tokenizer's message as the argument;
            // I/O errors are wrapped directly.
            loadError = new WMDocumentException(XmlExceptionBundle.class, XmlExceptionBundle.MALFORMED,
                                                "", e, new Object[] { e.getMessage() });
            throw loadError;
        } catch (IOException e) {
            loadError = new WMDocumentException(e);
            throw loadError;
        }
    }

    /** Builds all the nodes not built yet. */
    public void completeLoad() throws IOException, WMDocumentException
    {
        load();
    }

    public boolean isCompletelyLoaded()
    {
        // This is also true for a document built in memory. It is false after a failed load even
        // though the source has been cleared.
        return source == null && loadError == null;
    }

    public boolean isXML() throws WMDocumentException
    {
        // Does not load: the answer was fixed by init.
        return xml;
    }

    public int getDocumentType()
    {
        return xml ? XML_DOCUMENT : HTML_DOCUMENT;
    }

    public String getDocumentTypeString()
    {
        return xml ? "XML" : "HTML";
    }

    boolean isExpandDTD()
    {
        return expandDTD;
    }

    EntityTable getEntityTable()
    {
        return entities;
    }

    /** Reads the resource a reference names, relative to this document's URL. */
    String fetch(String ref) throws IOException
    {
        String target = ref;
        if (url != null && ref.indexOf(":/") < 0 && !new File(ref).isAbsolute()) {
            if (url.indexOf(":/") > 1) {
                target = new URL(new URL(url), ref).toString();
            } else {
                File base = new File(url).getParentFile();
                target = base == null ? ref : new File(base, ref).getPath();
            }
        }
        InputStream in = getHostServices().getInputStream(target);
        try {
            byte[] bytes = readAll(in);
            // The fetched text is decoded by its own sniffed encoding, not by the document's.
            String enc = XmlUtil.getEncodingSpec(bytes);
            return new String(bytes, enc == null ? "UTF-8" : enc);
        } finally {
            // Closes the stream even when reading or decoding fails.
            in.close();
        }
    }

    void setDTD(DTD d)
    {
        dtd = d;
    }

    /** The document type declaration, null when there is none. */
    public DTD getDTD() throws WMDocumentException
    {
        // The DTD is recorded while the nodes are built, so loading has to happen first.
        load();
        return dtd;
    }

    /** Records the XML declaration's version, encoding and standalone values. */
    void setDeclaration(String data)
    {
        String v = pseudoAttribute(data, "version");
        // The version replaces the default "1.0" only when present. Encoding and standalone are
        // overwritten on every call, so missing values become null and false.
        if (v != null) {
            xmlVersion = v;
        }
        xmlEncoding = pseudoAttribute(data, "encoding");
        xmlStandalone = "yes".equals(pseudoAttribute(data, "standalone"));
    }

    static String pseudoAttribute(String data, String name)
    {
        // Finds the first occurrence of the name, then the next '=', skips whitespace, and takes
        // the following character as the quote. For example, version="1.0" encoding='UTF-8' with
        // name encoding yields UTF-8. Null is returned whenever a step finds nothing.
        int i = data.indexOf(name);
        if (i < 0) {
            return null;
        }
        int eq = data.indexOf('=', i);
        if (eq < 0) {
            return null;
        }
        int q = eq + 1;
        while (q < data.length() && Character.isWhitespace(data.charAt(q))) {
            q++;
        }
        if (q >= data.length()) {
            return null;
        }
        char quote = data.charAt(q);
        int end = data.indexOf(quote, q + 1);
        return end < 0 ? null : data.substring(q + 1, end);
    }

    /** The first element child: the document element. */
    public Node getFirstElement() throws WMDocumentException
    {
        for (Node c = getFirstChildWm(); c != null; c = c.nextSibling) {
            // Skips the doctype, comments and processing instructions that come before the root
            // element.
            if (c.getNodeType() == ELEMENT_NODE) {
                return c;
            }
        }
        return null;
    }

    public boolean isXmlStandaloneSet()
    {
        return xmlStandalone;
    }

    public boolean getUseEntityReferences()
    {
        // Always false, matching createEntityReference: references are expanded as they are read.
        return false;
    }

    public void setCookies(Vector val)
    {
        cookies = val;
    }

    public Vector getCookies()
    {
        return cookies;
    }

    public void setURL(String val)
    {
        url = val;
    }

    public String getURL()
    {
        return url;
    }

    public void setBaseURL(String val)
    {
        url = val;
    }

    public void setSystemId(String id)
    {
        url = id;
    }

    ////////////////////////////////////////////////////////////////////////////
    // Node
    ////////////////////////////////////////////////////////////////////////////

    public Document getDocument()
    {
        return this;
    }

    /**
     * Left empty, so a document's owner cannot be changed.
     */
    public void setOwnerDocument(Document doc)
    {
    }

    public org.w3c.dom.Document getOwnerDocument()
    {
        // Per DOM, a Document has no owner document.
        return null;
    }

    public short getNodeType()
    {
        return DOCUMENT_NODE;
    }

    public String getNodeName()
    {
        return "#document";
    }

    /** The local name of the document element, which names the document. */
    public String getLocalName()
    {
        Node e;
        try {
            e = getFirstElement();
        } catch (WMDocumentException ex) {
            return null;
        }
        return e == null ? null : e.getLocalName();
    }

    public String getTextContent()
    {
        return null;
    }

    public void setTextContent(String text)
    {
    }

    public String getBaseURI()
    {
        return url;
    }

    void generate(StringBuffer sb, NsScope scope) throws WMDocumentException
    {
        // each element declares the bindings it uses where they are not yet in force, so
        // declarations assigned on the document come out on the elements that use them
        generateChildren(sb, scope);
    }

    Node copy()
    {
        // A shallow copy of the header fields only. The DTD, cookies, input encoding, DTD
        // expansion flag and entity table are not copied.
        Document d = new Document();
        d.url = url;
        d.xml = xml;
        d.xmlVersion = xmlVersion;
        d.xmlEncoding = xmlEncoding;
        d.xmlStandalone = xmlStandalone;
        // Copies only the declarations assigned on this document, walking the chain while each
        // entry's owner is this document.
        for (NamespaceDecl n = firstNsDecl; n != null && n.getOwner() == this; n = n.getNext()) {
            d.assignNamespaceDecl(n.getPrefixWm(), n.getUri());
        }
        return d;
    }

    public org.w3c.dom.Node cloneNode(boolean deep)
    {
        // The nodes must be built before they can be copied.
        loadForDom();
        Document d = (Document) copy();
        if (deep) {
            for (Node k = firstChild; k != null; k = k.nextSibling) {
                // Each child is rebuilt through importNode, so the copies belong to the new
                // document.
                d.linkChild((Node) d.importNode(k, true), null);
            }
        }
        return d;
    }

    ////////////////////////////////////////////////////////////////////////////
    // org.w3c.dom.Document
    ////////////////////////////////////////////////////////////////////////////

    public DocumentType getDoctype()
    {
        loadForDom();
        return dtd;
    }

    public DOMImplementation getImplementation()
    {
        return Implementation.INSTANCE;
    }

    public Element getDocumentElement()
    {
        try {
            return (Element) getFirstElement();
        } catch (WMDocumentException e) {
            // DOM methods cannot throw the checked load error, so it is rethrown as
            // INVALID_STATE_ERR.
            throw new DOMException(DOMException.INVALID_STATE_ERR, e.getMessage());
        }
    }

    public Element createElement(String tagName) throws DOMException
    {
        // Splits at the first colon. A name such as ":a", with the colon at index 0, is treated as
        // unprefixed, with the whole string as its local name.
        int colon = tagName.indexOf(':');
        ElementNode e = new ElementNode(this, colon > 0 ? Name.create(tagName.substring(0, colon)) : null,
                                        Name.create(colon > 0 ? tagName.substring(colon + 1) : tagName));
        return e;
    }

    public Element createElementNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        ElementNode e = (ElementNode) createElement(qualifiedName);
        if (namespaceURI != null && namespaceURI.length() > 0) {
            // A non-empty URI is declared on the element itself for its prefix (a null prefix
            // means the default namespace) and becomes its namespace. An unprefixed element with
            // no URI is pinned to the default declaration, and a prefixed one is left to scope
            // lookup.
            e.assignNamespaceDecl(e.prefix, Name.create(namespaceURI));
            e.nsDecl = e.firstNsDecl;
        } else if (e.prefix == null) {
            e.nsDecl = XMLTreeBuilder.defaultNamespaceDecl;
        }
        return e;
    }

    public DocumentFragment createDocumentFragment()
    {
        return new DocumentFragmentNode(this);
    }

    public org.w3c.dom.Text createTextNode(String data)
    {
        return new TextNode(this, data);
    }

    public Comment createComment(String data)
    {
        return new TextNode(this, data, COMMENT_NODE);
    }

    public CDATASection createCDATASection(String data) throws DOMException
    {
        return new TextNode(this, data, CDATA_SECTION_NODE);
    }

    public ProcessingInstruction createProcessingInstruction(String target, String data) throws DOMException
    {
        return new ProcessingInstructionNode(this, Name.create(target), data);
    }

    public Attr createAttribute(String name) throws DOMException
    {
        int colon = name.indexOf(':');
        // New attributes start with an empty value.
        return new Attribute(this, colon > 0 ? Name.create(name.substring(0, colon)) : null,
                             Name.create(colon > 0 ? name.substring(colon + 1) : name), "");
    }

    public Attr createAttributeNS(String namespaceURI, String qualifiedName) throws DOMException
    {
        Attribute a = (Attribute) createAttribute(qualifiedName);
        if (namespaceURI != null && namespaceURI.length() > 0) {
            // The declaration belongs to the attribute alone, so getNamespaceDecl returns it
            // whatever element the attribute sits on.
            a.nsDecl = new NamespaceDecl(a.prefix, Name.create(namespaceURI));
        }
        return a;
    }

    public EntityReference createEntityReference(String name) throws DOMException
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Entity references are expanded when read");
    }

    public NodeList getElementsByTagName(String tagname)
    {
        loadForDom();
        return collect(this, null, tagname, false);
    }

    public NodeList getElementsByTagNameNS(String namespaceURI, String local)
    {
        loadForDom();
        return collect(this, namespaceURI, local, true);
    }

    /** The elements below top, in document order, matching a tag name or a namespace and local name ("*" matches any). */
    static NodeList collect(Node top, String uri, String name, boolean ns)
    {
        final ArrayList found = new ArrayList();
        // Walks top's subtree in document order without visiting top itself.
        for (Node n = top.next(top); n != null; n = n.next(top)) {
            if (n.getNodeType() != ELEMENT_NODE) {
                continue;
            }
            boolean match;
            if (ns) {
                // An empty URI is treated as null. For example, ("", "item") matches an
                // unnamespaced item but not a:item bound to some URI; "*" in either position
                // matches anything.
                match = ("*".equals(name) || name.equals(n.getLocalName()))
                    && ("*".equals(uri) || eq(uri == null || uri.length() == 0 ? null : uri, n.getNamespaceURI()));
            } else {
                match = "*".equals(name) || name.equals(n.getNodeName());
            }
            if (match) {
                found.add(n);
            }
        }
        // The list is a snapshot of the matches found now.
        return new NodeList() {
            public org.w3c.dom.Node item(int i) {
                return i < 0 || i >= found.size() ? null : (org.w3c.dom.Node) found.get(i);
            }
            public int getLength() {
                return found.size();
            }
        };
    }

    public Element getElementById(String elementId)
    {
        // no attribute is known to be an ID
        return null;
    }

    public org.w3c.dom.Node importNode(org.w3c.dom.Node importedNode, boolean deep) throws DOMException
    {
        Node copy;
        // Nodes of this implementation are cloned and then re-owned. Documents are excluded
        // because cloning one gives a whole new document, not a node to attach.
        if (importedNode instanceof Node && !(importedNode instanceof Document)) {
            copy = (Node) importedNode.cloneNode(deep);
            copy.setOwnerDocument(this);
            return copy;
        }
        switch (importedNode.getNodeType()) {
        case ELEMENT_NODE: {
            String uri = importedNode.getNamespaceURI();
            // Other DOM nodes are rebuilt through the factories. Using the qualified node name
            // keeps the prefix, and a URI brings its own declaration.
            ElementNode e = (ElementNode) (uri == null ? createElement(importedNode.getNodeName())
                                           : createElementNS(uri, importedNode.getNodeName()));
            org.w3c.dom.NamedNodeMap attrs = importedNode.getAttributes();
            for (int i = 0; attrs != null && i < attrs.getLength(); i++) {
                org.w3c.dom.Node a = attrs.item(i);
                if (a.getNamespaceURI() == null) {
                    // Unnamespaced attributes go through setAttribute, and namespaced ones through
                    // setAttributeNS.
                    e.setAttribute(a.getNodeName(), a.getNodeValue());
                } else {
                    e.setAttributeNS(a.getNamespaceURI(), a.getNodeName(), a.getNodeValue());
                }
            }
            copy = e;
            break;
        }
        case TEXT_NODE:
            copy = new TextNode(this, importedNode.getNodeValue());
            break;
        case CDATA_SECTION_NODE:
            copy = new TextNode(this, importedNode.getNodeValue(), CDATA_SECTION_NODE);
            break;
        case COMMENT_NODE:
            copy = new TextNode(this, importedNode.getNodeValue(), COMMENT_NODE);
            break;
        case PROCESSING_INSTRUCTION_NODE:
            copy = new ProcessingInstructionNode(this, Name.create(importedNode.getNodeName()), importedNode.getNodeValue());
            break;
        case DOCUMENT_FRAGMENT_NODE:
            // Created empty; its children are added by the deep loop below.
            copy = new DocumentFragmentNode(this);
            break;
        case ATTRIBUTE_NODE:
            copy = (Node) (importedNode.getNamespaceURI() == null ? createAttribute(importedNode.getNodeName())
                           : createAttributeNS(importedNode.getNamespaceURI(), importedNode.getNodeName()));
            ((Attribute) copy).setValue(importedNode.getNodeValue());
            // Returns early, so deep never copies an attribute's children; the value is carried by
            // setValue instead.
            return copy;
        default:
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Cannot import node type " + importedNode.getNodeType());
        }
        if (deep) {
            // Children are imported recursively, one at a time, so a shallow import gets none.
            for (org.w3c.dom.Node c = importedNode.getFirstChild(); c != null; c = c.getNextSibling()) {
                copy.linkChild((Node) importNode(c, true), null);
            }
        }
        return copy;
    }

    public String getInputEncoding()
    {
        return inputEncoding;
    }

    public String getXmlEncoding()
    {
        loadForDom();
        return xmlEncoding;
    }

    public boolean getXmlStandalone()
    {
        loadForDom();
        return xmlStandalone;
    }

    public void setXmlStandalone(boolean b) throws DOMException
    {
        // Does not load. A later load overwrites this value if the markup contains an XML
        // declaration, because setDeclaration always sets standalone.
        xmlStandalone = b;
    }

    public String getXmlVersion()
    {
        loadForDom();
        return xmlVersion;
    }

    public void setXmlVersion(String v) throws DOMException
    {
        xmlVersion = v;
    }

    public boolean getStrictErrorChecking()
    {
        return strictErrorChecking;
    }

    public void setStrictErrorChecking(boolean b)
    {
        strictErrorChecking = b;
    }

    public String getDocumentURI()
    {
        return url;
    }

    public void setDocumentURI(String uri)
    {
        url = uri;
    }

    public org.w3c.dom.Node adoptNode(org.w3c.dom.Node source) throws DOMException
    {
        // Only non-document nodes of this implementation can be adopted.
        if (!(source instanceof Node) || source instanceof Document) {
            throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "Only nodes of this implementation can be adopted");
        }
        Node n = (Node) source;
        // Detached from its old parent, and an attribute is also removed from its owner element,
        // before the owner document changes.
        n.detachNode();
        if (n instanceof Attribute && ((Attribute) n).ownerElement != null) {
            ((Attribute) n).ownerElement.removeAttributeNode((Attribute) n);
        }
        n.setOwnerDocument(this);
        return n;
    }

    public DOMConfiguration getDomConfig()
    {
        throw new DOMException(DOMException.NOT_SUPPORTED_ERR, "No DOM configuration");
    }

    public void normalizeDocument()
    {
        normalize();
    }

    public org.w3c.dom.Node renameNode(org.w3c.dom.Node n, String namespaceURI, String qualifiedName)
        throws DOMException
    {
        Node node = checkChild(n);
        int colon = qualifiedName.indexOf(':');
        Name p = colon > 0 ? Name.create(qualifiedName.substring(0, colon)) : null;
        node.localName = Name.create(colon > 0 ? qualifiedName.substring(colon + 1) : qualifiedName);
        node.prefix = p;
        // The old namespace is dropped. With an empty URI, the node falls back to looking up its
        // new prefix in scope.
        node.nsDecl = null;
        if (namespaceURI != null && namespaceURI.length() > 0) {
            // An in-scope declaration is reused when it already binds the prefix to this URI.
            // Otherwise an element declares it on itself, and any other node gets a declaration of
            // its own.
            NamespaceDecl d = node.lookUpInScopeNSDeclByPrefix(p);
            if (d == null || !eq(d.getUri(), Name.create(namespaceURI))) {
                if (node instanceof ElementNodeBase) {
                    node.assignNamespaceDecl(p, Name.create(namespaceURI));
                    d = node.firstNsDecl;
                } else {
                    d = new NamespaceDecl(p, Name.create(namespaceURI));
                }
            }
            node.nsDecl = d;
        }
        return node;
    }

    /** The DOM implementation of these nodes. */
    static final class Implementation implements DOMImplementation
    {
        static final Implementation INSTANCE = new Implementation();

        public boolean hasFeature(String feature, String version)
        {
            // Any version is accepted for the two features reported.
            return "XML".equalsIgnoreCase(feature) || "Core".equalsIgnoreCase(feature);
        }

        public DocumentType createDocumentType(String qualifiedName, String publicId, String systemId)
        {
            // Created with no document; createDocument attaches it.
            return new DTD(null, qualifiedName, publicId, systemId, null);
        }

        public org.w3c.dom.Document createDocument(String namespaceURI, String qualifiedName, DocumentType doctype)
        {
            Document d = new Document();
            if (doctype != null) {
                // Only doctypes made by this implementation can be cast here.
                DTD t = (DTD) doctype;
                t.document = d;
                d.dtd = t;
                // The doctype is linked before the root element is appended, so it comes first
                // among the children.
                d.linkChild(t, null);
            }
            if (qualifiedName != null) {
                d.appendChild(d.createElementNS(namespaceURI, qualifiedName));
            }
            return d;
        }

        public Object getFeature(String feature, String version)
        {
            // The implementation itself serves as the feature object.
            return hasFeature(feature, version) ? this : null;
        }
    }
}
