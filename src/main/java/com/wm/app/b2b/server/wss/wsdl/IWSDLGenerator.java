package com.wm.app.b2b.server.wss.wsdl;

import com.wm.app.b2b.server.HTTPRequest;
import com.wm.app.b2b.server.HTTPResponse;

import org.apache.axis2.AxisFault;

/**
 * The Interface IWSDLGenerator.
 * 
 */
public interface IWSDLGenerator {
	
	
	/**
	 * Prints the wsdl document as per user request.
	 * 
	 * @param req the req
	 * @param res the res
	 * @throws AxisFault the axis fault
	 */
	public void printWSDL(HTTPRequest req, HTTPResponse res) throws AxisFault;

}
