package com.wm.app.b2b.server.jms.message;

import com.wm.app.b2b.server.jms.JMSCoderException;
import com.wm.data.IData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Session;

/**
 * Minimalist implementation of the MessageCoder. The simplest coder maps the JMS message into
 * the server. 
 */
public class SimpleMessageCoder implements MessageCoder {

	
	public SimpleMessageCoder() {
	}
	

	/**
	 * Always returns null, whatever the body.
	 */
	public Message toMessage(IData body, Session session) throws JMSCoderException, JMSException {
		// Encoding is not supported by this coder
		return (null);
	}

	/**
	 * Keeps the Message itself without exploding it, so the data stays null.
	 */
	public JMSMessage fromMessage(Message msg, boolean includeOriginalMessage) throws JMSCoderException {
		
		JMSMessage doc = new JMSMessage();
		
		if (msg == null) 
			return (null);
		
		try {
			doc.setMessage(msg);
			// Set the message ID and clear the activation ID
			doc.setMsgID(msg.getJMSMessageID());
			// The activation ID is always null here, even if the message carries an activation
			// property.
			doc.setActivationID(null);
			
			// Determine correct delivery count
			if (msg.propertyExists("JMSXDeliveryCount")) {
				int deliveryCount = msg.getIntProperty("JMSXDeliveryCount");
				doc.setDeliveryCount(deliveryCount);
			} 
			else if ( ! msg.getJMSRedelivered()) {
				doc.setDeliveryCount(1);
			} 
			else {
				doc.setDeliveryCount(-1);
			}

			return (doc);	
		}
		catch (JMSException jmse) {
			throw new JMSCoderException(jmse);
		}
	}
}
