package com.wm.app.b2b.server;

import java.util.HashMap;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

/**
 * Static helpers for setting the HTTP response status on the current invoke and for reading the
 * charset parameter of a Content-Type value.
 */
public class HTTPServerUtil {

	private static volatile HashMap<String, String> statuses;
	
	public static final String HEADER_CONTENT_TYPE = "Content-Type";
	
	public static final String CHAR_SET_ENCODING = "charset";	
		
	private static void initStatusMap() {
		// The map is filled in a local and assigned to the volatile field last, so other threads
		// see either null or a complete map. Concurrent first calls may each build one; their
		// contents are identical.
		HashMap<String, String> statuses = new HashMap<String, String>();
		statuses.put("100", "Continue");
		statuses.put("101", "Switching Protocols");
		statuses.put("200", "OK");
		statuses.put("201", "Created");
		statuses.put("202", "Accepted");
		statuses.put("203", "Non-Authoritative Information");
		statuses.put("204", "No Content");
		statuses.put("205", "Reset Content");
		statuses.put("206", "Partial Content");
		statuses.put("300", "Multiple Choices");
		statuses.put("301", "Moved Permanently");
		statuses.put("302", "Found");
		statuses.put("303", "See Other");
		statuses.put("304", "Not Modified");
		statuses.put("305", "Use Proxy");
		statuses.put("307", "Temporary Redirect");
		statuses.put("400", "Bad Request");
		statuses.put("401", "Unauthorized");
		statuses.put("402", "Payment Required");
		statuses.put("403", "Forbidden");
		statuses.put("404", "Not Found");
		statuses.put("405", "Method Not Allowed");
		statuses.put("406", "Not Acceptable");
		statuses.put("407", "Proxy Authentication Required");
		statuses.put("408", "Request Time-out");
		statuses.put("409", "Conflict");
		statuses.put("410", "Gone");
		statuses.put("411", "Length Required");
		statuses.put("412", "Precondition Failed");
		statuses.put("413", "Request Entity Too Large");
		statuses.put("414", "Request-URI Too Large");
		statuses.put("415", "Unsupported Media Type");
		statuses.put("416", "Requested range not satisfiable");
		statuses.put("417", "Expectation Failed");
		statuses.put("500", "Internal Server Error");
		statuses.put("501", "Not Implemented");
		statuses.put("502", "Bad Gateway");
		statuses.put("503", "Service Unavailable");
		statuses.put("504", "Gateway Time-out");
		statuses.put("505", "HTTP Version not supported");
		HTTPServerUtil.statuses = statuses;
	}
	
	/**
	 * HTTP status codes are 3-digit Integers where the 1st digit defines the class of the response.
	 * The last two digits do not have any categorization role.
	 * 
	 * HTTP status codes falls into 5 classes
	 * <br>
	 * <br>1xx Information
	 * <br>2xx Success
	 * <br>3xx Redirection
	 * <br>4xx Client Error
	 * <br>5xx Server Error
	 * 
	 * Refer to RFC 2616 (HTTP/1.1) specification for more details.
	 * 
	 * @param status HTTP status code
	 */
	public static final void setResponseStatus(String status) {
		// A null status does nothing. An unknown code gives a null reason, and the two-argument
		// call then rejects it.
		if (status != null) {
			// Get the status line for the supplied status code
			String reason = HTTPServerUtil.getRecomendedReason(status);
			
			// Call setResponse to set the status and reason
			HTTPServerUtil.setResponseStatus(status, reason);
		}
	}
	
	/**
	 * Caller must guarantee than the status-code was generated to be machine
	 * interpretable as indicated in RFC 2616.  The status-code element is a
	 * 3-digit integer result code of the attempt to understand and satisfy
	 * the request, while the Reason-Phrase is intended to give a short
	 * textual description of the Status-Code.
	 * 
	 * The status code must be one of the known codes, otherwise
	 * an IllegalArgumentException is thrown.
	 * 
	 * @param status HTTP status code
	 * @param reason HTTP status line
	 */
	public static final void setResponseStatus(String status, String reason) {
		// With no current invoke, or a protocol that is not a ProtocolState, the call does nothing
		// and the code is not validated.
		InvokeState state = InvokeState.getCurrentState();
		if (state != null) {
			ProtocolInfoIf protocol = state.getProtocolInfoIf();
			if (protocol instanceof ProtocolState) {
				// validate the status code
				if (!validStatusCode(status)) {
					throw new IllegalArgumentException("Invalid HTTP Status-Code: " + status);
				}
				
				// set the status and reason on the current protocol state
				ProtocolState protocolState = (ProtocolState) protocol;
	
				// Safe to parse because only the three-digit keys of the status map pass
				// validation.
				protocolState.setResponse(Integer.parseInt(status), reason);				
			}
		}
	}
	
	/**
	 * Returns the commonly recommended reason phrase for the given status code,
	 * or null if the code is unknown.
	 * 
	 * @param status HTTP status code
	 */
	public static String getRecomendedReason(String status) {
		if (statuses == null) {
			initStatusMap();
		}
		return statuses.get(status);
	}
	
	public static boolean validStatusCode(String status) {
		if (statuses == null) {
			initStatusMap();
		}
		// A null status is not a key, so it is reported as invalid.
		return statuses.containsKey(status);
	}

    /**
	 * Obtain the given character encoding from the content-type header. If this 
	 * value does not exists returns null
	 * 
     * @param contentType HTTP content type
	 * @return Returns character encoding in the content-type header
	 */	
	public static String obtainCharset(String contentType) {
		String charSetEnc = null;		
		
		Header header = new Header(HEADER_CONTENT_TYPE, contentType);
		
		if (header != null) {
			HeaderElement[] headers = header.getElements();
			
			// If several comma-separated elements carry a charset parameter, the last one wins. No
			// charset parameter gives null.
			for (int i=0; i < headers.length; i++) {
				NameValuePair charsetEnc = headers[i].getParameterByName(CHAR_SET_ENCODING);
				
				if(charsetEnc != null) {
					charSetEnc = charsetEnc.getValue();
				}
			}
		}
		return charSetEnc;
	}
	
	public static void main(String args[]) {
		// No charset parameter here, so this prints null. The other lines vary only the spacing
		// around the parameter.
		System.out.println(HTTPServerUtil.obtainCharset("text/plain;utf-8"));
		System.out.println(HTTPServerUtil.obtainCharset("text/plain;charset=utf-8"));
		System.out.println(HTTPServerUtil.obtainCharset("text/plain;charset = utf-8"));
		System.out.println(HTTPServerUtil.obtainCharset("text/plain; charset=utf-8"));		
	}
}
