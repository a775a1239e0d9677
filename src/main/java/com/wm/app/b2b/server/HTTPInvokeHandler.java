package com.wm.app.b2b.server;

import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.Values;
import com.wm.util.lifecycle.LifecycleListener;
import com.wm.util.lifecycle.LifecycleManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * This class is used for handling requests in the HTTP
 * invoke protocol.
 */

public class HTTPInvokeHandler extends InvokeHandler {

    private static final boolean debug = false;

    // Input field that may carry embedded XML input.
    public static final String XML_INPUT_FIELD = "$xmldata";

    public static final String DEFAULT_INVOKE_DIRECTIVE = "invoke";

    /**
     * Return the name of the directive for this input method.
     */
    protected String getDirective(ProtocolState state) {
      	String invoke = DEFAULT_INVOKE_DIRECTIVE;
      	String retVal = null;
      	// A URL that already begins with "invoke" always yields "invoke"; any other URL takes the
      	// directive from watt.server.invokeDirective, falling back to "invoke" when it is unset.
      	if (!state.getHttpRequestUrl().startsWith(invoke))
      		retVal = Config.getProperty(invoke,"watt.server.invokeDirective");
      	else retVal = invoke;
      	return retVal;
    }

    /**
     * Invoke the named service and write its output to the response.
     */

