/*
 * Sends a SOAP envelope to a web service endpoint on behalf of a web service descriptor and
 * returns the response envelope. invokeWebService first calls setWSAuthInfo, which resolves the
 * descriptor, binder, operation and alias endpoint into instance fields and builds a preemptive
 * Basic authenticator, so every later step depends on that call having run. The client options are
 * then filled from the pipeline and the server configuration, and policies and security settings
 * are attached before the operation client executes the call. Response transport headers and HTTP
 * status are written back into the pipeline under "header", and the fault field records whether
 * the exchange ended in a fault, readable through hasFault.
 */
package com.wm.app.b2b.server.wss;

import com.zallador.wsstack.adapter.AdapterContextFactory;
import com.zallador.wsstack.adapter.AdapterContextImpl;
import com.zallador.wsstack.adapter.api.AdapterContext;
import com.zallador.wsstack.adapter.api.AdapterContextException;
import com.zallador.wsstack.client.api.IWSOperationClient;
import com.zallador.wsstack.client.api.IWSOptions;
import com.zallador.wsstack.client.api.IWSStaxClient;
import com.zallador.wsstack.client.api.WSClientException;
import com.zallador.wsstack.deployer.api.policy.IWSPolicyManager;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyException;
import com.zallador.wsstack.deployer.api.policy.exceptions.WSSPolicyNotFoundException;
import com.zallador.wsstack.deployer.impl.policy.PolicyManagerFactory;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.soap.AbstractSOAPServices;
import com.wm.app.b2b.server.soap.handler.MessageContextType;
import com.wm.app.b2b.server.wss.auth.AuthorizationModule;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandler;
import com.wm.app.b2b.server.wss.handler.GlobalServiceHandlerModule;
import com.wm.app.b2b.server.wss.security.WSSecurityUtil;
import com.wm.app.b2b.ws.util.WSEndpointManagerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSBinder;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.lang.websvc.WSHandler;
import com.wm.lang.websvc.WSOperation;
import com.wm.lang.wsdl.JavaxWSDLUtils;
import com.wm.lang.wsdl.MEPType;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.security.Util;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;
import com.wm.util.URIParser;
import com.wm.util.resources.UtilExceptionBundle;

import iaik.security.ssl.KeyAndCert;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Service;
import javax.xml.namespace.QName;
import javax.xml.parsers.FactoryConfigurationError;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.impl.llom.SOAPEnvelopeImpl;
import org.apache.axis2.AxisFault;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;

/**
 * Holds per-invocation state in instance fields that setWSAuthInfo fills and invokeWebService
 * reads; each call overwrites them, so one instance carries the state of the call it is currently
 * making.
 */
public class wssClientImpl {
    /**
     * When true, each catch block at the end of invokeWebService prints the exception to standard
     * output before rethrowing it unchanged.
     */
    static boolean Debug  = false;

    /**
     * Local name and namespace of the SOAP encoding root attribute; setWSAuthInfo uses them to
     * pick the body element marked root="1" or root="true" when no SOAP action is given.
     */
    static String 
        ROOT_ATTR = "root",
        ROOT_NS = "http://schemas.xmlsoap.org/soap/encoding/";
    
