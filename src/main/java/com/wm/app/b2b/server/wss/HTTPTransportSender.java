/*
 * Sends outgoing Axis2 messages over HTTP, either as a client request to a remote endpoint or as
 * the reply on the current server response. invoke picks the destination. With a usable address,
 * writeMessageWithWebM builds headers and a connection context on a per-session HttpContext, sends
 * GET, DELETE, PUT or POST, and passes the response to handleResponse and processResponse. Those
 * record status and headers and hand the response stream to the operation context as TRANSPORT_IN.
 * With no address, sendUsingOutputStream writes to the TRANSPORT_OUT stream. The HttpContext is
 * kept in the session under "http-ctx", and cleanup later disconnects it and deletes any session
 * that getHttpContext created. Errors become logged AxisFaults, and the message context gets a
 * status code and message for them.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.lang.websvc.WSOperation;
import com.wm.net.HttpContext;
import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;
import com.wm.net.NetException;
import com.wm.util.Config;
import com.wm.util.Streams;
import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.stream.FactoryConfigurationError;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.Handler;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.axis2.transport.http.AxisRequestEntity;
import org.apache.axis2.transport.http.CommonsTransportHeaders;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.transport.http.ServletBasedOutTransportInfo;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.httpclient.Header;
import org.apache.http.HttpVersion;

/**
 * Acts as both an Axis2 handler and a transport sender. The only instance state is httpVersion and
 * the message bundle, so all per-call state lives in the message context, the thread's session and
 * the HttpContext.
 */