    public boolean _process(ProtocolState state, ContentHandler cHandler,NSName svcName)
		throws IOException, AccessException {

	// out stays null only if no branch below assigns it; every path that reaches the response code
	// sets it first.
	Values in,out = null;

	InputStream ins;
	Session context = state.getInvokeState().getSession();

	BaseService  service = null;
	boolean isError = false;
        Thread        currThread = Thread.currentThread();
        // Saved so the finally block can restore it, since a package loader may replace it for the
        // duration of the call.
        ClassLoader   oldLoader  = currThread.getContextClassLoader();
	// Registered for the whole invocation and unregistered in finally, so timeout events reach
	// this request's state only while it runs.
	LifecycleListener listener = 
	    new HTTPLifecycleListener(state);

	try{
            LifecycleManager.registerLifecycleListener(listener);
            service = Namespace.getService(svcName);

            if(service == null){
               throw new UnknownServiceException(svcName.toString());
            }

            /* Set the classloader for the service's package */
            String pkg = service.getPackageName();
            // A null or empty package name leaves the caller's context class loader in place.
            if ((pkg != null) && (pkg.length() > 0)) {
                ClassLoader pkgLoader = ServerClassLoader.getPackageLoader(pkg);
                currThread.setContextClassLoader(pkgLoader);
            }

            state.getInvokeState().setService(service);

            in=null;
            // Query-string input is decoded first; body input and $xmldata are merged over it
            // later, so on duplicate keys the later sources win.
            if ( state.getHttpRequestUrlQuery() != null) {
                in = new CGIBinCoder().decode(new ByteArrayInputStream(
			EncUtil.getNetBytes(
			   state.getHttpRequestUrlQuery())), service,
                     EncUtil.getNetEncoding());
            }
            // save away 'xmlFormat' value so that content handler knows what
            // style to use when decoding output values
            String xmlFormat = null;
            // xmlFormat is read only from the query string, never from the body, because it must
            // be known before the content handler decodes anything.
            if (in != null)
                xmlFormat = in.getString("xmlFormat");
            state.getInvokeState().setXmlFormat(xmlFormat);
            // For these request types also read input from the body, assuming
            // the same coder is being used for input and output.
            if(state.getRequestType() == 2 ||
               state.getRequestType() == 1) {
                ins=state.getInStream();
                if(ins != null)
		{

			Values inAdd = cHandler.getInputValues(ins, state.getInvokeState());
			// With no query input the body values are used as they are; otherwise they are copied
			// over the query values.
			if (in == null)
					in = inAdd;
			else
					in.copyFrom(inAdd);
		}

            }

            //treat the $xmldata in a special way, if it is present
            if (in != null && in.get(XML_INPUT_FIELD) != null) {
		ContentHandler ch =  ServerAPI.getContentHandler("text/xml");
		String xml = in.getString(XML_INPUT_FIELD);
		// Embedded XML is expanded only when the "text/xml" handler is the XML handler; otherwise
		// $xmldata stays a plain string field.
		if (ch instanceof ContentHandler_XML && xml != null) {
			Values newIn =
		((ContentHandler_XML)ch).getEmbeddedInput(xml, state.getInvokeState());
			if (newIn != null)
		in.copyFrom(newIn);
		}
            }

            // Determine whether this is a REST request. If so, creates REST 
            // reserved fields as they will be needed by the REST code.
            if (thisIsARESTRequest (state)){
                // REST fields need a pipeline to land in even when the request supplied no input.
                if (in==null) in = new Values();
                addRESTVariablesToPipeline (in, svcName, state);
            }

            // Set before the header fields are added, so the stored input lacks $httpreqhdr and
            // $httprsphdr whenever in was already non-null.
            state.getInvokeState().setInput(in);

            // invoke only when a session is available.
            if(context != null){
                    if (in == null)
                        in = new Values();
                    
                    if (state.gReqHdr!=null)
                        in.setPrivate ("$httpreqhdr", state.gReqHdr);
                    if (state.gRespHdr!=null)
                        in.setPrivate ("$httprsphdr", state.gRespHdr);

                    InvokeManager invokeManager = InvokeManager.getDefault();
                    // The headers are put on both input and output so the service can read and
                    // change them and the response writer sees the result.
                    IData outputData=invokeManager.invoke(service,in,false);
                    out = Values.use(outputData);
                    if (state.gReqHdr!=null)
                        out.setPrivate ("$httpreqhdr", state.gReqHdr);
                    if (state.gRespHdr!=null)
                        out.setPrivate ("$httprsphdr", state.gRespHdr);

                    // For a session not marked as keep session that has seen at most
                    // one call: stateless services drop it, others keep it.
                    if ( !context.isKeepSession() && (context.getCalls() <= 1) )  {
                        if (service != null && service.isStateless())
                            state.clearCookieID();// Session no longer exists; clear browser cookie
                        else
                        {
                            context.setKeepSession();
                            
                        }
                    }

                    // Stateful services save the session state.
                    if(service != null && !service.isStateless()) 
		    {
                        context.save();
		    }
		
            } else if (state.getPresentedSsnID() != null) {
                isError = true;
                state.setResponseFieldValue("Set-Cookie", "ssnid=; path=/;");
                state.setResponse(401,
                    HTTPMessages.getClientMessage("2"));
                String realm = System.getProperty(
                    "watt.server.http.securityRealm");
                // A blank or whitespace-only realm property falls back to "Integration Server".
                realm = (realm == null || realm.trim().length() == 0
                    ? "Integration Server" : realm);
                state.setResponseFieldValue("WWW-Authenticate",
                    "Basic realm=\"" + realm + "\"");
                AccessException ae = new AccessException(
                    AccessExceptionBundle.class,
                    AccessExceptionBundle.INVALID_SESSION_ID, "");
                out = ErrorManager.handleError(ae);
		
            } else if (StateManager.isQuiesced()) {
                isError = true;
                state.setResponse(503,
                    HTTPMessages.getClientMessage("3"));
                AccessException ae = new AccessException(
                    AccessExceptionBundle.class,
                    AccessExceptionBundle.NOT_ACCEPT_REQS, "");
                out = ErrorManager.handleError(ae);
            } else {
                isError = true;
                state.setResponse(503,
                    HTTPMessages.getClientMessage("4"));
                AccessException ae = new AccessException(
                    AccessExceptionBundle.class,
                    AccessExceptionBundle.SERVER_REACH_LIMIT, "");
                out = ErrorManager.handleError(ae);
            }

        } catch(AccessException e){

		// No call was made on this session yet, so it can be cleaned up.
		if (context != null && context.getCalls() == 0) {
			state.cleanUpSession(context.getSessionID());
		}

            out = ErrorManager.handleError(e);

            // The error body is written here because the exception is rethrown and the response
            // code below never runs.
            handleExceptionMsg(state, cHandler, out); 

	    throw e;

        } catch(UnknownServiceException e){
            isError = true;
            state.setResponse(404,
                              HTTPMessages.getClientMessage("5"));
            out = ErrorManager.handleError(e,svcName.toString());
            // A session that has had at most one call is removed when the service is not found, so
            // failed lookups do not leak sessions.
            if (context != null && context.getCalls() <= 1)
                state.cleanUpSession(context.getSessionID());
        } catch(Throwable t){
            isError = true;
            state.setResponse(500,
                              HTTPMessages.getClientMessage("6"));
            out = commonExceptionCleanup(state, svcName, context,
                                     service, t);
        } finally {
            LifecycleManager.unregisterLifecycleListener(listener);
            // Restored on every exit, including rethrown exceptions, so pooled threads do not keep
            // a package loader.
            Thread.currentThread().setContextClassLoader(oldLoader);
        }

        // pick up bytes used in any chunked responses
        byte[] raw = (byte[])
          state.getInvokeState().getPrivateData("$msgBytesOut");
        // Bytes that a chunked response has already staged are written as they are, and nothing
        // else is written after them.
        if (raw != null) {
            state.write(raw);
            return true;
        }
        // display the results, reading the coder from the content type
        if (state.getInvokeState().getLocale() == null)
            state.getInvokeState().setLocale(state.getLocale());

        // Diagnostic payloads bypass the content handler: a zip stream is checked first, then a
        // diagnostic text buffer, then a system-information XML buffer.
        BufferedInputStream  bis = (BufferedInputStream) out.get("$diag_zipstream"); 
        ByteArrayOutputStream baos = null;
        boolean isSysInfoStream = false;
        if (bis == null) {
			if (out.containsKey("$diag_bytestream"))
                    baos = (ByteArrayOutputStream)out.get("$diag_bytestream");
					else if (out.containsKey("$sysinfo__bytestream")) {
                baos = (ByteArrayOutputStream)out.get("$sysinfo__bytestream");
				isSysInfoStream = true;
			}

        }
        if(bis != null) {
            // A 40000-byte buffer is used both for reads and for the buffered output stream.
            int READ_BUFFER_SIZE = 40000; // Big enough buffer
            int bytesRead = 0;
            int total_bytes=0;
            BufferedOutputStream  bos = new BufferedOutputStream(state.gResponse.getOutputStream(),READ_BUFFER_SIZE);
            byte[] data = new byte[READ_BUFFER_SIZE];
			do{               
                bytesRead=bis.read(data,0,READ_BUFFER_SIZE);
                if(bytesRead < 0)
                    break;
                bos.write(data,0,bytesRead);                
                // An int counter caps Content-Length at about 2 GB; larger archives would overflow
                // it.
                total_bytes+=bytesRead;
            }while(true);
            bos.flush();
            // Content headers are set after the body has already been written and closed.
            bos.close();
            state.gRespHdr.setField("Content-Type","application/zip");
            state.gRespHdr.setField("Content-Length",new Integer(total_bytes).toString());
            state.gRespHdr.setField("Content-Disposition","attachment; filename=diagnostic_data.zip");
        }else if (baos != null) {
            OutputStream os = state.gResponse.getOutputStream();
            os.write(baos.toByteArray());
			if (isSysInfoStream)
            state.gRespHdr.setField("Content-Type","text/xml");
			else
				state.gRespHdr.setField("Content-Type","text/plain");			
            state.gRespHdr.setField("Content-Length",new Integer(baos.size()).toString());
			if (isSysInfoStream)
            state.gRespHdr.setField("Content-Disposition","attachment; filename=SystemInformation.xml");
			else
			state.gRespHdr.setField("Content-Disposition","attachment; filename=diagnostic_data.txt");
        } else if(isError) { 
			handleExceptionMsg (state, cHandler, out);
		} else if (state.getResponseHeader() != null && state.getResponseCode() == 204) {
            // 204 no content: send an empty body
            state.setResponseMessage("No Content");
            state.write(new String("").getBytes());
        }
        else {
            ContentHandler responseCHandler = getResponseContentHandler(cHandler,
                                                                        state);
            responseCHandler.putOutputValues(state.getResponseOutputStream(),
				out,state.getInvokeState());
        }
	return true;
    }

