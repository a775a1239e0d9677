package com.wm.app.b2b.server.migrate.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 *
 * DOM-related utility methods.
 *
 */
public class DOMUtil {


    /**
     * Get a validating DocumentBuilder.
     *
     * @return The validating DocumentBuilder.
     *
     * @throws ParserConfigurationException
     */
    public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException {
	// A new factory per call, so builders share no configuration.
	DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	// Validation is on, yet with no error handler validation errors are not reported as
	// exceptions; only fatal parse errors throw.
	factory.setValidating(true);
	factory.setNamespaceAware(false);
	// Keep external general entities from being resolved while parsing.
	factory.setFeature("http://xml.org/sax/features/external-general-entities", false);

	DocumentBuilder builder = factory.newDocumentBuilder();
	// A null handler falls back to the parser's default error handling.
	builder.setErrorHandler(null);
	return builder;
    }


    /**
     * Get a Document from the specified File.
     *
     * @param f The file from which to read the Document.
     * @return The parsed Document.
     *
     * @throws ParserConfigurationException
     * @throws SAXException
     * @throws IOException
     */
    public static Document getDocumentFromFile(File f) throws ParserConfigurationException, SAXException, IOException {
	DocumentBuilder builder = getDocumentBuilder();
	return builder.parse(f);
    }


    /**
     * Convert the specified Document into a byte array.
     *
     * @param doc The Document to convert.
     * @return The byte array.
     *
     * @throws TransformerException
     * @throws IOException
     */
    public static byte[] docToBytes(Document doc) throws TransformerException, IOException {
	DOMSource src = new DOMSource(doc);
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	StreamResult res = new StreamResult(baos);
	// Uses an identity transform to serialise the DOM tree unchanged.
	Transformer tfmr = TransformerFactory.newInstance().newTransformer();

	// The bytes are UTF-8, which docToString relies on when decoding them.
	tfmr.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
	tfmr.setOutputProperty(OutputKeys.INDENT, "yes");

	tfmr.transform(src, res);

	byte[] bytes = baos.toByteArray();
	baos.close();
	return bytes;
    }


    /**
     * Convert the specified Document into a String.
     *
     * @param doc The Document to convert.
     * @return The String.
     *
     * @throws TransformerException
     * @throws IOException
     */
    public static String docToString(Document doc) throws TransformerException, IOException {
	// Decodes with UTF-8 to match the encoding set in docToBytes.
	return new String(docToBytes(doc), StandardCharsets.UTF_8);
    }


    /**
     * Get the first Element with the specified tagName.
     * If more than one exist, the first one is returned.
     *
     * @param node
     * @param tagName
     * @return The Element, or null if not found.
     */
    public static Element getFirstElementByTagName(Element node, String tagName) {
	Element element = null;
	if (node != null) {
	    // Searches all descendants, not just direct children, so the first match in document order
	    // may be nested deeply.
	    NodeList nl = node.getElementsByTagName(tagName);
	    if (nl != null && nl.getLength() > 0) {
		element = (Element) nl.item(0);
	    }
	}
	return element;
    }


    /**
     * Append a new child Element to the parent Element.
     * An optional array of attribute/value pairs may be specified.
     *
     * @param parent The parent Node to which to append the new child node.
     * @param tagName The tagname of the new child node.
     * @param attrs An optionally null array of String arrays.  Each member String array
     * should have 2 elements. The first is the attribute name and the second is the
     * attribute value.
     * @return The new child node.
     */
    public static Element appendNewChild(Element parent, String tagName, String[][] attrs, String value) {
        if (parent == null) {
            throw new IllegalArgumentException("parent is null");
        }
        if (tagName == null) {
            throw new IllegalArgumentException("tagName is null");
        }

        Document doc = parent.getOwnerDocument();
        Element child = doc.createElement(tagName);
        // The text node is always added, even before any attributes are set.
        child.appendChild(doc.createTextNode(value));

        if (attrs != null && attrs.length > 0) {
            // Each entry must hold at least two strings; extra elements are ignored and shorter
            // entries throw.
            for (int i=0;i<attrs.length;i++) {
                child.setAttribute(attrs[i][0], attrs[i][1]);
            }
        }

        parent.appendChild(child);
        return child;
    }


}
