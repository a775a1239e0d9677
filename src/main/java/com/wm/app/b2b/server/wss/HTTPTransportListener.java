/*
 * Serves web-service HTTP requests through Axis2 and builds endpoint references for deployed
 * services. A request runs from process into doService, which fills a fresh Axis2 MessageContext
 * with transport, session and header data. It then sends the request to one of three places: the
 * HTML service list, WSDL/XSD output, or Axis2's HTTPWorker for SOAP/REST processing. Failures
 * become a SOAP fault and an HTTP status in the catch block, and the finally block releases
 * per-request resources. The configuration context and transport names that init stores are shared
 * by every request and by the static endpoint-reference helpers.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.jaas.TransportCredentials;
import com.wm.app.Application;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.HTTPHandler;
import com.wm.app.b2b.server.HTTPMessages;
import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;
import com.wm.app.b2b.server.HTTPRootWebServicesHandler;
import com.wm.app.b2b.server.HTTPServerListenerIf;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.HTTPState;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.SOAPExceptionBundle;
import com.wm.app.b2b.server.wss.auth.AuthorizationHandler;
import com.wm.app.b2b.server.wss.mtomstreaming.MTOMCachedFilesManager;
import com.wm.app.b2b.server.wss.security.WSSecurityUtil;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;
import com.wm.lang.wsdl.MEPType;
import com.wm.net.HttpHeader;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.xform.StringDT;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.security.auth.Subject;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPProcessingException;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.AddressingHelper;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.OperationContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.engine.AxisEngine;
import org.apache.axis2.transport.RequestResponseTransport;
import org.apache.axis2.transport.TransportListener;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.server.AxisHttpRequest;
import org.apache.axis2.transport.http.server.AxisHttpResponse;
import org.apache.axis2.transport.http.server.Worker;
import org.apache.axis2.util.MessageContextBuilder;
import org.apache.http.Header;
import org.apache.http.HttpException;
import org.apache.http.util.EncodingUtils;

public class HTTPTransportListener implements HTTPHandler, TransportListener {
	/**
	 * Key under which doService stores the raw server HTTPRequest in the message context, so later
	 * handlers can reach the original request.
	 */
	public static final String IS_HTTP_REQUEST = "transport.http.ISRequest";
	/**
	 * Set by init and shared by all requests; doService also writes MTOM attachment settings into
	 * it on each request.
	 */
	private ConfigurationContext configContext;
	private String transportInName;

	/**
	 * Transport description kept from init; getRedirectLocation reads its "redirectLocation"
	 * parameter, so init must run first.
	 */
	private TransportInDescription desc;

	/**
	 * Creates a new message context for each request and records the client and local addresses on
	 * it. The state must be an HTTPState because doService receives it through a cast. The method
	 * always returns true once doService finishes without throwing.
	 */
	public boolean process(final ProtocolState state) throws IOException,
			AccessException {
		final MessageContext msgContext = configContext.createMessageContext();
		if (state != null) {
			msgContext.setProperty("REMOTE_ADDR", state.getRemoteAddr());
			msgContext.setProperty("TRANSPORT_ADDR", state.getLocalHost());
			
		}
		doService(state.getRequest(), state.getResponse(), (HTTPState) state, msgContext);
		return true;
	}

	/*
	 * Main handler of the web services request. Determines if the request is
	 * for the servicelist, for a WSDL or is a soap message.
	 */
	private void doService(HTTPRequest request, HTTPResponse response,
			HTTPState state, MessageContext msgContext) throws IOException,
			AccessException {
		// The response adapter is created before the try block because the catch block also uses
		// it to write fault status and headers.
		AxisHttpResponseAdapter responseAdapter = new AxisHttpResponseAdapter(response);
		Thread t = Thread.currentThread();
		ClassLoader currentCCL = t.getContextClassLoader();
		// Swaps in the application class loader for the Axis2 processing, and the finally block
		// puts the caller's loader back so the thread does not keep it afterwards.
		t.setContextClassLoader(Application.getApplicationClassLoader());
		Throwable serviceThrowable = null;

		Session session = null;
		boolean isMtomStreamingEnabled = false;
		// Cleared only for service-list and WSDL requests; the catch block then skips building a
		// SOAP fault envelope and turns a failed fault send into an IOException.
		boolean isHandlingSOAPRequest=true;

		try {
			// MTOM streaming is read from server configuration on each request, and the same flag
			// later decides whether cached attachment files are deleted in finally.
			isMtomStreamingEnabled = Boolean.parseBoolean(Config
					.getProperty(
							WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE,
							WSConstants.MTOM_STREAMING_ENABLE_KEY));

			configContext.setProperty(org.apache.axis2.Constants.Configuration.CACHE_ATTACHMENTS,
					String.valueOf(isMtomStreamingEnabled));

			if (isMtomStreamingEnabled) {

				configContext
						.setProperty(
								org.apache.axis2.Constants.Configuration.ATTACHMENT_TEMP_DIR,
								Config.getProperty(
										WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE,
										WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY));

				configContext
						.setProperty(org.apache.axis2.Constants.Configuration.FILE_SIZE_THRESHOLD,
								Config.getProperty(WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE,
										WSConstants.MTOM_STREAMING_THRESHOLD_KEY));
			}

			AxisHttpRequestAdapter requestAdapter = new AxisHttpRequestAdapter(
					request);

			InvokeState invState = state.getInvokeState();
			// The lowercased sub-protocol selects the Axis2 transports; for example "HTTPS"
			// becomes "https", and if no "https" transport is configured the lookup falls back to
			// the transport name saved by init.
			String protocol = state.getSubProtocol().toLowerCase();

			TransportOutDescription transportOut = configContext
					.getAxisConfiguration().getTransportOut(protocol);
			if (transportOut == null) {
				transportOut = configContext.getAxisConfiguration()
						.getTransportOut(transportInName);
			}
			TransportInDescription transportIn = configContext
					.getAxisConfiguration().getTransportIn(protocol);
			if (transportIn == null) {
				transportIn = configContext.getAxisConfiguration()
						.getTransportIn(transportInName);
			}

			msgContext.setTransportIn(transportIn);
			msgContext.setTransportOut(transportOut);	
			// Passes the Authorization header and client certificate chain, when present, to the
			// security layer before processing starts.
			setTransportCredentials(msgContext, request, state);
			msgContext
					.setIncomingTransportName(protocol.toLowerCase());
			msgContext.setProperty(IS_HTTP_REQUEST, request);
			session = invState.getSession();
			// The server session ID is used as the cookie string, so Axis2 sees the server's own
			// session rather than one of its own.
			String sessionKey = session.getSessionID();
			msgContext.setServerSide(true);
			msgContext.setProperty(HTTPConstants.COOKIE_STRING, sessionKey);
			msgContext.setProperty(org.apache.axis2.Constants.Configuration.TRANSPORT_IN_URL,
					requestAdapter.getRequestURI());
			Subject subject = session.getJaasSubject();
			if (subject != null)
				msgContext.setProperty("sin.jaas.transport.subject", subject);

			if (session.getUser() != null)
				msgContext.setProperty("is.currentUser", session.getUser().getName());
			
			// Copies the header lines into a map; with duplicate header names HashMap.put keeps
			// only the last value.
			HashMap<String, String> headerMap = new HashMap<String, String>();
			Values hdrValues = request.getHeader().getValues();
			String[][] headers = ((String[][]) hdrValues.get("lines"));
			for (int i = 0; i < headers.length; i++) {
				headerMap.put(headers[i][0], headers[i][1]);
			}
			msgContext.setProperty(MessageContext.TRANSPORT_HEADERS, headerMap);
			msgContext.setProperty("ContentType", state.getContentType());
			msgContext.setProperty(MessageContext.TRANSPORT_OUT, response.getOutputStream());
			msgContext.setProperty(
					org.apache.axis2.Constants.OUT_TRANSPORT_INFO,
					responseAdapter);
			msgContext.setTo(new EndpointReference(requestAdapter
					.getRequestURI()));

			// Each request gets its own request/response controller, so its latch is used only
			// once.
			RequestResponseTransport transportController = new SimpleHTTPRequestResponseTransport();
			msgContext.setProperty(
					RequestResponseTransport.TRANSPORT_CONTROL,
					transportController);
			String httpMethod = requestAdapter.getMethod();
			msgContext.setProperty(HTTPConstants.HTTP_METHOD, httpMethod);// Doing
			// get
			// or
			// not
			msgContext.setProperty(
					org.apache.axis2.Constants.Configuration.HTTP_METHOD,
					httpMethod);

			String uri = request.getRequestUrl();
			// The service-list check runs before the WSDL check. Both paths write their response
			// directly and return without calling the Axis2 worker.
			if (isRequestForServices(uri, msgContext)) {// for services
														// request
				isHandlingSOAPRequest=false;
				writeServices(responseAdapter, msgContext);
				return;
			} else if (uri.toLowerCase().endsWith("?wsdl")
					|| uri.toLowerCase().contains("?wsdl=")
					|| uri.toLowerCase().contains("?xsd=")) {
				isHandlingSOAPRequest=false;
				printServiceWSDL(uri, msgContext, requestAdapter,
						responseAdapter);
				return;
			}

			// Every other request, SOAP or REST, is handed to the Axis2 HTTP worker, which runs
			// the inbound flow and writes the response.
			Worker worker = new org.apache.axis2.transport.http.HTTPWorker();
			worker.service(requestAdapter, responseAdapter,
					msgContext);
			// In-only exchanges return no reply, so the response-code callback applies only to
			// request-response exchanges.
			MEPType mepType = WSStackUtils.getMEPType(msgContext);
			if (mepType != MEPType.MEP_URI_IN_ONLY) {
				MessageContext outMessageContext = MessageContext
						.getCurrentMessageContext();
				// If the current context is missing or still the inbound one, the reply context is
				// looked up in the operation context, first "Out" and then "Fault". The request
				// context itself is used as the last fallback.
				if (outMessageContext == null
						|| outMessageContext.getFLOW() == MessageContext.IN_FLOW) {
					OperationContext operationContext = msgContext
							.getOperationContext();
					if (operationContext != null) {
						outMessageContext = operationContext
								.getMessageContext("Out");
						if (outMessageContext == null) {
							outMessageContext = operationContext
									.getMessageContext("Fault");
						}
					}
				}

				if (outMessageContext == null) {
					outMessageContext = msgContext;
				}

				useResponseCodeCallBack(outMessageContext, responseAdapter);
				return;
			}

			// MEP = URI_IN_ONLY
			return;

		} catch (SocketException ex) {
			serviceThrowable = ex;
			throw ex;
		} catch (HttpException ex) {
			serviceThrowable = ex;
			throw new IOException(ex.getMessage());
		} catch (AccessException ae) {
			throw ae;
		} catch (Exception e) {
			Exception exception = e;
			// Only SOAP requests with a parsed envelope have their AxisFault rewrapped, because
			// the receiver fault code comes from that envelope's SOAP version. A fault without a
			// code is given the receiver code.
			if (exception instanceof AxisFault && !msgContext.isDoingREST()
					&& msgContext.getEnvelope() != null) {
				exception = WSSecurityUtil
						.createAxisFaultForRampartException(
								(AxisFault) exception, msgContext
										.getEnvelope().getVersion()
										.getReceiverFaultCode());
				msgContext
						.setFailureReason((AxisFault) exception);
				AxisFault axisFault = (AxisFault) exception;
				if (axisFault.getFaultCode() == null) {
					axisFault.setFaultCode(msgContext.getEnvelope()
							.getVersion().getReceiverFaultCode());
				}
			}
			serviceThrowable = exception;
			// Output stream and transport info are set again so the fault is written to this
			// response even if processing changed them.
			msgContext.setProperty(
					org.apache.axis2.context.MessageContext.TRANSPORT_OUT,
					responseAdapter.getOutputStream());
			msgContext.setProperty(
					org.apache.axis2.Constants.OUT_TRANSPORT_INFO,
					responseAdapter);

			/*
			 * The exception was caught here, so handle it and set the status
			 * code in the response.
			 */
			if (AddressingHelper.isFaultRedirected(msgContext)) {
				responseAdapter.setStatus(202);
			} else {
				Object state1 = msgContext.getProperty("axis2.http.response.state");
				if (state1 != null) {
					// A status that processing stored in the context is used as it is; only when
					// none was stored is the status derived from the exception.
					int stateInt = Integer.parseInt(state1.toString());
					responseAdapter.setStatus(stateInt);
					// On 401, send a basic authentication challenge for the security realm
					if (stateInt == 401) {
						String realm = (String) msgContext.getProperty("axis2.authentication.realm");
						// Realm fallback order is the context property, then a server system
						// property, then a fixed default; a blank value such as "  " counts as
						// missing at each step.
						realm = ((realm==null || "".equals(realm.trim())) ? System.getProperty("watt.server.http.securityRealm") : realm);
						realm = ((realm==null || "".equals(realm.trim())) ? "Integration Server" : realm);
				        String basicAuthField = "Basic realm=\"" + realm + "\"";
						responseAdapter.addHeader("WWW-Authenticate", basicAuthField);
					}
				} else {
					setResponseStatus(responseAdapter, exception);
				}
			}

			MEPType mepType = WSStackUtils.getMEPType(msgContext);

			// For in-only exchanges no fault message is sent back, so only the status set above
			// reaches the client.
			if (!MEPType.MEP_URI_IN_ONLY.equals(mepType)) {
				MessageContext faultContext = MessageContextBuilder
						.createFaultMessageContext(msgContext, exception);
				// The fault context copies the request's service, operation, HTTP status and
				// server-specific properties so that outbound handlers see the same service setup
				// as the request.
				faultContext.setAxisService(msgContext.getAxisService());
				faultContext.setAxisServiceGroup(msgContext.getAxisServiceGroup());
				faultContext.setAxisOperation(msgContext.getAxisOperation());
				faultContext.setAxisMessage(msgContext.getAxisMessage());
				faultContext.setOperationContext(msgContext.getOperationContext());
				faultContext.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE));
				faultContext.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, msgContext.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
				
				// A failure reason already recorded on the request context takes priority over the
				// caught exception.
				Exception ex = msgContext.getFailureReason();
				if (ex != null) {
					faultContext.setFailureReason(ex);
				} else if (exception instanceof Exception) {
					faultContext.setFailureReason(exception);
				}
				
				faultContext.setProperty("$IS.WSD.SERVICE.NAME", msgContext.getProperty("$IS.WSD.SERVICE.NAME"));
				faultContext.setProperty("$IS.WSD", msgContext.getProperty("$IS.WSD"));
				faultContext.setProperty("$IS.BINDER", msgContext.getProperty("$IS.BINDER"));
				faultContext.setProperty("$IS.OPERATION", msgContext.getProperty("$IS.OPERATION"));
				faultContext.setProperty("$IS.SECURITY.CONTEXT", msgContext.getProperty("$IS.SECURITY.CONTEXT"));
				try {
					// If the service has already produced its fault envelope, that envelope is
					// reused. Otherwise one is built only for SOAP requests, and service-list or
					// WSDL failures are sent without an envelope.
					if ("true".equals(msgContext.getProperty("$IS.SERVICE.FAULT.PROCESSED"))) {
						faultContext.setEnvelope(msgContext.getEnvelope());
					} else if(isHandlingSOAPRequest){
						SOAPEnvelope faultEnvelope = buildFaultEnvelope(msgContext, exception);
						faultContext.setEnvelope(faultEnvelope);
					}
					AxisEngine.sendFault(faultContext);
				} catch (Exception e1) {
					JournalLogger.logError(9998, 88, e1);
					if (!isHandlingSOAPRequest) {
						throw new IOException(e1.getMessage());
					}					
					faultContext.setEnvelope(buildFaultEnvelope(msgContext, exception));
					TransportOutDescription transportOut = configContext
							.getAxisConfiguration().getTransportOut(transportInName);
					if (transportOut != null && transportOut.getSender() != null) {
						transportOut.getSender().invoke(faultContext);
					}
				}
			}
			// Runs after the fault has been sent, so an authorization failure produces both the
			// fault body and an AccessException for the caller.
			handleAccessDenied(msgContext, responseAdapter);
			return;
		} finally {
			// Cleanup runs on every path, including the early returns: session release, error
			// logging only while the server runs, MTOM temp file deletion, and class loader
			// restore.
			state.safeCleanupSession(session);
			if ((serviceThrowable != null) && Server.isRunning()) {
				Server.logError(serviceThrowable);
			}
			if(isMtomStreamingEnabled){
				MTOMCachedFilesManager.current().deleteCachedFiles(true);
			}
			t.setContextClassLoader(currentCCL);
		}
	}

	/**
	 * Wraps a non-Axis exception in an AxisFault with the receiver fault code and its message. It
	 * then picks the SOAP version for the fault from the request.
	 */
	private SOAPEnvelope buildFaultEnvelope(MessageContext inMessageContext, Throwable exception) {

		AxisFault afe = null;
		if (exception instanceof AxisFault) {
			afe = (AxisFault) exception;
		} else {
			afe = new AxisFault(
					inMessageContext.getEnvelope().getVersion().getReceiverFaultCode(), exception.getMessage(),
					exception);
		}
		boolean isSOAP12 = !inMessageContext.isSOAP11();
		Throwable cause = afe.getCause();
		// On a VersionMismatch fault the version is flipped. For example, a request context that
		// reports SOAP 1.1 gives isSOAP12 false, which becomes true, so the fault is built as SOAP
		// 1.2.
		if (cause != null && cause instanceof SOAPProcessingException) {
			String faultCode = ((SOAPProcessingException)cause).getFaultCode();
			if (faultCode != null && faultCode.endsWith("VersionMismatch")) {
				isSOAP12 = !isSOAP12;
			}
		}
		return WSStackUtils.buildSOAPFault(afe, isSOAP12);
	}

	/**
	 * Applies a status code and message from a response-code callback stored in the reply context;
	 * a null code from the callback leaves the status unchanged.
	 */
	private void useResponseCodeCallBack(MessageContext outMessageContext, AxisHttpResponseAdapter response) {
		Object o = outMessageContext.getProperty("HTTP_RESPONSE_CODE_CALLBACK");
		if (o instanceof HTTPResponseCodeCallback) {
			HTTPResponseCodeCallback.ResponseCode responseCode = ((HTTPResponseCodeCallback) o)
					.getResponseCode(outMessageContext);
			if (responseCode != null) {
				response.setStatus(responseCode.getResponseCode(), responseCode.getResponseMessage());
			}
		}
	}

	/**
	 * AxisFaults map to a status through WSStackUtils and other exceptions use 500. The fault
	 * reason becomes the message with its CR and LF characters removed, because an HTTP status
	 * message must fit on one line. Without a reason, the standard reason phrase for the status is
	 * used.
	 */
	private void setResponseStatus(AxisHttpResponseAdapter responseAdapter, Throwable exception) {
		int status = (exception instanceof AxisFault) ?
					WSStackUtils.getStatusFromAxisFault((AxisFault) exception) : 500;
		if (exception instanceof AxisFault && ((AxisFault)exception).getReason() != null) {
			responseAdapter.sendError(status,((AxisFault)exception).getReason().replaceAll("\r|\n|\r\n", ""));
			return;
		} else {
			responseAdapter.sendError(status,HTTPServerUtil.getRecomendedReason(String.valueOf(status)));
			return;
		}
	}

	/**
	 * Checks for the access-denied marker that the authorization handler sets on the context. It
	 * sets 401 and raises AccessException with the fault reason, or a generic client message when
	 * the failure is not an AxisFault.
	 */
	private void handleAccessDenied(MessageContext msgContext, AxisHttpResponseAdapter responseAdapter) throws AccessException {
		if(AuthorizationHandler.wasAccessDenied(msgContext)) {
			responseAdapter.setStatus(401);
			Exception failureReason = msgContext.getFailureReason();

			if(failureReason instanceof AxisFault) {
				throw new AccessException(((AxisFault)failureReason).getReason());
			} else {
				throw new AccessException(HTTPMessages.getClientMessage("13"));
			}
		}
	}

	/**
	 * Compares only the URI path against the service context path with a trailing slash; for
	 * example, a context path "/ws" accepts "/ws/", "/ws//", "/ws/services" and "/ws/services/". A
	 * URI that cannot be parsed counts as not a listing request.
	 */
	private boolean isRequestForServices(String request, MessageContext msgContext) {
		boolean retval = false;

		String svcContextPath = getSvcContextPath(msgContext);
		try {
			URI uri = new URI(request);
			String path = uri.getPath();

			if (path != null) {
				if (path.equals(svcContextPath) || path.equals(svcContextPath + "/")
						|| path.equals(svcContextPath + "services") || path.equals(svcContextPath + "services/")) {
					retval = true;
				}
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return retval;
	}

	private void printServiceWSDL(String uri, MessageContext msgContext, AxisHttpRequest requestAdapter,
			AxisHttpResponse responseAdapter) throws AccessException,
			AxisFault, SocketException, NSException {
		// The name taken from the URI is replaced by the descriptor's NCName whenever the URI
		// names a known web service descriptor.
		String serviceName = getServiceNameFromUri(uri);
		
		WSDServiceName wsdSvcName = new WSDServiceName(uri);
		NSWSDescriptor wsd = Namespace.getWebServiceDescriptor(wsdSvcName.getWsdNSName());
		if (wsd != null) {
			serviceName = wsdSvcName.getNCName();
			// The descriptor's read ACL is checked before any WSDL is produced. A denied request
			// is marked on the context and rejected with AccessException.
			if(!ACLManager.readAcl(wsd.getNSName().toString())){
				AuthorizationHandler.setAccessDenied(msgContext);
				throw new AccessException();
			}				
		}
		
		ConfigurationContext configurationContext = msgContext
				.getConfigurationContext();
		HashMap services = configurationContext.getAxisConfiguration()
				.getServices();
		AxisService service = (AxisService) services.get(serviceName);
		if (service != null) {
			String wsdlName = wsdSvcName.getParameter("wsdl");
			String xsdName = wsdSvcName.getParameter("xsd");
			// An "xsd" parameter takes priority over a "wsdl" parameter when both are present.
			if (xsdName != null) {
				printXSD(responseAdapter, service, wsd, wsdSvcName, xsdName);
			} else {
				printWSDLUsingAxis(requestAdapter, responseAdapter, service,
						wsdlName);
			}
		} else { // Service is not known of at AxisService level
			// For a descriptor without a deployed Axis2 service, only WSDL validation runs here. A
			// URI with neither is reported as a service-not-found fault.
			if (wsd != null) {
				wsd.validateAndReturnWSDL();
			} else {
				NSException se = new NSException(
						SOAPExceptionBundle.class, 
						SOAPExceptionBundle.WSDL_SERVICE_NOT_FOUND,
						"", serviceName);
				throw AxisFault.makeFault(se);
			}
		}
	}

	// Uri of form: <ip:port>/.../servicename?param
	private static String getServiceNameFromUri(String uri) {
		// Without a '?', the last path segment minus its final five characters is used, so
		// ".../ws/Foo.wsdl" gives "Foo". With a query, ".../ws/Foo?wsdl" gives "Foo".
		int questionIdx = uri.indexOf('?');
		if (questionIdx < 0)
			return uri.substring(uri.lastIndexOf("/") + 1, uri.length() - 5);

		String mainuri = uri.substring(0, questionIdx);
		return mainuri.substring(mainuri.lastIndexOf("/") + 1);
	}

	private void printWSDLUsingAxis(AxisHttpRequest requestAdapter,
			AxisHttpResponse responseAdapter, AxisService service,
			String wsdlName) throws AxisFault, SocketException {
		responseAdapter.setStatus(200);
		responseAdapter.setContentType("text/xml");

		// Without a named WSDL, Axis2 generates one whose addresses use the host from the
		// request's Host header; with a name, the stored user WSDL of that name is written.
		if (wsdlName == null) {
			service.printWSDL(responseAdapter.getOutputStream(), getHost(requestAdapter));
		} else {
			service.printUserWSDL(responseAdapter.getOutputStream(), wsdlName);
		}
	}

	private void printXSD(AxisHttpResponse responseAdapter, AxisService service, NSWSDescriptor wsd,
			WSDServiceName wsdSvcName, String xsdName)
			throws AxisFault {
		try {
			responseAdapter.setStatus(200);
			responseAdapter.setContentType("text/xml");

			// For a known descriptor, the descriptor's WSDL for the requested import location is
			// written, then the stream is flushed and closed. Any failure becomes an AxisFault.
			if (wsd != null) {
				responseAdapter.getOutputStream().write(
						wsd.writeWSDLAsBytes(wsdSvcName.getWSDLImportLocation()));
				responseAdapter.getOutputStream().flush();
				responseAdapter.getOutputStream().close();
			} else {
				service.printXSD(responseAdapter.getOutputStream(), xsdName);
			}
		} catch (Exception e) {
			throw AxisFault.makeFault(e);
		}
	}

	/**
	 * A credentials object is created only when an Authorization header or a client certificate
	 * chain exists, so the "TransportCredentials" property is absent for anonymous plain requests.
	 * The certificate chain is also stored under its own key.
	 */
	private void setTransportCredentials(MessageContext msgContext, HTTPRequest request, HTTPState state) {
		HttpHeader header = request.getHeader();
		Object auth = header.getFieldValue("Authorization");
		TransportCredentials transportCreds = null;
		if (auth != null) {
			transportCreds = new TransportCredentials();
			transportCreds.addHeader("Authorization", (String) auth);
		}

		X509Certificate[] certs = state.getCertificateChain();
		if (certs != null) {
			if (transportCreds == null) 
				transportCreds = new TransportCredentials();
			transportCreds.setCertificateChain(certs);
			msgContext.setProperty("https.client.cert.key", certs);
		}
		
		if (transportCreds != null)
			msgContext.setProperty("TransportCredentials", transportCreds);
	}

	/**
	 * Ensures a trailing slash so that isRequestForServices can append "services" directly.
	 */
	private String getSvcContextPath(MessageContext msgContext) {
		String svcContextPath = msgContext.getConfigurationContext()
				.getServiceContextPath();
		if (!svcContextPath.endsWith("/")) {
			svcContextPath = svcContextPath + "/";
		}
		return svcContextPath;
	}

	private void writeServices(final AxisHttpResponse response,
			MessageContext msgContext) throws IOException {
		ConfigurationContext configurationContext = msgContext
				.getConfigurationContext();
		String s = getServicesHTML(configurationContext);
		response.setStatus(200);
		response.setContentType("text/html");
		final OutputStream out = response.getOutputStream();
		// The listing is encoded as ISO-8859-1, and the stream is left open for the caller's
		// response handling.
		out.write(EncodingUtils.getBytes(s, "ISO-8859-1"));
	}

	
	/**
	 * Builds the HTML listing page from deployed and faulty services. The "no services" message
	 * appears only when both collections are null or empty.
	 */
	public static String getServicesHTML(
			ConfigurationContext configurationContext) {
		String temp = "";
		Map services = configurationContext.getAxisConfiguration().getServices();
        Hashtable erroneousServices = configurationContext.getAxisConfiguration().getFaultyServices();
		boolean status = false;
		Namespace.current();
		
		if (services != null && !services.isEmpty()) {
			status = true;
            Collection serviceCollection = services.values();
            temp += "<h2>Deployed services</h2>";
            Iterator it = serviceCollection.iterator();
            
            while (it.hasNext()) {
                AxisService axisService = (AxisService) it.next();
        		WSDServiceName serviceName = new WSDServiceName(axisService.getName());
        		
                Iterator iterator = axisService.getOperations();
                
        		// Services backed by a web service descriptor link to their full URL-encoded name
        		// and show the NCName; other services link to and show the Axis2 service name.
        		if(Namespace.getWebServiceDescriptor(serviceName.getWsdNSName()) != null)
        				temp += "<h3><a href=\"" + StringDT.URLEncode(serviceName.getName()) + "?wsdl" 
        					+ "\">" + serviceName.getNCName() + "</a></h3>";
        		else
        			temp += "<h3><a href=\"" + StringDT.URLEncode(axisService.getName()) + "?wsdl" 
        				+ "\">" + axisService.getName() + "</a></h3>";
                
                if (iterator.hasNext()) {
                    temp += "Available operations <ul>";
                    while (iterator.hasNext()) {
                        AxisOperation axisOperation = (AxisOperation) iterator
                                .next();
                        temp += "<li>"
                                + axisOperation.getName().getLocalPart() + "</li>";
                    }
                    temp += "</ul>";

                } else {
                    temp += "No operations specified for this service";
                }
            }
		}
		
        // Faulty services are listed by name only, and any entry makes the page count as
        // non-empty.
        if (erroneousServices != null && !erroneousServices.isEmpty()) {
        	temp += "<hr><h2><font color=\"blue\">Faulty Services</font></h2>";
            status = true;
            Enumeration faultyservices = erroneousServices.keys();
            while (faultyservices.hasMoreElements()) {
                String faultyserviceName = (String) faultyservices.nextElement();
                temp += "<h3><font color=\"blue\">" + faultyserviceName
                        + "</font></h3>";
            }
        }
        
		if (!status)
			temp = "<h2>There are no services deployed</h2>";
		
		temp = "<html><head><title>Axis2: Services</title></head><body>" + temp
				+ "</body></html>";
		return temp;
	}

	/**
	 * Shuts down the shared configuration context; an AxisFault during shutdown is logged rather
	 * than thrown.
	 */
	public void destroy() {
		try {
			if (configContext != null) {
				configContext.terminate();
			}
		} catch (AxisFault axisFault) {
			Server.logError(axisFault);
		}
	}

	public EndpointReference getEPRForService(String serviceName, String ip)
			throws AxisFault {
		return getEPRForService(serviceName, ip, PortRegistry.getHttpListener(),
				configContext, getRedirectLocation());
	}

	/**
	 * Returns the first endpoint reference from getEPRsForService, or null when there is none.
	 */
	public static EndpointReference getEPRForService(String serviceName,
			String ip, ServerListenerIf[] listener,
			ConfigurationContext configContext, String redirectURL) throws AxisFault {
		EndpointReference[] refs = getEPRsForService(serviceName, ip,
				listener, configContext, redirectURL);
		EndpointReference retval = null;
		if (refs != null && refs.length > 0) {
			retval = refs[0];
		}
		return retval;
	}

	public EndpointReference[] getEPRsForService(String serviceName, String ip)
			throws AxisFault {
		return getEPRsForService(serviceName, ip, PortRegistry.getHttpListener(),
				configContext, getRedirectLocation());
	}

	/**
	 * Produces one endpoint reference per HTTP listener that is not a regular internal listener.
	 * Null references are skipped, so the result may be an empty array but never null.
	 */
	public static EndpointReference[] getEPRsForService(String serviceName,
			String ip, ServerListenerIf[] listeners,
			ConfigurationContext configContext, String redirectURL)
			throws AxisFault {
		ArrayList<EndpointReference> retval = new ArrayList<EndpointReference>();
		for (ServerListenerIf listener : listeners) {
			if (listener instanceof HTTPServerListenerIf
					&& !((HTTPServerListenerIf)listener).isRegularInternalListener()) {
				EndpointReference epr = getEPRsForService(serviceName,
						listener, configContext, ip, redirectURL);
				if (epr != null) {
					retval.add(epr);
				}
			}
		}
		return retval.toArray(new EndpointReference[retval.size()]);
	}

	/**
	 * Without a bind address, the host name is the canonical name of the local socket address of
	 * the current request. A null result or "localhost" is then replaced by the machine's
	 * canonical name. With a bind address, that address is resolved, and the passed-in name is
	 * kept if resolution fails.
	 */
	private static String getHostName(ServerListenerIf listener, String hostName) {
		Values v = listener.getProperties();
		String bindAddress = v.getString("bindAddress");
		
		if (bindAddress == null) {
			InvokeState state = InvokeState.getCurrentState();
			if (state != null) {
				HTTPState httpState = (HTTPState)state.getProtocolInfoIf();
				if (httpState.getSocket() != null) {
					hostName = httpState.getSocket().getLocalAddress().getCanonicalHostName();
				}
			}
			if (hostName == null || hostName.equalsIgnoreCase("localhost")) {
				try {
					hostName = InetAddress.getLocalHost().getCanonicalHostName();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				}
			}
		} else {
			try {
				hostName = InetAddress.getByName(bindAddress).getCanonicalHostName();
			} catch (UnknownHostException e) {
				//Nothing to do here.
			}
		}

		return hostName;
	}

	public static EndpointReference getEPRsForService(String serviceName,
			ServerListenerIf listener, ConfigurationContext configContext, String ip, String redirectURL) {

		// The context path is given leading and trailing slashes; for example "services" becomes
		// "/services/", and service "Foo" then ends in "/services/Foo".
		String svcContextPath = configContext.getServiceContextPath();
		if (!svcContextPath.startsWith("/")) {
			svcContextPath = "/" + svcContextPath;
		}
		if (!svcContextPath.endsWith("/")) {
			svcContextPath = svcContextPath + "/";
		}

		EndpointReference retval = null;
		// A configured redirect location replaces the listener's own protocol, host and port.
		// Without one, a null listener or a malformed URL leaves the result null.
		if (redirectURL != null) {
			retval = new EndpointReference(redirectURL + svcContextPath
					+ serviceName);
		} else if (listener != null) {
			int port = listener.getPort();
			String protocol = listener.getProtocol();

			String hostName = getHostName(listener, ip);

			try {
				URL url = new URL(protocol, hostName, port, svcContextPath
						+ serviceName);
				retval = new EndpointReference(url.toString());
			} catch (MalformedURLException e) {

			}
		}
		return retval;
	}

	/**
	 * No Axis2 session context is provided; the server session reaches Axis2 only through the
	 * cookie property that doService sets.
	 */
	public SessionContext getSessionContext(MessageContext messageContext) {
		return null;
	}

	/**
	 * Stores the configuration and the transport name used as the fallback transport in doService.
	 * It also registers this instance with the root web-services handler so that requests can
	 * reach it.
	 */
	public void init(ConfigurationContext axisConf, TransportInDescription transprtIn) throws AxisFault {
		this.configContext = axisConf;
		this.transportInName = transprtIn.getName();
		desc = transprtIn;
		HTTPRootWebServicesHandler.setHTTPTransportListener(this);
	}

	public String getRedirectLocation() {
		String redirectLocation = null;
		Parameter p = desc.getParameter("redirectLocation");
		if (p != null) {
			redirectLocation = (String) p.getValue();
		}
		return redirectLocation;
	}

	/**
	 * Start and stop do nothing; this listener receives requests through the server's HTTP
	 * handler, not its own socket.
	 */
	public void start() throws AxisFault {
	}

	public void stop() throws AxisFault {
	}

	/**
	 * A one-shot latch lets a waiting thread block until the response is acknowledged, signalled
	 * or faulted. A second countDown on the released latch has no further effect.
	 */
	class SimpleHTTPRequestResponseTransport implements	RequestResponseTransport {

		private CountDownLatch responseReadySignal = new CountDownLatch(1);

		RequestResponseTransportStatus status = RequestResponseTransportStatus.WAITING;

		AxisFault faultToBeThrownOut = null;

		private boolean responseWritten = false;

		public void acknowledgeMessage(MessageContext msgContext) throws AxisFault {
			status = RequestResponseTransportStatus.ACKED;
			responseReadySignal.countDown();
		}

		public void awaitResponse() throws InterruptedException, AxisFault {
			responseReadySignal.await();
			if (faultToBeThrownOut != null) {
				throw faultToBeThrownOut;
			}
		}

		public void signalResponseReady() {
			status = RequestResponseTransportStatus.SIGNALLED;
			responseReadySignal.countDown();
		}

		public RequestResponseTransportStatus getStatus() {
			return status;
		}

		/**
		 * The fault is stored before the latch is released, so awaitResponse sees it and rethrows
		 * it instead of returning normally.
		 */
		public void signalFaultReady(AxisFault fault) {
			faultToBeThrownOut = fault;
			signalResponseReady();
		}

		public boolean isResponseWritten() {
			return responseWritten;
		}

		public void setResponseWritten(boolean responseWritten) {
			this.responseWritten = responseWritten;
		}

	}

	/**
	 * Takes the host from the Host header by cutting at the first colon, so "host.example:5555"
	 * gives "host.example". The result is null when the header is missing.
	 */
	public String getHost(final AxisHttpRequest request) throws SocketException {

		String host = null;		
		final Header hostHeader = request.getFirstHeader("host");
		if (hostHeader != null) {
			final String[] parts = hostHeader.getValue().split("[:]");
			if (parts.length > 0) {
				host = parts[0].trim();
			}
		}		
		return host;
	}
}