    /**
     * Server configuration key for the default request timeout; invokeWebService multiplies its
     * value by 1000 before handing it to setTimeoutMs, so it is read as seconds.
     */
    private static final String SOAP_REQUEST_TIMEOUT_WATT_PARM = "watt.server.SOAP.request.timeout";


//
// class instance vars
//
    static private String       wssConfig   = Server.getAxisClientRepoPath();
//
// instance vars
//
    String      operationName = null;
    /**
     * Stays false for in-only operations that complete normally; in-out and robust in-only calls
     * overwrite it with the response context's fault state, and an AxisFault failure sets it to
     * true.
     */
    boolean     fault   = false;
    /**
     * Resolved from the pipeline's wsdName in setWSAuthInfo; invokeWebService dereferences it
     * directly, so a resolvable descriptor name is a precondition of every call.
     */
    NSWSDescriptor wsd = null;
    /**
     * Chosen by binder name, or by SOAP action and SOAP protocol when the name matches nothing; it
     * also supplies the port name and the port alias used for the endpoint lookup.
     */
    WSBinder         binder =  null;
    /**
     * Looked up on the binder by operationName and passed to the client as the $IS.OPERATION
     * property; stays null when no binder is found.
     */
    WSOperation operation = null;
    /**
     * Consumer endpoint registered under the binder's port alias; it supplies fallback
     * credentials, HTTPS key aliases, and the replacement host and port for the endpoint URL.
     */
    WSEndpoint aliasEndpoint = null;
//----------------------------------------------------------------------
// constructor
//----------------------------------------------------------------------
    public
    wssClientImpl(String opname) {
        // Used as the local part of the operation QName and as the lookup key in both the binder
        // and the descriptor, so it must name an operation the descriptor knows.
        operationName = opname;
    }

//----------------------------------------------------------------------
// invokeWebService
//----------------------------------------------------------------------
    public SOAPEnvelope 
    invokeWebService(SOAPEnvelope inmsg,
                     String wsdl,           // wsdlURL -- not used
                     String endpoint,       // endpointURL
                     IData pipeline) 
      throws Exception 
    {
        // The catch blocks at the end only add optional debug printing; every exception leaves the
        // method unchanged.
        try {
//
// setup for -----------------------------------------------------------
            IDataCursor id = pipeline.getCursor();
            // Must run before anything else here: it populates wsd, binder, operation and
            // aliasEndpoint, which all following steps read.
            HttpTransportProperties.Authenticator auth = setWSAuthInfo(pipeline, inmsg);

            QName serviceQName = wsd.getExternalServiceName();
            // An explicitly configured external service name wins; otherwise the service is found
            // in the cached WSDL definition as the one containing the binder's port and binding.
            if (serviceQName == null) {
            	serviceQName = JavaxWSDLUtils.getServiceWithPortAndBinding(wsd.getCachedDefinition(), binder.getPortName(), binder.getBindingName());
            }
            // The client implementation is picked by class name and built from the cached
            // definition, the chosen service and port, and the client repository path held in
            // wssConfig.
            IWSStaxClient client = (IWSStaxClient) 
                Server.getAxisClientFactory().newClient
                    ("com.zallador.wsstack.client.impl.WSStaxClientImpl",
                     wsd.getCachedDefinition(),
                     serviceQName,
                     binder.getPortName(),
                     wssConfig);
            // software ag client
            IWSOptions opts = client.getWSOptions();  
            try {
               // Only an HTTP alias endpoint rewrites the URL, replacing its host and port with
               // the alias values; other transports leave the endpoint as given.
               if (aliasEndpoint != null) {
                  // check alias endpoint transport mode
                  WSEndpoint.TransportInfo tInfo = aliasEndpoint.getTransportInfo();
                  if (tInfo instanceof WSEndpoint.HTTPTransportInfo) {
                     String aliasHost = ((WSEndpoint.HTTPTransportInfo)tInfo).getHost();
                     String aliasPort = ((WSEndpoint.HTTPTransportInfo)tInfo).getPort();
                     // A null alias port is passed on as -1; a non-numeric port raises
                     // NumberFormatException, which the catch below does not handle, so it
                     // propagates out of the method.
                     int port = (aliasPort == null) ? -1 : Integer.parseInt(aliasPort);
                     endpoint = URIParser.replaceHostAndPort(endpoint, aliasHost, port);
                  }
               }
            } catch (URISyntaxException e) {
                // Only URI syntax errors from the rewrite are wrapped here; the possibly rewritten
                // URL is what the options are sent to.
                throw new ServerException(e);
            }
            opts.setTo(endpoint);
            // Attachment support follows the descriptor's attachment setting on every call.
            opts.setProperty("enableMTOM", wsd.isAttachmentEnabled());
            setMTOMStreamingRelatedProperties(opts);
            // The authenticator built by setWSAuthInfo is handed over as an option property; the
            // credentials it holds were resolved from the pipeline or the alias endpoint.
            opts.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_",auth);
//-- Pass the descriptor, binder, operation and RPC method name on to the client
            opts.setProperty("$IS.WSD",wsd);
            opts.setProperty("$IS.BINDER",binder);
            opts.setProperty("$IS.OPERATION",operation);
            // rpcMethodName stays null unless the pipeline holds a non-null rpcMethod document;
            // its namespaceName and localName entries form the qualified name and are read without
            // a presence check.
            com.wm.util.QName rpcMethodName = null;
            if (id.first("rpcMethod")) {
                final IData rpcMethod = (IData) id.getValue();
                if (rpcMethod != null) {
                    final IDataCursor methodCursor = rpcMethod.getCursor();
                    rpcMethodName = com.wm.util.QName.create((String)IDataUtil.get(methodCursor, "namespaceName"), (String)IDataUtil.get(methodCursor, "localName"));
                }
            }
            opts.setProperty("$IS.RPC.METHOD.NAME", rpcMethodName);
            // The whole pipeline object is passed as an option property rather than a copy of
            // selected values.
            opts.setProperty("servicePipeline", pipeline);
//---
            client.engageModule(AuthorizationModule.moduleQName);
            // The authorization module is engaged on every call, the global handler module only
            // when the descriptor declares at least one handler.
            WSHandler[] handlers = wsd.getHandlers();
            if(handlers!=null && handlers.length>0)
                client.engageModule(GlobalServiceHandlerModule.moduleQName);

			//-------------------------------------------------------------------------
			//timeout, if passed in the data. If not passed use the value set in server config
			
	  	    String timeout = (String)IDataUtil.get(id, "timeout");
	  	    
	  	    // A pipeline timeout is stored as WSC_TIMEOUT before it is validated; a negative or
	  	    // non-numeric value is then discarded so the server default drives setTimeoutMs, e.g.
	  	    // "-5" is still stored as WSC_TIMEOUT but the configured value sets the timeout.
	  	    if(timeout!=null){
	  	    	opts.setProperty("WSC_TIMEOUT", timeout);
	  	    	try{
		  	    	// An empty or blank string fails this parse, so it also falls through to the
		  	    	// configured default.
		  	    	Long to = new Long(timeout);
		  	    	if(to < 0) timeout=null;
	  	    	}catch(NumberFormatException nfe){
	  	    	   	timeout=null;
	  	    	}
	  	    }
	  	    
			//If value is not passed, or value is <0, attempt to get the timeout 
	        //from the server configuration and set it
			if(timeout==null || timeout.trim().length()==0){
				// The configured value is multiplied by 1000, e.g. "60" becomes "60000" ms; a
				// non-numeric configured value throws NumberFormatException out of
				// invokeWebService, and a missing one leaves the client's timeout unset.
				timeout = Config.getProperty(null, SOAP_REQUEST_TIMEOUT_WATT_PARM);
				if(timeout!=null) timeout = Integer.toString(1000 * Integer.parseInt(timeout));
			}
			
			//If timeout could not be obtained from either option, do not set it.
			// Only set the timeout if it is available
			if(timeout!=null) opts.setTimeoutMs(Long.valueOf(timeout)); 
		      //-------------------------------------------------------------------------	  	    

//
// character encoding from the pipeline
            opts.setProperty("CHARACTER_SET_ENCODING", IDataUtil.getString(id, "encoding"));
//
// do not throw an exception on a SOAP fault
//
            opts.setExceptionToBeThrownOnSOAPFault(false);
//
// send the HTTP headers, if provided
//
	        IData headers = null;
	        // Headers are optional; when present every entry is copied to the HTTP request in
	        // cursor order.
	        if(id.first("transportHeaders"))
	            headers = (IData)id.getValue();
	        if (headers!=null) {
	            IDataCursor c = headers.getCursor();
	            while (c.next()) {
	                String k = c.getKey();
                        Object valueObj = c.getValue();
                        // Null values pass this check; any non-string value aborts the call before
                        // anything is sent, naming the offending header key.
                        if (valueObj != null && !(valueObj instanceof String)) {
                            // only string header values are allowed
                            throw new ServerException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.INVALID_HEADER_TYPE, "", k);
                        }
	                String v = (String) valueObj;
                        if ("Content-type".equalsIgnoreCase(k) && v == null) {
                            // a null Content-type is sent as empty
                            v = "";
                        }
                        if ("SOAPAction".equalsIgnoreCase(k) && v == null) {
                            // a null SOAPAction is sent as empty
                            v = "";
                        }
	                // Headers other than Content-type and SOAPAction keep a null value when passed
	                // as null.
	                opts.setHttpHeader(k,v);
                }
            }
//
// apply configuration parameters to client and options objects
// and create opClient
            client.setOptions(opts);
            // Runs after setOptions; when the descriptor lists policy IDs it replaces the client's
            // policies with those from the policy manager.
            attachPoliciesAtConsumer(client);
            //------------------------------------------------------------------------------------------------------------
            //Apply the security configuration of the descriptor and the endpoint alias
            WSSecurityUtil.applySecurityConfiguration(client, pipeline, wsd, aliasEndpoint);
            //------------------------------------------------------------------------------------------------------------
                       
//
// create operation client
            Service svc = JavaxWSDLUtils.getServiceFromContainingDefinition(serviceQName, wsd.getCachedDefinition());
            // The port is looked up by the binder's port name in the resolved service, and the
            // operation QName combines the port type's namespace with operationName, e.g.
            // namespace urn:calc and operation add give {urn:calc}add.
            Binding b = svc.getPort(binder.getPortName()).getBinding();
            QName portTypeName = b.getPortType().getQName();
            QName opq = new QName(portTypeName.getNamespaceURI(), operationName);
            IWSOperationClient opClient = client.createClient(opq);
//
// create client adapter context, set soap envelope, add to opClient
            AdapterContext clientContext = AdapterContextFactory.newContext();
            // The outgoing request envelope travels to the operation client inside this adapter
            // context; the same context is later read for response headers.
            clientContext.setSOAPEnvelope(inmsg);
            opClient.addAdapterContext(clientContext);

//
// do the call
            SOAPEnvelope receivedEnvelope = null;
            AdapterContext receivedContext = null;
            // Used only to select the SOAP services that decide whether a received envelope is
            // already a fault.
            MessageContextType msgType = MessageContextType.AXIS2_MESSAGE_CONTEXT;
            // The MEP comes from the descriptor's operation, not from the binder's operation
            // field.
            WSOperation wsOp = wsd.getOperation(operationName);
            MEPType mepType = wsOp.getMEPType();
            try {
            	 opClient.execute(true);
                 // Only in-out and robust in-only exchanges read the "In" context; in-only and any
                 // other MEP return a null envelope.
                 if (MEPType.MEP_URI_IN_OUT.equals(mepType) || MEPType.MEP_URI_ROBUST_IN_ONLY.equals(mepType)) {
                     receivedContext = opClient.getAdapterContext("In");
                     // Headers and status are read from the outgoing context with isException
                     // false, so no placeholder status is filled in on success.
                     setResponseHeaders(clientContext, id, false);
                     fault = receivedContext.hasFault();
                     receivedEnvelope = receivedContext.getSOAPEnvelope();
                 } else if (MEPType.MEP_URI_IN_ONLY.equals(mepType)) {
                     setResponseHeaders(clientContext, id, false);
                 }
            } catch (WSClientException wse) {
                // On failure a missing HTTP status is reported as 900 in the pipeline header
                // before the cause is examined.
                setResponseHeaders(clientContext, id, true);
                Throwable fe = wse.getCause();
                // Only an AxisFault cause leads to a fault envelope and handler processing; any
                // other failure is rethrown as is.
                if (fe instanceof AxisFault) {
                    fault = true;
                    // This local AxisFault shadows the boolean field for the rest of the block, so
                    // the assignment just above is the one that marks the instance as faulted.
                    AxisFault fault = (AxisFault) fe;
                            
                    try {
                        // When no "In" context can be obtained, the AxisFault itself is thrown
                        // without building a fault envelope or running handlers.
                        receivedContext = opClient.getAdapterContext("In");
                    } catch (WSClientException ex) {
                        if (fault != null)
                            throw fault;
                        else
                            throw wse;
                    }

                    // The fault is converted for security-processing exceptions using the sender
                    // fault code of the request's SOAP version, and the converted fault is the one
                    // finally thrown.
                    fault = WSSecurityUtil.createAxisFaultForRampartException(fault, inmsg.getVersion().getSenderFaultCode());
                    receivedEnvelope = receivedContext.getSOAPEnvelope();
                    AbstractSOAPServices soapServices = AbstractSOAPServices.getSOAPServices(msgType);
                    // Three cases: a received envelope that is not yet a fault gets the fault
                    // added; an envelope of another implementation class is replaced by a newly
                    // built fault; a missing envelope also gets a newly built fault in the
                    // request's SOAP version, stored back into the context.
                    if (receivedEnvelope != null) {
                        if (receivedEnvelope instanceof SOAPEnvelopeImpl) {
                            if (!soapServices.isSOAPFault(receivedEnvelope))
                                receivedEnvelope = WSStackUtils.addFaultToMessage(receivedEnvelope, fault);
                        }
                        else {
                            receivedEnvelope = WSStackUtils.buildSOAPFault(fault,
                                    WSStackUtils.isSOAPVersion_1_2(inmsg));
    			    receivedContext.setSOAPEnvelope(receivedEnvelope);
                        }
                    } else {
                        receivedEnvelope = WSStackUtils.buildSOAPFault(fault,
                                WSStackUtils.isSOAPVersion_1_2(inmsg));
    			receivedContext.setSOAPEnvelope(receivedEnvelope);
                    }
                    // Global handlers run on the underlying message context once the fault
                    // envelope is in place, and the envelope is read again afterwards to pick up
                    // the context's current one.
                    GlobalServiceHandler gsh = new GlobalServiceHandler();
                    gsh.invoke(((AdapterContextImpl)receivedContext).getInternalMessageContext());
                    receivedEnvelope = receivedContext.getSOAPEnvelope();
                    // The rebuilt envelope survives only in receivedContext; the method ends by
                    // throwing the fault, and fault stays true.
                    throw fault;
                }
                else throw wse;
            }

            // Null for in-only and other MEPs; it may be a fault envelope, in which case hasFault
            // returns true.
            return receivedEnvelope;
        } catch (FactoryConfigurationError e) {
            if(Debug) System.out.println("wssClient: FactoryConfigurationError" + e);
            throw e;
        } catch (com.zallador.wsstack.client.api.WSClientException wse) {
            if(Debug) System.out.println("wssClient: WSClientException" + wse);
            throw wse;
        } catch (NSException nse) {
            if(Debug) System.out.println("wssClient: WSDLException" + nse);
            throw nse;
        } catch (java.lang.Exception e) {
            if(Debug) System.out.println("wssClient: Exception" + e);
            throw e;
        }
    }


