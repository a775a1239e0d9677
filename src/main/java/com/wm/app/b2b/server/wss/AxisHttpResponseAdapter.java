/*
 * Presents a server HTTPResponse to Axis2 as both an AxisHttpResponse and OutTransportInfo. Axis2
 * writes the body to the response's own output stream and sets the status on the header held by
 * HttpMessageAdapter. Each sendError and setStatus overload only records a code and optional
 * message on that header and writes nothing to the stream.
 */
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.HTTPResponse;

import java.io.OutputStream;

import org.apache.axis2.transport.OutTransportInfo;
import org.apache.axis2.transport.http.server.AxisHttpResponse;

public class AxisHttpResponseAdapter extends HttpMessageAdapter implements
		AxisHttpResponse, OutTransportInfo {

	HTTPResponse response;

	public AxisHttpResponseAdapter(HTTPResponse response) {
		super(response.getHeader());
		this.response = response;
	}

	@Override
	public OutputStream getOutputStream() {
		return response.getOutputStream();
	}

	@Override
	public void sendError(int sc, String msg) {
		header.setResponse(sc, msg);
	}

	@Override
	public void sendError(int sc) {
		header.setResponseCode(sc);
	}

	@Override
	public void setContentType(String contentType) {
		response.setContentType(contentType);
	}

	@Override
	public void setStatus(int sc) {
		header.setResponseCode(sc);
	}

	@Override
	public void setStatus(int sc, String responseMessage) {
		header.setResponse(sc, responseMessage);
	}
	
}