    /**
     * Chooses the writer for the output. An explicit response Content-Type wins, then the Accept
     * header if watt.server.http.useAcceptHeader is true, and finally the request's handler.
     */
    private ContentHandler getResponseContentHandler(ContentHandler requestHandler,
						     ProtocolState  state)
    {
	ContentHandler responseHandler = null;

	HttpHeader  rspnsHdr = state.getResponseHeader();
	String      contentType = rspnsHdr.getFieldValue("Content-Type");

	if (contentType != null) {
	    int     idx= contentType.indexOf(';');

	    // Parameters are dropped before lookup, for example "text/xml; charset=UTF-8" becomes
	    // "text/xml".
	    if (idx > 0)
		contentType = contentType.substring(0, idx);

	    responseHandler = ContentManager.getHandler(contentType);
	}

	if (responseHandler == null) {
	    if (Boolean.getBoolean("watt.server.http.useAcceptHeader"))
		responseHandler = getHandlerForAcceptHeader(state.getRequestHeader());

	    if (responseHandler == null)
		responseHandler = requestHandler;
	}

	// A Content-Type is added only when the service set none, using the chosen handler's type plus
	// the network encoding's IANA charset name.
	if (contentType == null) {
	    StringBuffer  ct = new StringBuffer();
	    ct.append(responseHandler.getContentType());
	    ct.append("; charset=");
	    ct.append(EncodingNames.getIANAName(EncUtil.getNetEncoding()));
	    state.setResponseFieldValue("Content-Type", ct.toString());
	}
	return responseHandler;
    }

