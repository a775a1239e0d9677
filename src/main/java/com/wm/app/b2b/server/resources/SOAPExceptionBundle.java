/*
 * Defines twenty-four SOAP error codes, 8001 to 8024 as decimal strings, and pairs each with a
 * text in the table getContents returns; a {n} in a text is filled by the argument at that
 * position. ServiceSetupExceptionBundle also starts its keys at "8001", so a key names a text only
 * together with its bundle.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the SOAP provider's and SAAJ's errors and faults.
 */
public class SOAPExceptionBundle extends B2BListResourceBundle
{
    public static final String INTERNAL_SERVER_ERROR = String.valueOf(8001);
    public static final String VALIDATE_FAILED = String.valueOf(8002);
    public static final String WMDOCUMENT_EXCEPTION = String.valueOf(8003);
    public static final String SERVICE_NOT_FOUND = String.valueOf(8004);
    public static final String FAULT_RETURNED_BY_SERVICE = String.valueOf(8005);
    public static final String NOT_A_SOAP_MESSAGE = String.valueOf(8006);
    /**
     * The two version-mismatch texts use their arguments differently: for the request, {0} is the
     * version that arrived and {1} the one the binder expects; for the response, {0} is what the
     * service returned and {1} the request's version.
     */
    public static final String WSD_SOAP_VERSION_MISMATCH = String.valueOf(8007);
    public static final String WSD_SOAP_RESPONSE_VERSION_MISMATCH = String.valueOf(8008);
    public static final String WSDL_SERVICE_NOT_FOUND = String.valueOf(8009);
    /**
     * Texts that quote the SOAP action wrap {0} in escaped quotes, so the action shows between
     * quotation marks in the message.
     */
    public static final String BINDER_NOT_FOUND = String.valueOf(8010);
    public static final String OPERATION_NOT_FOUND = String.valueOf(8011);
    public static final String BINDING_OPERATION_NOT_FOUND = String.valueOf(8012);
    public static final String ENDPOINT_SERVICE_NOT_FOUND = String.valueOf(8013);
    public static final String WSD_ACCESS_DENIED = String.valueOf(8014);
    public static final String SERVICE_HANDLER_ACCESS_DENIED = String.valueOf(8015);
    public static final String SERVICE_HANDLER_INVALID_SVC = String.valueOf(8016);
    public static final String INVALID_RECORD = String.valueOf(8017);
    /**
     * The two FAULT_STRING texts take no arguments and differ only in whether a handler or the
     * handler service refused the message.
     */
    public static final String FAULT_STRING_HANDLER_FAILURE = String.valueOf(8018);
    public static final String FAULT_STRING_SERVICE_HANDLER_FAILURE = String.valueOf(8019);
    public static final String MISSING_HEADERS = String.valueOf(8020);
    /**
     * FAULT_EXISTS, DETAIL_EXISTS, CANNOT_CHANGE_NAME and LOCALE_MISSING take no arguments.
     */
    public static final String FAULT_EXISTS = String.valueOf(8021);
    public static final String DETAIL_EXISTS = String.valueOf(8022);
    public static final String CANNOT_CHANGE_NAME = String.valueOf(8023);
    public static final String LOCALE_MISSING = String.valueOf(8024);

    /**
     * The class declares facility 88 but no getProdComponent, unlike the other bundles in this
     * package, so it keeps whatever the base class returns there.
     */
    public int getFacility()
    {
        return 88;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        {INTERNAL_SERVER_ERROR, "An internal error occurred while processing the SOAP message: {0}"},
        {VALIDATE_FAILED, "The SOAP message is not valid"},
        {WMDOCUMENT_EXCEPTION, "The XML of the SOAP message could not be processed"},
        {SERVICE_NOT_FOUND, "No service is bound to the operation of SOAP action \"{0}\""},
        {FAULT_RETURNED_BY_SERVICE, "The service returned a fault"},
        {NOT_A_SOAP_MESSAGE, "The value of {0} is not a SOAP message"},
        {WSD_SOAP_VERSION_MISMATCH, "The request is a {0} message but the binder expects {1}"},
        {WSD_SOAP_RESPONSE_VERSION_MISMATCH, "The service returned a {0} message for a {1} request"},
        {WSDL_SERVICE_NOT_FOUND, "No web service named {0}"},
        {BINDER_NOT_FOUND, "No binder of the web service descriptor serves this request (SOAP action \"{0}\")"},
        {OPERATION_NOT_FOUND, "No operation of the web service descriptor matches this request (SOAP action \"{0}\")"},
        {BINDING_OPERATION_NOT_FOUND, "The binding has no operation {0}"},
        {ENDPOINT_SERVICE_NOT_FOUND, "No web service is deployed at {0}"},
        {WSD_ACCESS_DENIED, "Access to the web service descriptor {0} is denied"},
        {SERVICE_HANDLER_ACCESS_DENIED, "Access to the handler service {0} is denied"},
        {SERVICE_HANDLER_INVALID_SVC, "The handler service {0} does not exist"},
        {INVALID_RECORD, "{0} is not a document type"},
        {FAULT_STRING_HANDLER_FAILURE, "A handler refused the message"},
        {FAULT_STRING_SERVICE_HANDLER_FAILURE, "The handler service refused the message"},
        {MISSING_HEADERS, "The request lacks the required headers {0}"},
        {FAULT_EXISTS, "The body already holds a fault"},
        {DETAIL_EXISTS, "The fault already has a detail"},
        {CANNOT_CHANGE_NAME, "The name of this element cannot be changed"},
        {LOCALE_MISSING, "A locale is required"}
    };
}
