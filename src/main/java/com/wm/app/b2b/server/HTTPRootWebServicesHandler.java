package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.WebServiceStackExceptionBundle;
import com.wm.app.b2b.server.wss.HTTPTransportListener;
import com.wm.app.b2b.server.wss.PortRegistry;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.lang.websvc.WSDServiceName;

import java.io.IOException;
import java.util.Arrays;

/**
 * Routes web service requests to the registered stack handler or to HTTPWebServicesHandler, after
 * a port access check.
 */
public class HTTPRootWebServicesHandler implements HTTPHandler
{
	protected HTTPWebServicesHandler _71x_StyleHandler;

	protected static HTTPTransportListener wsStackHandler;

	public HTTPRootWebServicesHandler()
	{
		_71x_StyleHandler = new HTTPWebServicesHandler();
	}

	public boolean process(ProtocolState state) throws IOException, AccessException
	{
		String request = state.getReqHdr().getRequestUrl();
		WSDServiceName uriDesc = new WSDServiceName(request);
		String name = uriDesc.getServiceName();
		
		NSWSDescriptor theWSD = null;
		// The port check runs only when the URL names a service; otherwise routing goes ahead
		// without it.
		if (name != null && name.length() > 0)
		{
			theWSD = Namespace.getWebServiceDescriptor(uriDesc.getWsdNSName());
			
			// This checks for the port access permission
			portCheck(uriDesc, (theWSD!=null)); 
		}
		
		boolean retval = false;
			
		// With no stack handler registered, every request goes to the older handler, unknown
		// descriptors included.
		if (use71xStack(theWSD))
			retval = _71x_StyleHandler.process(state);
		else
		    retval = wsStackHandler.process(state);
		
		return retval;
	}

	/**
	 * Decides whether the request goes to the 7.1.x style handler
	 * instead of the registered Web Service stack handler.
	 */
	protected boolean use71xStack(NSWSDescriptor theWSD)
	{
		// Is the Web Service stack initialized?
		if (wsStackHandler == null)
			return true;

		// Stack is initialized, check if WSD is null.
		if (theWSD == null)
			return false;

		// WSD is not null, check if should be deployed against WS stack.
		if (!WSStackDeploymentUtils.shouldRegisterWithAxis(theWSD))
			return true;

		// default case
		return false;
	}
	private void portCheck(WSDServiceName uriDesc, boolean wsdExists) throws PortAccessException{
		NSName name = uriDesc.getWsdNSName();
		InvokeState iState = InvokeState.getCurrentState();
		String listenerkey = iState.getListenerKey();
		// For an unknown descriptor only listeners registered as HTTP or HTTPS ports may proceed;
		// both failure branches write the same security audit entry before throwing.
		if(!wsdExists){
			String[] httpKeys = PortRegistry.getHttpPortKey(); 
			String[] httpsKeys = PortRegistry.getHttpsPortKey(); 
			if(!((httpKeys != null && Arrays.asList(httpKeys).contains(listenerkey)) || Arrays.asList(httpsKeys).contains(listenerkey))){
				// only the registered HTTP and HTTPS ports are allowed ...
				if (AuditLogManager.isSecurityLogEnabled())
		  		  	AuditLogManager.securityLog("AUTHORIZATION", "231", "FAILURE", new Object[]{name, listenerkey});
				throw new PortAccessException(WebServiceStackExceptionBundle.ACCESS_DENIED);
			}
		}else {
			// if the service exists ... check whether port has access to it ...
			if (!PortManager.hasAccess(listenerkey, name.getFullName())) {
				if (AuditLogManager.isSecurityLogEnabled())
		  		  	AuditLogManager.securityLog("AUTHORIZATION", "231", "FAILURE", new Object[]{name, listenerkey});
				throw new PortAccessException(WebServiceStackExceptionBundle.class, WebServiceStackExceptionBundle.ACCESS_DENIED,null);
			}		    
		}
	}

	
	/**
	 * Register the WS Stack handler.
	 * 
	 * @param listener
	 */
	public static synchronized void setHTTPTransportListener(HTTPTransportListener listener)
	{
		// Shared by all instances.
		wsStackHandler = listener;
	}
}