    private static ContentHandler getHandlerForAcceptHeader(HttpHeader  rqstHdr)
    {
	ContentHandler  responseHandler = null;

	String          accept = rqstHdr.getFieldValue("Accept");

	if (accept != null) {
	    HTTPAcceptParser  parser = new HTTPAcceptParser();
	    String[]          acceptableTypes = parser.getAcceptableTypes(accept);
	    responseHandler = ContentManager.getHandler(acceptableTypes);
	}
	return responseHandler;
    }

    /** Determines whether this is a REST request: the URL starts with
	"rest" or with the configured REST directive (":" by default). **/
    private boolean thisIsARESTRequest (ProtocolState state){
        return state.getHttpRequestUrl().startsWith ("rest") || (state.getHttpRequestUrl().startsWith (System. getProperty ("watt.server.RESTDirective",":")));
    }

    /**
     * Add 3 REST reserved values to the pipeline:
     * $resourceID (only if value exists)
     * $path (only if value exists)
     * $httpMethod (only if this is _default service call)
     * Assumes specified IData already contains URL-encoded items and
     * simply inserts REST fields.
     */
    private void addRESTVariablesToPipeline (Values in, NSName svcName, ProtocolState state){
        String trailers = extractTrailingTokens (svcName, state);
        String resID=null;

        if (trailers != null){
            int idx = trailers.indexOf ("/");
            // For trailing tokens "42/a/b", $resourceID is "42" and $path is "a/b".
            resID = idx > -1 ? trailers.substring(0, idx)
                : trailers;
            if (resID.length() > 0)
                in.put ("$resourceID", trimOuterSlashes (resID));
            // The remainder after the resource ID, still with its leading slash, is trimmed before
            // it is tested for being empty.
            trailers = trimOuterSlashes (trailers.substring(resID.length()));
            if (trailers.length()>0)
                in.put ("$path", trailers);
        }
        
        // $httpMethod is added only when the node name is exactly "_default".
        if ("_default".equals (svcName.getNodeName().toString()))
            in.put ("$httpMethod", state.getRequestTypeAsString());
    }

