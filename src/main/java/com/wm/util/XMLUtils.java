package com.wm.util;

import com.wm.lang.ns.NSField;
import com.wm.lang.xml.ElementNode;
import com.wm.lang.xml.Node;
import com.wm.lang.xml.WMDocumentException;

/**
 * XML name helpers for the document coders. A qualified name ("prefix:local") is valid when its
 * parts are NCNames; encodeQName makes one valid by NCName-escaping each part (see NCName), and
 * decodeQName turns the escapes back. The element helpers walk a parsed document.
 */
public class XMLUtils
{
    private XMLUtils()
    {
    }

    public static boolean validateQName(String qName)
    {
        if (qName == null) {
            return false;
        }
        int colon = qName.indexOf(':');
        if (colon < 0) {
            return NCName.isValid(qName);
        }
        return NCName.isValid(qName.substring(0, colon)) && NCName.isValid(qName.substring(colon + 1));
    }

    /** The name of the field's element or attribute made a valid qualified name. */
    public static String encodeQName(NSField field, String qName)
    {
        if (qName == null) {
            return null;
        }
        int colon = qName.indexOf(':');
        if (colon <= 0 || colon == qName.length() - 1) {
            return NCName.encode(qName);
        }
        return NCName.encode(qName.substring(0, colon)) + ":" + NCName.encode(qName.substring(colon + 1));
    }

    public static String decodeQName(String qName)
    {
        return NCName.decode(qName);
    }

    /** The value of the element's attribute in the namespace; null when it has none. */
    public static String getAttributeValue(ElementNode e, Name uri, Name local)
    {
        return e.getAttributeValue(uri, local);
    }

    /** The element's first child that is an element; null when it has none. */
    public static ElementNode getFirstChildElement(ElementNode e) throws WMDocumentException
    {
        return nextElement(e.getFirstChildWm());
    }

    /** The next sibling of the element that is an element; null when there is none. */
    public static ElementNode getNextSiblingElement(ElementNode e) throws WMDocumentException
    {
        return nextElement(e.getNextSiblingWm());
    }

    private static ElementNode nextElement(Node n) throws WMDocumentException
    {
        while (n != null && !(n instanceof ElementNode)) {
            n = n.getNextSiblingWm();
        }
        return (ElementNode) n;
    }

    /** The text directly inside the element. */
    public static String getCharacterData(ElementNode e) throws WMDocumentException
    {
        return e.getTextOfChildren();
    }
}
