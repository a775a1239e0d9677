/*
 * Checked exception that always carries a ServiceException: one passed in is kept as is, and any
 * other exception is wrapped in a new ServiceException, which getServiceException returns.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.ServiceException;

class InvalidWSDLException extends Exception  {
	//Invalid WSDL Exception
	private static final long serialVersionUID = -5303707219494156823L;
	ServiceException se;
	
	public InvalidWSDLException(Exception e)
	{
		if(e  instanceof ServiceException)
			se = (ServiceException)e;
		else
			se = new ServiceException(e);
	}
	
	public ServiceException getServiceException()
	{
		return se;
	}
}
