/*
 * Records and looks up a message's content type and character set for Axis2. setContentTypeInfo
 * parses a Content-Type value and stores it with its charset on the operation's In message
 * context, or in a TransportInfoMap property on the given context when there is no In context.
 * getCharsetEncoding reads that map first and falls back to the In context, covering both places
 * the setter writes.
 */
package com.wm.app.b2b.server.wss;

import java.util.HashMap;
import java.util.Map;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HeaderElement;
import org.apache.commons.httpclient.NameValuePair;

public class ISTransportUtils 
{

	public static void setContentTypeInfo (MessageContext msgContext, String tmp)
			throws AxisFault {
		Header header = new Header("Content-Type", tmp);
		if (header != null) {
			// Parsing "text/xml; charset=UTF-8" gives one element whose charset parameter is
			// UTF-8; if several elements carry one, the last wins.
			HeaderElement[] headers = header.getElements();
			// The message context must belong to an operation context, since this lookup goes
			// through it.
			MessageContext inMessageContext = msgContext.getOperationContext()
					.getMessageContext("In");

			// The full header value, parameters included, is stored as the content type.
			String contentType = header.getValue();
			String charSetEnc = null;

			for (int i = 0; i < headers.length; i++) {
				NameValuePair charsetEnc = headers[i]
						.getParameterByName(HTTPConstants.CHAR_SET_ENCODING);
				if (charsetEnc != null) {
					charSetEnc = charsetEnc.getValue();
				}
			}
			if (inMessageContext != null) {
				inMessageContext.setProperty("ContentType",
						contentType);
				inMessageContext.setProperty(
						"CHARACTER_SET_ENCODING", charSetEnc);

			} else {
				// charSetEnc is still null here when the value has no charset parameter.
				HashMap<String, String> transportInfoMap = new HashMap<String, String>();
				transportInfoMap.put("ContentType",
						contentType);
				transportInfoMap.put(
						"CHARACTER_SET_ENCODING", charSetEnc);
				msgContext.setProperty("TransportInfoMap",
						transportInfoMap);
			}
		}
	}

	/**
	 * This method returns the character encoding type of the incoming
	 * request message, or null if it can not be determined.
	 * 
	 * @exception AxisFault
	 */
	public static String getCharsetEncoding (MessageContext msgContext) throws AxisFault {
		String charset = null;
		Map transportInfoMap = (Map) msgContext
				.getProperty("TransportInfoMap");

		if (transportInfoMap != null) {
			charset = (String) transportInfoMap
					.get("CHARACTER_SET_ENCODING");
		}

		// A missing map or missing charset entry falls back to the In message context; the result
		// is null if neither holds one.
		if (charset == null) {
			MessageContext inMessageContext = msgContext.getOperationContext()
					.getMessageContext("In");

			if (inMessageContext != null) {
				charset = (String) inMessageContext
						.getProperty("CHARACTER_SET_ENCODING");
			}
		}

		return charset;
	}

}
