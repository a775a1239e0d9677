package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.util.Name;
import com.wm.util.QName;

/** The names the SOAP encoding coders write and read. */
public class SoapConstants
{
    /**
     * The trailing slash matters, because EncodingStyles keys registries by this exact string.
     */
    public static final Name SOAP_ENCODING_11_NS = Name.create("http://schemas.xmlsoap.org/soap/encoding/");
    public static final String PREFIX_FOR_SOAP_ENCODING_11 = "SOAP-ENC";
    /**
     * This has no trailing slash; an xsi:type must resolve to exactly this URI to find a coder.
     */
    public static final Name SCHEMA_10_NS = Name.create("http://www.w3.org/2001/XMLSchema");
    public static final String PREFIX_FOR_SCHEMA_10_NS = "xsd";
    public static final Name SCHEMA_10_RELATED_MARKUP = Name.create("http://www.w3.org/2001/XMLSchema-instance");
    public static final String PREFIX_FOR_SCHEMA_10_RELATED_MARKUP = "xsi";

    /** The encoding style the coders use unless a field names another. */
    public static final Name DEFAULT_ENCODING_STYLE = SOAP_ENCODING_11_NS;
    /** The element an encoded body's values are written under unless a root is named. */
    public static final QName DEFAULT_ROOT = QName.create((String) null, "Envelope");
    /** The attribute that marks the root of an encoded graph. */
    public static final String ROOT = "root";
    /** The class whose schema type and coder serve documents. */
    public static final Class DEFAULT_IDATA = IData.class;

    public static final QName ANY_TYPE = QName.create(SCHEMA_10_NS.toString(), "anyType");
    /**
     * Simple types that SchemaUtil cannot map to a coder's type are written with this type.
     */
    public static final QName DEFAULT_SIMPLE_CODER_PRIMITIVE_TYPE = QName.create(SCHEMA_10_NS.toString(), "string");
    /**
     * The registry maps this to the document coder, whose own schema type is null.
     */
    public static final QName DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE = QName.create(SOAP_ENCODING_11_NS.toString(), "Struct");
    public static final QName ARRAY_TYPE = QName.create(SOAP_ENCODING_11_NS.toString(), "Array");
}
