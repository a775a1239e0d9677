package com.wm.app.b2b.server.jms.message;

import com.wm.data.IData;

/**
 * A message to send, as IData: its JMS header fields, its properties and its body (in the form
 * DefaultMessageCoder takes: string, bytes, object, data or message). After the send it holds the
 * message id the provider gave it.
 */
public class IDataMessage {

	private IData _header;
	private IData _properties;
	private IData _body;
	private String _jmsMessageID;

	public IData getHeader() {
		return _header;
	}

	public void setHeader(IData header) {
		_header = header;
	}

	public IData getProperties() {
		return _properties;
	}

	public void setProperties(IData properties) {
		_properties = properties;
	}

	public IData getBody() {
		return _body;
	}

	public void setBody(IData body) {
		_body = body;
	}

	/**
	 * Null until a send sets it, and it stays null if the send returned no id.
	 */
	public String getJMSMessageID() {
		return _jmsMessageID;
	}

	public void setJMSMessageID(String id) {
		_jmsMessageID = id;
	}

	/**
	 * The body is left out; only the id, header and properties are shown.
	 */
	public String toString() {
		return "IDataMessage[id=" + _jmsMessageID + ", header=" + _header + ", properties=" + _properties + "]";
	}
}
