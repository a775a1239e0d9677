/*
 * Presents a server HTTPRequest to the Axis2 HTTP transport as an AxisHttpRequest. Header access
 * is handed to HttpMessageAdapter, while the content type, body stream, method and URI are read
 * straight from the wrapped request. The URI is normalised on first use and kept in cleanURI for
 * the adapter's lifetime.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPRequest;

import java.io.IOException;
import java.io.InputStream;

import org.apache.axis2.transport.http.server.AxisHttpRequest;

public class AxisHttpRequestAdapter extends HttpMessageAdapter implements
		AxisHttpRequest {

	HTTPRequest request;
	String cleanURI;
	
	public AxisHttpRequestAdapter(HTTPRequest request) throws IOException {
		super(request.getHeader());
		this.request = request;
	
	}

	@Override
	public String getContentType() {
		return request.getHeader().getFieldValue("Content-Type");
	}

	@Override
	public InputStream getInputStream() {
		return request.getInputStream();
	}

	@Override
	public String getMethod() {
		
		int reqType = request.getHeader().getRequestType();
		switch(reqType)
		{
		   // Only request type codes 0, 1, 2 and 6 map to a method name; any other code yields
		   // null.
		   case 0 : return "GET";
		   case 1 : return "PUT";
		   case 2 : return "POST";
		   case 6 : return "DELETE";
		   default : return null;
		}
	}

	@Override
	public String getRequestURI() {
		return cleanRequestURI(request.getRequestUrl());
    }
	
	/*
	 * Converts a trailing ?WSDL to ?wsdl before it is used.
	 */
	String cleanRequestURI(String uri) 
	{
		// Checking to make sure we do the operation only once
		// per request
		if(cleanURI == null)
		{
		   // A URI such as /ws/Svc?WSDL becomes /ws/Svc?wsdl. Because the result is cached, later
		   // calls return the first value whatever uri they pass.
		   if(uri != null && uri.endsWith("?WSDL"))
			   cleanURI =  uri.replace("?WSDL", "?wsdl");
		   else
			   cleanURI =  uri;
		}
		return cleanURI;
    }
}