//----------------------------------------------------------------------
// setResponseHeaders
//----------------------------------------------------------------------

    /*
     * Puts "requestLines", "lines", "status" and "statusMessage" into the "header" of the pipeline
     */
    private void 
    setResponseHeaders(AdapterContext cxt,
                       IDataCursor id,
                       final boolean isException)
        throws AdapterContextException 
    {
        /*
         * The transport headers may carry the request headers under WM_RESPONSE_TRANSPORT_HEADERS_MAP,
         * so that entry is taken out before the map is returned as "lines".
         */
        Map<?,?> requestLines = null;
        // Both maps stay null when the context carries no transport headers, and the resulting
        // "lines" and "requestLines" documents are then empty rather than absent.
        Map<?,?> tresps = null;
        Object obj = cxt.getProperty("TRANSPORT_HEADERS");
        if(obj!=null) {
            tresps = (Map<?,?>) obj;
            // The request headers entry is removed so it does not also appear among the response
            // lines.
            requestLines = (Map<?,?>) tresps.remove("WM_RESPONSE_TRANSPORT_HEADERS_MAP"); 
        }
        // Both status values may be null; the status is only turned into a string when present.
        Integer rspCode = (Integer) cxt.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
        String rspMsg = (String) cxt.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE);
        // Only failure paths make up a status; a failure that did get a real HTTP status keeps
        // that status and its message.
        if (isException && (rspCode == null)) {
            // no HTTP status on failure, report 900
            rspCode = 900;
            if (rspMsg == null) {
                rspMsg = "Error occurred while preparing SOAP request";
            }
        }

        //Transport header maps may contain keys with null values, so they are copied entry by entry into IData

        //Convert "lines" map to IData
        IData lines = IDataFactory.create();
        IDataCursor cur = lines.getCursor();
        if (tresps != null) {
            for (Object key : tresps.keySet()){
                Object value = tresps.get(key);
                // Null keys are dropped, other keys are stored by their string form, and null
                // values are stored as they are.
                if(key != null) IDataUtil.put( cur, key.toString() , value );
            }
        }

        //Convert "requestLines" map to IData
        IData requestLinesData = IDataFactory.create();
        cur = requestLinesData.getCursor();
        if (requestLines != null) {
            for (Object key : requestLines.keySet()){
                Object value = requestLines.get(key);
                if(key != null) IDataUtil.put( cur, key.toString() , value );
            }
        }
        cur.destroy();

        
        // For example, a 500 response gives status "500" with the transport's message, and a
        // failure with no status gives "900" and the default message.
        IData iheaders = IDataFactory.create(new Object[][] {
                    { "requestLines", requestLinesData },
                    { "lines", lines },
                    { "status", (rspCode == null) ? null : rspCode.toString() },
                    { "statusMessage", rspMsg }
                });
        IDataUtil.put(id, "header", iheaders);
    }
    
    /**
     * Reflects the most recent invokeWebService call on this instance, whether that call returned
     * or threw.
     */
    public boolean hasFault() { return fault; }
