package com.wm.app.b2b.server.jaxrpc;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.jaxrpc.IHandler;
import com.wm.lang.ns.NSName;

import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.rpc.JAXRPCException;
import javax.xml.rpc.soap.SOAPFaultException;

/**
 * JAX-RPC handler that delegates each handler callback to a service named in the handler
 * configuration, passing the message context in the pipeline and mapping the service's statusCode
 * back to a boolean or an exception.
 */
public class HandlerTemplate implements IHandler  {

	
    /**
     * Starts as an empty array so getHeaders never returns null before init; after destroy it is
     * null.
     */
    private QName[] _headernames = new QName[0];
    private javax.xml.rpc.handler.HandlerInfo _info = null;
    private String _handleRequestSvcName = null;
    private String _handleResponseSvcName = null;
    private String _handleFaultSvcName = null;

    
    //SVC RESULT CONSTANTS
    private final static String SUCCESS = "0";
    private final static String FAILURE = "1";
    private final static String JAXRPCEXCEPTION = "2";
    private final static String SOAPFAULTEXCEPTION = "3";

    //PIPELINE ELEMENT KEYS
    public static String MESSAGECONTEXT = "messageContext";
    public static String HANDLE_REQUEST_SERVICE = "handleRequestService";
    public static String HANDLE_RESPONSE_SERVICE = "handleResponseService";
    public static String HANDLE_FAULT_SERVICE = "handleFaultService";
    public static String STATUSCODE = "statusCode";
    public static String FAULTMESSAGE = "faultMessage";

     public void init(javax.xml.rpc.handler.HandlerInfo info) {

        _info = info;

        //HANDLER CONFIGURATION
        Map config = _info.getHandlerConfig();
        // With no handler config all three service names stay null, so every callback returns true
        // without invoking anything.
        if (config != null)
        {
            _handleRequestSvcName = (String)config.get(HANDLE_REQUEST_SERVICE);
            _handleResponseSvcName = (String)config.get(HANDLE_RESPONSE_SERVICE);
            _handleFaultSvcName = (String)config.get(HANDLE_FAULT_SERVICE);
        }

        //GET JAXRPC HEADERS
        _headernames = _info.getHeaders();
    }

    /** Get handler headers */
    public QName[] getHeaders() {
        return _headernames;
    }
    
    /** Handle request message */
    public boolean handleRequest(Object context) {

        //Invoke handleRequest service
        return invokeSvc(_handleRequestSvcName, context);
    }

    /** Handle response message */
    public boolean handleResponse(Object context) {

        //Invoke handleResponse service
        return invokeSvc(_handleResponseSvcName, context);
    }

    /** Handle fault on either request or response */
    public boolean handleFault(Object context) {

        //Invoke handleFault service
        return invokeSvc(_handleFaultSvcName, context);
    }

    /**
     * @param svcName svcname with ifcname and svcname separated by :
     * @return the result of processing the service output, true if no service is configured
     */
    private boolean invokeSvc(String svcName, Object context) {

        if (svcName != null)
        {
            // The name must contain ':'; without it indexOf gives -1 and substring(0, -1) throws
            // StringIndexOutOfBoundsException. For "a.b:svc", ifc is "a.b" and svc is "svc".
            int index = svcName.indexOf(":");
            String ifc = svcName.substring(0, index);
            String svc = svcName.substring(index+1);

            //PIPELINE
            IData data = IDataFactory.create();
            IDataCursor dataCursor = data.getCursor();
            IDataUtil.put(dataCursor, MESSAGECONTEXT, context);
            dataCursor.destroy();

            //Save current invoke state
            final InvokeState savedState = InvokeState.getCurrentState();
            // Assumes the handler runs on a ServerThread; on any other thread this cast throws
            // ClassCastException.
            final ServerThread svr_thread = (ServerThread) Thread.currentThread();
            // The nested invoke gets a fresh InvokeState carrying only the parent's user, session
            // and protocol info, so the parent's state is not altered by the handler service.
            InvokeState newState = new InvokeState();
            svr_thread.setInvokeState(newState);
            //Disable retry for the nested invoke
            newState.setDisableRetry(true);
            //set the context of the parent in the current invokestate
            newState.setUser(savedState.getUser());
            newState.setSession(savedState.getSession());
            newState.setProtocolInfoIf(savedState.getProtocolInfoIf());
            // Keeps MTOM cached files alive until the outer invocation finishes with them.
            newState.setCleanUpMTOMCachedFiles(false); // avoid any premature deletion of these files
            
            
            boolean isACLCheckRequired = isACLCheckRequired(ifc + ":" + svc);
            
            // Access checks are turned off only when the target service reports it checks ACLs
            // internally; an unknown service keeps them on.
            if(!isACLCheckRequired)
                newState.setCheckAccess(false);



            IData out = null;

            try {
                //Invoke the service
                out = Service.doInvoke(ifc, svc, data);
            } catch (Exception e) {
                // Any invoke failure surfaces as a JAXRPCException with the original as cause.
                throw new JAXRPCException(e.getLocalizedMessage(), e);
            } finally {
                //To remove the InvokeState temporarily set on the svc thread
                svr_thread.setInvokeState(savedState);
            }
            
            return processOutput(out);
        }
        return true;
    }

    /** Cleanup handler */
    public void destroy() {
        _headernames = null;
        _info = null;
        _handleRequestSvcName = null;
        _handleResponseSvcName = null;
        _handleFaultSvcName = null;
    }

    /**
     * A null output, a missing statusCode or an unrecognised code all mean continue (true). "0"
     * continues, "1" stops the chain, "2" throws JAXRPCException and "3" throws
     * SOAPFaultException, each with faultMessage.
     */
    private boolean processOutput(IData out) {

        if (out != null)
        {
            //Get pipeline output
            IDataCursor outCursor = out.getCursor();
            String statusCode = IDataUtil.getString(outCursor, STATUSCODE);

            if (statusCode != null)
            {
                //Fault message
                String faultMessage = IDataUtil.getString(outCursor, FAULTMESSAGE);
                
                //Check status code
                if (SUCCESS.equals(statusCode)) {
                    return true;
                } else if (FAILURE.equals(statusCode)) {
                    return false;
                } else if (JAXRPCEXCEPTION.equals(statusCode)) {
                    throw new JAXRPCException(faultMessage);
                } else if (SOAPFAULTEXCEPTION.equals(statusCode)) {
                    throw new SOAPFaultException(null, faultMessage, null, null);
                } else {
                    return true;
                }
            }
        }
        return true;
    }
    
    /**
     * check whether the access control check is to be performed or not
     */
    private boolean isACLCheckRequired(String nsName)
    {
        // A service absent from the namespace defaults to requiring the ACL check.
        BaseService service = Namespace.getService(NSName.create(nsName));
        if(service != null)
            return service.checkAclsInternally();
        
        return true;
    }

    /**
     * @return the _handleRequestSvcName
     */
    public String getRequestServiceName() {
        return _handleRequestSvcName;
    }

    /**
     * @return the _handleResponseSvcName
     */
    public String getResponseServiceName() {
        return _handleResponseSvcName;
    }

    /**
     * @return the _handleFaultSvcName
     */
    public String getFaultServiceName() {
        return _handleFaultSvcName;
    }
}
