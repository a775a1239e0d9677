/*
 * Gathers XML Schema sources either from the given schema node or from every schema the registry
 * resolves for the root element's namespace in the domain. The first source of each set is
 * compiled as a main schema document, and all sources are indexed so that the factory's resource
 * resolver can serve imports and includes from memory, first by system id and then by target
 * namespace. The node is then written out as markup and validated by the platform validator. Each
 * error or fatal error it reports becomes an error entry whose path is "/line L:C" in that
 * generated markup, and warnings are dropped.
 */
package com.wm.lang.schema;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.schema.resources.ValidatorBundle;
import com.wm.lang.schema.xsd.CompiledSchema;
import com.wm.lang.schema.xsd.XSDSource;
import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Checks an XML node against the XML Schema documents a schema node was compiled from, or, with
 * no schema node, against those registered for the namespace of the node's document element.
 * The XML Schema validation itself is the platform's.
 */
class XmlSchemaValidator extends Validator
{
    private final Node node;
    private final NSSchema schemaNode;

    XmlSchemaValidator(Node node, NSSchema schemaNode, ValidatorOptions options)
    {
        super(options);
        this.node = node;
        this.schemaNode = schemaNode;
    }

    private static XSDSource[] sourcesOf(NSName name, NSSchema node)
    {
        // A compiled schema in the registry takes precedence; otherwise the IData array kept under
        // "xsdSources" in the node's values is converted. Null is returned when neither is
        // present.
        Schema s = SchemaRegistry.getSchema(name);
        if (s instanceof CompiledSchema) {
            return ((CompiledSchema) s).getSources();
        }
        Object kept = node == null ? null : node.getValues().get("xsdSources");
        if (kept instanceof IData[]) {
            IData[] d = (IData[]) kept;
            XSDSource[] r = new XSDSource[d.length];
            for (int i = 0; i < d.length; i++) {
                r[i] = XSDSource.from(d[i]);
            }
            return r;
        }
        return null;
    }

    protected void check() throws WMDocumentException
    {
        // A Document is validated through its first element. If that is null, root stays null and
        // the Document itself is written out below.
        Node root = node instanceof Document ? ((Document) node).getFirstElement() : node;
        List mains = new ArrayList();
        final Map bySystemId = new HashMap();
        final Map byNamespace = new HashMap();
        List sets = new ArrayList();
        if (schemaNode != null) {
            sets.add(sourcesOf(schemaNode.getNSName(), schemaNode));
        } else {
            String ns = root == null ? null : root.getNamespaceURI();
            NSName[] names = SchemaRegistry.resolve(ns, schemaDomain);
            for (int i = 0; names != null && i < names.length; i++) {
                sets.add(sourcesOf(names[i], null));
            }
        }
        for (int i = 0; i < sets.size(); i++) {
            XSDSource[] s = (XSDSource[]) sets.get(i);
            // A set that is missing or empty contributes nothing. If every set is empty, NO_SCHEMA
            // is reported with the root namespace and nothing is validated.
            if (s == null || s.length == 0) {
                continue;
            }
            // Only the first source of a set is compiled directly; the others are reached only
            // when the resolver is asked for them.
            mains.add(s[0]);
            for (int k = 0; k < s.length; k++) {
                bySystemId.put(s[k].getSystemId(), s[k]);
                // The first source seen for a target namespace keeps the slot. String.valueOf
                // stores a missing namespace under "null", which matches the lookup in the
                // resolver for an import without a namespace.
                if (!byNamespace.containsKey(String.valueOf(s[k].getTargetNamespace()))) {
                    byNamespace.put(String.valueOf(s[k].getTargetNamespace()), s[k]);
                }
            }
        }
        if (mains.isEmpty()) {
            error("/", ValidatorBundle.NO_SCHEMA, new Object[] { root == null ? null : root.getNamespaceURI() });
            return;
        }
        SchemaFactory sf = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        sf.setResourceResolver(new LSResourceResolver() {
            public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId,
                                           String baseURI) {
                XSDSource s = null;
                // Lookup order is the exact system id, then the system id resolved against the
                // base URI, then the namespace. For example, base ".../dir/main.xsd" with "t.xsd"
                // becomes ".../dir/t.xsd".
                if (systemId != null) {
                    s = (XSDSource) bySystemId.get(systemId);
                    if (s == null && baseURI != null) {
                        try {
                            s = (XSDSource) bySystemId.get(new URI(baseURI).resolve(systemId).toString());
                        } catch (Exception e) {
                            s = null;
                        }
                    }
                }
                if (s == null) {
                    s = (XSDSource) byNamespace.get(String.valueOf(namespaceURI));
                }
                // Returning null leaves the factory to its own resolution for documents that are
                // not indexed here.
                return s == null ? null : new Input(s, publicId);
            }
        });
        Source[] srcs = new Source[mains.size()];
        for (int i = 0; i < srcs.length; i++) {
            XSDSource s = (XSDSource) mains.get(i);
            // The system id is passed as well, so relative references inside the main document
            // resolve against it and can match the system id index.
            srcs[i] = new StreamSource(new StringReader(s.getSource()), s.getSystemId());
        }
        StringBuffer markup = new StringBuffer();
        (root == null ? node : root).appendGeneratedMarkup(markup);
        try {
            // A SAXException raised while building the schema or during validation is reported
            // once at "/" as SCHEMA_ERROR, not as a failure of the call.
            javax.xml.validation.Schema schema = sf.newSchema(srcs);
            javax.xml.validation.Validator v = schema.newValidator();
            v.setErrorHandler(new ErrorHandler() {
                // Warnings produce no entry, so they never make isValid false.
                public void warning(SAXParseException e) {
                }
                public void error(SAXParseException e) {
                    report(e);
                }
                public void fatalError(SAXParseException e) {
                    report(e);
                }
            });
            v.validate(new StreamSource(new StringReader(markup.toString())));
        } catch (SAXException e) {
            error("/", ValidatorBundle.SCHEMA_ERROR, new Object[] { e.getMessage() });
        } catch (IOException e) {
            // Read failures are not validation results, so they leave the method as
            // WMDocumentException.
            throw new WMDocumentException(e);
        }
    }

    private void report(SAXParseException e)
    {
        error("/line " + e.getLineNumber() + ":" + e.getColumnNumber(), ValidatorBundle.SCHEMA_ERROR,
              new Object[] { e.getMessage() });
    }

    /** A schema document handed to the platform's resolver. */
    static final class Input implements LSInput
    {
        private final XSDSource source;
        private String publicId;

        Input(XSDSource source, String publicId)
        {
            this.source = source;
            this.publicId = publicId;
        }

        /**
         * The same source text is offered as both character stream and string data. The byte
         * stream and encoding are null, so the parser reads characters and no encoding is
         * declared.
         */
        public Reader getCharacterStream() { return new StringReader(source.getSource()); }
        public void setCharacterStream(Reader r) { }
        public InputStream getByteStream() { return null; }
        public void setByteStream(InputStream s) { }
        public String getStringData() { return source.getSource(); }
        public void setStringData(String s) { }
        public String getSystemId() { return source.getSystemId(); }
        public void setSystemId(String s) { }
        public String getPublicId() { return publicId; }
        public void setPublicId(String s) { publicId = s; }
        /**
         * The base URI is the source's own system id, so relative imports inside a served document
         * resolve against it and can match the system id index.
         */
        public String getBaseURI() { return source.getSystemId(); }
        public void setBaseURI(String s) { }
        public String getEncoding() { return null; }
        public void setEncoding(String s) { }
        public boolean getCertifiedText() { return false; }
        public void setCertifiedText(boolean b) { }
    }
}
