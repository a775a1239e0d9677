package com.wm.app.b2b.server.wss.wsdl;

import com.wm.lang.websvc.WSBinder;

import javax.wsdl.Port;

/**
 * Implementations may edit or replace the port's address element.
 */
public interface WSDLEndpointRewrite {
	/**
	 * rewrites the given javax.wsdl object model endpoint with
	 * WebServices gateway endpoint URL.
	 * 
	 * @param port
	 * @param binder
	 */
	public void rewriteEndpoint(final Port port, final WSBinder binder);

}
