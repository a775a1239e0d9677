/*
 * Axis2 transport listener for HTTPS endpoints that accepts no connections itself: start, stop and
 * destroy do nothing. Endpoint references are built by HTTPTransportListener's static helpers,
 * using the HTTPS listener from PortRegistry. init must run before the EPR methods or
 * getRedirectLocation, because they read the configuration context and transport description it
 * stores.
 */
package com.wm.app.b2b.server.wss;

import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.context.SessionContext;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.description.TransportInDescription;
import org.apache.axis2.transport.TransportListener;

public class HTTPSTransportListener implements TransportListener{

	ConfigurationContext configContext;
	protected TransportInDescription desc; 
	
	@Override
	public void destroy() {
	}

	@Override
	public EndpointReference getEPRForService(String serviceName, String ip)
			throws AxisFault {
		
		return HTTPTransportListener.getEPRForService(serviceName, ip,
				PortRegistry.getHttpsListener(), configContext,
				getRedirectLocation());
	}

	@Override
	public EndpointReference[] getEPRsForService(String serviceName, String ip)
			throws AxisFault {
		return HTTPTransportListener.getEPRsForService(serviceName, ip,
				PortRegistry.getHttpsListener(), configContext,
				getRedirectLocation());
	}

	@Override
	public SessionContext getSessionContext(
			MessageContext arg0) {
		// No session context is kept, so this always returns null.
		return null;
	}

	@Override
	public void init(ConfigurationContext arg0, TransportInDescription arg1)
			throws AxisFault {
		this.desc = arg1;
		this.configContext = arg0;
	}
	
	public String getRedirectLocation()
	{
		String redirectLocation = null;
		// The optional redirectLocation parameter of the transport description is passed through
		// to EPR building; when it is absent, null is returned. Its value must be a String or the
		// cast fails.
		Parameter p = desc.getParameter("redirectLocation");
		if (p != null) 
		{
            redirectLocation = (String) p.getValue();
		} 
        
		return redirectLocation;
	}

	@Override
	public void start() throws AxisFault {
	}

	@Override
	public void stop() throws AxisFault {
	}
}