    /**
     * Get "extra tokens" in URL, i.e. those not used by interface or service.
     */
    private String extractTrailingTokens (NSName svcName, ProtocolState state){
        // Reverse URL and interface name so we can strip off what occurs in URL first.
        String interfaceNm = reverse(svcName.getInterfaceNSName().toString()).replace (".", "/");
        String url = reverse(state.getHttpRequestUrl());
        // Both strings are reversed, so indexOf finds the last occurrence of the interface path in
        // the URL. With URL "rest/a/b/svc/42" and interface a.b, the text before "b/a" minus one
        // separator is reversed back to "svc/42".
        int idx=url.indexOf (interfaceNm);
        // If string exists, strip it out and reverse results so left is now left.
        if (idx>0)
            return reverse (url.substring(0, idx-1));
        return null;
    }

    /**
     * Simply trim outermost slash (left and right) from specified String.
     */
    private String trimOuterSlashes (String str){
        // A lone "/" must yield "" because trimming both ends of it would ask for substring(1,0).
        if ("/".equals(str)) return "";
        
        int startIdx = str.startsWith ("/") ? 1 : 0;
        int endIdx = str.endsWith ("/") ? str.length()-1 : str.length();
        
        return str.substring (startIdx, endIdx);
    }

    /**
     * Simple reverse String.
     */
    private String reverse (String str){
        StringBuffer sb = new StringBuffer(str);
        return sb.reverse().toString();
    }

    /**
     * This method handles sending out the error based on the watt.server.http.returnException 
     * This method is currently used by _process.
     */
    private void handleExceptionMsg(ProtocolState state,ContentHandler cHandler,
	Values out) throws IOException{

	String returnException = System.getProperty(
	    "watt.server.http.returnException", "true");

	// watt.server.http.returnException: "true" always sends the structured error, "webMethods"
	// sends it only to matching User-Agents, and any other value sends a bare HTML page.
	if (returnException.equals("true")){
	    cHandler.putOutputValues(state.getResponseOutputStream(),
		out,state.getInvokeState());
	}else if (returnException.equals("webMethods")){
	    String agent = state.getRequestHeader().getFieldValue("User-Agent");
	    if ("webMethods".equals(agent) || 
		(agent != null && agent.equals(System.getProperty("watt.net.userAgent")))){
		cHandler.putOutputValues(state.getResponseOutputStream(),
		   out,state.getInvokeState());
	    }else{
	        state.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
                // The message is encoded with the platform default charset here, unlike the
                // surrounding HTML, which uses the network encoding.
                state.gResponse.write(state.getResponseMessage().getBytes());
                state.gResponse.write(EncUtil.getNetBytes("</body></html>\r\n"));
	    }
	}else{
	    state.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
            state.gResponse.write(state.getResponseMessage().getBytes());
            state.gResponse.write(EncUtil.getNetBytes("</body></html>\r\n"));
	}
    } 

    private Values commonExceptionCleanup(ProtocolState state, NSName svcName, 
 					 Session context, 
                                         BaseService service, 
                                         Throwable except) {
        Values returnVals = null;
        try {
            // Error info already recorded for the invocation is preferred; the exception is logged
            // and converted only when none exists.
            returnVals = InvokeState.getCurrentErrorInfo();
        } 
        catch (Throwable t) {
            t.printStackTrace();
        }
        if (returnVals == null) {
            Server.logError(except);
            returnVals = ErrorManager.handleError(except,
                                                  svcName.toString());
        }


        // Clean up a session that is not kept, has seen at most one call
        // and belongs to a stateless service.

        if ( context != null && !context.isKeepSession()  &&  (context.getCalls() <= 1) )  {
                if (service != null && service.isStateless())
                    state.cleanUpSession(context.getSessionID());
        }
        return returnVals;
    }
}
