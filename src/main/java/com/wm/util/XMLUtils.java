package com.wm.util;

import com.wm.lang.ns.NSField;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * Helpers for the XML names of document keys and for walking elements of the server's XML
 * document.
 */
public class XMLUtils
{
    /**
     * The element name of a key: a key "prefix:local" keeps its prefix (the field's namespace is
     * declared under it) with the local part made an NCName; any other key is made an NCName whole.
     */
    public static String encodeQName(NSField field, String key)
    {
        if (key == null)
            return null;
        int colon = key.indexOf(':');
        // The prefix is kept only when the colon is neither first nor last and the text before it
        // is an NCName; otherwise the whole key, colon included, goes through NCName.encode.
        if (colon > 0 && colon < key.length() - 1 && NCName.isValid(key.substring(0, colon)))
            return key.substring(0, colon) + ":" + NCName.encode(key.substring(colon + 1));
        return NCName.encode(key);
    }

    /** The key of an element name encodeQName made. */
    public static String decodeQName(String name)
    {
        if (name == null)
            return null;
        int colon = name.indexOf(':');
        // Splits at the first colon and returns the prefix as it is; only the local part is
        // decoded.
        if (colon > 0)
            return name.substring(0, colon) + ":" + NCName.decode(name.substring(colon + 1));
        return NCName.decode(name);
    }

    /** Whether the text is an XML qualified name: an NCName, or two joined by one colon. */
    public static boolean validateQName(String name)
    {
        if (name == null || name.length() == 0)
            return false;
        int colon = name.indexOf(':');
        if (colon < 0)
            return NCName.isValid(name);
        // Exactly one colon, not the first character, and the text on each side must pass
        // NCName.isValid.
        return colon > 0 && name.indexOf(':', colon + 1) < 0 && NCName.isValid(name.substring(0, colon))
                && NCName.isValid(name.substring(colon + 1));
    }

    /** The value of the element's attribute of that namespace (null for none) and local name. */
    public static String getAttributeValue(ElementNode node, Name uri, Name local)
    {
        // A null node gives null rather than failing.
        return node == null ? null : node.getAttributeValue(uri, local);
    }

    /** The first child element; null for none. */
    public static ElementNode getFirstChildElement(ElementNode node) throws WMDocumentException
    {
        Node n = node.getFirstChildWm();
        // Children that are not ElementNode, such as text, are passed over. The node itself must
        // not be null.
        while (n != null && !(n instanceof ElementNode))
            n = n.getNextSiblingWm();
        return (ElementNode) n;
    }

    /** The next sibling element; null for none. */
    public static ElementNode getNextSiblingElement(ElementNode node) throws WMDocumentException
    {
        Node n = node.getNextSiblingWm();
        while (n != null && !(n instanceof ElementNode))
            n = n.getNextSiblingWm();
        return (ElementNode) n;
    }

    /** The text of the element's content. */
    public static String getCharacterData(ElementNode node) throws WMDocumentException
    {
        return node.getTextAsData();
    }
}
