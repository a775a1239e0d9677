package com.wm.util;

import com.wm.lang.ns.NSField;

/**
 * XML name helpers for the document coders. A qualified name ("prefix:local") is valid when its
 * parts are NCNames; encodeQName makes one valid by NCName-escaping each part (see NCName), and
 * decodeQName turns the escapes back.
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
}
