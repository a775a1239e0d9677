package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * This class contains exception strings used by the WS-Stack.
 */
public class WebServiceStackExceptionBundle extends B2BListResourceBundle {

	/**
	 * Exception bundle key NO_ENDPOINT.
	 */
	public static final String NO_ENDPOINT = String.valueOf(9101);

    /**
     * Exception bundle key NO_TRANSPORT. Error occurred while looking up into MessgaeContext
     */
    public static final String NO_TRANSPORT = String.valueOf(9102);
    
    /**
     * Exception bundle key NO_FORMATTER. Error occurred while looking up into MessgaeContext
     */
    public static final String NO_FORMATTER = String.valueOf(9103);

    /**
     * Exception bundle key UNABLE_TO_COMPRESS_RESPONSE.
     */
    public static final String UNABLE_TO_COMPRESS_RESPONSE = String.valueOf(9104);
    
    /**
     * Exception bundle key UNABLE_TO_WRITE_RESPONSE.
     */
    public static final String UNABLE_TO_WRITE_RESPONSE = String.valueOf(9105);
    
    /**
     * Exception bundle key RESPONSE_CANNOT_BE_NULL.
     */
    public static final String RESPONSE_CANNOT_BE_NULL = String.valueOf(9106);

    /**
     * Exception bundle key UNSUPPORTED_ENCODING.
     */
    public static final String UNSUPPORTED_ENCODING = String.valueOf(9107);

    /**
     * Exception bundle key TRANSPORT_ERROR.
     */
    public static final String TRANSPORT_ERROR = String.valueOf(9108);

    /**
     * Exception bundle key ACCESS_DENIED.
     */
    public static final String ACCESS_DENIED = String.valueOf(9109);

    /**
     * Exception bundle key CANT_REWRITE_WSDL.
     */
    public static final String CANT_REWRITE_WSDL = String.valueOf(9110);
    
    /**
     * Exception bundle key INVALID_JMS_HEADER.
     */
    public static final String INVALID_JMS_HEADER = String.valueOf(9190);

    /**
     * Exception bundle key for message-receiver timeout.
     */
    public static final String RESPONSE_TIMEOUT = String.valueOf(9191);
    
    /**
     * Exception bundle key ERROR_CLOSING_JMS_PRODUCER.
     */
    public static final String ERROR_CLOSING_JMS_PRODUCER = String.valueOf(9199);
    
    /**
     * Exception bundle key UNABLE_TO_CREATE_SOAPJMS.
     */
    public static final String UNABLE_TO_CREATE_SOAPJMS = String.valueOf(9200);
    
    /**
     * Exception bundle key UNABLE_TO_SEND_SOAPJMS.
     */
    public static final String UNABLE_TO_SEND_SOAPJMS = String.valueOf(9201);

    /**
     * Exception bundle key UNABLE_TO_SEND_SOAPJMS_REPLY.
     */
    public static final String UNABLE_TO_SEND_SOAPJMS_REPLY = String.valueOf(9202);
    
    /**
     * Exception bundle key UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY.
     */
    public static final String UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY = String.valueOf(9203);

    /**
     * Exception bundle key UNABLE_TO_SEND_MISSING_CONFIGURATION.
     */
    public static final String UNABLE_TO_SEND_MISSING_CONFIGURATION = String.valueOf(9204);
    
    /**
     * Exception bundle key UNABLE_TO_RETRIEVE_EPR_USING_WSE.
     */
    public static final String UNABLE_TO_RETRIEVE_EPR_USING_WSE = String.valueOf(9205);
    
    /**
     * Exception bundle key CONSUMER_FAILED_TO_CREATE_CONTEXT.
     */
    public static final String CONSUMER_FAILED_TO_CREATE_CONTEXT = String.valueOf(9206);

    /**
     * Exception bundle key CONSUMER_FAILED_TO_CREATE_CONTEXT_READ_ERROR.
     */
    public static final String CONSUMER_FAILED_TO_CREATE_CONTEXT_READ_ERROR = String.valueOf(9207);
    
    /**
     * Exception bundle key COULD_NOT_DEPLOY_WSD.
     */
    public static final String COULD_NOT_DEPLOY_WSD = String.valueOf(9208);
    
    /**
     * Exception bundle key COULD_NOT_EXECUTE_WSC_AS_POLICY_NOT_FOUND.
     */
    public static final String COULD_NOT_EXECUTE_WSC_AS_POLICY_NOT_FOUND = String.valueOf(9209);

    /**
     * Exception bundle key COULD_NOT_EXECUTE_WSC.
     */
    public static final String COULD_NOT_EXECUTE_WSC = String.valueOf(9210);
    
