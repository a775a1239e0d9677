/*
 * Collects the text of a schema document and of every document its import, include and redefine
 * elements name through schemaLocation, keyed by resolved location. build seeds one
 * insertion-ordered map that read fills recursively: fetch loads the text through the host
 * services, the root is checked, then each reference is resolved against the current location and
 * read in turn.
 */
package com.wm.lang.schema.xsd;

import com.wm.lang.xml.Document;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads a schema document and the documents it imports and includes.
 */
public class XSDSourceBuilder
{
    /**
     * Both the root schema element and the reference elements must be in this namespace to count.
     */
    static final String XSD_NS = "http://www.w3.org/2001/XMLSchema";

    /**
     * The sources of the schema at a URL (or file path): the schema itself first, then the
     * documents it imports and includes, each once.
     */
    public static Object build(String url) throws IOException, WMDocumentException
    {
        // Insertion order puts the root schema first and the rest in the order they are first
        // reached, depth first.
        Map found = new LinkedHashMap();
        read(url, found);
        return (XSDSource[]) found.values().toArray(new XSDSource[found.size()]);
    }

    private static void read(String url, Map found) throws IOException, WMDocumentException
    {
        // A location already in the map is skipped, so a document reached twice, or through a
        // cycle of includes, is read only once.
        if (found.containsKey(url)) {
            return;
        }
        String text = fetch(url);
        Document doc = new Document(text, url, null, false, true);
        Node root = doc.getFirstElement();
        if (root == null || !XSD_NS.equals(root.getNamespaceURI()) || !"schema".equals(root.getLocalName())) {
            throw new WMDocumentException(url + " is not an XML Schema document");
        }
        String tns = ((org.w3c.dom.Element) root).getAttribute("targetNamespace");
        // getAttribute gives an empty string when the attribute is absent, and that is stored as a
        // null target namespace. The entry goes in before any reference is followed, which is what
        // ends cycles.
        found.put(url, new XSDSource(url, tns.length() == 0 ? null : tns, text));
        List refs = new ArrayList();
        for (Node c = root.getFirstChildWm(); c != null; c = c.getNextSiblingWm()) {
            if (c.getNodeType() == org.w3c.dom.Node.ELEMENT_NODE && XSD_NS.equals(c.getNamespaceURI())) {
                String n = c.getLocalName();
                if (n.equals("import") || n.equals("include") || n.equals("redefine")) {
                    String loc = ((org.w3c.dom.Element) c).getAttribute("schemaLocation");
                    if (loc.length() > 0) {
                        refs.add(resolve(url, loc));
                    }
                }
            }
        }
        for (int i = 0; i < refs.size(); i++) {
            read((String) refs.get(i), found);
        }
    }

    static String resolve(String base, String ref)
    {
        if (ref.indexOf(":/") > 1 || new File(ref).isAbsolute()) {
            return ref;
        }
        try {
            if (base.indexOf(":/") > 1) {
                return new URL(new URL(base), ref).toString();
            }
        } catch (IOException e) {
            return ref;
        }
        File parent = new File(base).getParentFile();
        return parent == null ? ref : new File(parent, ref).getPath();
    }

    static String fetch(String url) throws IOException
    {
        InputStream in = Document.getHostServices().getInputStream(url);
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                bos.write(buf, 0, n);
            }
            byte[] b = bos.toByteArray();
            return new String(b, com.wm.lang.xml.XmlUtil.getEncodingSpec(b));
        } finally {
            in.close();
        }
    }
}
