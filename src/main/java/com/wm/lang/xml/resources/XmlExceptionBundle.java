/*
 * Maps each error key to a message text whose {0} placeholder takes the detail given when the
 * exception is built. ListResourceBundle finds the texts through getContents.
 */
package com.wm.lang.xml.resources;

import java.util.ListResourceBundle;

/**
 * Message texts for the XML library's own errors.
 */
public class XmlExceptionBundle extends ListResourceBundle
{
    /**
     * Keys are the strings "1" to "6"; each must keep its own row in contents, or lookups by that
     * key fail.
     */
    public static final String WRAPPED = "1";
    public static final String MALFORMED = "2";
    public static final String BAD_ENCODING = "3";
    public static final String BAD_NAME = "4";
    public static final String BAD_QUERY = "5";
    public static final String NO_HOST_SERVICES = "6";

    static final Object[][] contents = {
        { WRAPPED, "{0}" },
        { MALFORMED, "Malformed document: {0}" },
        { BAD_ENCODING, "Unsupported encoding: {0}" },
        { BAD_NAME, "Invalid XML name: {0}" },
        { BAD_QUERY, "Invalid query: {0}" },
        { NO_HOST_SERVICES, "No host services to fetch {0}" },
    };

    public Object[][] getContents()
    {
        return contents;
    }
}