public class HTTPTransportSender 
extends AbstractHandler 
implements TransportSender {
	
    /**
     * System property name; when it is "true", getHttpContext ignores the caller's session and
     * always creates a fresh one.
     */
    private static final String NEW_SESSION_CONTEXT = "watt.server.new.http.session.context";
    
    /**
     * Session key that getHttpContext sets only in sessions it creates itself; cleanup deletes a
     * session only when this marker is Boolean.TRUE.
     */
    private static final String NEW_SESSION_MARKER = "wss-httpclient-new-session";
    
    /**
     * Read once at class load; Boolean(String) yields true only for "true" in any case, so an
     * unset property leaves the conversion of text/plain responses into faults switched off.
     */
    private static final boolean convertPlainTextHTTPResponseIntoSOAPFault = new Boolean(System.getProperty("watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault")).booleanValue();
    
    /**
     * HTTP version used for outgoing requests.
     */
    protected String httpVersion = HTTPConstants.HEADER_PROTOCOL_11;

	/**
	 * Supplies the message patterns that getMessage formats for every keyed makeFault call.
	 */
	protected ResourceBundle bundle = ResourceBundle.getBundle(WebServiceStackExceptionBundle.class.getName());
	
    private static final boolean DEBUG = false;

    /**
     * processResponse stores the raw response HttpHeader under a literal string of the same value,
     * so the two must stay equal.
     */
    public static final String WEBM_RESPONSE_HEADER = "webMethodsResponseHeader";
    
 
    /**
     * Reads no configuration; the sender works entirely from per-message properties and system
     * properties.
     */
    public void init(ConfigurationContext confContext,
                     TransportOutDescription transportOut)
            throws AxisFault {
    }

    /**
     * Cleanup any transport information and release resources.
     * @see org.apache.axis2.engine.Handler#cleanup(org.apache.axis2.context.MessageContext)
     * @param msgContext the active MessageContext
     * @throws AxisFault on error
     */
    public void cleanup(MessageContext msgContext)
            throws AxisFault {

    	// getHttpContext makes the session it creates the thread's current session, so this finds
    	// the same session whose HttpContext was used for the call.
    	Session currentSession = Service.getSession();
    	if(currentSession != null)
    	{
    		// The connection stays open after a successful call so Axis2 can read TRANSPORT_IN;
    		// closing it happens here, after the response has been consumed.
    		HttpContext context = (HttpContext) currentSession.get("http-ctx");
    		if(context != null)
    			context.disconnect();
			
    		// A missing marker gives null, which is not Boolean.TRUE, so sessions the caller
    		// already owned are never deleted here.
    		if(Boolean.TRUE.equals(currentSession.get(NEW_SESSION_MARKER)))
    		{
    			SessionManager sessMgr = null;
    			try 
    			{
    				// Deletes by session ID the session created for this outbound call, so it does
    				// not outlive the call.
    				sessMgr = SessionManager.create();
    				if (sessMgr != null)
    					sessMgr.deleteContext(currentSession.getSessionID());
    			}
    			catch (Exception e) 
    			{  
    				//let's be silent!
    			}
    			
    			// Clears the deleted session from the thread's state so a later invocation does
    			// not pick it up through Service.getSession.
    			InvokeState.setCurrentSession(null);
    		}
    	}

    }

    public InvocationResponse invoke(MessageContext msgContext)
            throws AxisFault {

        try {
            // The MTOM, SwA and REST flags are stored on the message context first because the
            // format settings just below read them back from it.
            OMOutputFormat format = new OMOutputFormat();
            msgContext.setDoingMTOM(HTTPTransportUtils.doWriteMTOM(msgContext));
            msgContext.setDoingSwA(HTTPTransportUtils.doWriteSwA(msgContext));
            msgContext.setDoingREST(HTTPTransportUtils.isDoingREST(msgContext));

            format.setSOAP11(msgContext.isSOAP11());
            format.setDoOptimize(msgContext.isDoingMTOM());
            format.setDoingSWA(msgContext.isDoingSwA());
            format.setCharSetEncoding(HTTPTransportUtils.getCharSetEncoding(msgContext));

            // Optional; when present it must be a String, as it is cast directly.
            Object mimeBoundaryProperty = msgContext.getProperty("mimeBoundary");
            if (mimeBoundaryProperty != null) {
                format.setMimeBoundary((String) mimeBoundaryProperty);
            }

            EndpointReference epr;

            // check if "Transport URL" is specified, otherwise write to the "To" endpoint reference
            String transportURL = (String) msgContext.getProperty("TransportURL");
            // Destination precedence: TransportURL wins over the To address, and an anonymous To
            // leaves epr null, which means reply on the current connection.
            if (transportURL != null) {
                epr = new EndpointReference(transportURL);
            } else if (msgContext.getTo() != null && !msgContext.getTo().hasAnonymousAddress()) {
                epr = msgContext.getTo();
            } else {
                epr = null;
            }


            if (epr != null) {
            	// A "none" address sends nothing and does not mark the response as written.
            	if (!epr.hasNoneAddress()) 
            	{
            		writeMessageWithWebM(msgContext, epr, format);
            		TransportUtils.setResponseWritten(msgContext, true);
                }
            } else {
                // With neither an endpoint nor a TRANSPORT_OUT stream there is nowhere to write,
                // so the call fails with NO_ENDPOINT.
                if (msgContext.getProperty(MessageContext.TRANSPORT_OUT) == null) {
                    throw makeFault(WebServiceStackExceptionBundle.NO_ENDPOINT);
                } else {
                    sendUsingOutputStream(msgContext, format);
                    TransportUtils.setResponseWritten(msgContext, true);
                }
            }
        } catch (FactoryConfigurationError e) {
            // Both the StAX factory Error and I/O failures become AxisFaults through makeFault,
            // which also logs them while the server runs.
            throw makeFault(e);
        } catch (IOException e) {
            throw makeFault(e);
        }

        // CONTINUE lets the rest of the handler chain run after the message is sent.
        return InvocationResponse.CONTINUE;
    }

    /**
     * Writes the message to the transport output stream of the current response.
     *
     * @param msgContext
     * @param format
     * @throws AxisFault
     */
    private void sendUsingOutputStream(MessageContext msgContext,
                                       OMOutputFormat format)
            throws AxisFault {

        // This stream may later be replaced by the adapter's chunked stream or wrapped in a
        // GZIPOutputStream.
        OutputStream out = (OutputStream) msgContext.getProperty(MessageContext.TRANSPORT_OUT);
        OutTransportInfo transportInfo = (OutTransportInfo) msgContext
                .getProperty("OutTransportInfo");
        // The transport info is required because the content type is set on it below.
        if (transportInfo == null) {
            throw makeFault(WebServiceStackExceptionBundle.NO_TRANSPORT);
        } else {
            ServletBasedOutTransportInfo servletBasedOutTransportInfo = null;
            // Servlet replies only take headers from the HTTP_HEADERS list; each element must be a
            // commons-httpclient Header, and null elements are skipped.
            if (transportInfo instanceof ServletBasedOutTransportInfo) {
                servletBasedOutTransportInfo = (ServletBasedOutTransportInfo) transportInfo;
                //adding optional custom headers
                List<Object> customHeaders =
                                          (List<Object>) msgContext.getProperty(HTTPConstants.HTTP_HEADERS);
                if (customHeaders != null) {
                    Iterator<Object> iter = customHeaders.iterator();
                    while (iter.hasNext()) {
                        Header header = (Header) iter.next();
                        if (header != null) {
                            servletBasedOutTransportInfo.addHeader(header.getName(),
                                    header.getValue());
                        }
                    }
                }
            } else if (transportInfo instanceof AxisHttpResponseAdapter) {
                // Declared final so the anonymous PropertySetter below can add headers to this
                // response.
                final AxisHttpResponseAdapter response = (AxisHttpResponseAdapter) transportInfo;
                // Strips connection-level and content headers from TRANSPORT_HEADERS before
                // setRequestHeaders copies the remaining ones onto the response.
                removeUnwantedHeaders(msgContext);
                // The adapter's own stream is used only for chunked HTTP/1.1 replies with MTOM
                // streaming; otherwise the TRANSPORT_OUT stream is kept.
                if (response.getHttpVersion() == HttpVersion.HTTP_1_1
                        && isTransferEncodingChunked(msgContext)) {
                    response.setHeader(HTTPConstants.HEADER_TRANSFER_ENCODING,
                            HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
                    out = response.getOutputStream();
                }

               // Fault replies get a status derived from the AxisFault failure reason, or 500 when
               // the reason is missing or of another type.
               if(msgContext.getEnvelope().getBody().hasFault() || msgContext.isProcessingFault()) {
                    Object failure = msgContext.getFailureReason();
                    if (failure != null && failure instanceof AxisFault) {
                        response.setStatus(WSStackUtils.getStatusFromAxisFault((AxisFault) failure));
                    } else {
                        response.setStatus(500);
                    }
                }

              // Headers come from HTTP_HEADERS, or from TRANSPORT_HEADERS when that is absent;
              // each non-null value is added to the response, so repeated names produce repeated
              // headers.
              setRequestHeaders(new PropertyGetter() {
                    public Object getProperty(String key) {
                        return msgContext.getProperty(key);
                    }
                }, new PropertySetter() {
                    public void setProperty(String key, Object value) {
                        if (value != null) {
                            response.addHeader(key, value.toString());
                        }
                    }
                });

                // Runs after the fault status, so an explicit status property wins; for example a
                // fault that set 500 with MC_HTTP_STATUS_CODE 202 ends as 202 with the given
                // message.
                Object rspCode = msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
                if (rspCode != null && rspCode instanceof Integer) {
                    response.setStatus(((Integer) rspCode).intValue(),
                            (String) msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                }
            }

            // Makes the formatter close its writer once the message is serialized.
            format.setAutoCloseWriter(true);

            MessageFormatter messageFormatter = TransportUtils.getMessageFormatter(msgContext);

            if (messageFormatter == null) {
                throw makeFault(WebServiceStackExceptionBundle.NO_FORMATTER);
            }
            // Write failures from the formatter are logged through makeFault but do not fail
            // invoke.
            try {
               transportInfo
                        .setContentType(messageFormatter.getContentType(
                                msgContext, format, findSOAPAction(msgContext)));

                // Compression needs an explicit true value in the gzipResponse option;
                // Content-Encoding is announced only on servlet replies.
                Object gzip = msgContext.getOptions().getProperty("gzipResponse");
                if (gzip != null && JavaUtils.isTrueExplicitly(gzip)) {
                    if (servletBasedOutTransportInfo != null) {
                        servletBasedOutTransportInfo.addHeader( HTTPConstants.HEADER_CONTENT_ENCODING, HTTPConstants.COMPRESSION_GZIP);
                    }
                    try {
                        // The whole message is first built as bytes, then compressed; finish
                        // writes the gzip trailer without closing the underlying stream.
                        out = new GZIPOutputStream(out);
                        out.write(messageFormatter.getBytes(msgContext, format));
                        ((GZIPOutputStream) out).finish();
                        out.flush();
                    } catch (IOException e) {
                         throw makeFault(e, WebServiceStackExceptionBundle.UNABLE_TO_COMPRESS_RESPONSE);
                    }
                } else {
                    messageFormatter.writeTo(msgContext, format, out, false);
                }
            } catch (AxisFault axisFault) {
                // the fault is only logged, not rethrown
                makeFault(axisFault, WebServiceStackExceptionBundle.UNABLE_TO_WRITE_RESPONSE);
            }
        }
    }
    
  
    /**
     * Sends the message to the given endpoint with the webMethods HTTP client and handles the response.
     *
     * @param messageContext
     * @param toEPR
     * @param format
     * @throws AxisFault
     */
    private void writeMessageWithWebM(MessageContext messageContext,
     		                       EndpointReference toEPR, OMOutputFormat format) throws AxisFault {

        // Obtained before the first try block so every catch can record its headers on it and the
        // finally can disconnect it.
        HttpContext httpContext = getHttpContext();

        String httpMethod;
        URL url;
        String soapActionString;
        // Set just before each throw so the finally blocks disconnect only on failure; on success
        // the connection must stay open for the response.
        boolean isException = false;

        /** preparing soap request and sending the soap request to server*/
		InputStream responseInputStream;
		
		// Assigned in the first try and used in the second; every catch of the first try throws,
		// so it is always set when the second runs.
		MessageFormatter messageFormatter;
        try {
        	//
        	//get authentication timeout and connection context values; Note these are not HTTP headers
        	//
        	Options options = messageContext.getOptions();
            //Add custom timeout and user authentication to the connection context
            HttpTransportProperties.Authenticator auth = (HttpTransportProperties.Authenticator)options.getProperty(HTTPConstants.AUTHENTICATE);
            // A non-URL address raises MalformedURLException, which is reported with status 900.
            url = new URL(toEPR.getAddress());
            // Credentials from the Authenticator option are attached to the HttpContext before
            // anything is sent.
            if(auth != null){
                httpContext.setAuth(auth.getUsername(),auth.getPassword());
            }
        	//
        	//set timeout
        	//
			Values context = new Values();
			// setConnectionContext is called only when timeout or proxyAlias is non-blank.
			boolean setContext = false;
			
            // The timeout must be a String option; for example "30000" is stored unchanged under
            // "timeout", and a value of another type fails the cast and ends in the Throwable
            // catch.
            String timeout = (String)options.getProperty("timeout");
            if (timeout != null && timeout.trim().length() > 0) {
            	context.put("timeout", timeout);
            	setContext = true;
            }
            // Unlike timeout, proxyAlias is read from the message context rather than from
            // Options.
            String proxyAlias = (String) messageContext.getProperty("proxyAlias");
            	if(proxyAlias != null && proxyAlias.trim().length() > 0) {
        			context.put("proxyAlias", proxyAlias);
        			setContext = true;
        		}
        	
            if(setContext) {
               httpContext.setConnectionContext(context);   
            }
             
            // A null or unrecognised method falls through to POST below.
            httpMethod = (String) messageContext.getProperty("HTTP_METHOD");
            soapActionString = findSOAPAction(messageContext);
            messageFormatter = TransportUtils.getMessageFormatter(messageContext);
 
             
			//Set Transport headers to webM . first get transport headers
			//Then refill it into HttpHeaders. HttpHeaders will be used to set nsservice headers.

            
            final MessageContext msgContext = messageContext;//to be used in inner class operations. Cannot use messageContext directly
            // The formatted SOAP action is used only for the SOAPAction header; sendRequest gets
            // the unformatted one for the content type and the entity.
            String soapAction = messageFormatter.formatSOAPAction(messageContext, format, soapActionString);
            
            // The formatter may return a different URL, and the request is sent to that one.
            url = messageFormatter.getTargetAddress(messageContext, format, url);

           removeUnwantedHeaders(messageContext);
           
           // The setter's single Values instance gathers every header, and setTempHdr is handed
           // that growing Values on each call, so after the loop it holds all headers.
           setRequestHeaders(new PropertyGetter() {
                public Object getProperty(String key) {
                    return msgContext.getProperty(key);
                }
            }, new PropertySetter() {
            	Values v = new Values();
                public void setProperty(String key, Object value) {
                   v.put(key, value);
                  httpContext.setTempHdr(v);
                }
            });
           
            // The SOAPAction header is added only when the formatter returns a non-null value.
            if (soapAction != null)
            	httpContext.setRequestHeader("SOAPAction", soapAction);
            
            
        } catch (MalformedURLException e) {
        	// Preparation failures override any real status with 900 and the given message before
        	// the fault is thrown.
        	obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, "Error occurred while preparing SOAP request", true);
        	isException = true;
            throw makeFault(e);
        } catch (IOException e) {
        	obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, "Error occurred while preparing SOAP request", true);
        	isException = true;
            throw makeFault(e);
        } catch (Throwable t) {
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, "Error occurred while preparing SOAP request", true);
            isException = true;
            throw makeFault(t);
        } finally {
        	if(isException && httpContext != null)
        		httpContext.disconnect();
        }
        
        try {
        	
        	// Method names are compared case-insensitively; GET and DELETE send no body, so the
        	// formatter is not used for them.
        	if(HTTPConstants.HEADER_GET.equalsIgnoreCase(httpMethod)) {
        		responseInputStream = httpContext.get(url.toString());
        	}else if(HTTPConstants.HEADER_DELETE.equalsIgnoreCase(httpMethod)){
        		responseInputStream = httpContext.del(url.toString());
        	}else if(HTTPConstants.HEADER_PUT.equalsIgnoreCase(httpMethod)){
        		// sendRequest receives 1 for PUT and 2 for POST, and passes these on to
        		// HttpContext.getOutputStream.
        		responseInputStream = sendRequest(1, messageContext, format, httpContext, url, soapActionString, messageFormatter);
        	}else{
        		//Default usage is "POST" method
        		responseInputStream = sendRequest(2, messageContext, format, httpContext, url, soapActionString, messageFormatter);
        	}        
        } catch (NetException ne){
        	// Override is false, so a real response code and message from the server are kept;
        	// makeFault(ne, messageContext) also exposes the error response body as TRANSPORT_IN.
        	obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, "Error occurred while sending SOAP request", false);
            isException = true;
            throw makeFault(ne, messageContext);
        } catch (SocketTimeoutException e) {
        	// This catch precedes IOException because SocketTimeoutException is its subclass;
        	// timeouts are reported as 408 "Timeout".
        	obtainHTTPHeaderInformationForException(httpContext, messageContext, 408, "Timeout", true);
            isException = true;
            throw makeFault(e);
        } catch (IOException e) {
        	obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, "Error occurred while sending SOAP request", false);
            isException = true;
            throw makeFault(e);
        } catch (Throwable t) {
            obtainHTTPHeaderInformationForException(httpContext, messageContext, 900, "Error occurred while sending SOAP request", false);
            isException = true;
            throw makeFault(t);
        } finally {
        	if(isException && httpContext != null)
        		httpContext.disconnect();
        }
        
        try
        {
        	// On success the connection is left open so the TRANSPORT_IN stream can be read; only
        	// a fault from response handling disconnects it here.
        	handleResponse(messageContext, httpContext, responseInputStream);
        }
        catch(AxisFault af)
        {
        	if(httpContext != null)
        		httpContext.disconnect();
        	throw af;
        }
     	
    }

	/**
	 * Writes the serialized message as the body of a PUT or POST and returns the response stream.
	 */
	private InputStream sendRequest(int httpMethod, MessageContext messageContext, OMOutputFormat format, HttpContext httpContext,
			URL url, String soapActionString, MessageFormatter messageFormatter) throws IOException {
        // Chunking needs both this sender's HTTP/1.1 setting and MTOM streaming with XOP content.
        if(HTTPConstants.HEADER_PROTOCOL_11.equals(httpVersion)
                && isTransferEncodingChunked(messageContext)) {
            httpContext.setRequestHeader(HTTPConstants.HEADER_TRANSFER_ENCODING, HTTPConstants.HEADER_TRANSFER_ENCODING_CHUNKED);
        }
        AxisRequestEntity entity = new AxisRequestEntity(messageFormatter, messageContext, format, soapActionString, true, false);
        String contentType = null;
        // A CUSTOM_CONTENT_TYPE option replaces the formatter's content type in full.
        String userSpecifiedContentTypeInTransportHeader = (String) messageContext.getOptions().getProperty("CUSTOM_CONTENT_TYPE");
        
        if(userSpecifiedContentTypeInTransportHeader != null)
        {
        	contentType = userSpecifiedContentTypeInTransportHeader;
        }
        else
        {
        	contentType = messageFormatter.getContentType(messageContext, format, soapActionString);
        }
        
        // The request is opened with the method code and content type, then AxisRequestEntity
        // serializes the message into it.
        OutputStream outputStream = httpContext.getOutputStream(httpMethod, url.toString(), contentType);
        entity.writeRequest(outputStream);
        
        // The response stream is obtained only after the whole body has been written.
        return httpContext.getFinalInputStream();
	}

    /**
         * Chunked transfer encoding is used only when MTOM streaming is enabled in the server
         * configuration and the current operation carries XOP objects.
         *
         * @param messageContext current message context
         * @return true if chunking should be used
         */
        private boolean isTransferEncodingChunked(MessageContext messageContext) {
            // Without the operation property there is no chunking, whatever the server setting is.
            WSOperation operation = (WSOperation) messageContext.getProperty("$IS.OPERATION");

            // parseBoolean treats any value other than "true" in any case as disabled.
            boolean isMtomStreamingEnabled = Boolean.parseBoolean(Config.getProperty(
                    WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY));
            // The flag passed to isXOPObjectPresent is true on the client side and false on the
            // server side.
            if (isMtomStreamingEnabled && (operation != null && operation.isXOPObjectPresent(!messageContext.isServerSide()))) {
                return true;
            }
            return false;
        }


        /**
         * Mutates the TRANSPORT_HEADERS map in place through the iterator, so the map must support
         * removal; keys must be Strings, and matching ignores case.
         */
        private void removeUnwantedHeaders(MessageContext msgContext) {

            Map<?, ?> headers =
                       (Map<?, ?>) msgContext.getProperty(MessageContext.TRANSPORT_HEADERS);
            if( headers != null && !headers.isEmpty()){
                Iterator<?> iter = headers.keySet().iterator();
                while (iter.hasNext()) {
                    String headerName = (String) iter.next();
                   
                    if (HTTPConstants.HEADER_CONNECTION.equalsIgnoreCase(headerName)  ||
                            HTTPConstants.HEADER_TRANSFER_ENCODING.equalsIgnoreCase(headerName)  ||  
                            "Date".equalsIgnoreCase(headerName)  ||
                            "Server".equalsIgnoreCase(headerName)  ||
                            HTTPConstants.HEADER_CONTENT_TYPE.equalsIgnoreCase(headerName)  ||
                            HTTPConstants.HEADER_CONTENT_LENGTH.equalsIgnoreCase(headerName) ||
                            "User-Agent".equalsIgnoreCase(headerName)) {
                        iter.remove();   
                    }
                }    
            }
        }

        /**
         * HTTP_HEADERS has priority, and TRANSPORT_HEADERS is read only when it is null; a List
         * yields its Header elements, and a Map yields every entry with a non-null key and value.
         */
        private void setRequestHeaders(PropertyGetter getter, PropertySetter setter) {

  Header header = null;
            Object customHeaders = null;
            customHeaders = getter.getProperty(HTTPConstants.HTTP_HEADERS);
            if(customHeaders==null) {
                customHeaders = getter.getProperty(MessageContext.TRANSPORT_HEADERS);
            }
            
            String key = null;
            String value = null;
            if (customHeaders != null) {

                if (customHeaders instanceof List) {
                    List<Object> headers = (List<Object>) customHeaders;
                    Iterator<Object> i = headers.iterator();
                    while (i.hasNext()) {

                        // Non-Header list elements are skipped without error.
                        Object next = i.next();
                        if (next instanceof Header) {
                            header = (Header) next;
                        } else {
                            header = null;
                        }

                        if (header != null) {
                            setter.setProperty(header.getName(), header.getValue());
                        }
                    }
                }

                if (customHeaders instanceof Map) {
                    Map<Object, Object> headers = (Map<Object, Object>) customHeaders;
                    Set<Object> keySet = headers.keySet();

                    for (Object keyObj : keySet) {
                        Object valueObj = headers.get(keyObj);

                        key = null;
                        value = null;

                        // Keys and values are passed on as their toString forms, so non-String map
                        // entries are accepted.
                        if (keyObj != null && valueObj != null) {
                            key = keyObj.toString();
                            value = valueObj.toString();
                            setter.setProperty(key, value);
                        }
                    }
                }
            }
        }
	/**
	 * Dispatches on status. For example 200, or any status on a REST call, is fully processed; 202
	 * records only headers and status; 500 or 400 is treated as a SOAP fault; anything else, such
	 * as 404, throws TRANSPORT_ERROR with the code and message.
	 */
	private void handleResponse(MessageContext msgContext,
			HttpContext httpContext, InputStream responseInputStream)
			throws AxisFault {
		int statusCode = httpContext.getResponseHeader().getResponseCode();

        //If only the status was asked for, then do no more, or trying to read
        //the SOAP response
        if (statusCode != HttpURLConnection.HTTP_OK &&
        		!msgContext.isDoingREST()) {

            if (statusCode == HttpURLConnection.HTTP_ACCEPTED) {
                obtainHTTPHeaderInformation(httpContext, msgContext, responseInputStream);
            } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR ||
                       statusCode == HttpURLConnection.HTTP_BAD_REQUEST) {
                //Handling SOAP faults
                String value = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE);
                // Marks the inbound message as a fault so the body read from TRANSPORT_IN is
                // handled as a SOAP fault.
                OperationContext opContext = msgContext.getOperationContext();
                if (opContext != null) {
                    MessageContext inMessageContext = opContext.getMessageContext("In");
                    if (inMessageContext != null) {
                        inMessageContext.setProcessingFault(true);
                    }
                }
                // Without a Content-Type the error body is not handed on as TRANSPORT_IN.
                if (value != null) {
                    processResponse(httpContext, msgContext, responseInputStream);
                }

                //If the transport is in a "non-blocking" mode, we will throw a fault
                //here to inform the client that something went wrong
                Object isTransportNonBlocking = msgContext.getProperty(MessageContext.TRANSPORT_NON_BLOCKING);
                // The property is cast to Boolean; only a true value turns a processed 500 or 400
                // into a thrown fault.
                if (isTransportNonBlocking != null && ((Boolean) isTransportNonBlocking).booleanValue()) {
                	// Null defaults with override false keep the server's real status code and
                	// message.
                	obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
                    throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, statusCode,
                            httpContext.getResponseHeader().getResponseMessage());
                }
            } else {//We don't handle any other responses: we throw a fault!
            	obtainHTTPHeaderInformationForException(httpContext, msgContext, null, null, false);
                throw makeFault(WebServiceStackExceptionBundle.TRANSPORT_ERROR, statusCode,
                        httpContext.getResponseHeader().getResponseMessage());
            }
        } else {
           //If the response status is 200 or this is a REST call, then we read the result
           processResponse(httpContext, msgContext, responseInputStream);
        }
	}

    protected void processResponse(HttpContext httpContext, MessageContext msgContext, InputStream responseInput)
            throws AxisFault {
        try {
            // Headers and status are recorded first; this call itself throws when text/plain
            // conversion applies.
            obtainHTTPHeaderInformation(httpContext, msgContext, responseInput);
            msgContext.setProperty("webMethodsResponseHeader", httpContext.getResponseHeader());
            InputStream in = responseInput;
            // A null stream is still reported with the already recorded headers, then overridden
            // to status 900 by the AxisFault catch.
            if (in == null) {
                throw makeFault(WebServiceStackExceptionBundle.RESPONSE_CANNOT_BE_NULL);
            }
            // Only gzip, matched case-insensitively, is decoded; any other encoding, for example
            // "deflate", fails with UNSUPPORTED_ENCODING.
            String contentEncoding = httpContext.getResponseHeader("Content-Encoding");
            if (contentEncoding != null) {
                // Only GZIP is supported now
                if (contentEncoding.equalsIgnoreCase(org.apache.axis2.transport.http.HTTPConstants.COMPRESSION_GZIP)) {
                    in = new GZIPInputStream(responseInput);
                } else {
                    throw makeFault(WebServiceStackExceptionBundle.UNSUPPORTED_ENCODING, contentEncoding);
                }
            }
            // Axis2 reads the response from TRANSPORT_IN on the operation context; without an
            // operation context the stream is not stored.
            OperationContext opContext = msgContext.getOperationContext();
            if (opContext != null) {
                opContext.setProperty(MessageContext.TRANSPORT_IN, in);
            }
        } catch (AxisFault af) {
        	// AxisFaults are rethrown unchanged, while other Throwables are wrapped; both first
        	// override the status to 900 with the processing message.
        	obtainHTTPHeaderInformationForException(httpContext, msgContext, 900, "Error occurred while processing SOAP response", true);
        	throw af;
        } catch (Throwable t) {
        	obtainHTTPHeaderInformationForException(httpContext, msgContext, 900, "Error occurred while processing SOAP response", true);
        	throw makeFault(t);
        }
    }
    
    /**
     * Copies response fields in order, keeping repeated names as separate entries; returns an
     * empty array, never null, when there is no header or no fields.
     */
    protected Header[] buildResponseHeaders(HttpContext httpContext)
    {
    	Header[] retval = null;
    	HttpHeader responseHeader = httpContext.getResponseHeader();
    	if(responseHeader != null)
    	{
    		int size = responseHeader.getNumFields();
    		if(size > 0)
    		{
    			retval = new Header[size];
    			for(int i = 0; i < size; i++)
    			{
    				String name = responseHeader.getFieldName(i);
    				String value = responseHeader.getFieldValue(i);
    				retval[i] = new Header(name, value);
    			}
    		}
    	}
    	if(retval == null)
    		retval = new Header[0];
    	return retval;
    }

    /**
     * Stores the request headers in the transport headers map so they are
     * available when the response is processed.
     * @param httpContext
     * @param transportHeaders
     */
    protected void addRequestHeaders(HttpContext httpContext, Map<Object, Object> transportHeaders)
    {
    	// Stores the whole request field map as one entry of the transport headers rather than
    	// merging its fields, so request and response headers stay apart.
    	HttpHeader requestHeader = httpContext.getRequestHeader();
    	if(requestHeader == null)
    		return;
    	
    	Map<String, String> reqHeaders = requestHeader.getFieldsMap();
    	if(reqHeaders == null)
    		return;
    	
    	transportHeaders.put("WM_RESPONSE_TRANSPORT_HEADERS_MAP", reqHeaders);
    }
    
    /**
     * Read the response status code and any headers with the SOAP message and put this information into the MessageContext.
     * @param httpContext
     * @param msgContext
     * @param is
     */
    protected void obtainHTTPHeaderInformation(HttpContext httpContext, MessageContext msgContext, InputStream is) throws AxisFault
    {
        // Replaces TRANSPORT_HEADERS with a fresh map built from the response, discarding the
        // request-side map used while sending.
        Map<Object, Object> transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(httpContext));
        addRequestHeaders(httpContext, transportHeaders);
        msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE,
                new Integer(httpContext.getResponseHeader().getResponseCode()));
        msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE,
                httpContext.getResponseHeader().getResponseMessage());
        
        // Content-Type
        String tmp = httpContext.getResponseHeader(HTTPConstants.HEADER_CONTENT_TYPE);
       
        // Called even when Content-Type is missing, so content-type info is always refreshed from
        // the response.
        ISTransportUtils.setContentTypeInfo(msgContext, tmp);
        
        if(tmp != null){

            // Conversion applies only to client-side, non-REST calls with the system flag on; the
            // check trims and lowercases, so "Text/Plain; charset=UTF-8" matches.
            if(!msgContext.isServerSide() && !msgContext.isDoingREST() && 
            		convertPlainTextHTTPResponseIntoSOAPFault && tmp.trim().toLowerCase().startsWith("text/plain")){
            	
            	String charset = ISTransportUtils.getCharsetEncoding(msgContext);
            	String httpResponseContent = null;
            	try
            	{
            		// The whole body is read with the message context's charset and becomes the
            		// fault text.
            		httpResponseContent = new String(Streams.readFully(is), charset);

            		throw makeFault(WebServiceStackExceptionBundle.SERVER_NON_SOAP_RESPONSE, httpResponseContent);
            		
            	}
            	catch(UnsupportedEncodingException e)
            	{
            		throw makeFault(e);
            	}
            	catch(IOException e)
            	{
            		// AxisFault is an IOException through RemoteException, so the fault thrown
            		// above lands in this catch and is rethrown as is instead of being wrapped.
            		if(e instanceof AxisFault)
            			throw (AxisFault) e;
            		throw makeFault(e);
            	}
            	
            }
        }
	}
    
    /**
     * Resolves status from the live response unless override is set. For example a 503 with
     * default 900 gives 503 when override is false and 900 when it is true; with no header and
     * null defaults, both properties are set to null.
     */
    protected void obtainHTTPHeaderInformationForException(HttpContext httpContext, MessageContext msgContext, Integer defaultStatus, String defaultStatusMessage, boolean override)
    throws AxisFault
    {
        if(msgContext == null) {
            return;
        }
        
        Integer status = null;
        String statusMessage = null;
        
    	if(httpContext != null)
        {
    		// The response headers and the request field map are recorded even on failure, so
    		// callers can inspect them alongside the fault.
    		Map<Object, Object> transportHeaders = new CommonsTransportHeaders(buildResponseHeaders(httpContext));
            addRequestHeaders(httpContext, transportHeaders);
    		msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, transportHeaders);
    		HttpHeader header = httpContext.getResponseHeader();
    		if(header != null)
    		{
    			status = header.getResponseCode();
    			statusMessage = header.getResponseMessage();
    		}
    	}
    	
    	if(status == null || override)
    		status = defaultStatus;
    	
    	if(statusMessage == null || override)
    		statusMessage = defaultStatusMessage;
    	
    	msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, status);
    	msgContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, statusMessage);
        
    }

    /**
     * Holds no resources of its own; connections are closed per call in cleanup.
     */
    public void stop() {
    }

    /**
     * Find the SOAP Action for the request and return it.
     *
     * @param messageContext
     * @return the SOAP Action or null if none is set
     */
    private static String findSOAPAction(MessageContext messageContext) {
        String soapActionString = null;
        
        // With OmitSOAP12Action set explicitly true, a SOAP 1.2 message gets a pair of double
        // quotes instead of any action lookup.
        Parameter parameter = messageContext.getTransportOut()
                .getParameter("OmitSOAP12Action");
  
        if (parameter != null && JavaUtils.isTrueExplicitly(parameter.getValue())
                && !messageContext.isSOAP11()) {
            
            // omit
            return "\"\"";
        }
        
         
        // Unless disableSoapAction is explicitly true, the lookup tries the SOAP action, then the
        // WS-Addressing action, then the operation's action; each later source is used only when
        // the earlier one is null or empty.
        Object disableSoapAction = messageContext.getOptions().getProperty("disableSoapAction");
        if (!JavaUtils.isTrueExplicitly(disableSoapAction)) {
            soapActionString = messageContext.getSoapAction();

            if ((soapActionString == null) || (soapActionString.length() == 0)) {
                soapActionString = messageContext.getWSAAction();

                if ((messageContext.getAxisOperation() != null)
                        && ((soapActionString == null) || (soapActionString.length() == 0))) {
                    soapActionString = messageContext.getAxisOperation().getSoapAction();
                }
            }
        }

        // We must set this name to some value if the protocol is soap11.
        // But, an empty string will also work, so use that.
        if (soapActionString == null && messageContext.isSOAP11()) {
            soapActionString = "\"\"";
        }
        return soapActionString;
    }
    
    
    /**
     * Shared by every call made while the server is not running, and created on first use.
     */
    static HttpContext notRunning;
    
    private final HttpContext getHttpContext() {
        // With the server stopped there are no sessions, so one shared static HttpContext is used.
        if(!Server.isRunning()){
            if(notRunning == null){
                notRunning = new HttpContext();
            }
            return notRunning;
        }
        
        
        Session ssn = null;
        // Unless NEW_SESSION_CONTEXT is "true", the caller's session and its stored HttpContext
        // are reused.
        if(!new Boolean(System.getProperty(NEW_SESSION_CONTEXT,  "false"))){
            ssn = Service.getSession();
        }
        
        if(ssn == null) {
        	//if there is no session get a new one and associate it with the InvokeState obj
        	ssn = StateManager.createContext("(wss-httpclient)");
        	InvokeState state = InvokeState.getCurrentState();
        	// Threads without an InvokeState get one so the new session can be attached to it.
        	if(state == null) {
        		state = new InvokeState();
        		InvokeState.setCurrentState(state);
        	}
        	InvokeState.setCurrentSession(ssn);
        	ssn.put(NEW_SESSION_MARKER, Boolean.TRUE);
        }

        // The first call in a session stores a new HttpContext; later calls store and return a
        // clone of the stored one, so the session always holds the context cleanup will
        // disconnect.
        HttpContext ctx = (HttpContext) ssn.get("http-ctx");
        if(ctx == null){
            ctx = new HttpContext();
            ssn.put("http-ctx", ctx);
        }
        else
        {
        	ctx = ctx.getClone();
        	ssn.put("http-ctx", ctx);
        }
            
        return ctx;
    }   
    
    
    protected String getMessage(String key, Object... parameters) {
        // Placeholders such as {0} and {1} take the parameters in order, as in
        // makeFault(TRANSPORT_ERROR, statusCode, message).
        String retval = key;
		String msg = bundle.getString(key);
        if (msg != null) {
        	retval = MessageFormat.format(msg, parameters);           
		} 
        return retval;
    }

    /**
     * Exposes the error response body as TRANSPORT_IN so the caller can still read it; the stream
     * is assumed to be an HttpInputStream, and its header read check is turned off first.
     */
    protected AxisFault makeFault(final NetException ne, MessageContext msgContext) {
    	OperationContext opContext = msgContext.getOperationContext();
        if (opContext != null) {
            InputStream inputStream = ne.getResponseInputStream();
            if (inputStream != null) {
                ((HttpInputStream)inputStream).setIgnoreHeaderReadCheck(true);
                opContext.setProperty(MessageContext.TRANSPORT_IN, inputStream);
            }
        }
    	return makeFault(ne);
    	
    }
    
	/**
	 * Every makeFault overload logs the fault and returns it without throwing, so callers decide
	 * whether to throw.
	 */
	protected AxisFault makeFault(Throwable t) {
		AxisFault fault = AxisFault.makeFault(t);
		logFault(fault);
		return fault;
	}
	
    protected AxisFault makeFault(String key, Object... parameters) {
        String msg = getMessage(key, parameters);
		AxisFault fault = new AxisFault(msg);
		logFault(fault);
		return fault;
    }
    
	protected AxisFault makeFault(Throwable t, String reason, Object... parameters) {
		String msg = getMessage(reason, parameters);
		AxisFault fault = new AxisFault(msg, t);
		logFault(fault);
		return fault;
	}
	
	/**
	 * Logs the fault when the server is running.
	 * @param f the fault to log
	 */
	protected void logFault(AxisFault f) {
        // When the server is not running, faults are returned without being logged.
        if(Server.isRunning()) {
        	Server.logError(f);
        }
	}


    /**
     * Lets setRequestHeaders read headers from the message context without knowing where they come
     * from.
     */
    interface PropertyGetter {
        Object getProperty(String key);
    }

    /**
     * Lets setRequestHeaders write either to the servlet-adapter response or to the HttpContext's
     * request headers.
     */
    interface PropertySetter {
        void setProperty(String key, Object value);
    }


}
