package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.Message;

/**
 * The protocol information of a service run by a JMS trigger: "jms" with its subprotocol (jndi or
 * native), the trigger, the destination the message came from and the message's headers and
 * properties. Response fields a service sets are sent with its reply.
 */
public class JMSProtocolInfoIf implements ProtocolInfoIf {

	private final Message _message;
	private final JMSTrigger _trigger;
	private final int _destinationIndex;
	private final String _subprotocol;
	private final Map<String, Object> _responseFields = new LinkedHashMap<String, Object>();

	public JMSProtocolInfoIf(Message message, JMSTrigger trigger, int destinationIndex, String subprotocol) {
		_message = message;
		_trigger = trigger;
		_destinationIndex = destinationIndex;
		_subprotocol = subprotocol;
	}

	/**
	 * Fixed names are answered first, then JMS header names from the message. Any other name is
	 * read as a message property, giving null when it is absent or the provider fails.
	 */
	public Object getProtocolProperty(String property) {
		if ("protocol".equals(property)) {
			return "jms";
		}
		if ("subprotocol".equals(property)) {
			return _subprotocol;
		}
		if ("triggerName".equals(property)) {
			return _trigger.getName();
		}
		if ("destinationIndex".equals(property)) {
			// Returned as a string, e.g. 2 gives "2".
			return String.valueOf(_destinationIndex);
		}
		if ("message".equals(property)) {
			return _message;
		}
		try {
			if ("JMSMessageID".equals(property)) {
				return _message.getJMSMessageID();
			}
			if ("JMSCorrelationID".equals(property)) {
				return _message.getJMSCorrelationID();
			}
			if ("JMSReplyTo".equals(property)) {
				return _message.getJMSReplyTo();
			}
			if ("JMSDestination".equals(property)) {
				return _message.getJMSDestination();
			}
			return _message.getObjectProperty(property);
		} catch (JMSException e) {
			return null;
		}
	}

	/** Sets a field to be sent with the reply. */
	public boolean setProtocolProperty(String property, String value) {
		// Always accepted. Values are kept in the order first set; setting a name again replaces
		// the value but keeps its place.
		_responseFields.put(property, value);
		return true;
	}

	/**
	 * The fixed names come first, then the message's own property names. If those cannot be read,
	 * the fixed list is still returned. "message" is answered by getProtocolProperty but not
	 * listed.
	 */
	public String[] getProtocolPropertyList() {
		java.util.List<String> l = new java.util.ArrayList<String>();
		l.add("protocol");
		l.add("subprotocol");
		l.add("triggerName");
		l.add("destinationIndex");
		l.add("JMSMessageID");
		l.add("JMSCorrelationID");
		l.add("JMSReplyTo");
		l.add("JMSDestination");
		try {
			for (Enumeration e = _message.getPropertyNames(); e.hasMoreElements();) {
				l.add((String) e.nextElement());
			}
		} catch (JMSException e) {
		}
		return l.toArray(new String[l.size()]);
	}

	public IData getResponseProtocolProperties() {
		IData d = IDataFactory.create();
		IDataCursor c = d.getCursor();
		for (Map.Entry<String, Object> e : _responseFields.entrySet()) {
			IDataUtil.put(c, e.getKey(), e.getValue());
		}
		c.destroy();
		return d;
	}

	/** The fields the service set for its reply. */
	public Map<String, Object> getResponseFields() {
		return _responseFields;
	}

	public Message getMessage() {
		return _message;
	}
}