// ----------------------------------------------------------------------------------------
// setWSAuthInfo
//    Resolves the descriptor, binder and operation, the transport user/password
//  and the client key and certificate chain for transport-level auth
// ----------------------------------------------------------------------------------------



    private HttpTransportProperties.Authenticator
    setWSAuthInfo(IData pipeline, SOAPEnvelope msg) throws ServerException
    {
        // soapaction defaults to empty when the pipeline has no soapAction entry, but becomes null
        // if the entry holds a null value.
        IDataCursor id = pipeline.getCursor();
        IData aut = null;
        String soapaction = "";
        String wsdName = null;
        String binderName = null;
        String keystoreAliasFromEndpoint = null,
               privateKeyAliasFromEndpoint = null;

        if(id.first("auth"))      aut = (IData)id.getValue();
        if(id.first("soapAction")) soapaction = (String)id.getValue();
        if(id.first("wsdName"))  wsdName=(String)id.getValue();
        if(id.first("wsdBinderName")) binderName=(String)id.getValue();
        
        // The binder lookup below uses this copy after quote stripping, so it is updated together
        // with soapaction when the action is taken from the body.
        String originalsoapaction = soapaction;
        
        //---
        if(wsdName!=null && wsdName.trim().length() > 0 ){
            // wsd is left unchanged when wsdName is missing or blank.
            wsd = Namespace.getWebServiceDescriptor(NSName.create(wsdName));
        }
        //--Get username / pwd
        String transportUser = null, transportPass = null;
	    byte[] transportPrivateKey = null;
	    byte[][] transportCertChain = null;
	    String transportKeyStoreAlias = null,
               transportPrivateKeyAlias = null;

        // Credential precedence: the top-level auth user and pass first; only when that user is
        // null, the nested transport document; later, an HTTP alias endpoint fills in when the
        // user is still null or blank.
        if(aut!=null) {
            transportUser=ValuesEmulator.getString(aut, "user");
            transportPass=ValuesEmulator.getString(aut, "pass");
            IDataCursor autC = aut.getCursor();
            // get user/pass from transport auth if username not set
            if (transportUser == null) {
                IData transport = null;
                if(autC.first("transport")) 
                     transport = (IData) autC.getValue();
                if (transport != null) {
                    transportUser=ValuesEmulator.getString(transport, "user");
                    transportPass=ValuesEmulator.getString(transport, "pass");
                    IData serverCerts = null;
                    IDataCursor autC2 = transport.getCursor();
                    if (autC2.first("serverCerts"))
                        serverCerts = (IData)autC2.getValue();
                    autC2.destroy();
                    if (serverCerts != null) {
                        transportKeyStoreAlias = ValuesEmulator.getString(serverCerts, "keyStoreAlias");
                        transportPrivateKeyAlias = ValuesEmulator.getString(serverCerts, "keyAlias");
                        // A keystore alias takes priority; raw privateKey and certChain bytes are
                        // read only when no keystore alias is given.
                        if (transportKeyStoreAlias == null) {
                            Object o = ValuesEmulator.get(serverCerts, "privateKey");
                            if (o != null) {
                                // The private key must be supplied as a byte array; any other type
                                // aborts the call.
                                if (o instanceof byte[])
                                    transportPrivateKey = (byte[])o;
                                else 
                                    throw new ServerException("WS_CLIENT_INVALID_PRIVATE_KEY");
                            }
                            o = ValuesEmulator.get(serverCerts, "certChain");
                            if (o != null) {
                                if (o instanceof Object[]) {
                                    // The chain array is sized from the input, and every element
                                    // must be a byte array or the whole call fails.
                                    transportCertChain = new byte[((Object[])o).length][];
                                    int i = 0;
                                    for (Object eachElement :(Object[])o) {
                                        if (eachElement instanceof byte[])
                                            transportCertChain[i++] = (byte [])eachElement;
                                        else 
                                            throw new ServerException("wssClient.WS_CLIENT_INVALID_CERT_CHAIN"); 
                                    }
                                } else 
                                    throw new ServerException("wssClient.WS_CLIENT_INVALID_CERT_CHAIN"); 
                            }
                        }
                    }
                }
            }
            autC.destroy();
        }
        //---
	    
	    if(wsd!=null){
	    	//if binder is null...get an endpoint and bind it to a binder
	    	binder=wsd.getBinder(binderName);
			// When no binder matches binderName, the binder is chosen from the SOAP action and the
			// message's SOAP protocol.
			if(binder==null){
				// A null, empty or quoted-empty action is replaced by the local name of a body
				// element: the first one marked root="1" or "true", otherwise the last child of
				// the body.
				if (soapaction == null 
                    || soapaction.trim().equals("")
				    || soapaction.trim().equals("\"\"")) {
                            SOAPBody body = null;
                            try { 
                                body = msg.getBody(); 
                            } catch (OMException se) {
                                // an unreadable body is treated as absent
                                body = null;
                            }
				    if (body != null) {
                                Iterator bodyelements = body.getChildElements();
                                OMElement bodyelement = null;
                                String root;
                                while(bodyelements.hasNext()) {
                                    bodyelement = (OMElement)bodyelements.next();
                                    root = bodyelement
                                    .getAttributeValue(new QName(ROOT_NS,
                                    ROOT_ATTR));
                                    if (root != null
                                    && ("1".equals(root) || "true"
                                    .equalsIgnoreCase(root)))
                                    break;
                                    else if(!bodyelements.hasNext())
                                    break;
                                }
                                if (bodyelement != null) {
                                    // For example, a body whose first child is add with root="1"
                                    // yields the action "add", which then drives the binder
                                    // search.
                                    soapaction = bodyelement.getLocalName();
                                    originalsoapaction = soapaction;
                                }
                            }
                        
                        }
                        // One leading and one trailing double quote are stripped, so a quoted
                        // action such as urn:add in quotes becomes urn:add.
                        String tempSoapAction = originalsoapaction;
                        if (tempSoapAction.startsWith("\"")) 
                            tempSoapAction = tempSoapAction.substring(1);
                        if (tempSoapAction.endsWith("\"")) 
                            tempSoapAction = tempSoapAction.substring(0,tempSoapAction.length()-1);
                        binder=wsd.findBinder(tempSoapAction, WSStackUtils.getSOAPProtocol(msg));
		    }
	    	// operation stays unchanged when either the operation name or the binder is missing.
	    	if(operationName!=null && binder!=null) {
				operation = binder.getOperation(operationName);
	    	}
	    }
	    
	    // The alias lookup uses the binder's port alias and its transport type upper-cased into
	    // the enum; any lookup failure, including an unknown transport type, is wrapped in a
	    // ServerException.
	    if(wsd!=null && binder!=null){
	    	//-- if endpoint is not null then populate the transport user and password values
	    	//   if they are not set in the binder
	    	String aliasName = binder.getPortAlias();
            try {
               aliasEndpoint = WSEndpointManagerFacade.getConsumerEndpoint(aliasName, 
                  WSEndpoint.TransportInfo.TransportType.valueOf(binder.getTransportType().toUpperCase()));
            } catch (Exception e) {
                throw new ServerException(e);
            }
                        
            // Only HTTP or HTTPS alias endpoints contribute credentials, and only HTTPS also
            // provides the keystore and key aliases for mutual authentication.
            if (aliasEndpoint != null 
                && aliasEndpoint.getTransportInfo() != null 
                && (aliasEndpoint.getTransportInfo().isTransportTypeHTTP() || aliasEndpoint.getTransportInfo().isTransportTypeHTTPS())) { 
                    WSEndpoint.HTTPTransportInfo tInfo = (WSEndpoint.HTTPTransportInfo)aliasEndpoint.getTransportInfo();
                    if(transportUser==null || transportUser.trim().length()==0) {                       
                        transportUser = tInfo.getUser();
                        transportPass = tInfo.getPassword();
                    }
                    if (aliasEndpoint.getTransportInfo().isTransportTypeHTTPS()) {
                        keystoreAliasFromEndpoint = ((WSEndpoint.HTTPSTransportInfo)aliasEndpoint.getTransportInfo()).getKeyStoreAlias();
                        privateKeyAliasFromEndpoint = ((WSEndpoint.HTTPSTransportInfo)aliasEndpoint.getTransportInfo()).getPrivateKeyAlias();
                    }
            }
	    }
	    
        // get private key and certificate chain to be used for mutual auth
        KeyAndCert kac = null;
        // Key sources are tried in order: the pipeline's keystore alias, raw key bytes from the
        // pipeline, then the alias endpoint's keystore; at most one of them is used.
        if (transportKeyStoreAlias != null) {
            // get keys and cert from keystore
            if (ISKeyStoreAccessorUtil.isHsm(transportKeyStoreAlias)) {
                // HSM keystores are not supported here
                JournalLogger.logError(214, 88);
                throw new ServerException(B2BCoreMsgBundle.class, "88.214", "");
            }
            KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(transportKeyStoreAlias, transportPrivateKeyAlias);
            // The keystore chain is converted to the certificate type KeyAndCert expects before
            // pairing it with the private key.
            kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
        } else if (transportPrivateKey != null) {
            // get keys and cert directly from input bytes
            PrivateKey privateKey = null;
            X509Certificate[] certChain;
            try {
                // The raw key bytes are loaded as an RSA private key; an invalid key maps to its
                // own bundle message.
                privateKey = Util.loadRSAPrivateKey(transportPrivateKey); 
            } catch (InvalidKeyException e) {
                throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_PRIVATE_KEY, null, e, new String[]{""});
            }
            try {
                // Certificate and read errors map to separate bundle messages so the caller can
                // tell them apart from key errors.
                certChain = Util.loadX509Chain(transportCertChain);
            } catch (CertificateException e) {
               throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.INVALID_CERTIFICATE, null, e, new String[]{""});
             } catch (IOException e) {
                 throw new ServerException(UtilExceptionBundle.class, UtilExceptionBundle.IO_EXCEPTION_WHILE_READING_KEY_FILE,
                             null, e, new String[]{""});
             } 
            kac = new KeyAndCert(certChain, privateKey);
        } else if (keystoreAliasFromEndpoint != null) {
            // get keys and cert from keystore
            if (ISKeyStoreAccessorUtil.isHsm(keystoreAliasFromEndpoint)) {
                // HSM keystores are not supported here
                JournalLogger.logError(214, 88);
                throw new ServerException(B2BCoreMsgBundle.class, "88.214", "");
            }
            KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keystoreAliasFromEndpoint, privateKeyAliasFromEndpoint);
            kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates(keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
        }
        // The key and chain go to the current invoke state rather than to the client options, and
        // are dropped when there is no current state.
        if (kac != null) {
            InvokeState invokestate = InvokeState.getCurrentState();
            if (invokestate != null)
                invokestate.setKeyAndChain(kac);
        }
        
	    // The authenticator is built on every call, even when user and password are null; it
	    // offers only Basic and sends credentials preemptively with the first request.
	    HttpTransportProperties.Authenticator auth = new HttpTransportProperties.Authenticator();
		List<String> list = new ArrayList<String>();
		list.add("Basic");
		auth.setAuthSchemes(list);
		auth.setUsername(transportUser);
		auth.setPassword(transportPass);
		auth.setPreemptiveAuthentication(true);

		return auth;
    }

	  /**
	   * Replaces the client's policies with the descriptor's policies loaded by ID from the policy
	   * manager; without policy IDs the client's existing policies are left untouched.
	   */
	  private void
	  attachPoliciesAtConsumer(IWSStaxClient client) throws ServerException, WSClientException {
	      //get policy
	      String[] policyIds = wsd.getPolicyIds();
	      if(policyIds!=null && policyIds.length>0)
	      {
	    	  client.removeAllPolicies(true);	//remove all the axis2 policies
	    	  
	    	  IWSPolicyManager policyManager = null;
	    	  try{
	    		  // A failure to obtain the policy manager is reported with the descriptor's full
	    		  // name.
	    		  policyManager = PolicyManagerFactory.newInstance().getPolicyManager();
	    	  }catch(WSSPolicyException wspe){
	    		  throw new ServerException(WebServiceStackExceptionBundle.class,
	    				  WebServiceStackExceptionBundle.COULD_NOT_EXECUTE_WSC, "", wspe,
	    				  new String[] {wsd.getNSName().getFullName()});
	    	  }

		      for(String policyId : policyIds){
			      InputStream isPolicy = null;
			      try
			      {
			    	  // A missing policy aborts with both the descriptor name and the policy ID;
			    	  // policies are applied in the order the descriptor lists them.
			    	  isPolicy = policyManager.retrievePolicy(policyId);
			    	  client.setPolicy(isPolicy, false);
			      }//try
			      catch(WSSPolicyNotFoundException wspnfe)
			      {
			    	  throw new ServerException(WebServiceStackExceptionBundle.class,
			    			  WebServiceStackExceptionBundle.COULD_NOT_EXECUTE_WSC_AS_POLICY_NOT_FOUND, "", wspnfe,
			    			  new String[]{wsd.getNSName().getFullName(), policyId});
			      }
			      finally
			      {
			        if (isPolicy != null)
						try {
							// The stream is closed whether or not setPolicy succeeded; a close
							// failure is wrapped and, being thrown from finally, replaces any
							// exception from the try block.
							isPolicy.close();
						} catch (IOException e) {
							throw new ServerException(e);
						}
			      }//finally
		      }//for
	      }
	  }

    /**
     * Copies MTOM streaming settings from the server configuration, falling back to the defaults
     * in WSConstants when a key is not configured.
     */
    private void setMTOMStreamingRelatedProperties(final IWSOptions iwsOptions){
	
		String isMtomStreamingEnabled = Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY);
		
		
		// cacheAttachments is set on every call; the directory and threshold are added only when
		// the value parses as true, ignoring case.
		iwsOptions.setProperty("cacheAttachments", isMtomStreamingEnabled);
		if(Boolean.parseBoolean(isMtomStreamingEnabled)){
			iwsOptions.setProperty("attachmentDIR", Config.getProperty(WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY));
			iwsOptions.setProperty("sizeThreshold", Config.getProperty(WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_THRESHOLD_KEY));
		}	
	}

}
