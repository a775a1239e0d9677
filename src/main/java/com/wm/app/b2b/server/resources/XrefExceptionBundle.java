/*
 * Pairs three cross-reference error codes, 5001 to 5003 as decimal strings, and three named labels
 * with their texts; ServerExceptionBundle also uses "5001" to "5003".
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the cross-reference (ATC_XREF) errors, and the labels of a database error's parts.
 */
public class XrefExceptionBundle extends B2BListResourceBundle
{
    /**
     * Its text takes the database message, error code and SQL state as {0}, {1} and {2}.
     */
    public static final String SQL_ERR_MESSAGE = String.valueOf(5001);
    public static final String NO_CONNECTION = String.valueOf(5002);
    public static final String NULL_OR_EMPTY = String.valueOf(5003);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 105;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * The label rows use plain names as keys; their spaces let them be joined directly onto
     * neighbouring values.
     */
    static final Object[][] contents = {
        {SQL_ERR_MESSAGE, "Database error: {0} (error code {1}, SQL state {2})"},
        {NO_CONNECTION, "No connection to the cross-reference database (functional alias Xref)"},
        {NULL_OR_EMPTY, "{0} must not be null or empty"},
        {"ERR_MSG", "Error: "},
        {"ERR_CODE", " Error code: "},
        {"ERR_STATE", " SQL state: "}
    };
}