    /**
     * Exception bundle key SERVER_NON_SOAP_RESPONSE.
     */
    public static final String SERVER_NON_SOAP_RESPONSE = String.valueOf(9211);
    
    /**
     * Exception bundle key INVALID_HEADER_TYPE.
     */
    public static final String INVALID_HEADER_TYPE = String.valueOf(9212);
    
    /**
     * Every bundle in this package returns "S". Facility 141 is the value that sets this bundle
     * apart.
     */
    public String getProdComponent()
    {
        return "S";
    }
    public int getFacility()
    {
        return 141;
    }


  
	/**
	 * This returns the shared static array itself, so changes made through the result would be
	 * seen by every user of it.
	 */
	public Object [][] getContents()
	{
		return contents;
	}

	
   /**
    * Keys jump from 9110 to 9190, and from 9191 to 9199. Only the numbers declared above have
    * rows, so a new constant needs a row here too. The numbers 9101 to 9110 repeat keys from
    * EmailMessageBundle but carry different texts. Texts with {0} and {1} expect arguments in that
    * order. For example, TRANSPORT_ERROR with (500, "Internal Server Error") gives "Error Code:
    * 500, Error Message: Internal Server Error". RESPONSE_TIMEOUT puts a millisecond count in {0}.
    * INVALID_HEADER_TYPE wraps {0} in double quotes, escaped as \" in the Java string. A literal
    * single quote would need care in these texts, because such patterns treat the apostrophe as a
    * quoting character.
    */
   final static Object[][] contents = {
    {NO_ENDPOINT, "Both the TO and MessageContext.TRANSPORT_OUT property are null, so nowhere to send"},
    {NO_TRANSPORT, "No transport info in MessageContext"},
    {NO_FORMATTER, "No MessageFormatter in MessageContext"},
    {UNABLE_TO_COMPRESS_RESPONSE, "Could not compress response"},
	{UNABLE_TO_WRITE_RESPONSE, "An error occured writing the response to an HTTP request."},
	{RESPONSE_CANNOT_BE_NULL, "Received a null response."},
	{UNSUPPORTED_ENCODING, "Received unsupported content-encoding: {0}"},
	{TRANSPORT_ERROR, "An HTTP transport error occured.  Error Code: {0}, Error Message: {1} "},
	{ACCESS_DENIED, "Access Denied"},
	{CANT_REWRITE_WSDL, "Unable to rewrite WSDL to publish to WS Stack "},
	{INVALID_JMS_HEADER, "Invalid JMS header property name: {0}"},
	{RESPONSE_TIMEOUT, "JMS timeout; no response message found in {0} ms."},
	{ERROR_CLOSING_JMS_PRODUCER, "Unable to close SOAP-JMS message producer: {0}"},
	{UNABLE_TO_CREATE_SOAPJMS, "Unable to create SOAP-JMS message: {0}"},
	{UNABLE_TO_SEND_SOAPJMS, "Unable to send SOAP-JMS message: {0}"}, 
	{UNABLE_TO_SEND_SOAPJMS_REPLY, "Unable to send SOAP-JMS response message: {0}"}, 
	{UNABLE_TO_PROCESS_SOAPJMS_REQUEST_REPLY, "Unable to process the SOAP-JMS request-reply message: {0}"}, 
	{UNABLE_TO_SEND_MISSING_CONFIGURATION, "Unable to send SOAP-JMS message. Required configuration is missing: {0}"}, 
	{UNABLE_TO_RETRIEVE_EPR_USING_WSE, "Unable to retrieve EPR using WsEndpoint {0}: {1})"}, 
	{CONSUMER_FAILED_TO_CREATE_CONTEXT, "Consumer failed to create MessageContext: {0})"},
	{CONSUMER_FAILED_TO_CREATE_CONTEXT_READ_ERROR, "Consumer failed to create MessageContext. Unable to read SOAP envelope: {0}"},
	{COULD_NOT_DEPLOY_WSD, "Could not deploy the Web service descriptor {0}. Cause: {1}"},
	{COULD_NOT_EXECUTE_WSC_AS_POLICY_NOT_FOUND, "Could not execute the connector for Web service descriptor {0} because Integration Server cannot find the WS-Policy with ID {1}"},
	{COULD_NOT_EXECUTE_WSC, "Could not execute the connector for Web service descriptor {0}. Cause: {1}"},
	{SERVER_NON_SOAP_RESPONSE, "Received a plain text response: {0}"},
	{INVALID_HEADER_TYPE, "Transport header \"{0}\" is invalid and will not be added to the message. Transport headers must be Strings."}
  };
}
