/*
 * Holds the message patterns of the coders' errors in a shared table, keyed by strings built from
 * numbers. The {0} and {1} placeholders are filled with the substitutions that a
 * SoapCoderRuntimeException passes along with its key. getContents gives the table to the
 * B2BListResourceBundle base, and getFacility returns the bundle's facility number.
 */
package com.wm.soap.coder.resources;

import com.wm.util.B2BListResourceBundle;

/** The texts of the SOAP coders' errors. */
public class SoapCoderRuntimeExceptionBundle extends B2BListResourceBundle
{
    /**
     * Keys are the decimal text of the numbers, such as "7601", so the table and its callers match
     * them as strings.
     */
    public static final String NCNAME = String.valueOf(7601);
    public static final String NO_ENCODING_REGISTRY = String.valueOf(7602);
    public static final String NO_ENCODING_STYLE = String.valueOf(7603);
    public static final String ILLEGAL_INPUT_PARAMETER_VALUE = String.valueOf(7604);
    public static final String CANT_CREATE_SOAP_MESSAGE = String.valueOf(7605);
    public static final String CANT_ADD_BODY_ELEMENT = String.valueOf(7606);
    public static final String NO_ISDOC_TO_XMLSTR = String.valueOf(7607);
    public static final String NO_SOAPMSG_TO_ISDOC = String.valueOf(7608);
    public static final String BAD_VALUE = String.valueOf(7609);

    public int getFacility()
    {
        return 76;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row pairs a key with its pattern; BAD_VALUE takes two substitutions, the value and the
     * type name, and each other pattern takes one.
     */
    static final Object[][] contents = {
        {NCNAME, "Cannot encode the key \"{0}\" as an XML name"},
        {NO_ENCODING_REGISTRY, "No type registry for the encoding style {0}"},
        {NO_ENCODING_STYLE, "Unknown encoding style {0}"},
        {ILLEGAL_INPUT_PARAMETER_VALUE, "The {0} coder was given no data or no record to code"},
        {CANT_CREATE_SOAP_MESSAGE, "The {0} coder could not create the SOAP message"},
        {CANT_ADD_BODY_ELEMENT, "The {0} coder could not add the element to the SOAP body"},
        {NO_ISDOC_TO_XMLSTR, "The {0} coder could not convert the document to XML"},
        {NO_SOAPMSG_TO_ISDOC, "The {0} coder could not convert the SOAP message to a document"},
        {BAD_VALUE, "The value \"{0}\" is not a valid {1}"}
    };
}
